/*
 * Runnable that does nothing; SplashCountDownTimer posts one on each tick, so ticks have no
 * visible effect.
 */
package com.dalvibex.sdk;

final class EmptyRunnable implements Runnable
{
	final SplashCountDownTimer parent;
    
    EmptyRunnable(SplashCountDownTimer handler)
    {
        super();
        parent = handler;
    }

    @Override
    public final void run()
    {
    }
}
