/*
 * Loads setTimer with the whole seconds left, for example javascript:setTimer(29), into the
 * activity's web view.
 */
package com.dalvibex.sdk;

final class TimerTickScriptRunnable implements Runnable
{
	final TimerTickRunnable parent;
	final int secondsLeft;
	
    TimerTickScriptRunnable(TimerTickRunnable handler, int seconds)
    {
        super();
        parent = handler;
        secondsLeft = seconds;
    }

    @Override
    public final void run()
    {
        String script = "javascript:setTimer(" + secondsLeft + ")"; 
        parent.parent.activity.webView.loadUrl(script);
    }
}
