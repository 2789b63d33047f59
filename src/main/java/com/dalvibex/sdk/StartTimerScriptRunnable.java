/*
 * Posted by ActivityStartRunnable after the page has loaded; sets the page timer to zero through a
 * javascript: URL.
 */
package com.dalvibex.sdk;

final class StartTimerScriptRunnable implements Runnable
{
	final ActivityStartRunnable parent;

    StartTimerScriptRunnable(ActivityStartRunnable handler)
    {
        super();
        parent = handler;
    }

    @Override
    public final void run()
    {
        parent.activity.webView.loadUrl("javascript:setTimer(0)");
    }
}
