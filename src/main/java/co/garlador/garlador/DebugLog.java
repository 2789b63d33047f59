package co.garlador.garlador;

import android.util.Log;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Garlador's logging: warnings always, call timings once debugging is enabled.
 */
final class DebugLog {

    private static final String TAG = "Garlador";

    static final AtomicBoolean enabled = new AtomicBoolean(false);

    private DebugLog() {
    }

    static void warn(String format, Object... args) {
        Log.w(TAG, String.format(Locale.ENGLISH, format, args));
    }

    /**
     * Logs how long the named call took since {@code startNanos}, a {@link System#nanoTime()}.
     */
    static void logTiming(String name, long startNanos) {
        if (enabled.get()) {
            Log.d(TAG, String.format(Locale.ENGLISH, "%s took %.3f ms", name, (System.nanoTime() - startNanos) / 1e6));
        }
    }
}
