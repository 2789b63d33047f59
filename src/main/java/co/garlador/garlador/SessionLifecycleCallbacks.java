/*
 * Forwards each activity resume and pause to the SessionManager and ignores the other lifecycle
 * calls.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Feeds the session from the app's activities.
 */
class SessionLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private final SessionManager sessionManager;

    SessionLifecycleCallbacks(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // When the app moves between its own activities, Android pauses the old one before
        // resuming the new, so this resume cancels the end that the pause just scheduled.
        sessionManager.onActivityResumed();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Schedules the session's end after the timeout.
        sessionManager.onActivityPaused();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
