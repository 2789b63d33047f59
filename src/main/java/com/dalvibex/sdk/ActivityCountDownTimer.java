/*
 * Counts down from the given time and hands each tick and the finish to the activity's UI thread,
 * where TimerTickRunnable and TimerFinishRunnable update the page timer.
 */
package com.dalvibex.sdk;

import android.os.CountDownTimer;

final class ActivityCountDownTimer extends CountDownTimer
{
    final DalviBexActivity activity;
    
    ActivityCountDownTimer(DalviBexActivity activity, long time, long step)
    {
        super(time, step);
        this.activity = activity;
    }

    @Override
    public void onFinish()
    {
        activity.runOnUiThread(new TimerFinishRunnable(this));
    }

    @Override
    public void onTick(long millisUntilFinished)
    {
        activity.runOnUiThread(new TimerTickRunnable(this, millisUntilFinished));
    }
}
