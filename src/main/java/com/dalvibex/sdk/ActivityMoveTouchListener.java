/*
 * Touch listener that consumes move events and passes all other actions through to the view's own
 * handling.
 */
package com.dalvibex.sdk;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

final class ActivityMoveTouchListener implements android.view.View.OnTouchListener
{
	final DalviBexActivity activity;
	
    ActivityMoveTouchListener(DalviBexActivity dalviBexActivity)
    {
        super();
        activity = dalviBexActivity;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility") public boolean onTouch(View v, MotionEvent event)
    {
        // Returning true marks a move as handled; false lets down, up and cancel events reach the
        // view as usual.
        boolean flag = false;
        if(event.getAction() == MotionEvent.ACTION_MOVE)
            flag = true;
        return flag;
    }
}
