/*
 * Robolectric tests of Garlador's recordings: timed capture from a view, pausing and resuming, the
 * app's own pause, what happens past maxFrames, and how out-of-range settings are corrected. setUp
 * puts a red 40 by 30 view in a FrameLayout and idles the main looper so it is laid out before any
 * capture. advance then moves the looper clock so timed captures fire, and frames and firstPixels
 * read results back through renderPreviewOfGif.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import co.garlador.garlador.widget.GifImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private ActivityController<Activity> controller;
    private Activity activity;
    private View view;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.resetGarlador();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        Garlador.start(activity, "app-rec:secret");
        view = new View(activity);
        view.setBackgroundColor(Color.RED);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(40, 30));
        activity.setContentView(root);
        // Lets the pending layout run so the view has its 40 by 30 size before the first capture.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void recordingAViewGivesItsFramesAtTheRateAndThePreviewPlaysThem() {
        // At 10 per second captures fall at 0, 100, 200 and 300 ms of the 350 ms advanced: red at
        // 0, blue after the colour change at 50, hence four frames. Playback at 4 per second gives
        // 1000 / 4 = 250 ms for each frame except the last, which takes the 700 ms lastFrameDelay.
        Garlador.startRecording(view, new RecordingConfig().frameRate(10).playbackFrameRate(4).lastFrameDelay(700));
        advance(50);
        view.setBackgroundColor(Color.BLUE);
        advance(300);
        Garlador.stopRecording();

        GifImageView preview = Garlador.renderPreviewOfGif();
        AnimationDrawable animation = (AnimationDrawable) preview.getDrawable();
        assertEquals(4, animation.getNumberOfFrames());
        assertEquals(250, animation.getDuration(0));
        assertEquals(700, animation.getDuration(3));
        Bitmap first = ((BitmapDrawable) animation.getFrame(0)).getBitmap();
        Bitmap last = ((BitmapDrawable) animation.getFrame(3)).getBitmap();
        assertEquals(40, first.getWidth());
        assertEquals(Color.RED, first.getPixel(5, 5));
        assertEquals(Color.BLUE, last.getPixel(5, 5));
    }

    /**
     * Returns 0 for an id with no recording, which the later checks rely on.
     */
    private static int frames(String id) {
        return Garlador.renderPreviewOfGif(id).getNumberOfFrames();
    }

    @Test
    public void pauseAndStartContinueAStopEndsItAndDeleteRemovesIt() {
        RecordingConfig config = new RecordingConfig().id("clip").frameRate(10);
        Garlador.startRecording(view, config);
        // Captures at 0 and 100 ms give two frames; the 500 ms paused add none.
        advance(150);
        Garlador.pauseRecording();
        advance(500);
        assertEquals(2, frames("clip"));
        // Starting again continues the paused recording with an immediate frame, and the manual
        // capture 50 ms later makes four.
        Garlador.startRecording(view, config);
        advance(50);
        Garlador.captureFrame(view, config);
        assertEquals(4, frames("clip"));
        Garlador.pauseRecording();
        Garlador.stopRecording();
        assertEquals(4, frames("clip"));

        // A new start after stop, paused or not, begins a new recording; with completed ones not kept, stop drops it.
        Garlador.setKeepCompletedRecordings(false);
        Garlador.startRecording(view, config);
        advance(50);
        // Only the capture made at start, since the next is due at 100 ms.
        assertEquals(1, frames("clip"));
        Garlador.pauseRecording();
        Garlador.stopRecording();
        assertEquals(0, frames("clip"));

        // A manual capture with no recording running makes a one-frame recording under the id.
        Garlador.captureFrame(view, config);
        assertEquals(1, frames("clip"));
        Garlador.deleteRecording("clip");
        assertEquals(0, frames("clip"));
    }

    @Test
    public void theAppsPausePausesTheRecording() {
        Garlador.startRecording(view, new RecordingConfig().id("paused"));
        advance(50);
        controller.pause();
        advance(500);
        // One frame from the start; none during the 500 ms after the activity paused.
        assertEquals(1, frames("paused"));
    }

    @Test
    public void pastMaxFramesLatestKeepsTheNewestAndTimelapseThinsTheWholeSpan() {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN};
        RecordingConfig latest = new RecordingConfig().id("latest").maxFrames(3);
        // Both configs get the same five colours in turn, so the only difference is the overflow
        // strategy.
        RecordingConfig timelapse = new RecordingConfig().id("timelapse").maxFrames(3).overflowStrategy(OverflowStrategy.TIMELAPSE);
        for (int color : colors) {
            view.setBackgroundColor(color);
            Garlador.captureFrame(view, latest);
            Garlador.captureFrame(view, timelapse);
        }
        assertEquals(List.of(Color.BLUE, Color.YELLOW, Color.CYAN), firstPixels("latest"));
        // At the 4th frame every other one went (red, blue stay) and only every 2nd is taken since.
        assertEquals(List.of(Color.RED, Color.BLUE, Color.CYAN), firstPixels("timelapse"));
    }

    private static List<Integer> firstPixels(String id) {
        // Samples pixel (1, 1) of each frame, in playback order.
        AnimationDrawable animation = (AnimationDrawable) Garlador.renderPreviewOfGif(id).getDrawable();
        List<Integer> pixels = new java.util.ArrayList<>();
        for (int i = 0; i < animation.getNumberOfFrames(); i++) {
            pixels.add(((BitmapDrawable) animation.getFrame(i)).getBitmap().getPixel(1, 1));
        }
        return pixels;
    }

    @Test
    public void refusedValuesAreCorrectedAsTheConfigSays() {
        // Each value below its floor is replaced: maxFrames 1 becomes 2, frameRate 0 becomes 1,
        // playbackFrameRate 0 becomes 10 and lastFrameDelay 0 becomes 1000.
        RecordingConfig config = new RecordingConfig().maxFrames(1).frameRate(0).playbackFrameRate(0).lastFrameDelay(0);
        assertEquals(2, config.getMaxFrames());
        assertEquals(1, config.getFrameRate());
        assertEquals(10, config.getPlaybackFrameRate());
        assertEquals(1000, config.getLastFrameDelay());
        // The global setters correct playback differently: 0 becomes 1 here, not 10 as in the
        // config; -3 frames per second becomes 1.
        Garlador.setFrameRate(-3);
        Garlador.setPlaybackFrameRate(0);
        Garlador.setLastFrameDelay(0);
        assertEquals(1, Garlador.getFrameRate());
        assertEquals(1, Garlador.getPlaybackFrameRate());
        assertEquals(1000, Garlador.getLastFrameDelay());
    }
}
