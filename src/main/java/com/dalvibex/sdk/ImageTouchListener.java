/*
 * Touch listener that shows the pressed bitmap on press and the normal one on release or cancel.
 * It returns false so the view still handles the event and its click listener fires.
 */
package com.dalvibex.sdk;

import android.view.MotionEvent;
import android.view.View;

class ImageTouchListener implements View.OnTouchListener
{
	final DalviBexActivity activity;
	
	ImageTouchListener(DalviBexActivity dalviBexActivity)
	{
		activity = dalviBexActivity;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			activity.imageView.setImageBitmap(activity.pressedBitmap);
		}
		else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
		{
			activity.imageView.setImageBitmap(activity.normalBitmap);
		}
		return false;
	}
}
