package com.dalvibex.sdk;

import android.os.Handler;
import android.os.Message;

class ActivityHandler2 extends Handler
{
	final DalviBexActivity activity;
	
	ActivityHandler2(DalviBexActivity aa)
	{
		activity = aa;
	}
	
	@Override
	public void handleMessage(Message m)
	{
		activity.handleActivityMessage(m);
		
		super.handleMessage(m);
	}
}
