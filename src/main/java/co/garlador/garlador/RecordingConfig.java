package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Instances of this class define the configuration of a Garlador Recording.
 */
public final class RecordingConfig {

    /**
     * Defaults are static and copied into each new config by the field initializers, so changing
     * them affects only configs created afterwards.
     */
    private static int defaultMaxFrames = 50;
    private static int defaultFrameRate = 10;
    private static int defaultPlaybackFrameRate = 10;
    private static int defaultLastFrameDelay = 1000;
    private static String defaultOverflowStrategy = "latest";
    private String recordingId = "default";
    private Rect cropRect;
    private int frameRate = defaultFrameRate;
    private int playbackFrameRate = defaultPlaybackFrameRate;
    private int lastFrameDelay = defaultLastFrameDelay;
    private int maxFrames = defaultMaxFrames;
    /**
     * Only the name is kept here; it is resolved into strategy by createSession().
     */
    private String overflowStrategy = defaultOverflowStrategy;

    /**
     * Null until createSession() runs.
     */
    private OverflowStrategy strategy;

    /**
     * Shared by every config; setScreenCapture() replaces it for all recordings, not just one.
     */
    private static ScreenCapture screenCapture = new DefaultScreenCapture();

    /**
     * Reset the default values of all attributes on the RecordingConfig.
     * <p>
     * Changing the defaults only affects configs created afterwards.
     */
    static void resetDefaults() {
        // Must match the initial values of the static fields above, or a reset would give
        // different defaults than a fresh start.
        defaultMaxFrames = 50;
        defaultFrameRate = 10;
        defaultPlaybackFrameRate = 10;
        defaultLastFrameDelay = 1000;
        defaultOverflowStrategy = "latest";
    }

    /**
     * Set the default value of maximum length of the video in frames.
     * Values less than 2 are replaced by 2.
     * <p>
     * Defaults to 50 frames.
     *
     * @param maxFrames of the video.
     */
    static void setDefaultMaxFrames(int maxFrames) {
        if (maxFrames < 2) {
            DebugLog.warn("Attempted to set default max frames less than 2, setting to 2");
            maxFrames = 2;
        }
        defaultMaxFrames = maxFrames;
    }

    /**
     * Set the default video frame rate the video will be recorded in.
     * Values less than 1 are replaced by 1.
     * <p>
     * Defaults to 10 frames per second.
     *
     * @param frameRate of the video
     */
    static void setDefaultFrameRate(int frameRate) {
        if (frameRate < 1) {
            DebugLog.warn("Attempted to set default frame rate less than 1, setting to 1");
            frameRate = 1;
        }
        defaultFrameRate = frameRate;
    }

    /**
     * Set the default video frame rate for the shared video.
     * Values less than 1 are replaced by 1.
     * <p>
     * Defaults to 10 frames per second.
     *
     * @param playbackFrameRate of the video
     */
    static void setDefaultPlaybackFrameRate(int playbackFrameRate) {
        if (playbackFrameRate < 1) {
            DebugLog.warn("Attempted to set default playback frame rate less than 1, setting to 1");
            playbackFrameRate = 1;
        }
        defaultPlaybackFrameRate = playbackFrameRate;
    }

    /**
     * Set the default delay of the last frame in milliseconds.
     * Values less than 1 are ignored.
     * <p>
     * Defaults to 1000ms.
     *
     * @param lastFrameDelay to use for the last frame.
     */
    static void setDefaultLastFrameDelay(int lastFrameDelay) {
        // Unlike the frame rate setters, an invalid value keeps the previous default instead of
        // being raised to 1.
        if (lastFrameDelay < 1) {
            DebugLog.warn("Attempted to set default last frame delay to less than 1ms, ignoring");
            return;
        }
        defaultLastFrameDelay = lastFrameDelay;
    }

    /**
     * Set the implementation for capturing screen.
     *
     * @param screenCapture used to capture view contents
     */
    static void setScreenCapture(@NonNull ScreenCapture screenCapture) {
        RecordingConfig.screenCapture = screenCapture;
    }

    static int getDefaultMaxFrames() {
        return defaultMaxFrames;
    }

    static int getDefaultFrameRate() {
        return defaultFrameRate;
    }

    static int getDefaultPlaybackFrameRate() {
        return defaultPlaybackFrameRate;
    }

    static int getDefaultLastFrameDelay() {
        return defaultLastFrameDelay;
    }

    String getRecordingId() {
        return recordingId;
    }

    Rect getCropRect() {
        return cropRect;
    }

    int getFrameRate() {
        return frameRate;
    }

