/*
 * Builds the cloud ad's screen in code. A banner page sits above the content area in a
 * one-to-seven split; the content holds the stream surface or the HTML5 page with the loading page
 * on top, under a full-screen black overlay and a download button above everything. The engine's
 * messages reach handleActivityMessage through ActivityInputHandler. quit asks first unless
 * resultCode holds the value it checks. onDestroy and the completed quit both pass through
 * releaseResources, which stops the engine and reports its figures once.
 */
package com.dalvibex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvibex.android.sdk.R;
import com.dalvibex.client.DalviBexClient;
import com.dalvibex.client.input.EmptyController;
import com.dalvibex.client.input.GLTouchSurface;
import com.dalvibex.client.input.InputController;
import com.dalvibex.client.input.TouchScreenController;

import java.io.InputStream;
import java.net.URL;

/**
 * The cloud ad: the streamed app on a surface (RTSP) or its HTML5 page (WSS), under the top
 * banner page and its countdown, with a loading page and a splash over the start delay, a
 * download button and a quit dialog.
 */
public class DalviBexActivity extends Activity
{
	/**
	 * Static, so they outlive an instance; onCreate sets all three again on each launch.
	 */
	static boolean isPortrait = true;
	static boolean noTimer = false;
	static boolean quitConfirmed = false;

	DalviBexListener listener = null;
	/**
	 * Starts at a value other than the one quit checks, so the first quit asks for confirmation.
	 */
	int resultCode = -2147418111;
	String displayType = null;

	FrameLayout rootLayout = null;
	FrameLayout contentView = null;
	LinearLayout loadingView = null;
	WebView loadingWebView = null;
	WebView overlayView = null;
	WebView webView = null;
	/** The ad's HTML5 page, in WSS mode in place of the stream's surface. */
	WebView html5View = null;
	GLTouchSurface surfaceView = null;
	InputController layoutHelper = null;
	ImageView imageView = null;
	Bitmap normalBitmap = null;
	Bitmap pressedBitmap = null;
	int viewWidth = 0;
	int viewHeight = 0;

	boolean pageLoaded = false;
	boolean timerFinished = false;
	boolean quitting = false;
	private boolean released = false;
	private boolean paused = false;

	/** Runs the start delay, under the loading page and the splash. */
	SplashCountDownTimer countDownTimer = null;
	/** The play countdown over the playable duration. */
	ActivityCountDownTimer splashTimer = null;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		DalviBex ad = DalviBex.getInstance();
		listener = ad.getAdListener();
		displayType = i.getStringExtra("display_mode");
		isPortrait = i.getBooleanExtra("portraitMode", true);
		// A playable duration of zero or less turns the play countdown off.
		noTimer = ad.getPlayableDuration() <= 0;
		quitConfirmed = false;
		setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		// requestFeature must run before any content is set, which setContentView does further
		// down.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Any controller name other than the touch screen's, or none, gets the empty controller.
		if (TouchScreenController.getTypeName().equals(i.getStringExtra("controller")))
			layoutHelper = new TouchScreenController(this);
		else
			layoutHelper = new EmptyController(this);

