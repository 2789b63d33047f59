/*
 * Calls the page's DalviBex.startWebRTC, passing the display identifier and port as bare values
 * and the host, user id and session id as quoted strings.
 */
package com.dalvibex.sdk;

final class StartWebRtcRunnable implements Runnable
{    
	final Html5WebViewClient owner;
	
	StartWebRtcRunnable(Html5WebViewClient bridge)
    {
        super();
        owner = bridge;
    }

    @Override
    public final void run()
    {
        owner.activity.webView.loadUrl("javascript:DalviBex.startWebRTC(" + DalviBex.getInstance().getDisplayIdentifier() + ", '" + owner.activity.host + "', " + owner.activity.port + ", '" + owner.activity.webrtcUserId + "', '" + owner.activity.webrtcSessionId + "')");
    }
}
