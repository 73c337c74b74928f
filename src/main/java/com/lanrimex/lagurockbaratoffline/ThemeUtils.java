package com.lanrimex.lagurockbaratoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from the current theme, for tinting the player controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id (such as a style) that the theme attribute attr points at; 0 when unset. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's colorControlNormal, the colour of controls in their normal state. */
    static int getControlColor(Context context) {
        return getColor(context, R.attr.colorControlNormal, 0);
    }

    /** The theme's android:textColorSecondary, or fallback when the theme has none. */
    static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // A colour state list gives its default colour.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
