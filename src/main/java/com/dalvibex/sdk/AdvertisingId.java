/*
 * Immutable holder for an advertising id and its limit-tracking flag; only the id has a getter
 * here.
 */
package com.dalvibex.sdk;

public final class AdvertisingId 
{
	private final String gaid;
    private final boolean limitAdTracking;
	
    AdvertisingId(String gaid, boolean limitAdTracking) 
    {
        this.gaid = gaid;
        this.limitAdTracking = limitAdTracking;
    }
	
    public String getGaid() 
    {
        return gaid;
    }
	
}
