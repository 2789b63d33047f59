/*
 * Forwards each message it receives to the activity's handleActivityMessage, then lets the base
 * Handler process it as well.
 */
package com.dalvibex.sdk;

import android.os.Handler;
import android.os.Message;

final class ActivityHandler extends Handler
{
	final DalviBexActivity activity;
	
    ActivityHandler(DalviBexActivity act)
    {
        super();
        activity = act;
    }

    @Override
    public void handleMessage(Message msg)
    {
        activity.handleActivityMessage(msg);
        super.handleMessage(msg);
    }
}
