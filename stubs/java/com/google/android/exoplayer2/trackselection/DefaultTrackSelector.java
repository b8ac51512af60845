// Stand-in for ExoPlayer 2 (a media player engine, not served in this API): the default track choice.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
}
