/*
 * Posted by ActivityTimerStartRunnable; loads setTimer(0) into the web view of the activity that
 * runnable holds.
 */
package com.dalvibex.sdk;

final class SetTimerZeroRunnable implements Runnable
{
	final ActivityTimerStartRunnable parent;

    SetTimerZeroRunnable(ActivityTimerStartRunnable handler)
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
