package com.dalvibex.sdk;

/**
 * Runnable that shows the trial using the DalviBex's stored tag, activity and orientation.
 */
final class TrialStartRunnable implements Runnable
{
	final DalviBex dalviBex;
	
    TrialStartRunnable(DalviBex dalviBex)
    {
        super();
        this.dalviBex = dalviBex;
    }

    @Override
    public void run()
    {
        dalviBex.webViewHelper.show(dalviBex.tag, dalviBex.activity, dalviBex.orientation);
    }
}
