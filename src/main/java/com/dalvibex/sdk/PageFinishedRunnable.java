/*
 * On the UI thread, queues PageTimerResetRunnable on the web view when the web view still exists
 * and the page is marked loaded.
 */
package com.dalvibex.sdk;

final class PageFinishedRunnable implements Runnable
{
	final ActivityWebViewClient parent;
	
    PageFinishedRunnable(ActivityWebViewClient handler)
    {
        super();
        parent = handler;
    }

    @Override
    public final void run()
    {
        if(parent.activity.webView != null && parent.activity.pageLoaded)
            parent.activity.webView.post(new PageTimerResetRunnable(this));
    }
}
