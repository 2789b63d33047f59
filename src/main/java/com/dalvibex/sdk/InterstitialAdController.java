/*
 * Shows an HTML interstitial through an ad view and reports its start to the ad server. show must
 * run first: it stores the activity, reads the listener and the atmos flag from DalviBex, and
 * creates the ad view with InterstitialAdListener attached. It then loads the HTML and posts an
 * ad_started report. onWebViewReady relies on that stored activity to start the ad script in the
 * page, and the static methods send back, close and finish events to DalviBex.
 */
package com.dalvibex.sdk;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

public class InterstitialAdController
{
    DalviBexListener listener;
    private Activity activity;
    private String content;
    int closeCode;
    boolean isAtmos;
    String imageUrl;
    /**
     * Created anew on each show call; StartAdScriptRunnable reads it when the atmos flag and the
     * image URL are both set.
     */
    com.appnexus.opensdk.ar adView;
    /**
     * Reset to false by each show; InterstitialAdListener sets it on the first click, so only one
     * click report is sent per show.
     */
    boolean clicked;

    public InterstitialAdController()
    {
        listener = null;
        activity = null;
        content = null;
        // Default close code; InterstitialAdListener replaces it with a different value when its b
        // callback runs.
        closeCode = -2147418111;
        isAtmos = false;
        imageUrl = null;
        adView = null;
        clicked = false;
    }
    
    public static void clickBack()
    {
        DalviBex.getInstance().reportEvent("click_back");
    }
    
    public static void resetAd()
    {
        resetView();
    }
    
    public static void clickClose()
    {
        DalviBex.getInstance().reportEvent("click_close");
    }
    
    static void resetView()
    {
        DalviBex.getInstance().reportFinished(0.0F, 0.0F, 0);
    }
    
    public void onWebViewReady(WebView view)
    {
        // Before show has run, activity is null and the call does nothing; a null view is ignored
        // as well.
        if(activity == null || view == null)
            return;
        activity.runOnUiThread(new WebViewPostRunnable(this, view));
    }
    
    protected void show(String html, Activity activity, int orientation)
    {
        clicked = false;
        
        // The check ignores case, so ATMOS also counts; getTypeJs must not return null, since it
        // is called on directly.
        if(DalviBex.getInstance().getTypeJs().compareToIgnoreCase("atmos") == 0)
        {
            // imageUrl may still be null here; the later steps check for that before using it.
            imageUrl = DalviBex.getInstance().getStartBgUrl();
            isAtmos = true;
        }
        else
        {
            isAtmos = false;
        }
        
        this.activity = activity;
        listener = DalviBex.getInstance().getAdListener();
        adView = new com.appnexus.opensdk.ar(activity);
        adView.setDismissOnClick(true);
        adView.setAdListener(new InterstitialAdListener(this));
        
        try
        {
            content = html;
            // With null HTML nothing is loaded and no ad_started report is sent, though the ad
            // view and its listener are still set up.
            if(content != null)
            {
                adView.a(content, 1, 1);
                adView.g();
                
                // Only orientation 0 or 1 calls adView.a. Other values leave its default.
                if(orientation == 0)
                    adView.a(1);
                else if (orientation == 1)
                    adView.a(2);
                
                if(isAtmos && imageUrl != null)
                    adView.setImgBeginUrl(imageUrl);
                
                String report = null;
                try
                {
                    JSONObject obj = new JSONObject();
                    obj.put("command", "ad_started");
                    obj.put("id_display", DalviBex.getInstance().getDisplayIdentifier());
                    report = obj.toString();
                }
                catch(Exception ex)
                {
                    Logger.logStackTrace(ex);
                }
                
                // The report goes out on a background AdServerPostTask, so show does not wait for
                // the server.
                if(report != null)
                    new AdServerPostTask().execute(DalviBex.apiUrl, report);
                
                Logger.logDebug("DalviBex", "content = " + content);
            }
        }
        catch(Exception e)
        {
            // Any exception from the ad view calls is only logged, and show returns normally.
            Logger.logStackTrace(e);
        }
    }
}
