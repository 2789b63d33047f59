/*
 * Holds one recording's settings, copied once from a RecordingConfig, and the ordered names of its
 * frame files. Gson writes and reads the annotated fields, while the transient directory stays out
 * and must be set before frames are removed. Frame names come from a counter. The list methods
 * share one lock, so capture and readers can run on different threads.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A recording's settings and the files of its frames, oldest first.
 */
class Recording {

    @SerializedName("id")
    private final String id;
    @SerializedName("frameRate")
    private final int frameRate;
    @SerializedName("playbackFrameRate")
    private final int playbackFrameRate;
    @SerializedName("lastFrameDelay")
    private final int lastFrameDelay;
    @SerializedName("maxFrames")
    private final int maxFrames;
    @SerializedName("strategy")
    private final OverflowStrategy strategy;
    @SerializedName("frames")
    private final List<String> frames = new ArrayList<>();
    /**
     * Only rises here, even when frames are removed, so names do not repeat: after frame-0 and
     * frame-1 and a removal, the next name is frame-2.raw.
     */
    @SerializedName("nextFrame")
    private int nextFrame;

    /**
     * Where the frame files lie; set by FileStorage.
     */
    transient File directory;

    Recording(RecordingConfig config) {
        id = config.getRecordingId();
        frameRate = config.getFrameRate();
        playbackFrameRate = config.getPlaybackFrameRate();
        lastFrameDelay = config.getLastFrameDelay();
        maxFrames = config.getMaxFrames();
        strategy = config.getStrategy();
    }

    String getId() {
        return id;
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

    int getMaxFrames() {
        return maxFrames;
    }

    OverflowStrategy getStrategy() {
        return strategy;
    }

    synchronized List<String> getFrames() {
        // A copy, so callers can iterate while frames change.
        return new ArrayList<>(frames);
    }

    synchronized int getFrameCount() {
        return frames.size();
    }

    synchronized String addFrame() {
        String name = "frame-" + nextFrame++ + ".raw";
        frames.add(name);
        return name;
    }

    synchronized void removeFrame(int index) {
        // Drops the name at index and deletes that file from directory.
        new File(directory, frames.remove(index)).delete();
    }
}
