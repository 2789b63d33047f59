/*
 * Drives the frame animation shown by this ImageView, whose drawable must be an AnimationDrawable;
 * the @Keep methods stay available when code is shrunk.
 */
package co.garlador.garlador.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.Keep;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class GifImageView extends ImageView {

    /**
     * Casts on each call, so every method below fails if the current drawable is not an
     * AnimationDrawable or is unset.
     */
    private AnimationDrawable getAnimationDrawable() {
        return (AnimationDrawable)getDrawable();
    }

    @Keep
    public void start() {
        getAnimationDrawable().start();
    }

    @Keep
    public void stop() {
        getAnimationDrawable().stop();
    }

    @Keep
    public int getNumberOfFrames() {
        return getAnimationDrawable().getNumberOfFrames();
    }

    @Keep
    public boolean isRunning() {
        return getAnimationDrawable().isRunning();
    }

    @Keep
    public void setRepeat(boolean repeat) {
        // Inverts the flag: true clears one-shot so frames loop, false plays them once.
        getAnimationDrawable().setOneShot(!repeat);
    }

    public GifImageView(Context context) {
        super(context);
    }
}
