/*
 * Static wrappers over android.util.Log that print only when enabled is true. enabled is private,
 * starts false and nothing here sets it, so every call is silent and the int methods return 0.
 */
package com.dalvibex.sdk;

import android.util.Log;

public class Logger 
{
	private static boolean enabled = false;
	
	public static int logDebug(String tag, String text)
	{
		if (enabled)
		{
			return Log.d(tag, text);
		}
		return 0;
	}

	public static int logErrorWithThrowable(String tag, String text, Throwable throwable)
	{
		if (enabled)
		{
			return Log.e(tag, text, throwable);
		}
		return 0;
	}
	public static void logStackTrace(Throwable throwable)
	{
		if (enabled)
		{
			throwable.printStackTrace();
		}
	}

	public static int info(String tag, String text)
	{
		if (enabled)
		{
			return Log.i(tag, text);
		}
		return 0;
	}

	public static int logError(String tag, String text)
	{
		if (enabled)
		{
			return Log.e(tag, text);
		}
		return 0;
	}
}
