// Stand-in for ExoPlayer 2 (a media player engine, not served in this API): the selected tracks (plain value type).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
