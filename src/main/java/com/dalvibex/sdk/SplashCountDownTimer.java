/*
 * Splash countdown whose ticks post an EmptyRunnable to the activity's UI thread and whose finish
 * posts LayoutResizeRunnable, where the overlay is removed and the surface sized.
 */
package com.dalvibex.sdk;

import android.os.CountDownTimer;

final class SplashCountDownTimer extends CountDownTimer
{
	final DalviBexActivity activity;
	
    SplashCountDownTimer(DalviBexActivity dalviBexActivity, long millisInFuture, long countDownInterval)
    {
        super(millisInFuture, countDownInterval);
        activity = dalviBexActivity;
    }

    @Override
    public void onFinish()
    {
        activity.runOnUiThread(new LayoutResizeRunnable(this));
    }

    @Override
    public void onTick(long millisUntilFinished)
    {
        activity.runOnUiThread(new EmptyRunnable(this));
    }
}
