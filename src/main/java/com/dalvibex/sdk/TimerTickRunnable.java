/*
 * Handles one countdown tick on the UI thread: marks the ad as finished once enough has been
 * played, and passes the whole seconds left to the page.
 */
package com.dalvibex.sdk;

final class TimerTickRunnable implements Runnable
{
	final ActivityCountDownTimer parent;
	final long millisUntilFinished;
    
    TimerTickRunnable(ActivityCountDownTimer timer, long remain)
    {
        super();
        parent = timer;
        millisUntilFinished = remain;
    }

    @Override
    public final void run()
    {
        // once 30 seconds have been played, mark the timer as finished
        if(DalviBex.getInstance().getPlayableDuration() - millisUntilFinished >= 30000L)
        {
            // For example, a playable duration of 60000 with 29000 ms left gives 31000 played, so
            // the flag is set and resultCode changes.
            parent.activity.timerFinished = true;
            parent.activity.resultCode = -2147418110;
        }
        
        // Division truncates, so 29999 ms left shows as 29.
        int sec = (int)(millisUntilFinished / 1000L);
        if(parent.activity.webView != null && parent.activity.pageLoaded)
            parent.activity.webView.post(new TimerTickScriptRunnable(this, sec));
    }
}
