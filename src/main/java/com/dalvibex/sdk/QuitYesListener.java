/*
 * Handler for the quit dialog's positive button. It dismisses the dialog, releases the activity's
 * resources, records the confirmed quit in a static flag and reports click_quit_yes. It then
 * closes the activity with resultCode reset to -2147418111 and notifies the listener.
 */
package com.dalvibex.sdk;

import android.content.DialogInterface;

class QuitYesListener implements DialogInterface.OnClickListener
{
	final DalviBexActivity activity;
	
	QuitYesListener(DalviBexActivity dalviBexActivity)
	{
		activity = dalviBexActivity;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton) 
    {
    	dialog.dismiss();
    	
    	
    	activity.quitting = false;
    	
		activity.releaseResources();

    	DalviBexActivity.quitConfirmed = true;
    	DalviBex.getInstance().reportEvent("click_quit_yes");
    	
    	activity.resultCode = -2147418111;
    	// The result is set before finish so the calling activity receives it.
    	activity.setResult(activity.resultCode);
		if  (activity.listener != null)
		{
			activity.listener.onAdClosed(activity.resultCode);
		}
    	activity.finish();
    }
}