		rootLayout = new FrameLayout(this);
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		webView = newWebView();
		webView.setWebViewClient(new ActivityWebViewClient(this));
		webView.setOnLongClickListener(new ActivityLongClickListener(this));
		webView.setOnTouchListener(new ActivityTouchMoveFilter(this));
		// Weights 1 and 7 give the banner an eighth of the column's height and the content the
		// rest: of 1600 px, 200 and 1400.
		column.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		contentView = new FrameLayout(this);
		contentView.setBackgroundColor(Color.BLACK);
		column.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 7));
		surfaceView = new GLTouchSurface(this, layoutHelper);
		// RTSP is the default when the extra is absent.
		boolean useRTSP = i.getBooleanExtra("useRTSP", true);
		if (useRTSP)
			contentView.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
		else
		{
			html5View = newWebView();
			contentView.addView(html5View, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		loadingView = new LinearLayout(this);
		loadingWebView = newWebView();
		loadingWebView.setWebViewClient(new LoadingWebViewClient(this));
		loadingWebView.setOnLongClickListener(new ActivityLongClickBlocker(this));
		loadingView.addView(loadingWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Added after the surface or page, so it is drawn over it in the same frame.
		contentView.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		overlayView = newWebView();
		overlayView.setBackgroundColor(Color.BLACK);
		overlayView.setOnTouchListener(new ActivityMoveTouchListener(this));
		// Covers the whole screen, over the column.
		rootLayout.addView(overlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		normalBitmap = placeholder(Color.rgb(0, 150, 70));
		pressedBitmap = placeholder(Color.rgb(0, 80, 35));
		imageView = new ImageView(this);
		imageView.setImageBitmap(normalBitmap);
		imageView.setOnTouchListener(new ImageTouchListener(this));
		imageView.setOnClickListener(new DownloadClickListener(this));
		// Added last, so the button sits above the overlay at the bottom end, at the placeholder's
		// 160 × 80 size.
		rootLayout.addView(imageView, new FrameLayout.LayoutParams(160, 80, Gravity.BOTTOM | Gravity.END));
		// The placeholders show until both campaign images are loaded.
		loadButtonImages(ad.getDownloadBtUrlOff(), ad.getDownloadBtUrlOn());

		setContentView(rootLayout);

		// Both are only created here; they are started elsewhere, with a one-second tick.
		countDownTimer = new SplashCountDownTimer(this, ad.getStartDelay(), 1000);
		splashTimer = new ActivityCountDownTimer(this, ad.getPlayableDuration(), 1000);
		webView.loadUrl(ad.getTopBannerUrl());
		loadingWebView.loadUrl(ad.getHtmlBeginUrl());
		overlayView.loadData("<html><body style=\"background:#000\"></body></html>", "text/html", "UTF-8");

		// The port comes as a string extra; a missing or non-numeric one makes parseInt throw.
		if (useRTSP)
			DalviBexClient.start(new ActivityHandler(this), new ActivityInputHandler(this), i.getStringExtra("host"),
					Integer.parseInt(i.getStringExtra("port")), true);
		else
			html5View.loadUrl(ad.getHtml5Url());
	}

	@SuppressLint("SetJavaScriptEnabled")
	private WebView newWebView()
	{
		WebView view = new WebView(this);
		view.getSettings().setJavaScriptEnabled(true);
		view.setVerticalScrollBarEnabled(false);
		view.setHorizontalScrollBarEnabled(false);
		return view;
	}

	/** A solid button face with its word, until the campaign's own images arrive. */
	private Bitmap placeholder(int color)
	{
		Bitmap bitmap = Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(28);
		paint.setTextAlign(Paint.Align.CENTER);
		// Centred on the 160 × 80 face: x 80 is the middle and y 50 the text baseline.
		new Canvas(bitmap).drawText(getString(R.string.download), 80, 50, paint);
		return bitmap;
	}

	private void loadButtonImages(final String off, final String on)
	{
		// Both URLs are needed, or the placeholders stay.
		if (off == null || off.isEmpty() || on == null || on.isEmpty())
			return;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on its own thread, since network reads may not run on the main thread; both
				// images are fetched before either is shown.
				try (InputStream normal = new URL(off).openStream(); InputStream pressed = new URL(on).openStream())
				{
					final Bitmap n = BitmapFactory.decodeStream(normal);
					final Bitmap p = BitmapFactory.decodeStream(pressed);
					// Swaps only when both decode, so the pair matches, and does so on the UI
					// thread because only it may change views.
					if (n != null && p != null)
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								normalBitmap = n;
								pressedBitmap = p;
								imageView.setImageBitmap(normalBitmap);
							}
						});
				}
				catch (Exception e)
				{
					// A failure only logs; the placeholders stay.
					Logger.logStackTrace(e);
				}
			}
		}).start();
	}

	/** The streaming engine's messages: the session's start and resume restart the play countdown. */
	void handleActivityMessage(Message msg)
	{
		// Other message codes are ignored.
		switch (msg.what)
		{
		case DalviBexClient.MSG_STARTED:
			runOnUiThread(new ActivityStartRunnable(this));
			break;
		case DalviBexClient.MSG_RESUMED:
			runOnUiThread(new ActivityResumeRunnable(this));
			break;
		case DalviBexClient.MSG_INPUT_CONNECTED:
			runOnUiThread(new ActivityTimerStartRunnable(this));
			break;
		default:
			break;
		}
	}

	/** A new play countdown, stopping the one that runs. */
	void resetTimer()
	{
		if (splashTimer != null)
			splashTimer.cancel();
		// The new countdown is not started; startTimer must follow.
		splashTimer = new ActivityCountDownTimer(this, DalviBex.getInstance().getPlayableDuration(), 1000);
	}

	void startTimer()
	{
		// Does nothing when the playable duration was zero or less.
		if (!noTimer)
			splashTimer.start();
	}

	/** The banner page's quit: asks while the ad is not complete, else closes. */
	void quit()
	{
		if (resultCode != -2147418110)
		{
			// quitting keeps a second dialog from opening while one is up.
			if (!quitting)
				showQuitDialog();
		}
		else
		{
			// setResult comes before finish so that the caller receives the code.
			releaseResources();
			DalviBex.getInstance().reportEvent("click_close");
			setResult(resultCode);
			if (listener != null)
				listener.onAdClosed(resultCode);
			finish();
		}
	}

	private void showQuitDialog()
	{
		quitting = true;
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title)
				.setMessage(R.string.dialog_text)
				.setPositiveButton(R.string.dialog_yes, new QuitYesListener(this))
				.setNegativeButton(R.string.dialog_no, new QuitNoListener(this))
				.create();
		// The user must choose; a touch outside does not close it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onBackPressed()
	{
		// Back goes through the same path as the banner's quit.
		quit();
	}

	/** Stops the engine and the timers, and reports the end with the engine's figures, once. */
	void releaseResources()
	{
		// Both quit and onDestroy call this, so the guard keeps the engine from being stopped and
		// the end from being reported twice.
		if (released)
			return;
		released = true;
		countDownTimer.cancel();
		splashTimer.cancel();
		// The figures are read before stop.
		DalviBex.getInstance().reportFinished(DalviBexClient.getDecodedFps(), DalviBexClient.getFailureRatio(), DalviBexClient.getKeyCounter());
		DalviBexClient.stop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// False on the first resume after onCreate, so only a return from a pause reloads and
		// resumes.
		if (paused)
		{
			paused = false;
			// The script is reloaded only into a banner page that has finished loading.
			if (pageLoaded)
				webView.post(new ReloadScriptRunnable(this));
			DalviBexClient.resume();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Covers an activity destroyed without quit; the guard makes a second call harmless.
		releaseResources();
		webView.destroy();
		loadingWebView.destroy();
		// Null when streaming over RTSP.
		if (html5View != null)
			html5View.destroy();
		super.onDestroy();
	}
}
