/*
 * Full-screen activity that shows an HTML5 ad in a single WebView. onCreate reads the display mode
 * from the intent and loads either inline HTML ("js") or a remote page plus connection details
 * ("webrtc"). Html5WebViewClient turns the page's commands into calls on this class. Until
 * enableClose runs, the back button and closeAd show a quit dialog instead of finishing. On close,
 * the activity sets resultCode as its result and reports it to the listener obtained from
 * DalviBex.
 */
package com.dalvibex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.dalvibex.android.sdk.R;

public class HTML5Activity extends Activity {
	private LinearLayout layout = null; 
	WebView webView = null; 
	/**
	 * Set by Html5WebViewClient when any page finishes loading.
	 */
	boolean pageFinished = false;

	DalviBexListener listener = null;

	private String webrtcUrl = null;
	
	String host = null;
	int port = 0;
	String webrtcUserId = null;
	String webrtcSessionId = null;
	
	private boolean portraitMode = true;
	
	/**
	 * Result reported on close; it keeps this value unless enableClose or a close switches it to
	 * -2147418110.
	 */
	int resultCode = -2147418111;
	
	String displayMode = null;
	
	/**
	 * Base URL for inline HTML, so relative links and scripts in the tag resolve against it.
	 */
	private String baseUrl = "https://static.adserver.example/";
	
	
	/**
	 * Gates closing: while it is false, the back button and closeAd open the quit dialog instead.
	 */
	private boolean closeAllowed = false;
	boolean quitDialogShown = false;

	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void configureWebView(WebView webview)
    {
 		webview.getSettings().setJavaScriptEnabled(true);
 		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
 		
 		webview.getSettings().setBuiltInZoomControls(false);
 		webview.getSettings().setLightTouchEnabled(false);
 		webview.getSettings().setLoadsImagesAutomatically(true);
 		webview.getSettings().setSupportZoom(false);
 		
 		webview.getSettings().setUseWideViewPort(false);

 		// Each setting behind a version check exists only from that API level, so older devices
 		// skip it.
 		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) 
 		{
 			// Lets media start playing without a tap.
 			webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
 		} 

 		
 		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
 			webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
 		
