/*
 * GL surface view that hands every touch event to the InputController given at construction,
 * returning that controller's result as whether the event was consumed.
 */
package com.dalvibex.client.input;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public final class GLTouchSurface extends GLSurfaceView {
	private InputController inputHandler;

	public GLTouchSurface(Context context, InputController inputHandler) {
		super(context);
		this.inputHandler = inputHandler;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return inputHandler.onTouch(this, event);
	}

}
