package com.dalvibex.sdk;

/**
 * Runnable that shows the trial using the DalviBex's stored tag, activity and orientation.
 */
final class TrialStartRunnable implements Runnable
{
	final DalviBex trial;
	
    TrialStartRunnable(DalviBex dalviBex)
    {
        super();
        trial = dalviBex;
    }

    @Override
    public void run()
    {
        trial.webViewHelper.show(trial.tag, trial.activity, trial.orientation);
    }
}
