/*
 * Receives the ad view's callbacks for one InterstitialAdController. a only logs. b logs, reports
 * the finish to DalviBex, sets the controller's close code and tells the controller's listener. c
 * sends one click_download report per show, guarded by the controller's clicked flag.
 */
package com.dalvibex.sdk;

import org.json.JSONObject;

final class InterstitialAdListener implements com.appnexus.opensdk.f
{
    final InterstitialAdController owner;

    InterstitialAdListener(InterstitialAdController controller)
    {
        super();
        owner = controller;
    }
    
    @Override
    public void a(com.appnexus.opensdk.h unused)
    {
        Logger.logDebug("Interstitial", "Ad expanded");
    }

    @Override
    public void b(com.appnexus.opensdk.h unused)
    {
        Logger.logDebug("Interstitial", "Ad collapsed");
        // resetView reports a finish with zero values before the listener hears of the close.
        InterstitialAdController.resetView();
        owner.closeCode = -2147418110;
        if(owner.listener != null)
            owner.listener.onAdClosed(owner.closeCode);
    }

    @Override
    public void c(com.appnexus.opensdk.h unused)
    {
        Logger.logDebug("Interstitial", "Ad clicked; opening browser");
        // clicked is only cleared by the controller's show, so repeated clicks within one showing
        // are not reported again.
        if(!owner.clicked)
        {
            owner.clicked = true;
            
            String report = null;
            try
            {
                JSONObject obj = new JSONObject();
                obj.put("command", "click_download");
                obj.put("redirect_url", DalviBex.getInstance().getCampaignUrl());
                obj.put("id_display", DalviBex.getInstance().getDisplayIdentifier());
                obj.put("event", "click_install_yes");
                
                report = obj.toString();
            }
            catch(Exception ex)
            {
                Logger.logStackTrace(ex);
            }
            
            if(report != null)
                new AdServerPostTask().execute(DalviBex.apiUrl, report);
        }
    }
}
