package com.dalvibex.client.input;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalvibex.client.DalviBexClient;

/**
 * Base of the input controllers: turns what the user does on the streamed app's surface into
 * input events for the streaming engine, while enabled.
 */
public abstract class InputController {
	protected final Activity activity;
	private boolean enabled = true;

	public InputController(Activity activity) {
		this.activity = activity;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Context getContext() {
		return activity;
	}

	/**
	 * Called once the surface has its size.
	 */
	public void onSurfaceSized(int width, int height) {
	}

	public boolean onTouch(View view, MotionEvent event) {
		return enabled;
	}

	/**
	 * Puts a view onto the screen at x, y with the given size.
	 */
	protected void addView(View view, int x, int y, int width, int height) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, params);
	}

	protected void sendKey(boolean down, int scanCode, int keyCode, int unicode, int modifiers) {
		if (enabled)
			DalviBexClient.sendKey(down, scanCode, keyCode, unicode, modifiers);
	}

	protected void sendMouseButton(boolean down, int button, float x, float y) {
		if (enabled)
			DalviBexClient.sendMouseButton(down, button, x, y);
	}

	protected void sendMouseDelta(float dx, float dy) {
		if (enabled)
			DalviBexClient.sendMouseDelta(dx, dy);
	}

	protected void sendMouseMove(float x, float y, float dx, float dy, int buttons, boolean relative) {
		if (enabled)
			DalviBexClient.sendMouseMove(x, y, dx, dy, buttons, relative);
	}
}
