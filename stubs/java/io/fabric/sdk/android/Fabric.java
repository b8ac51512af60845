// Stand-in for Fabric (the host of the crash-report service, not served): starts the given kits,
// which here need no start-up.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
