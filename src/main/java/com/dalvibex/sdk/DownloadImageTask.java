/*
 * AsyncTask that fetches an image URL in the background and, through onPostExecute, shows the
 * decoded bitmap in the given ImageView on the main thread.
 */
package com.dalvibex.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask 
{
	ImageView imageView = null;
	
	public DownloadImageTask(ImageView _imageView)
	{
		super();
		imageView = _imageView;
	}
	

    protected Bitmap downloadBitmap(String... urls) 
    {
    	Bitmap result = null;
		if (urls != null)
		{
	    	String url = urls[0];
	    	if (url != null)
	    	{		    
		        try (InputStream in = new URL(url).openStream())
		        {
		            // decodeStream returns null for data it cannot decode; that null, like a
		            // caught error, is passed on to showBitmap.
		            result = BitmapFactory.decodeStream(in);
		        } 
		        catch (Exception e) 
		        {
		        			Logger.logError("DownloadImageTask Error:", e.getMessage());
		        			Logger.logStackTrace(e);
		        }
	    	}
		}
        
    	return result;
    }

    protected void showBitmap(Bitmap bitmap) 
    {
    	if (imageView != null)
    	{
    		imageView.setImageBitmap(bitmap);
    	}
          
    }

    
    @Override
    protected Object doInBackground(Object[] args) 
	{
		
		String[] urls = new String[ args.length ];
		for( int i=0; i < args.length; i++ )
			urls[i] = (String) args[i];
		
		return downloadBitmap( urls );
	}
    
    /**
     * Runs on the main thread, where the ImageView may be updated.
     */
    @Override
    protected void onPostExecute(Object result) 
    {
    	showBitmap((Bitmap)result);	
          
    }
}
