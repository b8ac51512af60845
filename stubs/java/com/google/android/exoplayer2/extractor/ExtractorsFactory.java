// Stand-in for ExoPlayer 2 (a media player engine, not served in this API): the factory of container extractors.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
