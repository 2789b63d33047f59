/*
 * Builds one share per call. A fresh eight-character id and the stored referral link go into a
 * tracked URL, and the recording's frames become a GIF, or a fallback PNG, or no image. The system
 * chooser then opens with the text and link. Each share is appended as UTF-8 JSON to the shares
 * buffer, and the recording's strategy gets the link. Backend calls run in order on one background
 * thread: getShares returns the kept shares at once and later merges their backend states by
 * referral code, while deleteShares rewrites the buffer without the matches.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shares a recording as a GIF with a tracked link through the system share sheet, keeps the sent
 * shares and asks the backend for their states.
 */
class SharingManager {

    private static final String SHARES = "shares";
    /**
     * 62 characters; eight picks give 62^8, about 2.2 × 10^14, possible ids.
     */
    private static final String ID_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final Context context;
    private final ReferralLinkStore referralLinkStore;
    private final FileStorage fileStorage;
    private final Recorder recorder;
    private final EventDispatcher eventDispatcher;
    private final ShareBuffer buffer;
    /**
     * One thread, so backend exchanges run one at a time, in the order they were queued, off the
     * caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final SecureRandom random = new SecureRandom();
    private String sharingText = "Check this out!";

    SharingManager(Context context, ReferralLinkStore referralLinkStore, FileStorage fileStorage, Recorder recorder, EventDispatcher eventDispatcher) {
        this.context = context;
        this.referralLinkStore = referralLinkStore;
        this.fileStorage = fileStorage;
        this.recorder = recorder;
        this.eventDispatcher = eventDispatcher;
        this.buffer = new ShareBuffer(fileStorage.getSharesDirectory());
    }

    String getSharingText() {
        return sharingText;
    }

    void setSharingText(String text) {
        sharingText = text;
    }

    /**
     * @param sharingPath "host/universalLinkKey" of the links
     */
    void share(ShareConfig config, String sharingPath) {
        if (config == null) {
            config = ShareConfig.builder().build();
        }
        final Share share = config.share != null ? config.share : new Share();
        ReferralCode code = new ReferralCode(referralLinkStore.get(), newShareId(), null);
        share.setReferralCode(code);
        // sharingPath must contain a slash, or substring(0, -1) throws; "host/key" splits at the
        // first slash into host "host" and key "key".
        int slash = sharingPath.indexOf('/');
        Uri link = share.buildUrl(code, sharingPath.substring(0, slash), sharingPath.substring(slash + 1));

        // May be null; that is checked before the strategy is used.
        Recording recording = recorder.getRecording(new RecordingConfig().id(config.recordingId));
        File image = new File(fileStorage.getSharesDirectory(), share.getShareId() + ".gif");
        String type = "image/gif";
        // GIF first; if there are no frames or encoding fails, a PNG fallback; if that fails too,
        // a text-only share.
        if (!writeGif(recording, config.lastFrameOverlay, image)) {
            image = new File(fileStorage.getSharesDirectory(), share.getShareId() + ".png");
            type = "image/png";
            if (!writeFallback(config, image)) {
                image = null;
            }
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_TEXT, sharingText + " " + link);
        if (image != null) {
            send.setType(type);
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws.
            send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".garlador.files", image));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            send.setType("text/plain");
        }
        Intent chooser = Intent.createChooser(send, null);
        // Needed to start an activity from a context that may not be an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);

        // The share is kept locally whether or not the backend call below succeeds.
        buffer.push(SHARES, EventDispatcher.GSON.toJson(share).getBytes(StandardCharsets.UTF_8));
        if (recording != null) {
            recording.getStrategy().addShare(buffer, link.toString());
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject body = new JsonObject();
                body.add("share", EventDispatcher.GSON.toJsonTree(share));
                eventDispatcher.exchange(SHARES, body);
            }
        });
    }

    List<Share> getShares(Garlador.ShareCallback callback) {
        return getShares(callback, null);
    }

    /**
     * @return the kept shares that the filter accepts, at once; the callback gets later those
     * that it accepts with their states from the backend
     */
    List<Share> getShares(final Garlador.ShareCallback callback, final Garlador.ShareFilter filter) {
        final List<Share> kept = readShares();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The kept list was read before this task was queued, so shares added in the
                // meantime are missing from the callback.
                JsonObject reply = eventDispatcher.exchange(SHARES + "/list", new JsonObject());
                // With no usable reply the callback still fires, with the kept shares unchanged.
                if (reply == null || !reply.has(SHARES)) {
                    callback.shares(filter(kept, filter));
                    return;
                }
                List<Share> remote = EventDispatcher.GSON.fromJson(reply.get(SHARES), new TypeToken<List<Share>>() {}.getType());
                List<Share> updated = new ArrayList<>();
                // Keeps the local order and count. Each kept share is swapped for the remote one
                // with an equal referral code, and the last such match wins. Remote shares with no
                // local match are dropped.
                for (Share share : kept) {
                    Share current = share;
                    for (Share candidate : remote) {
                        if (candidate.getReferralCode() != null && candidate.getReferralCode().equals(share.getReferralCode())) {
                            current = candidate;
                        }
                    }
                    updated.add(current);
                }
                callback.shares(filter(updated, filter));
            }
        });
        // Returned before the backend answers; the callback comes later on the executor thread.
        return filter(kept, filter);
    }

    void deleteShares(Garlador.ShareFilter filter) {
        // The filter must not be null here. Shares it accepts are dropped and the rest are
        // rewritten; if none remain, the buffer file is deleted.
        List<byte[]> remaining = new ArrayList<>();
        for (Share share : readShares()) {
            if (!filter.accept(share)) {
                remaining.add(EventDispatcher.GSON.toJson(share).getBytes(StandardCharsets.UTF_8));
            }
        }
        buffer.replace(SHARES, remaining);
    }

    private List<Share> readShares() {
        List<Share> shares = new ArrayList<>();
        for (byte[] entry : buffer.read(SHARES)) {
            shares.add(EventDispatcher.GSON.fromJson(new String(entry, StandardCharsets.UTF_8), Share.class));
        }
        return shares;
    }

    private static List<Share> filter(List<Share> shares, Garlador.ShareFilter filter) {
        List<Share> selected = new ArrayList<>();
        for (Share share : shares) {
            // A null filter accepts all.
            if (filter == null || filter.accept(share)) {
                selected.add(share);
            }
        }
        return selected;
    }

    private String newShareId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            id.append(ID_CHARACTERS.charAt(random.nextInt(ID_CHARACTERS.length())));
        }
        return id.toString();
    }

    /**
     * Encodes the recording's frames at its playback rate, the overlay drawn over the last one.
     *
     * @return false when there is no frame to encode
     */
    private boolean writeGif(Recording recording, int lastFrameOverlay, File file) {
        List<CaptureFrame> frames = fileStorage.loadCaptureFrames(recording);
        if (frames.isEmpty()) {
            return false;
        }
        // The first frame sets the size given to the encoder.
        CaptureFrame first = frames.get(0);
        GifGenerator generator = new GifGenerator();
        generator.initializeRecording(frames.size(), recording.getFrameRate(), recording.getPlaybackFrameRate(), first.getWidth(), first.getHeight());
        for (int i = 0; i < frames.size(); i++) {
            CaptureFrame frame = frames.get(i);
            // Only the last frame gets the overlay, and only when a resource id is set; 0 means
            // none.
            if (i == frames.size() - 1 && lastFrameOverlay != 0) {
                drawOverlay(frame, context.getResources().getDrawable(lastFrameOverlay, null));
            }
            generator.captureFrame(frame.getPixels(), frame.getWidth(), frame.getHeight());
        }
        // The encoder writes to the path, so its directory must exist.
        file.getParentFile().mkdirs();
        return generator.persistGif(file.getPath());
    }

    private static void drawOverlay(CaptureFrame frame, Drawable overlay) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] colors = frame.getColors();
        // A bitmap built from an int array is immutable, so it is copied into a mutable one that a
        // Canvas can draw on.
        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        // Stretches the overlay over the whole frame.
        overlay.setBounds(0, 0, width, height);
        overlay.draw(new Canvas(bitmap));
        // Reads the drawn pixels back into the same array, which then replaces the frame's
        // colours.
        bitmap.getPixels(colors, 0, width, 0, 0, width, height);
        frame.setColors(colors);
    }

    /**
     * Writes the fallback image, from its resource or else its URL.
     *
     * @return false when the config has neither, or it could not be had
     */
    private boolean writeFallback(ShareConfig config, File file) {
        file.getParentFile().mkdirs();
        try {
            if (config.fallbackImage != 0) {
                Drawable drawable = context.getResources().getDrawable(config.fallbackImage, null);
                // Drawables without an intrinsic size report -1, and a bitmap needs at least 1 ×
                // 1, hence the Math.max.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                drawable.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value has no effect.
                    return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            if (config.fallbackImageUrl != null) {
                // The download runs on the thread that called share.
                try (InputStream in = new URL(config.fallbackImageUrl).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] chunk = new byte[8192];
                    for (int n; (n = in.read(chunk)) > 0; ) {
                        out.write(chunk, 0, n);
                    }
                    // True once the stream ends, even if it gave no bytes.
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure, whether resource, network or file, ends in false after a log line.
            DebugLog.warn("Could not write the fallback image: %s", e);
        }
        return false;
    }
}
