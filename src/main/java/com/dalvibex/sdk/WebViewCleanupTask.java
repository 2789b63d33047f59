/*
 * Calls the activity's closeAd when run, reaching the activity through the Html5WebViewClient it
 * was given.
 */
package com.dalvibex.sdk;

final class WebViewCleanupTask implements Runnable
{
	final Html5WebViewClient owner;
	
    WebViewCleanupTask(Html5WebViewClient bridge)
    {
        super();
        owner = bridge;
    }

    @Override
    public final void run()
    {
        owner.activity.closeAd();
    }
}
