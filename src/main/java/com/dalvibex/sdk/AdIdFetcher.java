package com.dalvibex.sdk;

class AdIdFetcher implements Runnable
{
	final DalviBex trial;
	
	AdIdFetcher(DalviBex at)
	{
		trial = at;
	}
	
	@Override
	public void run() 
	{
		try
		{
			AdvertisingId adInfo = AdvertisingIdProvider.getAdvertisingId(trial.activity);
			trial.advertisingId = adInfo.getGaid();
			Logger.logError("DalviBex", "GAID: " + trial.advertisingId);
		}
		catch (Exception e)
		{
			Logger.logStackTrace(e);
		}
	}
}
