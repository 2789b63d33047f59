/*
 * Same restart sequence as the resume path: flag the timer finished, reset it, post
 * StartTimerScriptRunnable once the page has loaded, then start again.
 */
package com.dalvibex.sdk;

final class ActivityStartRunnable implements Runnable
{
	final DalviBexActivity activity;
    
    ActivityStartRunnable(DalviBexActivity activity)
    {
        super();
    	this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.timerFinished = true;
        activity.resetTimer();
        if(activity.webView != null && activity.pageLoaded)
            activity.webView.post(new StartTimerScriptRunnable(this));
        activity.startTimer();
    }
}
