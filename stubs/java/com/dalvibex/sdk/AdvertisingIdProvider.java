package com.dalvibex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the advertising id service of Google Play services, a device service that is not
 * here: it gives each install one random id, kept in its preferences, with ad tracking allowed.
 */
final class AdvertisingIdProvider
{
	static AdvertisingId getAdvertisingId(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("advertising-id-stand-in", Context.MODE_PRIVATE);
		String id = preferences.getString("id", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			preferences.edit().putString("id", id).commit();
		}
		return new AdvertisingId(id, false);
	}
}
