/*
 * Runnable that looks up the device advertising id for a DalviBex instance and stores it; any
 * exception is logged and leaves advertisingId unchanged.
 */
package com.dalvibex.sdk;

class AdIdFetcher implements Runnable
{
	final DalviBex dalviBex;
	
	AdIdFetcher(DalviBex dalviBex)
	{
		this.dalviBex = dalviBex;
	}
	
	@Override
	public void run() 
	{
		try
		{
			AdvertisingId adInfo = AdvertisingIdProvider.getAdvertisingId(dalviBex.activity);
			dalviBex.advertisingId = adInfo.getGaid();
			Logger.logError("DalviBex", "GAID: " + dalviBex.advertisingId);
		}
		catch (Exception e)
		{
			Logger.logStackTrace(e);
		}
	}
}
