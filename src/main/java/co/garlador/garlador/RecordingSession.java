package co.garlador.garlador;

import android.view.View;

/**
 * A recording being taken: its config, its recording and the view it captures.
 */
class RecordingSession {

    final RecordingConfig config;
    final Recording recording;
    View view;
    boolean running;

    RecordingSession(RecordingConfig config) {
        this.config = config;
        this.recording = new Recording(config);
    }
}
