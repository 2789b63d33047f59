package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes frames of a view (or, through UnityScreenCapture, of the game) into recordings: at the
 * config's frame rate while recording, one at a time through captureFrame. Recordings are kept
 * by id until they are deleted, or, unless completed recordings are kept, until they stop.
 */
class Recorder {

    private final Context context;
    private final FileStorage fileStorage;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, RecordingSession> sessions = new HashMap<>();
    private RecordingSession active;
    private boolean keepCompletedRecordings = true;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            RecordingSession session = active;
            if (session != null && session.running) {
                capture(session, session.view);
                handler.postDelayed(this, 1000 / session.config.getFrameRate());
            }
        }
    };

    Recorder(Context context, FileStorage fileStorage) {
        this.context = context;
        this.fileStorage = fileStorage;
    }

    /**
     * Starts taking frames; a paused recording of the same id goes on, a stopped one starts anew.
     */
    synchronized void startRecording(View view, RecordingConfig config) {
        RecordingSession session = sessionFor(config == null ? new RecordingConfig() : config);
        if (active != null && active != session) {
            pauseRecording();
        }
        session.view = view;
        if (!session.running) {
            session.running = true;
            active = session;
            handler.post(tick);
        }
    }

    synchronized void captureFrame(View view, RecordingConfig config) {
        capture(sessionFor(config == null ? new RecordingConfig() : config), view);
    }

    synchronized void pauseRecording() {
        handler.removeCallbacks(tick);
        if (active != null) {
            active.running = false;
            fileStorage.saveRecording(active.recording);
        }
    }

    synchronized void stopRecording() {
        RecordingSession session = active;
        pauseRecording();
        active = null;
        if (session != null) {
            sessions.remove(session.recording.getId());
            if (!keepCompletedRecordings) {
                fileStorage.deleteRecording(session.recording.getId());
            }
        }
    }

    synchronized void deleteRecording(String recordingId) {
        if (active != null && active.recording.getId().equals(recordingId)) {
            pauseRecording();
            active = null;
        }
        sessions.remove(recordingId);
        fileStorage.deleteRecording(recordingId);
    }

    synchronized void setKeepCompletedRecordings(boolean keep) {
        keepCompletedRecordings = keep;
    }

    /**
     * @return the recording with the config's id, or null when there is none
     */
    synchronized Recording getRecording(RecordingConfig config) {
        RecordingSession session = sessions.get(config.getRecordingId());
        return session != null ? session.recording : fileStorage.loadRecording(config.getRecordingId());
    }

    /**
     * The session of the config's recording: the one under way, or a new one, which replaces a
     * completed recording of the same id.
     */
    private RecordingSession sessionFor(RecordingConfig config) {
        RecordingSession session = sessions.get(config.getRecordingId());
        if (session == null) {
            fileStorage.deleteRecording(config.getRecordingId());
            session = config.createSession(context);
            sessions.put(config.getRecordingId(), session);
        }
        return session;
    }

    private void capture(final RecordingSession session, View view) {
        if (!session.recording.getStrategy().accepts(session.recording)) {
            return;
        }
        RecordingConfig.getScreenCapture().capture(view, session.config.getCropRect(), new ScreenCapture.FrameCallback() {
            @Override
            public void onFrame(CaptureFrame frame) {
                synchronized (Recorder.this) {
                    fileStorage.saveFrame(session.recording, frame);
                    session.recording.getStrategy().addRecording(session.recording);
                    fileStorage.saveRecording(session.recording);
                }
            }
        });
    }
}
