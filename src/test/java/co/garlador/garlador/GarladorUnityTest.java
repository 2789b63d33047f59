package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import co.garlador.garlador.widget.GifImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GarladorUnityTest {

    private GarladorUnityPlayerActivity activity;
    private final GarladorUnity unity = new GarladorUnity();

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.resetGarlador();
        activity = Robolectric.buildActivity(GarladorUnityPlayerActivity.class).setup().get();
        unity.setContext(activity);
        unity.start("app-unity:secret");
    }

    @Test
    public void theGameIsRecordedThroughUnityScreenCaptureAndItsPreviewGoesOnAndOff() throws Exception {
        unity.setFrameRate(10.9f);
        unity.startRecording();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        unity.stopRecording();
        Backend.waitFor(() -> Garlador.renderPreviewOfGif().getNumberOfFrames() == 3);

        unity.renderPreviewOfGif(activity, null, 10f, 20f, 100f, 50f);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        GifImageView preview = (GifImageView) content.findViewWithTag(170);
        assertEquals(3, preview.getNumberOfFrames());
        AnimationDrawable frames = (AnimationDrawable) preview.getDrawable();
        // The stand-in renderer gives each frame another colour.
        assertNotEquals(((BitmapDrawable) frames.getFrame(0)).getBitmap().getPixel(0, 0),
                ((BitmapDrawable) frames.getFrame(1)).getBitmap().getPixel(0, 0));
        unity.removePreviewOfGif(activity);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(content.findViewWithTag(170));
    }

    @Test
    public void aUnityShareCarriesItsUrlAndData() {
        unity.share("none", "title", "text", null, "level/9", "{\"score\":\"12\"}");
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("/level/9"));
        assertEquals("12", unity.getShares(list -> { }, share -> true).get(0).getData().get("score"));
    }
}
