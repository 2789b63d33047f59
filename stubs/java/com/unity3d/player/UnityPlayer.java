package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player, a host that is not rebuilt here: it only keeps the
 * activity that the game runs in, as the engine does.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
