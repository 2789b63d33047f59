package com.dalvibex.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

class Html5WebViewClient extends WebViewClient 
{
	final HTML5Activity activity;
	
	Html5WebViewClient(HTML5Activity html5Activity)
	{
		activity = html5Activity;
	}
	

	@Override
	public void onPageFinished(WebView view, String url)
	{
		activity.pageFinished = true;
		
		if (activity.displayMode.equalsIgnoreCase("webrtc"))
		{
			// Both posts go to the same main-thread queue, so the init script runs before the
			// WebRTC start.
			if (activity.webView != null && activity.pageFinished)
			{
				activity.webView.post(new InitScriptRunnable(this));
			}
			
			if (activity.webView != null && activity.pageFinished)
			{
				activity.webView.post(new StartWebRtcRunnable(this));
			}
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		String jsonData = null;
		
		if (url.equalsIgnoreCase("java://quit"))
		{
			// Cleanup is queued on the main thread.
			activity.runOnUiThread(new WebViewCleanupTask(this));
		}
			    
	    else if  (url.equalsIgnoreCase("java://download"))
		{
			try
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("command", "click_download");
				jsonObject.put("redirect_url", DalviBex.getInstance().getCampaignUrl());
				jsonObject.put("id_display", DalviBex.getInstance().getDisplayIdentifier());
		    	jsonObject.put("event", "click_install");

				jsonData = jsonObject.toString();
			}
			catch(Exception e)
			{
				Logger.logStackTrace(e);	
			}
			
			if (jsonData != null)
				view.postUrl(DalviBex.apiUrl, jsonData.getBytes());
		}
	    else if  (url.equalsIgnoreCase("java://canclosedemo"))
		{
	    	activity.enableClose();
		}
	    else if (url.startsWith("market://"))
	    {
    	   	Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try
            {
                activity.startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                Logger.logStackTrace(e);
            }
            
        	
            activity.setResult(activity.resultCode);
        	if  (activity.listener != null)
        	{
        		activity.listener.onAdClosed(activity.resultCode);
        	}
            activity.finish();
	    }
	    else if (url.startsWith("https://play.google.com/store/apps/details?id="))
	    {
	    	String parmList[] = url.split("\\?", 2);
	    	
	    	url = "market://details?"+parmList[1];
	    	
    	   	Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try
            {
                activity.startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                Logger.logStackTrace(e);
            }
            
            activity.setResult(activity.resultCode);
        	if  (activity.listener != null)
        	{
        		activity.listener.onAdClosed(activity.resultCode);
        	}
            activity.finish();
            
	    }
		else
		{
			// let the web view load the url itself
			return false;
		}
		// Returning true tells the web view that the URL was handled here and must not be loaded.
		return true;
	}      
}
