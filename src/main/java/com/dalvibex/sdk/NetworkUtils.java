/*
 * Reads the connectivity service's active network to tell whether the device is online and whether
 * that network is WiFi; both checks go through getActiveNetworkInfo, so a missing service or no
 * active network counts as not connected.
 */
package com.dalvibex.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's active network, as the connectivity service reports it.
 */
final class NetworkUtils
{
	static NetworkInfo getActiveNetworkInfo(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	static boolean isConnected(Context context)
	{
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	static boolean isWifiConnected(Context context)
	{
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
