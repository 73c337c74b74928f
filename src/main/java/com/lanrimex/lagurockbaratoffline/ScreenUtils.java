package com.lanrimex.lagurockbaratoffline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

/**
 * Screen size facts for layouts that adapt to wide screens.
 */
public final class ScreenUtils {
    /** The width, in dp, that the initial columns of a grid share (the tablet breakpoint). */
    private static final float MAX_WIDTH_DP = 600f;

    private ScreenUtils() {
    }

    /** True on large and extra large screens (screenLayout size LARGE or above). */
    static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width in px that a grid's initial columns fill together; divided by the column count it
     * is the width a column aims at.
     */
    static int getMaxWidth(Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_WIDTH_DP,
                context.getResources().getDisplayMetrics());
    }
}
