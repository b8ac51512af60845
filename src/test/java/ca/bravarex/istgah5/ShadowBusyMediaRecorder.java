package ca.bravarex.istgah5;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Robolectric's recorder, on a device whose microphone a test can make busy: then the recorder
 * does not start.
 */
@Implements(MediaRecorder.class)
public class ShadowBusyMediaRecorder extends ShadowMediaRecorder {

    static volatile boolean busy = false;

    @Implementation
    @Override
    protected void start() {
        if (busy) {
            throw new IllegalStateException("Microphone in use");
        }
        super.start();
    }
}
