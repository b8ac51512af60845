// Stand-in for ExoPlayer 2 (a media player engine, not served in this API): bandwidth estimate (plain value type).
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
