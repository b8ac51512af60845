// Stand-in for ExoPlayer 2 (a media player engine, not served in this API): the timeline of the prepared media (plain value type).
package com.google.android.exoplayer2;

public abstract class Timeline {
}
