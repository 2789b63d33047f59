package co.garlador.garlador;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Past maxFrames every other frame goes and from then on only every step-th offered frame is
 * taken, the step doubling each time, so a recording spans its whole length.
 */
class TimelapseStrategy extends OverflowStrategy {

    private int step = 1;
    private int offered;

    TimelapseStrategy(Context context) {
        super(context);
    }

    @Override
    boolean accepts(Recording recording) {
        return offered++ % step == 0;
    }

    @Override
    void addRecording(Recording recording) {
        if (recording.getFrameCount() > recording.getMaxFrames()) {
            // The odd positions go, newest first, so the first frame always stays.
            for (int i = (recording.getFrameCount() - 2) | 1; i > 0; i -= 2) {
                recording.removeFrame(i);
            }
            step *= 2;
        }
    }

    @Override
    void addShare(ShareBuffer buffer, String sharingURL) {
        buffer.push(getName(), sharingURL.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        data.put("step", Integer.toString(step));
        data.put("offered", Integer.toString(offered));
        return data;
    }

    void setData(Map<String, String> data) {
        step = Integer.parseInt(data.get("step"));
        offered = Integer.parseInt(data.get("offered"));
    }

    @Override
    String getName() {
        return TIMELAPSE;
    }
}
