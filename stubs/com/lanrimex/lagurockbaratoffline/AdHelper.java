// Stand-in for the ad service: the app is built without one, so no ad is loaded or shown and the
// banner layout stays empty.
package com.lanrimex.lagurockbaratoffline;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** Would load a banner into layout; shows none. */
    static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would load a new banner; there is none. */
    static void refresh() {
    }
}
