package co.garlador.garlador;

import android.support.v4.content.FileProvider;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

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
        // FileProvider keeps each authority's roots, and each test has a data folder of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        RecordingConfig.resetDefaults();
        RecordingConfig.setScreenCapture(new DefaultScreenCapture());
    }

    /**
     * The events of the type that the backend took from the identity, oldest first.
     */
    static List<JsonObject> received(String identity, String type) {
        return backend.received().stream()
                .filter(e -> e.get("identity").getAsString().equals(identity) && e.get("type").getAsString().equals(type))
                .collect(Collectors.toList());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Eventually.waitFor(condition);
    }
}
