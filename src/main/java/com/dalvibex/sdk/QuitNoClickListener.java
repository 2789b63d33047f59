/*
 * Handles the quit dialog's negative answer: clears the activity's quitDialogShown flag, reports
 * click_quit_no and dismisses the dialog.
 */
package com.dalvibex.sdk;

import android.content.DialogInterface;

final class QuitNoClickListener implements android.content.DialogInterface.OnClickListener
{
	final HTML5Activity activity;
	
    QuitNoClickListener(HTML5Activity html5Activity)
    {
        super();
        activity = html5Activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.quitDialogShown = false;
        DalviBex.getInstance().reportEvent("click_quit_no");
        dialog.dismiss();
    }
}
