/*
 * Robolectric tests of the Unity bridge GarladorUnity driving GarladorUnityPlayerActivity: session
 * reports on resume and pause, recording through the Unity screen capture with an on-screen
 * preview, and shares carrying JSON data. startGame fixes the order every test depends on:
 * identity first, then the resumed activity, then setContext and start. sessionIds reads the
 * backend's sessionId values for one event type, so the tests can pair each opened session with
 * its end.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GarladorUnityTest {

    private ActivityController<GarladorUnityPlayerActivity> game;
    private GarladorUnityPlayerActivity activity;
    private String identity;
    /**
     * One bridge per test instance; startGame gives it the activity before calling start.
     */
    private final GarladorUnity unity = new GarladorUnity();

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.resetGarlador();
        SessionManager.sessionTimeoutMillis = 100;
    }

    /**
     * Resumes the game, launched with the link when there is one, and only then starts the SDK.
     */
    private void startGame(Uri link) {
        // Made before the SDK's first exchange, which would otherwise make one of its own at the same time.
        identity = new IdentityManager(RuntimeEnvironment.getApplication()).getIdentity();
        // With link null the intent still has ACTION_VIEW but carries no data.
        game = Robolectric.buildActivity(GarladorUnityPlayerActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        activity = game.get();
        unity.setContext(activity);
        unity.start("app-unity:secret");
    }

    /**
     * Ids in the order the backend received them, so list equality also checks that sessions end
     * in the order they opened.
     */
    private List<String> sessionIds(String type) {
        return Backend.received(identity, type).stream()
                .map(e -> e.get("sessionId").getAsString())
                .collect(Collectors.toList());
    }

    @Test
    public void theSessionRunningAtStartIsOpenedAtOnceAndEndedAfterThePause() throws Exception {
        startGame(null);
        // No link was given, yet one deepLink report is expected for the session already running
        // at start.
        Backend.waitFor(() -> sessionIds("deepLink").size() == 1);
        game.pause();
        Backend.waitFor(() -> sessionIds("sessionEnd").size() == 1);
        assertEquals(sessionIds("deepLink"), sessionIds("sessionEnd"));
    }

    @Test
    public void aGameLaunchedWithALinkSendsItThenEachResumeAndPauseOpenAndEndASession() throws Exception {
        startGame(Uri.parse("https://link.test/key/launch"));
        Backend.waitFor(() -> sessionIds("deepLink").size() == 1);
        game.pause();
        Backend.waitFor(() -> sessionIds("sessionEnd").size() == 1);
        // Resuming opens a new session, so its id differs from the first, as the last assert
        // checks.
        game.resume();
        Backend.waitFor(() -> sessionIds("deepLink").size() == 2);
        game.pause();
        Backend.waitFor(() -> sessionIds("sessionEnd").size() == 2);
        assertEquals(sessionIds("deepLink"), sessionIds("sessionEnd"));
        assertNotEquals(sessionIds("deepLink").get(0), sessionIds("deepLink").get(1));
    }

    @Test
    public void theGameIsRecordedThroughUnityScreenCaptureAndItsPreviewGoesOnAndOff() throws Exception {
        startGame(null);
        // Whether 10.9 is used as is or as 10, captures fall at 0, about 100 and about 200 ms of
        // the 250 ms below, giving three frames.
        unity.setFrameRate(10.9f);
        unity.startRecording();
        // Advances the main looper's clock so the timed captures run.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        unity.stopRecording();
        Backend.waitFor(() -> Garlador.renderPreviewOfGif().getNumberOfFrames() == 3);

        // The preview only appears in the activity after the next idle, so the lookup below waits
        // for it.
        unity.renderPreviewOfGif(activity, null, 10f, 20f, 100f, 50f);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The preview is found by tag 170, the same tag the removal check looks for.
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
    public void aUnityShareCarriesItsUrlAndReferralCodeAndData() throws Exception {
        startGame(null);
        // Waits for the stored referral link, without which the shared URL would carry no _m.
        Backend.waitFor(() -> activity.getSharedPreferences("garlador-shared-preferences", 0).contains("garlador-referral-link"));
        unity.share("none", "title", "text", null, "level/9", "{\"score\":\"12\"}");
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("/level/9?_m="));
        // getShares returns the stored shares at once, and the share's JSON data string comes back
        // readable by key, here score 12.
        assertEquals("12", unity.getShares(list -> { }, share -> true).get(0).getData().get("score"));
    }
}
