// Stand-in for ExoPlayer 2 (a media player engine, not served in this API): connects a player to a media session (declared by the app, never used).
package com.google.android.exoplayer2.ext.mediasession;

public final class MediaSessionConnector {
}
