/*
 * Robolectric tests for the DalviBex entry points. Each test configures the stub AdServer for an
 * app id, initialises through an AdTesting listener, then calls checkAd or requestAd. They check
 * the JSON commands sent (sdk_init, check_ad, ad_request, ad_cancel), the activity the host starts
 * for the reply, and the close codes the listener collects. They also check the campaign cache
 * that AdCacheManager keeps on disk under the live directory.
 */
package com.dalvibex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class DalviBexTest {

    private AdServer server;
    private Activity activity;
    private final AdTesting listener = new AdTesting();

    @Before
    public void setUp() throws Exception {
        server = AdTesting.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdTesting.network(activity, true);
    }

    /**
     * Builds a js-mode reply for campaign 7 with an inline tag; type_js picks the screen, and
     * admovie opens HTML5Activity.
     */
    private static JsonObject jsAd(String type) {
        JsonObject ad = new JsonObject();
        ad.addProperty("display_mode", "js");
        ad.addProperty("type_js", type);
        ad.addProperty("tag", "<html><body>ad</body></html>");
        ad.addProperty("id_campaign", 7);
        ad.addProperty("campaign_url", "https%3A%2F%2Fstore.test%2Fapp");
        return ad;
    }

    @Test
    public void initCachesTheCampaignAndRequestAdOpensTheAdForItsMode() throws Exception {
        server.setStatus("app-ok", "OK");
        // Campaign 7 ships one file, a.png, which init is expected to cache.
        server.addCampaign("app-ok", 7, Map.of("a.png", "png".getBytes(StandardCharsets.UTF_8)), AdTesting.baseUrl);
        server.setAd("app-ok", jsAd("admovie"));

        listener.init(activity, "app-ok");
        assertTrue(DalviBex.getInstance().checkAd());
        assertTrue(DalviBex.getInstance().requestAd("level=3"));

        // Commands are filtered by id_app so that only this app's init is read.
        JsonObject init = AdTesting.commands("sdk_init").stream().filter(c -> c.get("id_app").getAsString().equals("app-ok")).findFirst().get();
        assertEquals(activity.getPackageName(), init.get("id_bundle").getAsString());
        assertTrue(init.get("os").getAsString().startsWith("Android "));
        assertEquals("app-ok", AdTesting.commands("check_ad").get(0).get("id_app").getAsString());
        // The last ad_request is the one just made with level=3.
        JsonObject request = AdTesting.commands("ad_request").get(AdTesting.commands("ad_request").size() - 1);
        assertEquals("level=3", request.get("custom_data").getAsString());
        assertEquals(0, request.get("orientation").getAsInt());
        assertFalse(request.get("connection").getAsString().isEmpty());
        assertFalse(request.get("google_ad_id").getAsString().isEmpty());

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(HTML5Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("<html><body>ad</body></html>", started.getStringExtra("tag"));

        assertNotNull(DalviBex.getInstance().getCachedFile("a.png"));
        // A fresh manager over the same live directory finds the file by campaign id and name, so
        // the cache is on disk and not only in memory.
        assertNotNull(new AdCacheManager(activity, "live").getCachedFile(7, "a.png"));
    }

    @Test
    public void aDamagedCacheListIsReplacedAndASyncWithoutCampaignsEnds() throws Exception {
        // The campaign list is written as truncated JSON before init, so init has to replace it
        // rather than fail.
        File list = new File(activity.getCacheDir(), "live/cache_manager.txt");
        list.getParentFile().mkdirs();
        Files.writeString(list.toPath(), "{\"campaigns\": [");
        server.setStatus("app-cache", "OK");
        server.addCampaign("app-cache", 8, Map.of("b.png", "png".getBytes(StandardCharsets.UTF_8)), AdTesting.baseUrl);
        listener.init(activity, "app-cache");

        AdCacheManager cache = new AdCacheManager(activity, "live");
        assertNotNull(cache.getCachedFile(8, "b.png"));
        // A sync with an empty object carries no campaigns; it still returns true, and the manager
        // becomes ready.
        assertTrue(cache.loadCampaigns("{}", true));
        AdTesting.waitFor(cache::getReady);
        // That sync removes nothing, since a fresh manager still finds b.png.
        assertNotNull(new AdCacheManager(activity, "live").getCachedFile(8, "b.png"));
    }

    @Test
    public void forbiddenBlocksEveryLaterCallAndFailLeavesItUninitialized() throws Exception {
        server.setStatus("app-forbidden", "FORBIDDEN");
        listener.init(activity, "app-forbidden");
        // Baseline of requests the server has received; after FORBIDDEN, none of the later calls
        // may add one.
        int sent = server.received().size();
        assertFalse(DalviBex.getInstance().requestAd(null));
        assertFalse(DalviBex.getInstance().checkAd());
        assertFalse(DalviBex.getInstance().init(activity, listener, "app-forbidden"));
        // The three refused calls leave two failure closes.
        assertEquals(List.of(-2147418112, -2147418112), listener.closed);
        assertEquals(sent, server.received().size());

        AdTesting.start();
        // app-unknown is never configured on the server, so its init does not succeed.
        AdTesting failing = new AdTesting();
        failing.init(activity, "app-unknown");
        // Not initialized: the request inits again, and is refused while that init runs.
        assertFalse(DalviBex.getInstance().requestAd(null));
        assertEquals(List.of(-2147418112), failing.closed);
        // Two sdk_init commands for app-unknown are expected: the first init and the one requestAd
        // starts.
        AdTesting.waitFor(() -> AdTesting.commands("sdk_init").stream().filter(c -> c.get("id_app").getAsString().equals("app-unknown")).count() == 2);
    }

    @Test
    public void repliesThatCannotBeShownCloseWithTheFailureCode() throws Exception {
        server.setStatus("app-bad", "OK");
        listener.init(activity, "app-bad");
        JsonObject noTag = jsAd("admovie");
        noTag.remove("tag");
        JsonObject unknown = jsAd("admovie");
        unknown.addProperty("display_mode", "hologram");
        JsonObject cloud = new JsonObject();
        cloud.addProperty("display_mode", "cloud");
        cloud.addProperty("protocol", "RTSP");
        // Each reply lacks something its mode needs: one has no tag, one has an unknown
        // display_mode, and one is a cloud reply with no stream or page fields.
        for (JsonObject ad : new JsonObject[] {noTag, unknown, cloud}) {
            server.setAd("app-bad", ad);
            assertFalse(DalviBex.getInstance().requestAd(null));
        }
        // Finally, the server is set to return no ad at all.
        server.setAd("app-bad", null);
        assertFalse(DalviBex.getInstance().requestAd(null));
        // There is one failure close per refused request, four in all.
        assertEquals(List.of(-2147418112, -2147418112, -2147418112, -2147418112), listener.closed);
        // Only the cloud reply reserved an instance, and only it is cancelled.
        AdTesting.waitFor(() -> AdTesting.commands("ad_cancel").size() == 1);
        assertEquals("cloud", AdTesting.commands("ad_cancel").get(0).get("state").getAsString());
    }

    @Test
    public void withoutAConnectionARequestClosesWithTheFailureCode() {
        // Connectivity is off before init; init still returns true, and only the request fails.
        AdTesting.network(activity, false);
        assertTrue(DalviBex.getInstance().init(activity, listener, "app-offline"));
        assertFalse(DalviBex.getInstance().requestAd(null));
        assertEquals(List.of(-2147418112), listener.closed);
    }
}
