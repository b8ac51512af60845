package ca.bravarex.istgah5;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock as on a device for the app's background threads: their sleep really waits, where
 * Robolectric would only move its clock on. The main thread keeps Robolectric's clock.
 */
@Implements(SystemClock.class)
public class ShadowDeviceSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        // On the main thread only Robolectric's clock moves; a real sleep there would block the
        // test without running posted tasks.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            advanceBy(Duration.ofMillis(millis));
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // This sleep cannot throw, so the interrupt flag is set again for the caller to see.
            Thread.currentThread().interrupt();
        }
    }
}
