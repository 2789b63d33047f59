/*
 * Runs when the splash countdown ends. It removes and destroys the overlay view, then sizes the
 * surface from the content view's height at a fixed aspect ratio. That size goes to the layout
 * helper, and the activity's splashTimer starts unless noTimer is set.
 */
package com.dalvibex.sdk;

import android.view.View;

final class LayoutResizeRunnable implements Runnable
{
	final SplashCountDownTimer parent;
    
    LayoutResizeRunnable(SplashCountDownTimer handler)
    {
        super();
        parent = handler;
    }

    @Override
    public final void run()
    {
        parent.activity.overlayView.setVisibility(View.GONE);
        // The overlay is taken out of the root layout before destroy, so the layout no longer
        // holds a destroyed view.
        parent.activity.rootLayout.removeView(parent.activity.overlayView);
        parent.activity.overlayView.destroy();
        
        // forceLayout only marks the views for the next layout pass; getHeight below still reads
        // the current size.
        parent.activity.contentView.forceLayout();
        parent.activity.rootLayout.forceLayout();
        
        if(DalviBexActivity.isPortrait)
        {
            parent.activity.viewHeight = parent.activity.contentView.getHeight();
            // Width follows a 480:800 ratio in integer math; for example, a height of 1000 gives
            // 1000*480/800 = 600.
            parent.activity.viewWidth = (parent.activity.viewHeight * 480) / 800;
        }
        else
        {
            parent.activity.viewHeight = parent.activity.contentView.getHeight();
            // Landscape uses 800:480 instead; for example, a height of 600 gives 600*800/480 =
            // 1000.
            parent.activity.viewWidth = (parent.activity.viewHeight * 800) / 480;
        }
        
        Logger.logDebug("DalviBex", String.format("View dimension = %dx%d",
            parent.activity.viewWidth, parent.activity.viewHeight));
        parent.activity.surfaceView.getHolder().setFixedSize(parent.activity.viewWidth, parent.activity.viewHeight);
        parent.activity.loadingView.setVisibility(View.INVISIBLE);
        parent.activity.layoutHelper.onSurfaceSized(parent.activity.viewWidth, parent.activity.viewHeight);
        if(!DalviBexActivity.noTimer)
            parent.activity.splashTimer.start();
    }
}
