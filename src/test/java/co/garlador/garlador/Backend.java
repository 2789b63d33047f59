package co.garlador.garlador;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.GarladorBackend;
import testing.Eventually;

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

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Eventually.waitFor(condition);
    }
}
