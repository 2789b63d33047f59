/*
 * Robolectric tests that open links through LinkClickedActivity, the install referrer receiver and
 * the Unity player activity, then check the events handed to the listener and the events the
 * backend receives. Each test first starts the shared backend, then clears the Garlador singleton
 * and recording defaults, then shortens the session timeout. Backend uploads arrive later, so
 * backend checks poll with Backend.waitFor, while listener checks read events directly.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GarladorTest {

    /**
     * Filled by events::addAll, the listener passed to each Garlador.start, in the order the
     * batches arrive.
     */
    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.resetGarlador();
        // At 100 ms a paused activity's session ends well within the waits, so sessionEnd checks
        // such as the one after activity.pause() do not stall.
        SessionManager.sessionTimeoutMillis = 100;
    }

    private String identity() {
        // Read anew on each call, so after resetIdentity it returns the replacement identity.
        return new IdentityManager(RuntimeEnvironment.getApplication()).getIdentity();
    }

    @Test
    public void linkOpenedWithTheAppReachesTheListenerAndTheBackendOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Garlador.start(app, "app-one:secret", events::addAll);
        // The path holds an escaped slash and the query an escaped ampersand; the test expects
        // both kept escaped in the event URL, the leading /key dropped, and _m split into user id
        // abcdefgh and share id 123.
        Uri link = Uri.parse("https://link.test/key/level%2F3?x=a%26b&_m=abcdefgh123");
        String identity = identity();

        // setup() runs the activity to resumed; the asserts below read events with no wait, so the
        // link event has already reached the listener when setup returns.
        ActivityController<LinkClickedActivity> activity =
                Robolectric.buildActivity(LinkClickedActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();

        assertEquals(EventType.LINK_CLICKED, events.get(0).type);
        assertEquals("/level%2F3?x=a%26b", events.get(0).getUrl());
        assertEquals("abcdefgh", events.get(0).getReferralCode().getUserId());
        assertEquals("123", events.get(0).getReferralCode().getShareId());
        // Waits for the first deepLink and then requires exactly one, so a repeated upload would
        // fail the test.
        Backend.waitFor(() -> !Backend.received(identity, "deepLink").isEmpty());
        List<JsonObject> sent = Backend.received(identity, "deepLink");
        assertEquals(1, sent.size());
        assertEquals(link.toString(), sent.get(0).get("link").getAsString());
        assertTrue(sent.get(0).getAsJsonObject("properties").get("firstSession").getAsBoolean());

        // The referral link and the sharing path that came back are kept.
        Backend.waitFor(() -> app.getSharedPreferences("garlador-shared-preferences", 0).contains("garlador-sharing-URL-path"));
        assertTrue(app.getSharedPreferences("garlador-shared-preferences", 0).getString("garlador-sharing-URL-path", "").startsWith("link.test/"));
        // Eight characters, the same length as the user id read from the link's _m.
        assertEquals(8, app.getSharedPreferences("garlador-shared-preferences", 0).getString("garlador-referral-link", "").length());

        // Pausing the activity ends the session after the timeout, and the end is reported.
        activity.pause();
        Backend.waitFor(() -> !Backend.received(identity, "sessionEnd").isEmpty());
        // The same sessionId on the link report and the end report ties both to one session.
        assertEquals(sent.get(0).get("sessionId"), Backend.received(identity, "sessionEnd").get(0).get("sessionId"));
    }

    @Test
    public void beforeStartOrWithANullLinkNothingHappensAndResetIdentityMakesANewOne() throws Exception {
        Uri link = Uri.parse("https://link.test/key/a");
        // Before any start, handleDeepLink returns false and nothing reaches the listener.
        assertFalse(Garlador.handleDeepLink(link));
        Garlador.start(RuntimeEnvironment.getApplication(), "app-two:secret", events::addAll);
        assertFalse(Garlador.handleDeepLink(null));
        assertTrue(events.isEmpty());

        String first = identity();
        Robolectric.buildActivity(LinkClickedActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        Backend.waitFor(() -> !Backend.received(first, "deepLink").isEmpty());
        new GarladorUnity().resetIdentity();
        assertNotEquals(first, identity());

        // A later session's link is no longer the first session's, and goes under the new identity.
        String second = identity();
        // Clears only the singleton; the app's preferences survive, so the next start counts as a
        // later session.
        Backend.resetGarlador();
        Garlador.start(RuntimeEnvironment.getApplication(), "app-two:secret", events::addAll);
        Robolectric.buildActivity(LinkClickedActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        Backend.waitFor(() -> !Backend.received(second, "deepLink").isEmpty());
        assertFalse(Backend.received(second, "deepLink").get(0).getAsJsonObject("properties").get("firstSession").getAsBoolean());
        // Index 1 is the link from this second launch; index 0 came from the first launch.
        assertFalse(events.get(1).isFirstSession());
    }

    @Test
    public void theReferrerBroadcastAndTheUnityActivitysLinksAreHandledToo() {
        Garlador.start(RuntimeEnvironment.getApplication(), "app-three:secret", events::addAll);
        new ReferralReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "https://link.test/key/from-store"));
        // The test expects the referrer link, then this launch link, then the new-intent link,
        // each with the /key prefix removed.
        ActivityController<GarladorUnityPlayerActivity> game = Robolectric.buildActivity(GarladorUnityPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.test/key/early"))).setup();
        new GarladorUnity().start("app-three:secret");
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.test/key/later")));
        assertEquals(List.of("/from-store", "/early", "/later"), events.stream().map(Event::getUrl).collect(Collectors.toList()));
    }
}
