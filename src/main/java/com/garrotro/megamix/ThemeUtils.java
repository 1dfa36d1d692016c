package com.garrotro.megamix;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups. Colours that the theme does not set come back as -1 unless a default is given.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute refers to, such as the style of R.attr.toolbar_theme, or 0
     * when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** The context with the theme themeResId laid over its own theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour (android:textColorPrimary). */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour (android:textColorSecondary), or defaultColor. */
    public static int getSecondaryTextColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    /** The colour a theme attribute such as R.attr.colorPrimary holds. */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, -1);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // A colour state list gives its default colour.
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
