package co.garlador.garlador;

import android.graphics.Rect;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Captures contents of the {@link View} to a {@link CaptureFrame}.
 * <p>
 * LIBRARY INTERNAL! DO NOT USE!
 */
abstract class ScreenCapture {

    static {
        // The native library has to be loaded before native_initializeScreenCapture can be called.
        System.loadLibrary("recording");
    }

    /**
     * Stays false when prepare() throws, so the next capture() tries to prepare again.
     */
    private boolean prepared = false;
    private int width;
    private int height;
    private SizeListener sizeListener;

    /**
     * Callback for receiving frames.
     */
    public interface FrameCallback {
        /**
         * Called when next frame is available.
         *
         * @param frame that has been asked for earlier
         */
        void onFrame(CaptureFrame frame);
    }

    /**
     * Callback for size changes.
     */
    public interface SizeListener {
        /**
         * Called when capture size changes.
         *
         * @param width  of the frames being captured
         * @param height of the frames
         */
        void onSizeChanged(int width, int height);
    }

    /**
     * Capture a frame from {@code view}.
     *
     * @param view     to capture from
     * @param cropRect area of the view to capture
     * @param callback used to return next frame to consumer
     */
    @CallSuper
    public void capture(View view, @Nullable Rect cropRect, FrameCallback callback) {
        // Subclasses must call this first, because their frame state is set up by prepare().
        if (!this.prepared) {
            // Prepare the view for capture later.
            try {
                prepare(view);
            } catch (CaptureException e) {
                DebugLog.warn("Failed to prepare view for capture: %s", e.getMessage());
                return;
            }
            this.prepared = true;
        }
    }

    protected abstract void prepare(View view) throws CaptureException;

    /**
     * Define the size of the frames capturable from the captureTarget.
     *
     * @param width  of the view to be captured
     * @param height of the view to be captured
     */
    void setSize(int width, int height) {
        // Width and height are 0 until the first call.
        this.width = width;
        this.height = height;

        // The listener is called synchronously on every call, even when the size is unchanged.
        if (sizeListener != null) {
            sizeListener.onSizeChanged(width, height);
        }
    }

    /**
     * Get the width of the frames taken with this capture.
     *
     * @return width of the frames
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the height of the frames taken with this capture.
     *
     * @return height of the frames
     */
    public int getHeight() {
        return height;
    }

    /**
     * Only one listener is kept; setting another replaces it, and null removes it.
     */
    public void setSizeListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    native void native_initializeScreenCapture(int width, int height);
}
