/*
 * Flags the timer finished, resets it, zeroes the page timer through SetTimerZeroRunnable and
 * restarts the countdown.
 */
package com.dalvibex.sdk;

final class ActivityTimerStartRunnable implements Runnable
{
	final DalviBexActivity activity;

    ActivityTimerStartRunnable(DalviBexActivity activity)
    {
        super();
    	this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.timerFinished = true;
        activity.resetTimer();
        
        // The script is posted only when a web view exists and the page has loaded; the timer
        // restarts either way.
        if(activity.webView != null && activity.pageLoaded)
            activity.webView.post(new SetTimerZeroRunnable(this));
        
        activity.startTimer();
    }
}
