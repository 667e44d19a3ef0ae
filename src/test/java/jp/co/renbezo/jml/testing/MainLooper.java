/*
 * Polling helper that mixes Robolectric main-looper work with short real sleeps, so both posted
 * tasks and the app's own threads can progress until a condition holds or a real-time deadline
 * passes.
 */
package jp.co.renbezo.jml.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper (and lets the app's own threads run) until a condition holds, for tests of the lower layers. */
public final class MainLooper {

    private MainLooper() {
    }

    /** Says whether the condition held within ms of real time. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Runs pending main tasks before each check, so the condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Checked after the condition, so a condition that holds at the deadline still counts.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Advances looper time by 10 ms for delayed tasks, then sleeps 5 ms of real time for
            // other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if it had timed out.
                return false;
            }
        }
    }
}
