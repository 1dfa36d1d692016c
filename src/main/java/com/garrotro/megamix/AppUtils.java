package com.garrotro.megamix;

import android.content.Context;

/**
 * The app's name, as the screens put it in share texts.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** The string resource of the application's label in the manifest, 0 when it is plain text. */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app name from the resource getAppNameRes gave, or the plain-text label for 0. */
    public static String getAppName(Context context, int resId) {
        if (resId != 0)
            return context.getString(resId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
