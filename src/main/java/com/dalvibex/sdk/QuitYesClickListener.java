/*
 * Handles the quit dialog's positive answer: dismisses it, clears quitDialogShown, tracks and
 * reports the close, then sets a fixed result code, passes it to any listener and finishes the
 * activity.
 */
package com.dalvibex.sdk;

import android.content.DialogInterface;

final class QuitYesClickListener implements android.content.DialogInterface.OnClickListener
{
	final HTML5Activity activity;
    
    QuitYesClickListener(HTML5Activity html5Activity)
    {
        super();
        activity = html5Activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        activity.quitDialogShown = false;
        activity.trackClose();
        DalviBex.getInstance().reportEvent("click_quit_yes");
        // This value matches InterstitialAdController's default closeCode; setResult and the
        // listener both receive it.
        activity.resultCode = -2147418111;
        activity.setResult(activity.resultCode);
        if(activity.listener != null)
            activity.listener.onAdClosed(activity.resultCode);
        activity.finish();
    }
}
