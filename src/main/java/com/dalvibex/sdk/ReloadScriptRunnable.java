/*
 * Zeroes the page timer by loading javascript:setTimer(0) into the activity's web view, which must
 * not be null.
 */
package com.dalvibex.sdk;

final class ReloadScriptRunnable implements Runnable
{
	final DalviBexActivity activity;

    ReloadScriptRunnable(DalviBexActivity owner)
    {
        super();
        activity = owner;
    }

    @Override
    public final void run()
    {
        activity.webView.loadUrl("javascript:setTimer(0)");
    }
}
