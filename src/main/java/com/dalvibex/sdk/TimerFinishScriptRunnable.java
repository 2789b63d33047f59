/*
 * Posted by TimerFinishRunnable; loads setTimer(0) into the activity reached through that
 * runnable's timer.
 */
package com.dalvibex.sdk;

final class TimerFinishScriptRunnable implements Runnable
{
	final TimerFinishRunnable parent;
	
    TimerFinishScriptRunnable(TimerFinishRunnable handler)
    {
        super();
        parent = handler;
    }

    @Override
    public final void run()
    {
        parent.parent.activity.webView.loadUrl("javascript:setTimer(0)");
    }
}
