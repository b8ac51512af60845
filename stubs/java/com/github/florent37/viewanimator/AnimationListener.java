// Stand-in for the viewanimator library (not served by any registry): the listener types its callers use.
package com.github.florent37.viewanimator;

import android.view.View;

public interface AnimationListener {

    interface Stop {
        void onStop();
    }

    interface Update {
        void update(View view, float value);
    }
}
