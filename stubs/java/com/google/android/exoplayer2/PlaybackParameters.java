// Stand-in for ExoPlayer 2 (a media player engine, not served in this API): playback speed and pitch (plain value type).
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
