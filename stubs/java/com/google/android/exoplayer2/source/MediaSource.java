// Stand-in for ExoPlayer 2 (a media player engine, not served in this API): a source of media to prepare.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
