// Stand-in for ExoPlayer 2 (a media player engine, not served in this API): a playback failure.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
