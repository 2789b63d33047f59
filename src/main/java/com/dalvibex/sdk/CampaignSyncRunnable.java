/*
 * Worker body started by AdCacheManager.loadCampaigns. It walks the payload's campaigns array,
 * applies each entry's operation to the shared cache manager, then either saves the list or
 * deletes the list file, and finally sets ready. It changes cacheManager.campaigns from its own
 * thread, so readers should wait for getReady() to return true.
 */
package com.dalvibex.sdk;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

class CampaignSyncRunnable implements Runnable 
{
	final AdCacheManager cacheManager;
	final JSONObject payload;
	final boolean allowDownload;
	
	CampaignSyncRunnable(AdCacheManager cm, JSONObject data, boolean allowDld)
	{
		cacheManager = cm;
		payload = data; 
		allowDownload = allowDld;
	}
	
	@Override
	public void run()
	{
		JSONArray inputCamp = payload.optJSONArray("campaigns");
		
		for (int k = 0; inputCamp != null && k < inputCamp.length(); k++)
		{

			JSONObject obj = inputCamp.optJSONObject(k);
			if (obj != null)
			{
				// Operations match case-insensitively, and empty or unknown values are skipped.
				// Example: {"operation":"refresh","id_campaign":7} with allowDownload false only
				// removes campaign 7.
				String operation = obj.optString("operation", "");
				if (operation.compareToIgnoreCase("") != 0)
				{
					if (operation.compareToIgnoreCase("add") == 0)
					{
						if (allowDownload)
							cacheManager.downloadCampaign(obj); 
					}
					else if (operation.compareToIgnoreCase("remove") == 0)
					{
						cacheManager.removeCampaign(obj);
					}
					else if (operation.compareToIgnoreCase("refresh") == 0)
					{
						if (allowDownload)
							cacheManager.refreshCampaign(obj);
						else
							cacheManager.removeCampaign(obj);
					}
				}
			}
		}
		
		if (cacheManager.campaigns.length() > 0)
		{
			cacheManager.hasCampaigns = true;
			cacheManager.saveCacheList();
		}
		else
		{
			Logger.logError("CacheManager", "No campaigns cached ; remove cache file : " + cacheManager.activity.getCacheDir() + "/" + cacheManager.cacheDirName + "/" + "cache_manager.txt");
			
			File cacheFile = new File (cacheManager.activity.getCacheDir(), cacheManager.cacheDirName + "/" + "cache_manager.txt");  
			if( cacheFile.exists() && !cacheFile.isDirectory() ) 
			{    
				cacheFile.delete();	    		    
			}
			
			cacheManager.hasCampaigns = false;
		}
		
		// Set last, after the file work, so ready marks the end of the whole sync.
		cacheManager.ready = true;
	}
}
