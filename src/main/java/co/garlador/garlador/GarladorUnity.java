/*
 * Instance wrapper that exposes Garlador's static API to Unity with Unity-friendly types. Float
 * frame rates are cast to int, and recording calls pass a null View. setContext must come before
 * start; start also registers a UnityScreenCapture, replays the launch intent's link and resumes
 * the session. The preview methods add or remove a GifImageView tagged 170 on the activity's
 * content view, posting every view change to the UI thread.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import co.garlador.garlador.widget.GifImageView;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Garlador calls used by the Unity wrapper.
 */
@SuppressWarnings("unused")
public class GarladorUnity {

    /**
     * Must be set through setContext before the first start; Garlador.start only reads it while
     * building its instance.
     */
    private Context context;
    private static String tag = "GARLADOR_UNITY";

    public GarladorUnity() {
    }

    @Keep
    public String getSharingText() {
        return Garlador.getSharingText();
    }

    @Keep
    public void setSharingText(String sharingText) {
        Garlador.setSharingText(sharingText);
    }

    @Keep
    public float getFrameRate() {
        return Garlador.getFrameRate();
    }

    @Keep
    public void setFrameRate(float frameRate) {
        // The cast truncates toward zero, so 29.9 becomes 29.
        Garlador.setFrameRate((int)frameRate);
    }

    @Keep
    public float getPlaybackFrameRate() {
        return Garlador.getPlaybackFrameRate();
    }

    @Keep
    public void setPlaybackFrameRate(float frameRate) {
        Garlador.setPlaybackFrameRate((int)frameRate);
    }

    @Keep
    public int getMaxFrames() {
        return Garlador.getMaxFrames();
    }

    @Keep
    public void setMaxFrames(int maxFrames) {
        Garlador.setMaxFrames(maxFrames);
    }

    @Keep
    public int getLastFrameDelay() {
        return Garlador.getLastFrameDelay();
    }

    @Keep
    public void setLastFrameDelay(int lastFrameDelay) {
        Garlador.setLastFrameDelay(lastFrameDelay);
    }

    @Keep
    public void setKeepCompletedRecordings(boolean keepCompletedRecordings) {
        Garlador.setKeepCompletedRecordings(keepCompletedRecordings);
    }

    /**
     * Sets the context whose application context is passed to
     * {@link Garlador#start(Context, String, Garlador.OnEventsReceivedListener)} by {@link #start(String)}.
     * @param context The context to take the application context from
     */
    @Keep
    public void setContext(Context context) {
        // Keeps only the application context, so the activity is not held.
        this.context = context.getApplicationContext();
    }

    @Keep
    public void start(String apiKey) {
        start(apiKey, null);
    }

    @SuppressWarnings("WeakerAccess")
    @Keep
    public void start(String apiKey, @Nullable Garlador.OnEventsReceivedListener listener) {
        // If setContext was not called, context is null and the first start fails while building
        // the instance.
        Garlador.start(context, apiKey, listener);
        // Runs on every start call, replacing the screen capture with a new one.
        Garlador.setScreenCapture(new UnityScreenCapture());

        // Handle early deep links
        Activity activity = UnityPlayer.currentActivity;
        // Links that launched the activity arrive only in its intent; later ones come through
        // GarladorUnityPlayerActivity.onNewIntent.
        @Nullable Intent intent = activity.getIntent();
        // The launch link is handled before the session is resumed below. When resuming starts the
        // session, this link reaches the deep link handler ahead of the null link sent by
        // onSessionStarted.
        if (intent != null) {
            Garlador.handleDeepLink(intent.getData());
        }
        // The activity resumed before start registered the lifecycle callbacks: its session starts here.
        Garlador.getSessionManager().onActivityResumed();
    }

    @Keep
    public void startRecording(@Nullable RecordingConfig config) {
        // Passes a null View to Garlador, as captureFrame below does too.
        Garlador.startRecording(null, config);
    }

    @Keep
    public void startRecording() {
        startRecording(null);
    }

    @Keep
    public void submitDebugData(String apiKey) {
    }

    @Keep
    public void enableDebugging() {
        Garlador.enableDebugging();
    }

    @Keep
    public void captureFrame(@Nullable RecordingConfig config) {
        Garlador.captureFrame(null, config);
    }

    @Keep
    public void captureFrame() {
        captureFrame(null);
    }

    @Keep
    public void pauseRecording() {
        Garlador.pauseRecording();
    }

    @Keep
    public void stopRecording() {
        Garlador.stopRecording();
    }

    @Keep
    public void deleteRecording(String recordingId) {
        Garlador.deleteRecording(recordingId);
    }

    @Keep
    public void renderPreviewOfGif(Activity activity) {
        // Removes any earlier preview first. The GIF view is built on the calling thread, and only
        // the add and start are posted, at 512 by 512 pixels.
        removePreviewOfGif(activity);
        final ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
        final GifImageView previewOfGif = Garlador.renderPreviewOfGif();
        // findViewWithTag compares with equals, so the boxed Integer 170 matches the lookup in
        // removePreviewOfGif.
        previewOfGif.setTag(170);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                decorView.addView(previewOfGif, 512, 512);
                previewOfGif.start();
            }
        });
    }

    @Keep
    public void renderPreviewOfGif(Activity activity, @Nullable String recordingId, final float leftMargin, final float topMargin, final float width, final float height) {
        removePreviewOfGif(activity);
        final ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
        final GifImageView previewOfGif = Garlador.renderPreviewOfGif(recordingId);
        previewOfGif.setTag(170);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) width, (int) height);
                previewOfGif.setScaleType(ImageView.ScaleType.FIT_XY);
                params.leftMargin = (int) leftMargin;
                params.topMargin = (int) topMargin;
                decorView.addView(previewOfGif, params);
                previewOfGif.start();
            }
        });
    }

    @Keep
    public void removePreviewOfGif(Activity activity) {
        final ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
        // The lookup runs on the UI thread too, after any add that a render posted before it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // findViewWithTag returns the first match, so each call removes at most one tagged
                // view.
                View previewOfGif = decorView.findViewWithTag(170);
                if (previewOfGif != null) {
                    decorView.removeView(previewOfGif);
                }
            }
        });
    }

    @Keep
    public void share(String recordingId, String title, String description, String imageUrl, String shareUrl, String shareData) {
        Type stringStringMap = new com.google.gson.reflect.TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> dataMap = new com.google.gson.Gson().fromJson(shareData, stringStringMap);
        Garlador.share(ShareConfig.builder()
                .recordingId(recordingId)
                .share(new Share(Uri.parse(shareUrl), dataMap))
                .build()
        );
    }

    @Keep
    public void share() {
        Garlador.share();
    }

    @Keep
    public List<Share> getShares(Garlador.ShareCallback shareCallback, Garlador.ShareFilter shareFilter) {
        return Garlador.getShares(shareCallback, shareFilter);
    }

    @Keep
    public void deleteShares(Garlador.ShareFilter shareFilter) {
        Garlador.deleteShares(shareFilter);
    }

    @Keep
    public void resetIdentity() {
        Garlador.resetIdentity();
    }
}
