/*
 * Keeps a small disk cache of ad campaigns under the app cache folder: a JSON list file records
 * each campaign's id, date and file names, and each campaign's files sit in a res-<id> subfolder.
 * The constructor reads the list back. loadCampaigns parses a server payload and starts a
 * CampaignSyncRunnable thread, which calls downloadCampaign, removeCampaign or refreshCampaign for
 * each entry and then saveCacheList. Both threads share campaigns, hasCampaigns and ready, and
 * ready stays false while a sync runs. getCachedFile then maps a campaign id and file name to its
 * cached path.
 */
package com.dalvibex.sdk;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdCacheManager 
{
	/**
	 * Name of the list file inside the campaign cache folder; CampaignSyncRunnable writes the same
	 * name out by hand when it deletes the file.
	 */
	private final String cacheFileName = "cache_manager.txt";
	/**
	 * Cached entries, each shaped as {"id_campaign", "date_added", "files"}; removeCampaign
	 * replaces the whole array and saveCacheList writes it to disk.
	 */
	JSONArray campaigns = new JSONArray();
	
	Activity activity = null; 
	String cacheDirName = null;
	
	/**
	 * False while a sync thread started by loadCampaigns runs; CampaignSyncRunnable sets it back
	 * to true when it is done.
	 */
	boolean ready = true;
	
	private Thread worker = null;
	
	/**
	 * True once a list is loaded from disk or a sync leaves at least one entry; while it is false,
	 * getCachedFile and getCampaignsJson return null.
	 */
	boolean hasCampaigns = false; 

	public AdCacheManager(Activity act, String dn)
	{
		activity = act;
		
		cacheDirName = dn;

		
		// Creates only the top-level folder; DownloadFileTask creates the per-campaign res-N
		// folders.
		File cDir = new File(activity.getCacheDir(), cacheDirName);
		
		
		
		if(!cDir.exists())   
		{     
			cDir.mkdir();     
		} 
		
		
		
		File file = new File (activity.getCacheDir(), cacheDirName + "/" + cacheFileName);  
		if( file.exists() && !file.isDirectory() ) 
		{    
		    String cache_list_json = "";
		    // Builds the text one byte at a time; read errors are logged, and whatever was read up
		    // to that point is kept.
		    try (FileInputStream fis = new FileInputStream (file))
		    {
			    int ch;
			    
			    while((ch = fis.read()) != -1)
			    	cache_list_json = cache_list_json + ((char)ch);
			    
			    
			} 
		    catch (FileNotFoundException e)
		    {
				Logger.logStackTrace(e);
			} 
		    catch (IOException e) 
		    {
		    	Logger.logStackTrace(e);
			}
		    
			Logger.logError("CacheManager", "cache_list_json : " + cache_list_json);		    
		    
			// An empty file leaves the initial empty array and hasCampaigns false.
			if (cache_list_json.compareToIgnoreCase("") != 0)
		    {
				try
				{
					JSONObject jsonData = new JSONObject(cache_list_json);

					campaigns = jsonData.optJSONArray("campaigns");
					hasCampaigns = true;
					
				} 
				catch (JSONException e) 
				{
					Logger.logStackTrace(e);
				}
				
				
		    }
		}
		else
		{
			campaigns = new JSONArray();
			hasCampaigns = false;
		}
			
		
		
		
	}
	
	/**
	 * Deletes children first because File.delete fails on a non-empty directory; if listFiles
	 * returns null, only the folder's own delete is tried.
	 */
	private static void deleteRecursive(File fileOrDirectory) 
	{
	    if (fileOrDirectory.isDirectory())
	    {
	    	File[] children = fileOrDirectory.listFiles();
	    	if (children != null)
	    	{
		    	if (children.length > 0)
		    	{
			        for (File child : children)
			        {
			            deleteRecursive(child);
			        }
		    	}
	    	}
	        
	    	fileOrDirectory.delete();
	    }
	    else
	        fileOrDirectory.delete();
	}
	
	/**
	 * Downloads every non-empty URL in campaign.files into res-<id_campaign>. If at least one file
	 * succeeds, it adds an entry with today's date and the saved names. Returns false on a missing
	 * id (-1), a missing files array, no successful download, or any caught exception.
	 */
	boolean downloadCampaign(JSONObject campaign)
	{
		if (campaigns == null) return false;
		if (campaign == null) return false;
		if (activity == null) return false;
		if (cacheDirName == null) return false;
		
		try
		{
			int campaignId = campaign.optInt("id_campaign", -1);
			if (campaignId == -1) return false;
			
			JSONArray files = campaign.optJSONArray("files");	
			if (files != null)
			{
				JSONObject newCampaign = new JSONObject();
				JSONArray campaignFiles = new JSONArray();		
				// Example: id_campaign 42 stores its files under <cacheDir>/<dn>/res-42/.
				String rn = "res-" + campaignId;
				
				// Each download is awaited with get() before the next one starts, so this loop
				// blocks its thread for the whole campaign; it is called from the sync worker
				// thread.
				for (int i = 0; i < files.length(); i++) 
				{
					String fileUrl = files.optString(i, "");
					if (fileUrl.compareToIgnoreCase("") != 0)
					{
						// files that fail to download are left out of the entry
						String result = (String) (new DownloadFileTask(this)).execute(fileUrl, rn).get();
						if (result != null && result.compareToIgnoreCase("OK") == 0)
						{
							Uri uri = Uri.parse(fileUrl);
							campaignFiles.put(uri.getLastPathSegment());
						}
					}
				}
	
				if (campaignFiles.length() > 0)
				{
					// The date is stored as year-month-day text, so it is precise to the day only.
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					//get current date time with Date()
					Date date = new Date();
	
					
					newCampaign.put("id_campaign", campaignId);
					newCampaign.put("date_added", df.format(date));
					newCampaign.put("files", campaignFiles);
					// at five entries the first one is overwritten instead of appending
					if (campaigns.length() < 5)
					{
						campaigns.put(newCampaign);
					}
					else
					{
						campaigns.put(0, newCampaign);
					}
					
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		catch (JSONException e)
		{
			Logger.logStackTrace(e);
		}
		catch (InterruptedException e) 
		{
			Logger.logStackTrace(e);
        } 
		catch (ExecutionException e) 
		{
        	Logger.logStackTrace(e);
        } 
		// Reached only after one of the exceptions above was caught.
		return false;
	}
	
	/**
	 * Rebuilds the list without any entry whose id matches and deletes each matching entry's
	 * res-<id> folder. Elements that are not JSON objects are dropped as well, since only objects
	 * are copied. Returns true whenever the guards pass and an id is present, even if nothing
	 * matched.
	 */
	final boolean removeCampaign(JSONObject campaign)
	{
		boolean result = false;

		if (campaigns == null) return false;
		if (campaign == null) return false;
		if (activity == null) return false;
		if (cacheDirName == null) return false;
		
		int campaignId = campaign.optInt("id_campaign", -1);
		if (campaignId == -1) return false;
		
		JSONArray newCampaigns = new JSONArray();
		
		for (int u = 0; u < campaigns.length(); u++) 
		{
			JSONObject obj = campaigns.optJSONObject(u);
			if (obj != null)
			{
				int campId = obj.optInt("id_campaign", -1);
				if (campId != campaignId)
				{
					newCampaigns.put(obj);
				}
				else 
				{
					String rn = "res-" + campaignId;
					
					File cacheDirectory = new File(activity.getCacheDir(), cacheDirName + "/" + rn);  
					
					
					if(cacheDirectory.exists()) 
					{     
						deleteRecursive(cacheDirectory);     
																				
						Logger.logError("CacheManager", "Remove campaign directory : " + activity.getCacheDir() + "/" + cacheDirName + "/" + rn);
						
							
					} 					
				}
					
			}
		}
		
		campaigns = newCampaigns;
		
		result = true;
		
		return result;
	}
	
	/**
	 * Removes and then re-downloads. Returns true once both have run, whatever their results; if
	 * the download fails, the campaign stays removed.
	 */
	final boolean refreshCampaign(JSONObject campaign)
	{
		boolean result = false;
		
		if (campaigns != null && campaign != null && activity != null && cacheDirName != null)
		{
			removeCampaign(campaign);
			downloadCampaign(campaign);
			
			result = true;
		}
		return result;
	}

	/**
	 * Replaces the list file with {"campaigns": [...]}. When getCampaignsJson returns null because
	 * hasCampaigns is false, the old file is still deleted, nothing is written, and the method
	 * returns false.
	 */
	final boolean saveCacheList()
	{
		boolean result = false;
		
		if (campaigns == null) return false;
		if (activity == null) return false;
		if (cacheDirName == null) return false;
		
		File file = new File (activity.getCacheDir(), cacheDirName + "/" + cacheFileName);  
		if( file.exists() && !file.isDirectory() ) 
		{    
		    file.delete();	    		    
		}
	
		file = new File (activity.getCacheDir(), cacheDirName + "/" + cacheFileName);  
	
		String json = getCampaignsJson();
		
		Logger.logError("CacheManager", "campaigns : " + json);

		if (json != null)
		{
			try 
			{
				// Passing false truncates instead of appending; the writer is closed before result
				// is set to true.
				try (FileWriter fileToWriteTo= new FileWriter(file, false))
				{
					fileToWriteTo.write(json);
				}
				
				result = true;
				
				Logger.logError("CacheManager", activity.getCacheDir() + "/" + cacheDirName + "/" + cacheFileName + " saved");				
				
			} 
			catch (IOException e) 
			{
				Logger.logStackTrace(e);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns a path only if the file is listed under the matching campaign. The name match
	 * ignores case, but the returned path uses fileName as given, and the file's presence on disk
	 * is not checked.
	 */
	public File getCachedFile(int camp, String fileName)
	{

		if (campaigns == null) return null;
		if (activity == null) return null;
		if (cacheDirName == null) return null;
		if (!hasCampaigns) return null;
		
		for (int u = 0; u < campaigns.length(); u++)
		{
			JSONObject obj = campaigns.optJSONObject(u);
			if (obj != null)
			{
				int campId = obj.optInt("id_campaign", -1);
				if (campId == camp)
				{
					JSONArray files = obj.optJSONArray("files");
					if (files != null)
					{
						for (int i = 0; i < files.length(); i++) 
						{
							String cachedFileName = files.optString(i, "");
							if (cachedFileName.compareToIgnoreCase(fileName) == 0)
							{
								String rn = "res-" + camp;
								
								return new File(activity.getCacheDir(), cacheDirName + "/" + rn + "/" + fileName);
							}
						}
					}
					
				}
					
			}
		}
		
		return null;
	}
	
	public boolean getReady()
	{
		return ready;
	}

	/**
	 * Parses data on the caller's thread and hands the rest to a new worker thread. Returns true
	 * once that thread starts. Returns false if data is null or not a JSON object, and in that
	 * case ready is restored at once. Passing download as false skips "add" and turns "refresh"
	 * into "remove".
	 */
	public boolean loadCampaigns(String data, boolean download)
	{
		boolean result = true;

		ready = false;
		
		if (data != null && campaigns != null && activity != null && cacheDirName != null)
		{
			try
			{
				JSONObject jsonData = new JSONObject(data);
				
				worker = new Thread(new CampaignSyncRunnable(this, jsonData, download));					
				worker.start();
			}
			catch (JSONException e) 
			{
				Logger.logStackTrace(e);
				ready = true;
				result = false;
			}
		}
		else
		{
			ready = true;
			result = false;
		}
		return result;
	}
	
	public boolean getHasCampaigns()
	{
		return hasCampaigns;
	}
	
	/**
	 * Returns null while hasCampaigns is false, even if campaigns holds entries.
	 */
	public String getCampaignsJson()
	{
		String jsonStr = null;

		if (campaigns != null && hasCampaigns)
		{
			JSONObject jsonObject = new JSONObject();
			try
			{
				jsonObject.put("campaigns", campaigns);
				jsonStr = jsonObject.toString();
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return jsonStr;
	}
}
