/*
 * Stores recordings under the app's files directory, each in its own folder named by id. A
 * recording's settings, including its overflow strategy, are written as JSON, and each frame goes
 * in its own binary file named by the recording. Recorder-style callers save a frame first and
 * then the settings, so the JSON always lists every frame file that was written. Read and write
 * errors are logged and never thrown: a missing or unreadable recording loads as null, and an
 * unreadable frame is left out of the list.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the recordings on disk: a folder per recording, with its settings in recording.json and
 * each frame in a file of its own (width, height, then the RGBA pixels).
 */
class FileStorage {

    private final File root;
    private final Gson gson;

    FileStorage(Context context) {
        // Everything lives under a garlador folder, with recordings and shares in separate
        // subfolders.
        root = new File(context.getFilesDir(), "garlador");
        // One adapter writes the strategy, and the other, built with the context, reads it back.
        gson = new GsonBuilder()
                .registerTypeAdapter(OverflowStrategy.class, new OverflowStrategy.StrategySerializer())
                .registerTypeAdapter(OverflowStrategy.class, new OverflowStrategy.StrategyDeserializer(context))
                .create();
    }

    File getSharesDirectory() {
        return new File(root, "shares");
    }

    private File recordingDirectory(String id) {
        // A recording with id "game" is kept under garlador/recordings/game.
        return new File(new File(root, "recordings"), id);
    }

    /**
     * @return the kept recording, or null when there is none under that id
     */
    Recording loadRecording(String id) {
        File file = new File(recordingDirectory(id), "recording.json");
        if (!file.exists()) {
            return null;
        }
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            Recording recording = gson.fromJson(in, Recording.class);
            // The folder is set from the id after parsing, replacing whatever the JSON held, so
            // the loaded recording points at the folder it was read from.
            recording.directory = recordingDirectory(id);
            return recording;
        } catch (Exception e) {
            DebugLog.warn("Could not read recording %s: %s", id, e);
            return null;
        }
    }

    /**
     * The recording's folder, made if it does not exist yet.
     */
    private File directoryOf(Recording recording) {
        recording.directory = recordingDirectory(recording.getId());
        // A failed mkdirs is not checked here; it shows up as an IOException when the file inside
        // is opened.
        recording.directory.mkdirs();
        return recording.directory;
    }

    void saveRecording(Recording recording) {
        // Each save overwrites recording.json as a whole.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(directoryOf(recording), "recording.json")), StandardCharsets.UTF_8)) {
            gson.toJson(recording, out);
        } catch (IOException e) {
            DebugLog.warn("Could not save recording %s: %s", recording.getId(), e);
        }
    }

    /**
     * Adds the frame as the recording's newest.
     */
    void saveFrame(Recording recording, CaptureFrame frame) {
        // addFrame gives the new frame's file name. The file holds two big-endian ints, width and
        // height, then the pixels, so a 100 by 50 frame takes 8 + 20000 bytes.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(directoryOf(recording), recording.addFrame())))) {
            out.writeInt(frame.getWidth());
            out.writeInt(frame.getHeight());
            out.write(frame.getPixels(), 0, frame.getWidth() * frame.getHeight() * 4);
        } catch (IOException e) {
            DebugLog.warn("Could not save a frame of %s: %s", recording.getId(), e);
        }
    }

    void deleteRecording(String id) {
        FileUtils.deleteRecursive(recordingDirectory(id));
    }

    /**
     * @return the recording's frames, oldest first; none for a null recording
     */
    List<CaptureFrame> loadCaptureFrames(Recording recording) {
        List<CaptureFrame> frames = new ArrayList<>();
        if (recording == null) {
            return frames;
        }
        for (String name : recording.getFrames()) {
            // The path is rebuilt from the id instead of the recording's directory field, so this
            // also works on a recording that was never saved.
            try (DataInputStream in = new DataInputStream(new FileInputStream(new File(recordingDirectory(recording.getId()), name)))) {
                // Java evaluates arguments left to right, so width is read before height, the
                // order in which saveFrame writes them.
                CaptureFrame frame = new CaptureFrame(in.readInt(), in.readInt());
                // Reads exactly width × height × 4 bytes. A truncated file throws EOFException and
                // only that frame is skipped.
                in.readFully(frame.getPixels());
                frames.add(frame);
            } catch (IOException e) {
                DebugLog.warn("Could not read frame %s of %s: %s", name, recording.getId(), e);
            }
        }
        return frames;
    }

    List<Bitmap> loadFrames(Recording recording) {
        List<Bitmap> bitmaps = new ArrayList<>();
        for (CaptureFrame frame : loadCaptureFrames(recording)) {
            // Each frame's RGBA bytes are repacked into ARGB ints to build the bitmap.
            bitmaps.add(Bitmap.createBitmap(frame.getColors(), frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888));
        }
        return bitmaps;
    }
}
