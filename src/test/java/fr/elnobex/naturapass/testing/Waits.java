/*
 * Polls a condition on the test thread, running the main looper's queued work before every check
 * so that results posted from background threads are seen. The test fails if the deadline passes
 * first.
 */
package fr.elnobex.naturapass.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for work on real background threads (AsyncTasks) whose results post to the main looper. */
public final class Waits {
    private Waits() {
    }

    /** Gives at least 30 s whatever the caller asks: a loaded two-core machine is slow. */
    public static void until(String what, BooleanSupplier cond, long timeoutMs) {
        // For example, a request of 5000 ms still gets until 30000 ms from now, while a request of
        // 60000 ms is kept as it is.
        long end = System.currentTimeMillis() + Math.max(timeoutMs, 30000);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here once the deadline has passed.
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
