/*
 * Robolectric tests for the cloud ad screen. Each test has the stub AdServer serve a cloud reply
 * and lets DalviBex request it, so that the host activity starts DalviBexActivity. The test then
 * builds that activity from the captured intent and advances the main looper past the start delay.
 * Touches on the surface are checked against the remote input events DalviBexClient records. The
 * countdown and quit dialog are checked against the listener's close codes and ad_finished
 * reports, and the download and store links against the WebView posts and the finishing state.
 */
package com.dalvibex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalvibex.client.DalviBexClient;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DalviBexActivityTest {

    private AdServer server;
    private Activity host;
    /**
     * Collects the close codes; JUnit builds a new test instance per test, so closed holds only
     * this test's closes.
     */
    private final AdTesting listener = new AdTesting();
    /**
     * Reassigned by every open call, so it always drives the screen opened last; the download case
     * relies on that to destroy the right activity.
     */
    private ActivityController<DalviBexActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = AdTesting.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        AdTesting.network(host, true);
        // These lists are static fields of the shadow and outlive a test, so they are emptied
        // before each one.
        RecordingWebView.loaded.clear();
        RecordingWebView.posted.clear();
    }

    /** Requests a cloud ad over the protocol and opens its screen, past the start delay. */
    private DalviBexActivity open(int orientation, String protocol) throws Exception {
        JsonObject ad = new JsonObject();
        ad.addProperty("display_mode", "cloud");
        ad.addProperty("protocol", protocol);
        ad.addProperty("html5_url", "https%3A%2F%2Fads.test%2Fplay.html");
        JsonObject rtsp = new JsonObject();
        rtsp.addProperty("host", "stream.test");
        rtsp.addProperty("port", "554");
        ad.add("rtsp", rtsp);
        ad.addProperty("id_campaign", 5);
        ad.addProperty("package_name", "game.test");
        ad.addProperty("boot_func", "boot");
        ad.addProperty("campaign_url", "https%3A%2F%2Fstore.test%2Fgame");
        ad.addProperty("top_banner_url", "https%3A%2F%2Fads.test%2Fbanner.html");
        ad.addProperty("html_begin_url", "https%3A%2F%2Fads.test%2Floading.html");
        ad.addProperty("playable_duration", "45000");
        // The start_delay of 3000 reaches the page as startLoadingBar(3000), and it is why the
        // looper is advanced 3100 ms before returning.
        ad.addProperty("start_delay", 3000);
        // Orientation 0 gives a portrait remote screen and 1 a landscape one, as the two touch
        // tests show through viewWidth.
        ad.addProperty("orientation", Integer.toString(orientation));
        server.setStatus("app-cloud", "OK");
        server.setAd("app-cloud", ad);
        listener.init(host, "app-cloud");
        assertTrue(DalviBex.getInstance().requestAd(null));
        Intent started = Shadows.shadowOf(host).getNextStartedActivity();
        // Only an RTSP reply passes the rtsp host to the screen; for WSS the extra is an empty
        // string.
        assertEquals(protocol.equals("RTSP") ? "stream.test" : "", started.getStringExtra("host"));
        controller = Robolectric.buildActivity(DalviBexActivity.class, started).setup();
        DalviBexActivity activity = controller.get();
        assertTrue(RecordingWebView.loaded.contains("https://ads.test/banner.html"));
        // The shadow WebView does not run client callbacks by itself, so the test fires
        // onPageFinished for the banner and loading pages before checking the start call.
        Shadows.shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://ads.test/banner.html");
        Shadows.shadowOf(activity.loadingWebView).getWebViewClient().onPageFinished(activity.loadingWebView, "https://ads.test/loading.html");
        assertEquals("javascript:startLoadingBar(3000)", RecordingWebView.loaded.get(RecordingWebView.loaded.size() - 1));
        // Until the start delay passes, the overlay is still attached to a parent.
        assertTrue(activity.overlayView.getParent() != null);
        // 3100 ms is the 3000 ms start delay plus a 100 ms margin.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        return activity;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void theStreamedAppShowsAfterTheStartDelayAndTouchesBecomeRemoteMouseEvents() throws Exception {
        DalviBexActivity activity = open(0, "RTSP");
        assertNull(activity.overlayView.getParent());
        assertEquals(View.INVISIBLE, activity.loadingView.getVisibility());
        // The height fills the content view and the width follows the 480 by 800 remote aspect;
        // for example, an 800 px high view gives a 480 px wide one.
        assertEquals(activity.contentView.getHeight(), activity.viewHeight);
        assertEquals(activity.viewHeight * 480 / 800, activity.viewWidth);

        View surface = activity.surfaceView;
        float w = surface.getWidth();
        float h = surface.getHeight();
        // Against the portrait remote of 480 by 800, half width and a quarter height map to 240.0
        // and 200.0, and quarter width and half height map to 120.0 and 400.0.
        touch(surface, MotionEvent.ACTION_DOWN, w / 2, h / 4);
        touch(surface, MotionEvent.ACTION_MOVE, w / 4, h / 2);
        touch(surface, MotionEvent.ACTION_UP, w / 4, h / 2);
        long now = SystemClock.uptimeMillis();
        // This is a two-pointer move with both fingers at the origin; the expected list still
        // holds only the four single-finger entries, so it adds no event.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(List.of("button down 1 240.0 200.0", "delta 0.0 0.0", "move 120.0 400.0", "button up 1 120.0 400.0"),
                DalviBexClient.getInputEvents());

        Button esc = findEsc((ViewGroup) activity.findViewById(android.R.id.content));
        esc.performClick();
        // getInputEvents keeps the earlier entries, so the ESC key events are the fifth and sixth
        // in the list.
        assertEquals(List.of("key down 41 27", "key up 41 27"), DalviBexClient.getInputEvents().subList(4, 6));
    }

    @Test
    public void inLandscapeTheTouchIsTurnedToTheRemoteScreen() throws Exception {
        DalviBexActivity activity = open(1, "RTSP");
        // Landscape swaps the aspect to 800 by 480.
        assertEquals(activity.viewHeight * 800 / 480, activity.viewWidth);
        View surface = activity.surfaceView;
        touch(surface, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, surface.getHeight() / 4f);
        // The point is turned: a quarter of the height gives x 600.0, which is 800 minus 200, and
        // half the width gives y 240.0, half of 480.
        assertEquals(List.of("button down 1 600.0 240.0"), DalviBexClient.getInputEvents());
    }

    @Test
    public void theCountdownCompletesTheAdAfter30sAndQuitAsksUntilThen() throws Exception {
        DalviBexActivity activity = open(0, "RTSP");
        // Ten seconds past the start delay, the page has been sent a setTimer call whose value
        // starts with 3.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(RecordingWebView.loaded.stream().anyMatch(url -> url.startsWith("javascript:setTimer(3")));

        // The quit link is consumed; before the countdown ends it opens a dialog, and No keeps the
        // screen open.
        assertTrue(Shadows.shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "java://quit"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // Thirty-five seconds past the start delay the countdown has run out, and the activity
        // holds the completed result code.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(-2147418110, activity.resultCode);
        // After completion, quit closes without a dialog, and closed holds only that code because
        // the earlier No closed nothing.
        Shadows.shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "java://quit");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(List.of(-2147418110), listener.closed);
    }

    @Test
    public void quitYesClosesAndTheDownloadButtonPostsTheClickAndClosesWithOneFinishedReport() throws Exception {
        DalviBexActivity activity = open(0, "RTSP");
        // Back opens the same quit dialog, and Yes finishes with a different code from the one
        // completion gives.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(List.of(-2147418111), listener.closed);
        // The ad_finished report is awaited rather than checked at once.
        AdTesting.waitFor(() -> AdTesting.reports("ad_finished") == 1);

        // open reuses the same server and listener, so the next screen comes from a fresh request.
        DalviBexActivity download = open(0, "RTSP");
        // The download image posts click_download to the API URL through the WebView and finishes
        // the screen.
        download.imageView.performClick();
        assertTrue(download.isFinishing());
        assertTrue(RecordingWebView.posted.get(0).startsWith(DalviBex.apiUrl + " {\"command\":\"click_download\""));
        // controller now points at the download screen; taking it through destroy must again leave
        // AdTesting counting exactly one ad_finished report.
        controller.pause().stop().destroy();
        AdTesting.waitFor(() -> AdTesting.reports("ad_finished") == 1);

        // Without a store app a store link still closes the ad.
        DalviBexActivity store = open(0, "RTSP");
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for an intent no
        // activity handles, so nothing resolves the market link.
        Shadows.shadowOf(store.getApplication()).checkActivities(true);
        assertTrue(Shadows.shadowOf(store.webView).getWebViewClient().shouldOverrideUrlLoading(store.webView, "market://details?id=game.test"));
        assertTrue(store.isFinishing());
    }

    @Test
    public void overWssTheAdsPageShowsAfterTheStartDelayWithTheSameCountdownQuitAndDownload() throws Exception {
        DalviBexActivity activity = open(0, "WSS");
        // The WSS screen loads the decoded html5_url into html5View, puts it in the content view
        // and leaves the streaming surface detached.
        assertEquals("https://ads.test/play.html", Shadows.shadowOf(activity.html5View).getLastLoadedUrl());
        assertSame(activity.contentView, activity.html5View.getParent());
        assertNull(activity.surfaceView.getParent());
        assertNull(activity.overlayView.getParent());
        assertEquals(View.INVISIBLE, activity.loadingView.getVisibility());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(RecordingWebView.loaded.stream().anyMatch(url -> url.startsWith("javascript:setTimer(3")));

        // Back with No, then the download image, exercise the same quit and download handling as
        // over RTSP.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        activity.imageView.performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Depth-first search for the first Button whose text is ESC; a matching subgroup is searched
     * twice, once to test and once to return, and null means none was found.
     */
    private static Button findEsc(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && "ESC".contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup && findEsc((ViewGroup) child) != null) {
                return findEsc((ViewGroup) child);
            }
        }
        return null;
    }
}
