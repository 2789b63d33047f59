/*
 * Consumes every long click by returning true; the stored activity is never read, so the result
 * never depends on it.
 */
package com.dalvibex.sdk;

import android.view.View;

final class ActivityLongClickListener implements android.view.View.OnLongClickListener
{
	final DalviBexActivity activity;
	
    ActivityLongClickListener(DalviBexActivity dalviBexActivity)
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
