package com.dalvibex.sdk;

/**
 * Runnable that asks the activity to quit.
 */
final class QuitRunnable implements Runnable
{
	final ActivityWebViewClient parent;
	
    QuitRunnable(ActivityWebViewClient handler)
    {
        super();
        parent = handler;
    }

    @Override
    public final void run()
    {
        parent.activity.quit();
    }
}