 		// Blocks file and content URLs for the page.
 		webview.getSettings().setAllowFileAccess(false);

 		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
 			webview.getSettings().setAllowContentAccess(false);
 		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
 		{
 			webview.getSettings().setAllowFileAccessFromFileURLs(false);
 			webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
 		}
 		
 		
 		webview.setHorizontalScrollbarOverlay(false);
 		webview.setHorizontalScrollBarEnabled(false);
 		webview.setVerticalScrollbarOverlay(false);
 		webview.setVerticalScrollBarEnabled(false); 		
 		webview.setBackgroundColor(Color.TRANSPARENT);
 		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
 		
	}
	

	/**
	 * Reports the ad as finished with zero values before closing.
	 */
	final void trackClose()
	{
		DalviBex.getInstance().reportFinished(0.0f, 0.0f, 0);
	}
	
	final void enableClose()
	{
		closeAllowed = true;
		resultCode = -2147418110;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void showQuitDialog()
	{
		try
		{
			quitDialogShown = true;
			
			// The buttons are wired to QuitYesClickListener and QuitNoClickListener on this
			// activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setTitle(R.string.dialog_title);
			builder.setMessage(R.string.dialog_text);
			builder.setPositiveButton(R.string.dialog_yes, new QuitYesClickListener(this));
			builder.setNegativeButton(R.string.dialog_no, new QuitNoClickListener(this));
			
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
					
			
			// The window stays non-focusable while it is shown so the immersive flags can be
			// applied before it takes focus; it is then made focusable again so the buttons
			// respond.
			dialog.getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_NOT_FOCUSABLE);  
			dialog.getWindow().addFlags(LayoutParams.FLAG_ALT_FOCUSABLE_IM | LayoutParams.FLAG_KEEP_SCREEN_ON);
			dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.show();		
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
				dialog.getWindow().getDecorView().setSystemUiVisibility(
							 View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
							 View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
							 View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							 View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
							 View.SYSTEM_UI_FLAG_FULLSCREEN);
			dialog.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
		}
		catch (Exception e)
		{
			Logger.logStackTrace(e);
		}
	}
	
	/**
	 * Closes at once if closing is allowed or the quit dialog was already shown; otherwise it
	 * shows the dialog. A close always reports click_close and returns -2147418110, even before
	 * enableClose once the dialog has appeared.
	 */
	public final void closeAd()
	{
		if (!closeAllowed && !quitDialogShown)
		{
			showQuitDialog();
		}
		else
		{
				trackClose();
				DalviBex.getInstance().reportEvent("click_close");
				resultCode = -2147418110;
				setResult(resultCode);
				if  (listener != null)
				{
					listener.onAdClosed(resultCode);
				}
				finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Three cases. If closing is not allowed and no dialog is flagged, it shows the dialog. If
		// closing is allowed and no dialog is flagged, it closes with click_back. If the dialog is
		// flagged, it only clears the flag, so a later back press shows the dialog again while
		// closing is still not allowed.
		if (!closeAllowed && !quitDialogShown)
		{
			showQuitDialog();
		}
		else if (closeAllowed && !quitDialogShown)
		{
				trackClose();
				DalviBex.getInstance().reportEvent("click_back");
				resultCode = -2147418110;
				setResult(resultCode);
				if  (listener != null)
				{
					listener.onAdClosed(resultCode);
				}
				finish();
		}
		else if (quitDialogShown)
		{
			quitDialogShown = false;
		}
	}

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState); 
        
     
        Intent i = getIntent();
        
        listener = DalviBex.getInstance().getAdListener();
        
        // display_mode is required, because a missing extra makes equalsIgnoreCase below throw.
        // Only "js" and "webrtc" load anything; any other value leaves a blank page.
        displayMode = i.getStringExtra("display_mode");
		portraitMode = i.getBooleanExtra("portraitMode", true);

		// portraitMode defaults to true. Before Gingerbread, the fixed orientations are used
		// because the sensor ones do not exist there.
		if (!portraitMode)
			setRequestedOrientation((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));
		else
			setRequestedOrientation((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT));

		getWindow ().setFlags (LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, which runs at the end of
		// onCreate.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Immersive sticky mode exists from KitKat; these flags hide the status and navigation
		// bars.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
		    getWindow().getDecorView().setSystemUiVisibility(
		    		 View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
					 View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
					 View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					 View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					 View.SYSTEM_UI_FLAG_FULLSCREEN);
		
		
		layout = new LinearLayout(this);

        layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		webView = new WebView(this);
		
		webView.setWebViewClient(new Html5WebViewClient(this)); 

        // javascript, zoom, scrollbars and file access
        configureWebView(webView);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        
        if (displayMode.equalsIgnoreCase("js"))
        {
            // The "tag" extra holds the HTML markup itself, not a URL.
            String data = i.getStringExtra("tag");
    	
			webView.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null);
    	
        }
        else if (displayMode.equalsIgnoreCase("webrtc"))
        {
        	webrtcUrl = i.getStringExtra("webrtc_url");
			webView.loadUrl(webrtcUrl);
        	
        	host = i.getStringExtra("host");
        	// port must be a numeric string; otherwise parseInt throws NumberFormatException and
        	// onCreate fails.
        	port = Integer.parseInt(i.getStringExtra("port"));
        	webrtcUserId = DalviBex.getInstance().getAppPackage();
        	webrtcSessionId = DalviBex.getInstance().getBootFunc();
        	
        }
        
        layout.setBackgroundColor(Color.TRANSPARENT);
        
		layout.addView(webView);
		
		setContentView(layout);
	
		layout.forceLayout();
		
    } 
	
	@Override
	protected void onDestroy()
	{
		System.gc();
		super.onDestroy();
		if (webView != null)
		{
			// The web view is detached from its layout before destroy, since WebView.destroy is
			// meant for a view already removed from the view tree.
			layout.removeView(webView);
			webView.destroy();
		}
		
	}	
}
