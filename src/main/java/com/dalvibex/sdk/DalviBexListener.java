package com.dalvibex.sdk;

/**
 * Handed in by the host app; told how each ad ended.
 */
public interface DalviBexListener
{
	void onAdClosed(int resultCode);
}
