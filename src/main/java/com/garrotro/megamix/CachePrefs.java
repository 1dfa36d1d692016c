package com.garrotro.megamix;

import android.os.Environment;
import android.support.v7.preference.PreferenceManager;

/**
 * The audio cache settings, read from the app's default preferences.
 */
public final class CachePrefs {

    /** Keep downloaded files in use; when off, every entry is reset to not downloaded. */
    private static final String KEY_CACHING_ENABLED = "audio_cache_enabled";
    /** Start downloading queued entries without waiting for the user. */
    private static final String KEY_AUTO_DOWNLOAD = "audio_cache_auto_download";

    private CachePrefs() {
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCachingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean(KEY_CACHING_ENABLED, true);
    }

    public static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean(KEY_AUTO_DOWNLOAD, false);
    }
}
