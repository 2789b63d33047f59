/*
 * Input controller that does nothing with input: it starts disabled, ignores clicks, and leaves
 * sizing and touches to the InputController base.
 */
package com.dalvibex.client.input;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public class EmptyController extends InputController implements View.OnClickListener {
	public static String getTypeName() {
		return "Empty";
	}

	public EmptyController(Activity activity) {
		super(activity);
		// Disabled right after the base constructor runs.
		setEnabled(false);
	}

	@Override
	public void onSurfaceSized(int width, int height) {
		super.onSurfaceSized(width, height);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return super.onTouch(view, event);
	}
}
