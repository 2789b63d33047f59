/*
 * Restarts the activity's countdown: marks the timer finished, resets it, queues a setTimer(0)
 * script when the page has loaded, then starts the timer again.
 */
package com.dalvibex.sdk;

final class ActivityResumeRunnable implements Runnable
{
	final DalviBexActivity activity;
	
    ActivityResumeRunnable(DalviBexActivity dalviBexActivity)
    {
        super();
        activity = dalviBexActivity;
    }

    @Override
    public final void run()
    {
        activity.timerFinished = true;
        activity.resetTimer();
        if(activity.webView != null && activity.pageLoaded)
            activity.webView.post(new ResumeTimerScriptRunnable(this));
        activity.startTimer();
    }
}
