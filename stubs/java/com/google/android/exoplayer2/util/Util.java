// Stand-in for ExoPlayer 2 (a media player engine, not served in this API): helpers.
package com.google.android.exoplayer2.util;

import android.content.Context;

public final class Util {

    /**
     * Leaves out the app's version name, which ExoPlayer adds after a slash.
     */
    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + android.os.Build.VERSION.RELEASE + ") ExoPlayerLib/stub";
    }
}
