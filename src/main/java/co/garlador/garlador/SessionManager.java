package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

/**
 * Follows the app's session: it starts when an activity resumes, pauses when one pauses, and ends
 * when no activity resumes within the session timeout.
 */
class SessionManager {

    /**
     * How long the app may stay paused before its session ends.
     */
    static long sessionTimeoutMillis = 10000;

    interface SessionListener {
        void onSessionStarted();

        void onSessionPaused();

        void onSessionEnded();
    }

    static final class Session {
        final String id = UUID.randomUUID().toString();
        final Date startedAt = DateUtils.now();
    }

    private final SharedPreferences preferences;
    private final TaskScheduler scheduler;
    private SessionListener listener;
    private Session session;
    private boolean started;
    private ScheduledFuture<?> pendingEnd;

    SessionManager(Context context, TaskScheduler scheduler) {
        this.preferences = context.getSharedPreferences("garlador-session", Context.MODE_PRIVATE);
        this.scheduler = scheduler;
    }

    void setListener(SessionListener listener) {
        this.listener = listener;
    }

    /**
     * True until the first session's flag is cleared, once per install.
     */
    boolean isFirstSession() {
        return preferences.getBoolean("first-session", true);
    }

    void clearFirstSession() {
        preferences.edit().putBoolean("first-session", false).commit();
    }

    /**
     * The current session; a link handled before the first activity resumes opens it.
     */
    synchronized Session getSession() {
        if (session == null) {
            session = new Session();
        }
        return session;
    }

    synchronized void endSession() {
        session = null;
        started = false;
    }

    synchronized void onActivityResumed() {
        if (pendingEnd != null) {
            pendingEnd.cancel(false);
            pendingEnd = null;
        }
        if (!started) {
            started = true;
            getSession();
            listener.onSessionStarted();
        }
    }

    synchronized void onActivityPaused() {
        listener.onSessionPaused();
        pendingEnd = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (SessionManager.this) {
                    if (started) {
                        listener.onSessionEnded();
                    }
                }
            }
        }, sessionTimeoutMillis);
    }
}
