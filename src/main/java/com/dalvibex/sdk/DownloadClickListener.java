/*
 * Click handler for a download button in DalviBexActivity. It posts a click_download report with
 * the campaign url and display id to the API url through the activity's web view. It then returns
 * the activity's current result code, notifies the listener and finishes.
 */
package com.dalvibex.sdk;

import android.view.View;

import org.json.JSONObject;

class DownloadClickListener implements View.OnClickListener
{
	final DalviBexActivity activity;
	
	DownloadClickListener(DalviBexActivity dalviBexActivity)
	{
		activity = dalviBexActivity;
	}
	
	@Override
	public void onClick(View v) 
	{
		//  report the download click
		
		
		String jsonData = null;
	
		try
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("command", "click_download");
			jsonObject.put("redirect_url", DalviBex.getInstance().getCampaignUrl());
			jsonObject.put("id_display", DalviBex.getInstance().getDisplayIdentifier());
			jsonObject.put("event", "click_install_yes");

			jsonData = jsonObject.toString();
		}
		catch(Exception e)
		{
			Logger.logStackTrace(e);	
		}

		
		// If building the JSON failed, the report is skipped but the ad still closes.
		if (jsonData != null)
			activity.webView.postUrl(DalviBex.apiUrl, jsonData.getBytes());
		

		activity.setResult(activity.resultCode);
		if  (activity.listener != null)
		{
			activity.listener.onAdClosed(activity.resultCode);
		}
		activity.finish();	
	}
}
