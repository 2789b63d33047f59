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
		DalviBexActivity.processMessage(activity, m);
		
		super.handleMessage(m);
	}
}
