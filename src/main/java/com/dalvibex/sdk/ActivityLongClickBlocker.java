/*
 * Long-click listener that reports every long click as consumed, so the view it is attached to
 * never acts on one.
 */
package com.dalvibex.sdk;

import android.view.View;

final class ActivityLongClickBlocker implements android.view.View.OnLongClickListener
{
	final DalviBexActivity activity;
	
    ActivityLongClickBlocker(DalviBexActivity dalviBexActivity)
    {
        super();
        activity = dalviBexActivity;
    }

    @Override
    public boolean onLongClick(View v)
    {
        return true;
    }
}
