package com.dalvibex.sdk;

/**
 * Holds a reference to an DalviBexActivity.
 */
final class ActivityHolder
{
	DalviBexActivity activity;

    ActivityHolder(DalviBexActivity dalviBexActivity)
    {
        super();
        activity = dalviBexActivity;
    }
}
