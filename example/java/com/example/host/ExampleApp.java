/*
 * Runs an app that embeds both SDKs end to end under Robolectric, against a local backend and ad
 * server it starts first. The steps run in order and build on one another: the activity made in
 * step 1 starts Garlador, the later steps record, share and open a link through it, and that same
 * activity later hosts the DalviBex init and ad request. Main-looper time is advanced by hand with
 * idle, while settle gives background threads real time to finish before results are printed.
 */
package com.example.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import co.garlador.garlador.Garlador;
import co.garlador.garlador.GarladorUnity;
import co.garlador.garlador.GarladorUnityPlayerActivity;
import co.garlador.garlador.LinkClickedActivity;
import co.garlador.garlador.RecordingConfig;
import co.garlador.garlador.widget.GifImageView;

import com.dalvibex.sdk.DalviBex;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import stubs.AdServer;
import stubs.GarladorBackend;

/**
 * The example host app, run under Robolectric: what an app that embeds both SDKs does, with the
 * backend and the ad server stand-ins from stubs/ on this machine. Each step prints what it gave.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Advances the paused main looper's clock by the given time and runs every task that falls
     * due, such as delayed captures posted to the main looper.
     */
    private static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Gives background work real time to finish: fifty rounds of a 20 ms sleep, about one second
     * in all. Each round then runs whatever the main looper has queued, so replies posted back to
     * the main thread are handled too.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        GarladorBackend backend = new GarladorBackend("link.example");
        // The address the backend returns becomes the garlador.backend.url property.
        // GarladorConfig.getBackendUrl reads it in place of its default, so every backend exchange
        // goes to this machine.
        System.setProperty("garlador.backend.url", backend.start());
        AdServer adServer = new AdServer();
        String adBase = adServer.start();
        // Set before the first DalviBex call in step 6, pointing that property at the ad server's
        // asm.php path.
        System.setProperty("dalvibex.api.url", adBase + "/asm.php");
        System.out.println("Stand-ins: Garlador backend at " + System.getProperty("garlador.backend.url") + ", ad server at " + adBase);

        System.out.println("1. The app's activity starts Garlador with its API key");
        // setup() takes the activity through creation to resumed, so its onCreate has already
        // called Garlador.start when this returns.
        Activity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ExampleActivity screen = (ExampleActivity) app;
        // Waits for the start's background exchange before reading what the backend received.
        settle();
        System.out.println("  backend took: " + backend.received());

        System.out.println("2. The app records its own view at 10 fps");
        // At 10 fps one frame interval is 100 ms, so each idle(100) below leaves time for about
        // one capture before the label and color change. The four idles give 400 ms, about four
        // intervals, well below the cap of 20 frames.
        Garlador.startRecording(screen.board, new RecordingConfig().frameRate(10).maxFrames(20));
        for (int level = 2; level <= 4; level++) {
            idle(100);
            screen.board.setText("Level " + level);
            screen.board.setBackgroundColor(Color.rgb(30 * level, 60, 140));
        }
        idle(100);
        Garlador.stopRecording();
        GifImageView preview = Garlador.renderPreviewOfGif();
        System.out.println("  preview: " + preview.getNumberOfFrames() + " frames");

        System.out.println("3. The app shares the recording");
        Garlador.setSharingText("Beat my score!");
        Garlador.share();
        // The started intent is read as a chooser, whose EXTRA_INTENT extra holds the share intent
        // with its type, text and stream.
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("  share sheet: " + send.getType() + " \"" + send.getStringExtra(Intent.EXTRA_TEXT) + "\" " + send.getParcelableExtra(Intent.EXTRA_STREAM));
        // getShares' return is printed at once, while its callback prints the backend's list
        // later. The settle after it gives that reply time to arrive.
        System.out.println("  kept shares: " + Garlador.getShares(list -> System.out.println("  shares from the backend: " + list)));
        settle();

        System.out.println("4. A link opens the app");
        // The link's host is the name the backend was built with, and the link's path and query
        // carry a level and a sender.
        Robolectric.buildActivity(LinkClickedActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/key/level/4?from=friend"))).setup();
        settle();

        System.out.println("5. A Unity game's script calls GarladorUnity");
        // The Unity bridge gets its context before start and records under the id "game".
        // idle(300) advances the clock while recording, and settle lets the stop finish before the
        // preview is drawn.
        GarladorUnityPlayerActivity game = Robolectric.buildActivity(GarladorUnityPlayerActivity.class).setup().get();
        GarladorUnity unity = new GarladorUnity();
        unity.setContext(game);
        unity.start("example-app:example-secret");
        unity.startRecording(new RecordingConfig().id("game"));
        idle(300);
        unity.stopRecording();
        settle();
        unity.renderPreviewOfGif(game, "game", 0, 0, 200, 200);
        idle(10);
        // True only if the preview view was added under the content view with the tag searched for
        // here.
        System.out.println("  game preview on screen: " + (game.findViewById(android.R.id.content).findViewWithTag(170) != null));

        System.out.println("6. The app inits DalviBex and requests an ad");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // The shadow reports a connected Wi-Fi network, so any connectivity check made before
        // requesting an ad sees one.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The ad server answers with status OK and this ad for the id example-ads, the same id
        // passed to init below. The campaign_url value is stored already percent-encoded.
        adServer.setStatus("example-ads", "OK");
        JsonObject ad = new JsonObject();
        ad.addProperty("display_mode", "js");
        ad.addProperty("type_js", "admovie");
        ad.addProperty("tag", "<html><body>Play now</body></html>");
        ad.addProperty("id_campaign", 1);
        ad.addProperty("campaign_url", "https%3A%2F%2Fstore.example%2Fgame");
        adServer.setAd("example-ads", ad);
        // init gets the activity, a callback that prints the code the ad closes with, and the ad
        // id. The settle lets its exchange with the ad server finish before the request.
        System.out.println("  init: " + DalviBex.getInstance().init(app, code -> System.out.println("  ad closed with " + code), "example-ads"));
        settle();
        System.out.println("  requestAd: " + DalviBex.getInstance().requestAd("level=4"));
        // The ad screen is the next activity started from the app's activity. Its class name and
        // its tag extra are printed.
        Intent adScreen = Shadows.shadowOf(app).getNextStartedActivity();
        System.out.println("  ad screen: " + adScreen.getComponent().getShortClassName() + " showing " + adScreen.getStringExtra("tag"));
        System.out.println("  ad server took: " + adServer.received());

        backend.stop();
        adServer.stop();
    }
}
