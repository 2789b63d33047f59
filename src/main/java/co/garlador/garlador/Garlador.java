/*
 * Public static facade over one lazily built instance. start wires config, file storage, recorder,
 * session manager, identity, event dispatcher, deep link handler and sharing together, and
 * registers this object as the listener of the dispatcher and the session manager. Most static
 * calls dereference instance directly, so start must run first; handleDeepLink instead returns
 * false. The frame-setting getters and setters, setScreenCapture and enableDebugging touch only
 * static state and work before start. Session callbacks gate links so that processDeepLink passes
 * only the first link of each session to the deep link handler, reopening the gate when a session
 * ends.
 */
package co.garlador.garlador;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import co.garlador.garlador.widget.GifImageView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Public "entry point" of Garlador API.
 */
public class Garlador
        implements EventDispatcher.ReferralListener,
                   EventDispatcher.EventsListener,
                   EventDispatcher.NoLinkListener,
                   SessionManager.SessionListener {

    /**
     * Volatile so the double-checked locking in start publishes a fully built instance to other
     * threads.
     */
    private volatile static Garlador instance;
    /**
     * Used by getSharingPath when no path has been stored in preferences.
     */
    private String defaultSharingPath;

    private SessionManager sessionManager;
    private IdentityManager identityManager;
    private EventDispatcher eventDispatcher;
    private DeepLinkHandler deepLinkHandler;
    private ReferralLinkStore referralLinkStore;
    private SharingManager sharing;
    private FileStorage fileStorage;
    private Recorder recorder;
    private OnUserIdReceivedListener userIdListener;
    private OnEventsReceivedListener eventsListener;
    private OnShareListener shareListener;
    private Context appContext;
    private SharedPreferences preferences;
    /**
     * Set after the first processDeepLink call of a session and cleared in onSessionEnded; while
     * set, further links are not handed to the deep link handler.
     */
    private boolean initialLinkHandled;
    /**
     * Holds the ReferralCode of the last link passed to handleDeepLink; it is never null from
     * there, but wraps a null id when the link had no _m parameter.
     */
    private ReferralCode referralCode;

    /**
     * The dispatcher is built before the deep link handler and sharing manager because both take
     * it. The lifecycle callbacks feed activity events to the session manager, which then calls
     * back into this object.
     */
    private Garlador(Context context, String apiKey, @Nullable OnEventsReceivedListener listener) {
        GarladorConfig config = GarladorConfig.fromApiKey(apiKey);
        defaultSharingPath = config.getDefaultSharingPath();

        appContext = context.getApplicationContext();
        fileStorage = new FileStorage(appContext);
        recorder = new Recorder(appContext, fileStorage);
        preferences = context.getSharedPreferences("garlador-shared-preferences", Context.MODE_PRIVATE);
        referralLinkStore = new ReferralLinkStore(preferences);
        // Session timing runs on its own single-thread scheduled executor.
        sessionManager = new SessionManager(
                appContext,
                new TaskScheduler(Executors.newSingleThreadScheduledExecutor()));
        identityManager = new IdentityManager(context);
        eventDispatcher = new EventDispatcher(config.getAppIdentifier(), config.getAppSecret(), identityManager);
        // Each cast registers this object under one listener interface, so it is added three
        // times, once per role.
        eventDispatcher.addListener((EventDispatcher.ReferralListener) this);
        eventDispatcher.addListener((EventDispatcher.EventsListener) this);
        eventDispatcher.addListener((EventDispatcher.NoLinkListener) this);
        deepLinkHandler = new DeepLinkHandler(context, config.getAppIdentifier(), config.getAppSecret(), eventDispatcher);
        sharing = new SharingManager(appContext, referralLinkStore, fileStorage, recorder, eventDispatcher);
        eventsListener = listener;

        sessionManager.setListener(this);
        ((Application) appContext.getApplicationContext()).registerActivityLifecycleCallbacks(
                new SessionLifecycleCallbacks(sessionManager)
        );
        // When the version lookup fails this is null, and DeepLinkEvent's app version is left
        // untouched.
        String appVersion = getAppVersion(context);
        if (appVersion != null) {
            DeepLinkEvent.setAppVersion(appVersion);
        }
    }

    private String getAppVersion(Context context) {
        String version = null;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Garlador", "Could not retrieve host application version: %s", e);
        }
        return version;
    }

    @Keep
    public static void start(Context context, String apiKey) {
        start(context, apiKey, null);
    }

    @Keep
    public static void start(Context context, String apiKey, @Nullable OnEventsReceivedListener listener) {
        long time = System.nanoTime();
        if (instance == null) {
            synchronized (Garlador.class) {
                if (instance == null) {
                    instance = new Garlador(context, apiKey, listener);
                }
            }
        }
        DebugLog.logTiming("start", time);
    }

    @Keep
    public static boolean handleDeepLink(@Nullable Uri link) {
        long time = System.nanoTime();
        boolean success = false;
        if (link != null && instance != null) {
            Event event = new Event(EventType.LINK_CLICKED, instance.sessionManager.isFirstSession(), link);
            instance.referralCode = (ReferralCode)event.getData().get("referralCode");
            instance.processDeepLink(link);
            if (instance.eventsListener != null) {
                instance.eventsListener.onEventsReceived(Collections.singletonList(event));
            }
            DebugLog.logTiming("handleDeepLink", time);
            success = true;
        }
        return success;
    }

    @Keep
    public static void startRecording(View view) {
        startRecording(view, null);
    }

    @Keep
    public static void startRecording(View view, @Nullable RecordingConfig config) {
        long time = System.nanoTime();
        // Like most static methods here, this dereferences instance, so calling it before start
        // throws NullPointerException.
        instance.recorder.startRecording(view, config);
        DebugLog.logTiming("startRecording", time);
    }

    @Keep
    public static void stopRecording() {
        long time = System.nanoTime();
        instance.recorder.stopRecording();
        DebugLog.logTiming("stopRecording", time);
    }

    @Keep
    public static GifImageView renderPreviewOfGif() {
        return renderPreviewOfGif("default");
    }

    @Keep
    public static GifImageView renderPreviewOfGif(@Nullable String recordingId) {
        if (recordingId == null) {
            recordingId = "default";
        }
        // The recording is looked up through a config that sets only its id.
        Recording recording = instance.recorder.getRecording(new RecordingConfig().id(recordingId));
        long startGif = System.nanoTime();
        // An empty frame list yields an AnimationDrawable with no frames.
        List<Bitmap> bitmaps = instance.fileStorage.loadFrames(recording);
        GifImageView imageView = new GifImageView(instance.appContext);
        AnimationDrawable animationDrawable = new AnimationDrawable();
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap bitmap = bitmaps.get(i);
            Drawable drawableFrame = new BitmapDrawable(instance.appContext.getResources(), bitmap);
            animationDrawable.addFrame(drawableFrame, i == bitmaps.size() - 1 ? recording.getLastFrameDelay() : 1000 / recording.getPlaybackFrameRate());
        }
        imageView.setImageDrawable(animationDrawable);
        DebugLog.logTiming("renderPreviewOfGif", startGif);
        return imageView;
    }

    @Keep
    public static int getMaxFrames() {
        // These frame-setting accessors read and write static defaults on RecordingConfig and do
        // not touch instance.
        return RecordingConfig.getDefaultMaxFrames();
    }

    @Keep
    public static void setMaxFrames(int maxFrames) {
        RecordingConfig.setDefaultMaxFrames(maxFrames);
    }

    @Keep
    public static int getFrameRate() {
        return RecordingConfig.getDefaultFrameRate();
    }

    @Keep
    public static void setFrameRate(int frameRate) {
        RecordingConfig.setDefaultFrameRate(frameRate);
    }

    @Keep
    public static int getPlaybackFrameRate() {
        return RecordingConfig.getDefaultPlaybackFrameRate();
    }

    @Keep
    public static void setPlaybackFrameRate(int frameRate) {
        RecordingConfig.setDefaultPlaybackFrameRate(frameRate);
    }

    @Keep
    public static int getLastFrameDelay() {
        return RecordingConfig.getDefaultLastFrameDelay();
    }

    @Keep
    public static void setLastFrameDelay(@IntRange(from = 1) int lastFrameDelay) {
        RecordingConfig.setDefaultLastFrameDelay(lastFrameDelay);
    }

    @Keep
    public static void setKeepCompletedRecordings(boolean keepCompletedRecordings) {
        instance.recorder.setKeepCompletedRecordings(keepCompletedRecordings);
    }

    @Keep
    static void setOnShareListener(OnShareListener listener) {
        instance.shareListener = listener;
    }

    @Keep
    public static void captureFrame(View view) {
        captureFrame(view, null);
    }

    @Keep
    public static void captureFrame(View view, @Nullable RecordingConfig config) {
        long time = System.nanoTime();
        instance.recorder.captureFrame(view, config);
        DebugLog.logTiming("captureFrame", time);
    }

    @Keep
    public static void pauseRecording() {
        long time = System.nanoTime();
        instance.recorder.pauseRecording();
        DebugLog.logTiming("pauseRecording", time);
    }

    @Keep
    public static void deleteRecording(String recordingId) {
        long time = System.nanoTime();
        instance.recorder.deleteRecording(recordingId);
        DebugLog.logTiming("deleteRecording", time);
    }

    @Keep
    public static String getSharingText() {
        return instance.sharing.getSharingText();
    }

    @Keep
    public static void setSharingText(String text) {
        instance.sharing.setSharingText(text);
    }

    static void setScreenCapture(ScreenCapture screenCapture) {
        RecordingConfig.setScreenCapture(screenCapture);
    }

    @Keep
    public static void share() {
        share(null);
    }

    @Keep
    public static void share(@Nullable ShareConfig config) {
        long time = System.nanoTime();
        instance.sharing.share(config, instance.getSharingPath());
        DebugLog.logTiming("share", time);
    }

    @Keep
    public static List<Share> getShares(ShareCallback callback) {
        return instance.sharing.getShares(callback);
    }

    @Keep
    public static List<Share> getShares(ShareCallback callback, ShareFilter shareFilter) {
        return instance.sharing.getShares(callback, shareFilter);
    }

    @Keep
    public static void deleteShares(ShareFilter shareFilter) {
        instance.sharing.deleteShares(shareFilter);
    }

    String getSharingPath() {
        // Falls back to the config's default path until onSharingPathReceived stores one.
        return preferences.getString("garlador-sharing-URL-path", defaultSharingPath);
    }

    void setSharingPath(String sharingPath) {
        // apply writes asynchronously, but later reads through the same preferences object see the
        // new value at once.
        preferences.edit().putString("garlador-sharing-URL-path", sharingPath).apply();
    }

    /**
     * Clears the local identity.
     */
    @Keep
    public static void resetIdentity() {
        instance.identityManager.resetIdentity();
    }

    /**
     * Builds the event for the current session. The first-session flag is consumed on the first
     * call after it is set, even if the event is then not handled. Only the first call since the
     * gate last opened reaches the handler; the gate closes after every call.
     */
    private void processDeepLink(@Nullable Uri link) {
        DeepLinkEvent event = DeepLinkEventFactory.create(sessionManager.getSession(), link);
        if (sessionManager.isFirstSession()) {
            sessionManager.clearFirstSession();
            event.properties.firstSession = true;
        }
        if (!initialLinkHandled) {
            deepLinkHandler.handle(event);
        }
        initialLinkHandled = true;
    }

    /**
     * Hands an event straight to the handler, bypassing the initialLinkHandled gate.
     */
    static void dispatchDeepLink(DeepLinkEvent event) {
        instance.deepLinkHandler.handle(event);
    }

    static SessionManager getSessionManager() {
        return instance.sessionManager;
    }

    @Override
    public void onSharingPathReceived(String sharingPath) {
        setSharingPath(sharingPath);
    }

    @Override
    public void onEventsReceived(List<Event> events) {
        if (eventsListener != null) {
            eventsListener.onEventsReceived(events);
        }
    }

    @Override
    public void onReferralLinkReceived(String referralLink) {
        referralLinkStore.save(referralLink);
        preferences.edit().putString("garlador-referral-link", referralLink).apply();
        if (userIdListener != null) {
            userIdListener.onUserIdReceived(referralLink);
            userIdListener = null;
        }
    }

    @Override
    public void onSessionEnded() {
        SessionEndEvent endEvent = SessionEndEvent.fromSession(sessionManager.getSession());
        deepLinkHandler.handleSessionEnd(endEvent);
        deepLinkHandler.flush();
        sessionManager.endSession();
        initialLinkHandled = false;
        recorder.pauseRecording();
    }

    @Override
    public void onSessionStarted() {
        processDeepLink(null);
    }

    @Override
    public void onSessionPaused() {
        recorder.pauseRecording();
    }

    /**
     * Enables debug logging.
     */
    @Keep
    public static void enableDebugging() {
        DebugLog.enabled.set(true);
    }

    /**
     * Listener interface for notifying you about new events.
     */
    @Keep
    public interface OnEventsReceivedListener {

        void onEventsReceived(List<Event> events);

    }

    /**
     * Callback that receives shares.
     */
    @Keep
    public interface ShareCallback {

        /**
         * @param list The shares
         */
        void shares(List<Share> list);

    }

    /**
     * Predicate used to filter Shares.
     */
    @Keep
    public interface ShareFilter {

        /**
         * Return true to keep the share.
         */
        boolean accept(Share share);

    }

    @Keep
    interface OnShareListener {

        void onShareCompleted();

        void onShareDismissed();

    }

    @Keep
    public interface OnUserIdReceivedListener {

        void onUserIdReceived(String userId);

    }

}
