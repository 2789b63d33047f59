package com.dalvibex.sdk;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class DownloadFileTask extends AsyncTask 
{
	final AdCacheManager cacheManager;
	
	DownloadFileTask(AdCacheManager manager)
	{
		cacheManager = manager;
	}
	
    /**
     * Expects urls[0] to be the address and urls[1] the folder name under the cache directory; a
     * null for either returns null.
     */
    protected String downloadFile(String... urls) 
    {
    	String result = null;
    	int count;
    	if (cacheManager.activity != null && cacheManager.cacheDirName != null)
    	{
    		if (urls != null)
    		{
    			String url = urls[0];
    	    	if (url != null)
    	    	{
    	                String rn = urls[1];
    	                
    	                if (rn != null)
    	                {
    		        try 
    		        {
    		        	URL fileUrl = new URL( url );
    	                URLConnection conn = fileUrl.openConnection();
    	                // Connecting and reading each give up after 5 seconds by throwing, and the
    	                // outer catch logs the exception.
    	                conn.setConnectTimeout(5000);
    	                conn.setReadTimeout(5000);
    	                // The connection is opened before any folder or file is created, so an
    	                // unreachable URL creates nothing on disk.
    	                InputStream is = conn.getInputStream();
    	                    
		                	File cDir = new File(cacheManager.activity.getCacheDir(), cacheManager.cacheDirName + "/" + rn);  
		                	
		                    if(!cDir.exists())   
		                    {     
		                    	cDir.mkdir();     
		                    } 
  	                    
		        	        Uri uri = Uri.parse(url);
		        	        String lastPathSegment = uri.getLastPathSegment();
		                    
		        	        // The file is named after the URL's last path segment, so two URLs
		        	        // ending in the same name overwrite each other within one campaign.
		        	        File mediaFile = new File(cacheManager.activity.getCacheDir(), cacheManager.cacheDirName + "/" + rn + "/" + lastPathSegment);
		                    
		        	        // Refuses a name whose canonical path is not directly inside the
		        	        // campaign folder; the stream is closed and null is returned.
		        	        if (!isDirectChild(cDir, mediaFile))
		        	        {
		        	        	is.close();
		        	        	return result;
		        	        }
		        	        
		                    // Both the connection stream and the output file are closed when this
		                    // block ends, even on error.
		                    try (is; FileOutputStream output = new FileOutputStream(mediaFile))
		                    {
		    	                byte[] buffer = new byte[1024];
		    	                int total = 0;
		                   
		    	                while ((count = is.read(buffer)) != -1) 
		    	                {
		    	                    total += count;
		    	                    
		    	                    output.write(buffer, 0, count);
		    	                }
		
		    	                
		    	                // Set only after read returns -1, so an interrupted copy returns
		    	                // null.
		    	                result = "OK";
		                          
		    	                Logger.logError("CacheManager", cacheManager.activity.getCacheDir() + "/" + cacheManager.cacheDirName + "/" + rn + "/" + lastPathSegment + " saved");
		    	                           
		                    }
		                    catch (FileNotFoundException e)
		                    {
		                    	Logger.logStackTrace(e);
		                    }
		                    catch (IOException e)
		                    {
		                    	Logger.logStackTrace(e);
		                    } 
		                    catch (Exception e)
		                    {
		                    	Logger.logStackTrace(e);
		                    }
		                    
		                    
		                    
		                    
		                    return result;
    		        } 
    		        catch (Exception e)
    		        {
    		        	Logger.logStackTrace(e);
    		        }
    	                }
    	                else
    	                {
    	                	return result;
    	                }
    	    	}
    	    	else
    	        {
    	        	return result;
    	        }
    		}
    		else
	         {
	        	return result;
	         }
    	}
    	else
        {
        	return result;
        }
		
    	return result;
    }

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, so only a file whose real
	 * parent is dir passes. getCanonicalFile can throw IOException, which downloadFile's outer
	 * handler catches.
	 */
	private static boolean isDirectChild(File dir, File file) throws IOException
	{
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(dir.getCanonicalFile());
	}

	/**
	 * Runs off the main thread; every argument must be a String, or the cast throws
	 * ClassCastException.
	 */
	@Override
	protected Object doInBackground(Object[] args) 
	{
		
		String[] urls = new String[ args.length ];
		for( int i=0; i < args.length; i++ )
			urls[i] = (String) args[i];
		
		return downloadFile( urls );
	}
}
