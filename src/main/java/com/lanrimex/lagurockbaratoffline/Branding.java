package com.lanrimex.lagurockbaratoffline;

import android.content.Context;

/**
 * The app's brand: its label, named in text such as a share message when a track has no title.
 */
public final class Branding {
    private Branding() {
    }

    /** The resource id of the app's label (the manifest's android:label). */
    static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The brand's name: the text of labelRes, as returned by getLabelRes. */
    static String getBrandName(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
