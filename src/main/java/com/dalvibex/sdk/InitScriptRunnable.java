/*
 * Builds a javascript: URL from the DalviBex settings and loads it into the activity's web view,
 * quoting five strings and passing the start delay and playable duration as bare numbers.
 */
package com.dalvibex.sdk;

/**
 * Runnable that hands the ad settings to the page's DalviBex.init function.
 */
final class InitScriptRunnable implements Runnable
{
	final Html5WebViewClient owner;
	
	InitScriptRunnable(Html5WebViewClient bridge)
    {
        super();
        owner = bridge;
    }

    @Override
    public final void run()
    {
        // The argument order is start background, end popup, download button off and on, start
        // delay, playable duration, then trailer URL.
        owner.activity.webView.loadUrl("javascript:DalviBex.init('" + DalviBex.getInstance().getStartBgUrl() + "', '" + DalviBex.getInstance().getEndPopupUrl() + "', '" + DalviBex.getInstance().getDownloadBtUrlOff() + "', '" + DalviBex.getInstance().getDownloadBtUrlOn() + "', " + DalviBex.getInstance().getStartDelay() + ", " + DalviBex.getInstance().getPlayableDuration() + ", '" + DalviBex.getInstance().getTrailerUrl() + "')");
    }
}
