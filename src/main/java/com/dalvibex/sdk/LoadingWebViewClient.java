/*
 * When the loading page finishes, starts the activity's countdown timer and calls the page's
 * startLoadingBar script with the start delay from DalviBex.
 */
package com.dalvibex.sdk;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class LoadingWebViewClient extends WebViewClient 
{
	final DalviBexActivity activity;
	
	LoadingWebViewClient(DalviBexActivity dalviBexActivity)
	{
		activity = dalviBexActivity;
	}
	
	@Override
    public void onPageFinished(WebView view, String url)
    {
		activity.countDownTimer.start();
		activity.loadingWebView.loadUrl("javascript:startLoadingBar("+ DalviBex.getInstance().getStartDelay() +")");
	}
}
