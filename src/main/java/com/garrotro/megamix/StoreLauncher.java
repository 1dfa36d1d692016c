package com.garrotro.megamix;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens the app store of the device for a Play Store sub-link such as "details?id=com.example".
 */
public final class StoreLauncher {

    private StoreLauncher() {
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon Appstore form of the package in a details link: "details?id=com.example" gives
     * "android?p=com.example". Any other link gives "".
     */
    public static String getAmazonAppId(String subLink) {
        String packageName = getPackageName(subLink);
        return (packageName != null) ? "android?p=" + packageName : "";
    }

    /**
     * The Samsung store link for the package in a details link, or null when the link names no
     * package or nothing on the device opens Samsung store links.
     */
    public static String getSamsungStoreLink(Context context, String subLink) {
        String packageName = getPackageName(subLink);
        if (packageName == null)
            return null;
        String link = "samsungapps://ProductDetail/" + packageName;
        if (viewIntent(link).resolveActivity(context.getPackageManager()) == null)
            return null;
        return link;
    }

    /** Opens url, or fallbackUrl when nothing on the device handles url. */
    public static void openUrl(Context context, String url, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(url));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(fallbackUrl));
        }
    }

    // The store opens in a task of its own, which also lets a non-activity context start it.
    private static Intent viewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // The id of a "details?id=..." link, or null for other links or an empty id.
    private static String getPackageName(String subLink) {
        if (!subLink.startsWith("details?"))
            return null;
        String id = Uri.parse("market://" + subLink).getQueryParameter("id");
        return ((id != null) && (id.length() > 0)) ? id : null;
    }
}
