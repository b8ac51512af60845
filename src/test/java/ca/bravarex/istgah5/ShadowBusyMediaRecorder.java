package ca.bravarex.istgah5;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Robolectric's recorder, on a device whose microphone a test can make busy: then the recorder
 * does not start. As on a device, a recorder that is not recording cannot be stopped.
 */
@Implements(MediaRecorder.class)
public class ShadowBusyMediaRecorder extends ShadowMediaRecorder {

    /**
     * volatile so a value a test sets is seen by whichever thread starts the recorder.
     */
    static volatile boolean busy = false;

    @Implementation
    @Override
    protected void start() {
        if (busy) {
            throw new IllegalStateException("Microphone in use");
        }
        super.start();
    }

    @Implementation
    @Override
    protected void stop() {
        // A start refused as busy leaves the recorder not recording, so a later stop throws here
        // too.
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("stop called in an invalid state");
        }
        super.stop();
    }
}
