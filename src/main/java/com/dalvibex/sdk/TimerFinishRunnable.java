/*
 * On the UI thread after the countdown ends, resets the timer, zeroes the page timer once the page
 * has loaded, and starts the timer again; unlike the start and resume runnables, it leaves
 * timerFinished unchanged.
 */
package com.dalvibex.sdk;

final class TimerFinishRunnable implements Runnable
{
	final ActivityCountDownTimer parent;
    
    TimerFinishRunnable(ActivityCountDownTimer handler)
    {
        super();
        parent = handler;
    }

    @Override
    public final void run()
    {
        parent.activity.resetTimer();
        if(parent.activity.webView != null && parent.activity.pageLoaded)
            parent.activity.webView.post(new TimerFinishScriptRunnable(this));
        parent.activity.startTimer();
    }
}
