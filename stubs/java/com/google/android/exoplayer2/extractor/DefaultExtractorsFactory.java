// Stand-in for ExoPlayer 2 (a media player engine, not served in this API): the default container extractors.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
