/*
 * Runs on the UI thread from onWebViewReady and queues StartAdScriptRunnable on the web view
 * itself, so startAd runs from that view's message queue.
 */
package com.dalvibex.sdk;

import android.webkit.WebView;

final class WebViewPostRunnable implements Runnable
{
	final InterstitialAdController owner;
	final WebView view;
	
    WebViewPostRunnable(InterstitialAdController handler, WebView view)
    {
        super();
        owner = handler;
        this.view = view;
    }

    @Override
    public final void run()
    {
        view.post(new StartAdScriptRunnable(this));
    }
}
