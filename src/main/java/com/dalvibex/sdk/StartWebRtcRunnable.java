package com.dalvibex.sdk;

/**
 * Runnable that starts the page's WebRTC session with the host's channel settings.
 */
final class StartWebRtcRunnable implements Runnable
{    
	final JsBridge owner;
	
	StartWebRtcRunnable(JsBridge bridge)
    {
        super();
        owner = bridge;
    }

    @Override
    public final void run()
    {
        // The display identifier and port are passed unquoted and the other values quoted.
        // Reordering them breaks the call on the page side.
        owner.host.webView.loadUrl((new StringBuilder()).append("javascript:DalviBex.startWebRTC(").append(DalviBex.getInstance().getDisplayIdentifier()).append(", '").append(owner.host.rtcChannel).append("', ").append(owner.host.rtcPort).append(", '").append(owner.host.rtcUser).append("', '").append(owner.host.rtcKey).append("')").toString());
    }
}
