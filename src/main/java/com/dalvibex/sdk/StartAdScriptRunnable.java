/*
 * Calls the page's startAd and then, for an atmos ad whose image URL is set, calls the ad view's h
 * method.
 */
package com.dalvibex.sdk;

final class StartAdScriptRunnable implements Runnable
{
	final WebViewPostRunnable parent;

    StartAdScriptRunnable(WebViewPostRunnable handler)
    {
        super();
        parent = handler;
    }

    @Override
    public final void run()
    {
        Logger.info("startAd", "SEND");
        parent.view.loadUrl("javascript:startAd()");
        if(parent.owner.isAtmos && parent.owner.imageUrl != null)
            parent.owner.adView.h();
    }
}
