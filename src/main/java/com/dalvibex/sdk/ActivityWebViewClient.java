package com.dalvibex.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

final class ActivityWebViewClient extends WebViewClient
{
	final DalviBexActivity activity;
	
    ActivityWebViewClient(DalviBexActivity dalviBexActivity)
    {
        super();
        activity = dalviBexActivity;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        activity.pageLoaded = true;
        // The page timer is zeroed here only for the full_capacity display type or when the static
        // noTimer flag is set; displayType must not be null, since it is called on directly.
        if(activity.displayType.equalsIgnoreCase("full_capacity") || DalviBexActivity.noTimer)
            activity.runOnUiThread(new PageFinishedRunnable(this));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        boolean flag = false;
        if(url.equalsIgnoreCase("java://quit"))
        {
            flag = true;
            activity.runOnUiThread(new QuitRunnable(this));
        }
        else if (url.equalsIgnoreCase("java://download"))
        {
            flag = true;
            // report stays null if building the JSON fails, and in that case nothing is posted.
            String report = null;
            try
            {
                JSONObject obj = new JSONObject();
                obj.put("command", "click_download");
                obj.put("redirect_url", DalviBex.getInstance().getCampaignUrl());
                obj.put("id_display", DalviBex.getInstance().getDisplayIdentifier());
                obj.put("event", "click_install");
                
                report = obj.toString();
            }
            catch(Exception ex)
            {
                Logger.logStackTrace(ex);
            }
            
            // postUrl sends the report as the body of a POST to the API URL inside this web view,
            // so the server's answer is loaded in place of the page.
            if(report != null)
                view.postUrl(DalviBex.apiUrl, report.getBytes());
        }
        else
        {
            if(url.startsWith("market://"))
            {
                flag = true;
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                try
                {
                    // A missing store app is only logged; the activity still reports its result
                    // and finishes.
                    activity.startActivity(intent);
                }
                catch(ActivityNotFoundException ex)
                {
                    Logger.logStackTrace(ex);
                }
                // The activity's current resultCode is both set as the activity result and passed
                // to the listener, if one is registered.
                activity.setResult(activity.resultCode);
                if(activity.listener != null)
                    activity.listener.onAdClosed(activity.resultCode);
                activity.finish();
            }
        }
        return flag;
    }
}
