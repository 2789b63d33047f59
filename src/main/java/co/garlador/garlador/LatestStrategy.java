/*
 * Keeps a recording's newest frames by dropping the oldest past its limit, and stores a share as
 * the sharing URL's UTF-8 bytes under the strategy's name.
 */
package co.garlador.garlador;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Past maxFrames the oldest frames go, so a recording holds its newest frames.
 */
class LatestStrategy extends OverflowStrategy {

    LatestStrategy(Context context) {
        super(context);
    }

    @Override
    void addRecording(Recording recording) {
        // Removes from the front until the count fits, so 22 frames with a maximum of 20 lose the
        // first two.
        while (recording.getFrameCount() > recording.getMaxFrames()) {
            recording.removeFrame(0);
        }
    }

    @Override
    void addShare(ShareBuffer buffer, String sharingURL) {
        buffer.push(getName(), sharingURL.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    Map<String, String> getData() {
        return new HashMap<>();
    }

    void setData(Map<String, String> data) {
    }

    @Override
    String getName() {
        return LATEST;
    }
}
