// Stand-in for ExoPlayer 2 (a media player engine, not served in this API): chooses the tracks to play.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
