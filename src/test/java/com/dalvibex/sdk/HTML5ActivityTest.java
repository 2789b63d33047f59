package com.dalvibex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalvibex.android.sdk.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class HTML5ActivityTest {

    private AdServer server;
    private Activity host;
    private final AdTesting listener = new AdTesting();

    @Before
    public void setUp() throws Exception {
        server = AdTesting.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        AdTesting.network(host, true);
        RecordingWebView.loaded.clear();
        RecordingWebView.posted.clear();
    }

    /**
     * Base reply for campaign 9 with a percent-encoded store URL; callers add the fields their
     * mode needs.
     */
    private JsonObject ad(String mode) {
        JsonObject ad = new JsonObject();
        ad.addProperty("display_mode", mode);
        ad.addProperty("id_campaign", 9);
        ad.addProperty("campaign_url", "https%3A%2F%2Fstore.test%2Fgame");
        return ad;
    }

    /** Requests the app's ad and opens the screen that it starts. */
    private HTML5Activity open(String appId, JsonObject ad) throws Exception {
        server.setStatus(appId, "OK");
        server.setAd(appId, ad);
        listener.init(host, appId);
        assertTrue(DalviBex.getInstance().requestAd(null));
        Intent started = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(HTML5Activity.class.getName(), started.getComponent().getClassName());
        // The screen is built and set up from the captured intent, so its creation sees the
        // reply's extras.
        return Robolectric.buildActivity(HTML5Activity.class, started).setup().get();
    }

    /**
     * Commands accumulate across requests, so tests compare against counts taken before acting.
     */
    private static long count(String command) {
        return AdTesting.commands(command).size();
    }

    @Test
    public void anAdmovieShowsItsTagAndTheQuitDialogAsksBeforeClosing() throws Exception {
        JsonObject ad = ad("js");
        ad.addProperty("type_js", "admovie");
        ad.addProperty("tag", "<p>movie</p>");
        HTML5Activity activity = open("app-movie", ad);
        // An admovie tag is loaded as inline data rather than as a URL.
        assertEquals("<p>movie</p>", Shadows.shadowOf(activity.webView).getLastLoadDataWithBaseURL().data);

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The quit dialog uses the dialog_title and dialog_text strings.
        assertEquals(activity.getString(R.string.dialog_title), Shadows.shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.dialog_text), Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Yes closes with the same code that quit Yes gives on the cloud screen.
        assertEquals(List.of(-2147418111), listener.closed);
        // The test reports the finish itself, then waits for the click_quit_yes event; exactly one
        // ad_finished is counted afterwards.
        DalviBex.getInstance().reportFinished(0f, 0f, 0);
        AdTesting.waitFor(() -> AdTesting.commands("ad_event").stream().anyMatch(c -> c.get("event").getAsString().equals("click_quit_yes")));
        assertEquals(1, AdTesting.reports("ad_finished"));
    }

    @Test
    public void thePageDecidesWhenItMayCloseAndItsLinksDownloadOrOpenTheStore() throws Exception {
        JsonObject ad = ad("js");
        ad.addProperty("type_js", "admovie");
        ad.addProperty("tag", "<p>demo</p>");
        HTML5Activity activity = open("app-demo", ad);
        android.webkit.WebViewClient client = Shadows.shadowOf(activity.webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "java://download"));
        assertEquals(1, RecordingWebView.posted.size());
        assertTrue(RecordingWebView.posted.get(0).startsWith(DalviBex.apiUrl + " {\"command\":\"click_download\""));

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "java://canclosedemo"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(List.of(-2147418110), listener.closed);

        // The same app and reply are requested again, giving a fresh screen.
        HTML5Activity store = open("app-demo", ad);
        assertTrue(Shadows.shadowOf(store.webView).getWebViewClient().shouldOverrideUrlLoading(store.webView, "https://play.google.com/store/apps/details?id=game.test"));
        assertEquals("market://details?id=game.test", Shadows.shadowOf(store).getNextStartedActivity().getDataString());
        assertTrue(store.isFinishing());

        // Without a store app the link still closes the ad.
        HTML5Activity noStore = open("app-demo", ad);
        // checkActivities(true) makes starting an unresolvable intent throw, as on a device with
        // no store app.
        Shadows.shadowOf(noStore.getApplication()).checkActivities(true);
        assertTrue(Shadows.shadowOf(noStore.webView).getWebViewClient().shouldOverrideUrlLoading(noStore.webView, "market://details?id=game.test"));
        assertTrue(noStore.isFinishing());
    }

    @Test
    public void aWebrtcAdLoadsItsPageAndStartsTheSessionWithTheReplysValues() throws Exception {
        JsonObject ad = ad("webrtc");
        ad.addProperty("webrtc_host", "rtc.test");
        ad.addProperty("webrtc_port", "4443");
        ad.addProperty("package_name", "game.test");
        ad.addProperty("boot_func", "boot");
        ad.addProperty("webrtc_url", "https%3A%2F%2Frtc.test%2Fplay");
        ad.addProperty("playable_duration", "60000");
        ad.addProperty("id_display", "77");
        HTML5Activity activity = open("app-rtc", ad);
        // webrtc_url is percent-decoded before it is loaded.
        assertEquals("https://rtc.test/play", Shadows.shadowOf(activity.webView).getLastLoadedUrl());

        Shadows.shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://rtc.test/play");
        // Finishing the page leads to two JavaScript calls, which are entries 1 and 2 of the list
        // emptied in setUp.
        AdTesting.waitFor(() -> RecordingWebView.loaded.size() == 3);
        // Only the prefix is checked; 60000 is the reply's playable_duration.
        assertTrue(RecordingWebView.loaded.get(1).startsWith("javascript:DalviBex.init('null', 'null', 'null', 'null', 2000, 60000, 'null')"));
        // startWebRTC receives id_display, host, port, package_name and boot_func from the reply,
        // with the numbers unquoted.
        assertEquals("javascript:DalviBex.startWebRTC(77, 'rtc.test', 4443, 'game.test', 'boot')", RecordingWebView.loaded.get(2));
    }

    @Test
    public void anotherJsTypeShowsTheInterstitialWhichStartsReportsOneClickAndClosesOnCollapse() throws Exception {
        JsonObject ad = ad("js");
        // A js type other than admovie does not start HTML5Activity; the page is shown in a view
        // added to the host activity.
        ad.addProperty("type_js", "banner");
        ad.addProperty("tag", "<a href='https://store.test'>get</a>");
        server.setStatus("app-banner", "OK");
        server.setAd("app-banner", ad);
        listener.init(host, "app-banner");
        // Baselines are needed because these commands accumulate across requests.
        long started = count("ad_started");
        long clicks = count("click_download");

        assertTrue(DalviBex.getInstance().requestAd(null));
        // requestAd returns before the view starts, so the test waits for startAd and for the
        // ad_started command.
        AdTesting.waitFor(() -> RecordingWebView.loaded.contains("javascript:startAd()"));
        AdTesting.waitFor(() -> count("ad_started") == started + 1);
        WebView page = findWebView((ViewGroup) host.findViewById(android.R.id.content));
        // The tag reaches the page unchanged.
        assertEquals(ad.get("tag").getAsString(), Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data);

        android.webkit.WebViewClient client = Shadows.shadowOf(page).getWebViewClient();
        // Two clicks on the link must yield a single click_download and a single close.
        client.shouldOverrideUrlLoading(page, "https://store.test");
        client.shouldOverrideUrlLoading(page, "https://store.test");
        AdTesting.waitFor(() -> count("click_download") == clicks + 1);
        assertEquals(List.of(-2147418110), listener.closed);
    }

    /**
     * Depth-first search for the first WebView under the group; a matching subgroup is searched
     * twice, and null means none was found.
     */
    private static WebView findWebView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView) {
                return (WebView) child;
            }
            if (child instanceof ViewGroup && findWebView((ViewGroup) child) != null) {
                return findWebView((ViewGroup) child);
            }
        }
        return null;
    }
}