    int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    int getLastFrameDelay() {
        return lastFrameDelay;
    }

    /**
     * Null before createSession() has been called on this config.
     */
    OverflowStrategy getStrategy() {
        return strategy;
    }

    static ScreenCapture getScreenCapture() {
        return screenCapture;
    }

    int getMaxFrames() {
        return maxFrames;
    }

    /**
     * Set the identifier for this recording configuration.
     * A null identifier is replaced by "default".
     * <p>
     * Defaults to "default".
     *
     * @param recordingId identifying recording configuration
     * @return reference to this RecordingConfig
     */
    @Keep
    public RecordingConfig id(@NonNull String recordingId) {
        // The parameter is marked non-null, but null is still handled at runtime for callers that
        // ignore the annotation.
        if (recordingId == null) {
            DebugLog.warn("Attempted to set null recordingId, setting to default");
            this.recordingId = "default";
        } else {
            this.recordingId = recordingId;
        }
        return this;
    }

    /**
     * Set the delay of the last frame in milliseconds.
     * Values less than 1 are ignored.
     *
     * @param lastFrameDelay in ms.
     * @return reference to this RecordingConfig
     */
    @Keep
    public RecordingConfig lastFrameDelay(@IntRange(from = 1) int lastFrameDelay) {
        if (lastFrameDelay < 1) {
            DebugLog.warn("Attempted to set last frame delay less than 1ms, ignoring");
            return this;
        }
        this.lastFrameDelay = lastFrameDelay;
        return this;
    }

    /**
     * Set the maximum length of the video in frames.
     *
     * @param maxFrames Maximum length of the video and minimum 2 frames
     * @return reference to this RecordingConfig
     */
    @Keep
    public RecordingConfig maxFrames(@IntRange(from = 2) int maxFrames) {
        if (maxFrames < 2) {
            DebugLog.warn("Attempted to set max frames to less than 2, setting to 2");
            maxFrames = 2;
        }
        this.maxFrames = maxFrames;
        return this;
    }

    /**
     * Set the video frame rate for the shared video.
     * Values less than 1 are ignored.
     *
     * @param playbackFrameRate Playback frame rate of the final video.
     * @return reference to this RecordingConfig
     */
    @Keep
    public RecordingConfig playbackFrameRate(@IntRange(from = 1) int playbackFrameRate) {
        if (playbackFrameRate < 1) {
            DebugLog.warn("Attempted to set playback frame rate less than 1, ignoring");
            return this;
        }
        this.playbackFrameRate = playbackFrameRate;
        return this;
    }

    /**
     * Set the video frame rate the video will be recorded in.
     * Values less than 1 are replaced by 1.
     *
     * @param frameRate Frame rate the video will be recorded in.
     * @return reference to this RecordingConfig
     */
    @Keep
    public RecordingConfig frameRate(int frameRate) {
        if (frameRate < 1) {
            DebugLog.warn("Attempted to set frame rate less than 1, setting to 1");
            frameRate = 1;
        }
        this.frameRate = frameRate;
        return this;
    }

    /**
     * Set the area of the view that should be recorded.
     * <p>
     * Defaults to null.
     *
     * @param cropRect area of the view to record.
     * @return reference to this RecordingConfig
     */
    @Keep
    public RecordingConfig cropRect(@Nullable Rect cropRect) {
        // The Rect is stored by reference, so later changes to it by the caller change the
        // recorded area.
        this.cropRect = cropRect;
        return this;
    }

    /**
     * Set the name of the overflow strategy for this recording.
     * <p>
     * Defaults to "latest".
     *
     * @param overflowStrategy Name of the strategy
     * @return reference to this RecordingConfig
     */
    @Keep
    public RecordingConfig overflowStrategy(@NonNull String overflowStrategy) {
        // Not validated here; an unknown name surfaces only when createSession() resolves it.
        this.overflowStrategy = overflowStrategy;
        return this;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the digits of %d ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH,
                "RecordingConfig(id=\"%s\", maxFrames=%d, lastFrameDelay=%dms, frameRate=%dfps, playbackFrameRate=%dfps, overflowStrategy=\"%s\", cropRect=%s)",
                recordingId, maxFrames, lastFrameDelay, frameRate, playbackFrameRate, overflowStrategy, cropRect);
    }

    // Resolves the overflow strategy by name and creates a session from this config.
    RecordingSession createSession(Context context) {
        // Assigned before the session is built, so getStrategy() is already set when the session
        // receives this config.
        strategy = OverflowStrategy.create(context, overflowStrategy);
        return new RecordingSession(this);
    }
}
