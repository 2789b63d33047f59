/*
 * Touch listener that returns true only for move events, so other actions such as taps still reach
 * the view.
 */
package com.dalvibex.sdk;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

final class ActivityTouchMoveFilter implements android.view.View.OnTouchListener
{
	final DalviBexActivity activity;
	
	ActivityTouchMoveFilter(DalviBexActivity dalviBexActivity)
    {
        super();
        activity = dalviBexActivity;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility") public boolean onTouch(View v, MotionEvent event)
    {
        // A false result leaves the event to the view's own handler.
        boolean flag = false;
        if(event.getAction() == MotionEvent.ACTION_MOVE)
            flag = true;
        return flag;
    }
}
