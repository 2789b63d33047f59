/*
 * Turns touches into mouse events and adds a half-transparent ESC button that sends a key press
 * and release. Each touch position is scaled from view pixels to DalviBexClient's screen size by
 * toScreenX and toScreenY. When the activity requests landscape, the position is also rotated. It
 * is then sent as a button-1 press or release, or as a move.
 */
package com.dalvibex.client.input;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;

import com.dalvibex.client.DalviBexClient;
import com.dalvibex.sdk.Logger;

public class TouchScreenController extends InputController implements View.OnClickListener {
	/**
	 * Null until onSurfaceSized creates the button; onClick compares the clicked view against it
	 * by identity.
	 */
	private Button escButton = null;

	public TouchScreenController(Activity context) {
		super(context);
	}

	/**
	 * In landscape it scales by screenWidth over the view width, so with screenWidth 800 and a
	 * 1920-wide view, x 960 gives 400. In portrait it divides by the shorter view side, and
	 * stretches the result by screenRatio over deviceRatio when the screen aspect exceeds the
	 * view's height-to-width ratio.
	 */
	private final float toScreenX(View v, float x) {
		float w = v.getWidth();
		float h = v.getHeight();
		float deviceRatio = 1;
		if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			deviceRatio = w / h;
		} else {
			deviceRatio = h / w;
		}

		float screenRatio = DalviBexClient.screenWidth / DalviBexClient.screenHeight;

		if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			return DalviBexClient.screenWidth * x / w;
		} else {
			if (screenRatio > deviceRatio) {
				return (screenRatio / deviceRatio) * (DalviBexClient.screenWidth * x / (w < h ? w : h));
			} else {
				return DalviBexClient.screenWidth * x / (w < h ? w : h);
			}
		}
	}

	/**
	 * Scales by screenHeight over the view height in landscape, and over the longer view side
	 * otherwise.
	 */
	private final float toScreenY(View v, float y) {
		float w = v.getWidth();
		float h = v.getHeight();
		float deviceRatio = 1;
		if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			deviceRatio = w / h;
		} else {
			deviceRatio = h / w;
		}

		float screenRatio = DalviBexClient.screenWidth / DalviBexClient.screenHeight;

		if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			return DalviBexClient.screenHeight * y / h;
		} else {
			return DalviBexClient.screenHeight * y / (h > w ? h : w);
		}
	}

	public static String getTypeName() {
		return "TouchScreen";
	}

	@Override
	public void onSurfaceSized(int width, int height) {
		// With a 1300 by 900 surface, margin is 100 and buttonSize is 100, so addView receives
		// 1180, 33, 100 and 100.
		final int margin = width / 13;
		final int buttonSize = height / 9;
		super.onSurfaceSized(width, height);
		escButton = new Button(getContext());
		escButton.setTextSize(10f);
		escButton.setText("ESC");
		escButton.setOnClickListener(this);
		// setAlpha exists only from Honeycomb on. Older releases get the same half transparency
		// from an animation whose start and end alpha match and whose result is kept after it
		// ends.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			escButton.setAlpha(0.5f);
		} else {
			final AlphaAnimation buttonClick = new AlphaAnimation(0.5f, 0.5f);
			buttonClick.setFillAfter(true);
			escButton.startAnimation(buttonClick);
		}
		addView(escButton, width - margin / 5 - margin, buttonSize / 3, margin, buttonSize);
	}

	@Override
	public void onClick(View v) {
		// A press is followed by a release so the key is not left held down.
		if (v == escButton) {
			sendKey(true, 41, 27, 0, 0);
			sendKey(false, 41, 27, 0, 0);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int nPointers = event.getPointerCount();
		int action = event.getActionMasked();

		// Only the first pointer's coordinates are read, whatever the pointer count.
		float x = event.getX();
		float y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			float screenX = toScreenX(view, x);
			float screenY = toScreenY(view, y);
			// rotate the coordinates when the activity is in landscape
			if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
				// Example: screen point 100,50 with screenHeight 480 becomes 430,100.
				float t = DalviBexClient.screenHeight - screenY; screenY = screenX; screenX = t;
			}
			sendMouseButton(true, 1, screenX, screenY);
			Logger.logDebug("DalviBex", "MOUSEDOWN x=" + screenX + "+y=" + screenY);
			break;
		}
		case MotionEvent.ACTION_UP: {
			float screenX = toScreenX(view, x);
			float screenY = toScreenY(view, y);
			if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
				float t = DalviBexClient.screenHeight - screenY; screenY = screenX; screenX = t;
			}
			sendMouseButton(false, 1, screenX, screenY);
			Logger.logDebug("DalviBex", "MOUSEUP x=" + screenX + "+y=" + screenY);
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (nPointers == 1) {
				// A zero delta goes out before each absolute move; moves with two or more pointers
				// send nothing.
				sendMouseDelta(0.0f, 0.0f);
				float screenX = toScreenX(view, x);
				float screenY = toScreenY(view, y);
				if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
					float t = DalviBexClient.screenHeight - screenY; screenY = screenX; screenX = t;
				}
				sendMouseMove(screenX, screenY, 0.0f, 0.0f, 0, false);
				Logger.logDebug("DalviBex", "MOUSEMOVE x=" + screenX + "+y=" + screenY);
			}
			break;
		}
		}
		// Every event is consumed, including actions that send nothing, so the view keeps
		// receiving the rest of each gesture.
		return true;
	}
}
