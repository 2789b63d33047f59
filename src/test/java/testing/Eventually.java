/*
 * Polling helper for results that arrive from other threads: waitFor idles the Robolectric main
 * looper, tests the condition, and retries every 20 ms until it holds or ten seconds pass.
 */
package testing;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

public final class Eventually {

    private Eventually() {
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Once the deadline passes, the test fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The pause lets other threads progress before the next idle.
            Thread.sleep(20);
        }
    }
}
