/*
 * Renders a view into an offscreen bitmap, optionally cropped, and passes the result on as an RGBA
 * CaptureFrame. prepare checks the view has a size and sets up the native side at that size.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Captures what a View draws, within the crop rectangle if one is given.
 */
class DefaultScreenCapture extends ScreenCapture {

    @Override
    public void capture(View view, @Nullable Rect cropRect, FrameCallback callback) {
        super.capture(view, cropRect, callback);
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        // With no crop, the whole view is captured.
        Rect area = cropRect != null ? cropRect : new Rect(0, 0, view.getWidth(), view.getHeight());
        if (area.width() <= 0 || area.height() <= 0) {
            return;
        }
        // The capture size follows the area, so a crop smaller than the view resizes it.
        if (area.width() != getWidth() || area.height() != getHeight()) {
            setSize(area.width(), area.height());
        }
        Bitmap bitmap = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifts drawing so the area's top-left lands at the bitmap's origin. A crop of (10, 20,
        // 110, 70) gives a 100 by 50 bitmap with the view drawn moved by -10 and -20.
        canvas.translate(-area.left, -area.top);
        view.draw(canvas);
        CaptureFrame frame = new CaptureFrame(area.width(), area.height());
        int[] colors = new int[area.width() * area.height()];
        bitmap.getPixels(colors, 0, area.width(), 0, 0, area.width(), area.height());
        // The pixels are already copied into colors, so the bitmap can be freed before the frame
        // is built.
        bitmap.recycle();
        frame.setColors(colors);
        callback.onFrame(frame);
    }

    @Override
    protected void prepare(View view) throws CaptureException {
        // A view that has not been laid out yet has zero size and cannot be captured.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            throw new CaptureException("the view has no size yet");
        }
        setSize(view.getWidth(), view.getHeight());
        native_initializeScreenCapture(view.getWidth(), view.getHeight());
    }
}
