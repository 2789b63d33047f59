/*
 * Posted by ActivityResumeRunnable to load javascript:setTimer(0); it reaches the web view through
 * that runnable's activity.
 */
package com.dalvibex.sdk;

final class ResumeTimerScriptRunnable implements Runnable
{
    final ActivityResumeRunnable parent;

    ResumeTimerScriptRunnable(ActivityResumeRunnable handler)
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
