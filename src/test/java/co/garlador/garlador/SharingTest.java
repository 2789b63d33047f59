/*
 * Robolectric tests of sharing: a recording sent as a GIF with a tracked link, the share's state
 * as another install opens that link, the link's own format, and the image sent when no recording
 * exists. Each share starts a chooser, which sharedIntent takes from the application and unwraps
 * to the inner send intent; read opens that intent's stream URI through the content resolver to
 * check the bytes. The first test runs in order: capture, share, query state, switch install, open
 * the link, switch back, query, delete.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.resetGarlador();
        // Starts without waiting for the backend, so a test that needs the user id must wait for
        // it.
        Garlador.start(RuntimeEnvironment.getApplication(), "app-share:secret", events::addAll);
    }

    private SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("garlador-shared-preferences", 0);
    }

    private Intent sharedIntent() {
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails the test if share started anything but a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The shared file's bytes, read through its content URI. */
    private static byte[] read(Intent send) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aRecordingIsSharedAsAGifWithATrackedLinkAndItsStateFollowsTheLink() throws Exception {
        // A session's exchange gives this install its user id.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(20, 10));
        activity.setContentView(root);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The activity's session exchange stores the referral link, which the tracked link needs.
        Backend.waitFor(() -> preferences().contains("garlador-referral-link"));
        // The sharing install's identity, put back later to query as the sender.
        String sender = RuntimeEnvironment.getApplication().getSharedPreferences("garlador-identity", 0).getString("identity", null);
        // Five frames a second sets the delay checked in each GIF frame below.
        RecordingConfig config = new RecordingConfig().playbackFrameRate(5);
        for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
            view.setBackgroundColor(color);
            Garlador.captureFrame(view, config);
        }
        Garlador.setSharingText("Look:");
        Garlador.share(ShareConfig.builder().share(new Share(Uri.parse("level/2"), null)).lastFrameOverlay(android.R.color.white).build());

        Intent send = sharedIntent();
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text is the sharing text, one space, then the link.
        assertTrue(text, text.startsWith("Look: https://link.test/"));
        Uri link = Uri.parse(text.substring("Look: ".length()));
        // The first eight characters of _m are the stored referral link; the rest belongs to the
        // share.
        assertEquals(preferences().getString("garlador-referral-link", null), link.getQueryParameter("_m").substring(0, 8));
        assertTrue(link.getPath().endsWith("/level/2"));
        assertEquals("image/gif", send.getType());
        byte[] bytes = read(send);
        // Every GIF89a file begins with these six ASCII bytes.
        assertEquals("GIF89a", new String(bytes, 0, 6, java.nio.charset.StandardCharsets.US_ASCII));
        // Decodes with the JVM's ImageIO GIF reader, apart from the code under test.
        ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
        gif.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes)));
        assertEquals(3, gif.getNumImages(true));
        for (int i = 0; i < 3; i++) {
            IIOMetadataNode frame = (IIOMetadataNode) gif.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            // 1/5 s, in hundredths of a second.
            assertEquals("20", ((IIOMetadataNode) frame.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
        }
        // The frames keep their colours (to the palette's precision), the overlay covers the last.
        assertEquals(0xf00000, gif.read(0).getRGB(3, 3) & 0xf0f0f0);
        // The last frame reads as white, the overlay's colour.
        assertEquals(0xf0f0f0, gif.read(2).getRGB(3, 3) & 0xf0f0f0);

        List<List<Share>> answers = Collections.synchronizedList(new ArrayList<>());
        // getShares returns the one local share at once and hands the backend's answer to the
        // callback later, hence the wait.
        assertEquals(1, Garlador.getShares(answers::add).size());
        Backend.waitFor(() -> answers.size() == 1);
        assertEquals(ShareState.SENT, answers.get(0).get(0).getState());

        // Another install opens the link: the share moves on and both sides hear of it.
        Garlador.resetIdentity();
        // Together with the new identity and the cleared singleton, this lets the restarted SDK
        // open the link as a different install.
        RuntimeEnvironment.getApplication().getSharedPreferences("garlador-session", 0).edit().clear().commit();
        Backend.resetGarlador();
        Garlador.start(RuntimeEnvironment.getApplication(), "app-share:secret", events::addAll);
        Robolectric.buildActivity(LinkClickedActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        Backend.waitFor(() -> events.stream().anyMatch(e -> e.type == EventType.RECEIVED_SHARE_OPENED));
        // Puts back the sender's identity so the following queries come from the sharing side.
        RuntimeEnvironment.getApplication().getSharedPreferences("garlador-identity", 0).edit().putString("identity", sender).commit();
        // A filter on the state judges the backend's states.
        Garlador.getShares(answers::add, share -> share.getState() == ShareState.INSTALLED);
        Backend.waitFor(() -> answers.size() == 2);
        Backend.waitFor(() -> events.stream().anyMatch(e -> e.type == EventType.SENT_SHARE_OPENED));
        assertEquals(ShareState.INSTALLED, answers.get(1).get(0).getState());

        // A filter selects; deleteShares removes what it selects.
        assertTrue(Garlador.getShares(list -> { }, share -> share.getState() == ShareState.OPENED).isEmpty());
        Garlador.deleteShares(share -> true);
        assertTrue(Garlador.getShares(list -> { }).isEmpty());
    }

    @Test
    public void theLinkKeepsTheSharesEscapesAndTakesTheUserIdThatTheCodeReadsFromThePreferences() {
        preferences().edit().putString("garlador-referral-link", "abcdefgh").commit();
        // With user id abcdefgh stored and share id 123, _m becomes abcdefgh123; the path goes
        // under the key K and keeps its escaped slash, while the query value reads back unescaped
        // as c&d.
        Uri link = new Share(Uri.parse("a%2Fb?x=c%26d"), null).buildUrl(new ReferralCode("123", preferences()), "link.test", "K");
        assertEquals("/K/a%2Fb", link.getEncodedPath());
        assertEquals("c&d", link.getQueryParameter("x"));
        assertEquals("abcdefgh123", link.getQueryParameter("_m"));
    }

    @Test
    public void withoutARecordingTheFallbackIsSentAndWithoutAUserIdTheLinkIsNotTracked() throws Exception {
        // No recording has the id none, so the fallback drawable is sent as a PNG.
        Garlador.share(ShareConfig.builder().recordingId("none").fallbackImage(android.R.drawable.btn_star).build());

        Intent send = sharedIntent();
        assertEquals("image/png", send.getType());
        assertTrue(read(send).length > 0);
        // The fourth space-separated word is the link; setUp did not wait for the exchange, so no
        // user id is stored and _m is absent.
        assertNull(Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT).split(" ")[3]).getQueryParameter("_m"));
    }
}
