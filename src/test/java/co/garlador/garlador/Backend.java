package co.garlador.garlador;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.GarladorBackend;

/**
 * Test helper: one backend replacement for the run, and a fresh Garlador for each test.
 */
final class Backend {

    static GarladorBackend backend;

    private Backend() {
    }

    static synchronized GarladorBackend start() throws Exception {
        if (backend == null) {
            backend = new GarladorBackend("link.test");
            System.setProperty("garlador.backend.url", backend.start());
        }
        return backend;
    }

    static void resetGarlador() throws Exception {
        Field instance = Garlador.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        RecordingConfig.resetDefaults();
        RecordingConfig.setScreenCapture(new DefaultScreenCapture());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
