/*
 * Handler for the quit dialog's negative button. It clears the activity's quitting flag, reports
 * click_quit_no and dismisses the dialog, leaving the ad open.
 */
package com.dalvibex.sdk;

import android.content.DialogInterface;

class QuitNoListener implements DialogInterface.OnClickListener
{
	final DalviBexActivity activity;
	
	QuitNoListener(DalviBexActivity dalviBexActivity)
	{
		activity = dalviBexActivity;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton) 
    {
    	activity.quitting = false;

    	DalviBex.getInstance().reportEvent("click_quit_no");
        dialog.dismiss();
    }
}
