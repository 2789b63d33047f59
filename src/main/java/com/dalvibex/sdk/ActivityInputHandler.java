/*
 * Passes each message from the streaming engine to the activity, then to Handler's default
 * handling.
 */
package com.dalvibex.sdk;

import android.os.Handler;
import android.os.Message;

class ActivityInputHandler extends Handler
{
	final DalviBexActivity activity;
	
	ActivityInputHandler(DalviBexActivity dalviBexActivity)
	{
		activity = dalviBexActivity;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		activity.handleActivityMessage(msg);
		
		super.handleMessage(msg);
	}
}
