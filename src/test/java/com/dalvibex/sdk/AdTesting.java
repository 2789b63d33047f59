package com.dalvibex.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubs.AdServer;
import testing.Eventually;

/**
 * Test helper: one ad server stand-in for the run, a fresh DalviBex for each test, and a
 * listener that keeps the codes it is told.
 */
final class AdTesting implements DalviBexListener {

    static AdServer server;
    static String baseUrl;
    final List<Integer> closed = new ArrayList<>();

    static synchronized AdServer start() throws Exception {
        if (server == null) {
            server = new AdServer();
            baseUrl = server.start();
            System.setProperty("dalvibex.api.url", baseUrl + "/asm.php");
        }
        Field instance = DalviBex.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return server;
    }

    /** Inits DalviBex for the app and waits for the server's reply and the campaign cache. */
    void init(Activity activity, String appId) throws Exception {
        DalviBex.getInstance().init(activity, this, appId);
        Field initializing = DalviBex.class.getDeclaredField("initializing");
        initializing.setAccessible(true);
        Field cache = DalviBex.class.getDeclaredField("cacheManager");
        cache.setAccessible(true);
        waitFor(() -> {
            try {
                return !initializing.getBoolean(DalviBex.getInstance()) && ((AdCacheManager) cache.get(DalviBex.getInstance())).getReady();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Puts the device on WiFi, or off any network. */
    static void network(Context context, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Override
    public void onAdClosed(int resultCode) {
        closed.add(resultCode);
    }

    static List<JsonObject> commands(String name) {
        return server.received().stream().filter(c -> c.get("command").getAsString().equals(name)).collect(Collectors.toList());
    }

    /** How many of the reports named command the ad on screen (its display id) has sent. */
    static long reports(String command) {
        int display = DalviBex.getInstance().getDisplayIdentifier();
        return commands(command).stream().filter(c -> c.get("id_display").getAsInt() == display).count();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Eventually.waitFor(condition);
    }
}
