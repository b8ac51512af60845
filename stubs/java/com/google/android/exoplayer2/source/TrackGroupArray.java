// Stand-in for ExoPlayer 2 (a media player engine, not served in this API): the track groups of the media (plain value type).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
