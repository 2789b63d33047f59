/*
 * Calls the page's setTimer with 0 through a javascript: URL; the web view must be non-null when
 * this runs.
 */
package com.dalvibex.sdk;

final class PageTimerResetRunnable implements Runnable
{
	final PageFinishedRunnable parent;
	
    PageTimerResetRunnable(PageFinishedRunnable handler)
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
