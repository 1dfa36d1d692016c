package com.garrotro.megamix;

import com.garrotro.megamix.CacheItem.CacheState;

/**
 * The audio cache as its users see it: one {@link CacheItem} per key (the track's URI). Setters
 * create a missing entry; getters never return null.
 */
public interface AudioCacheApi {

    /** The entry for key, or CacheItem.empty() when there is none. */
    CacheItem getItem(String key);

    /** Absolute folder that downloaded audio is written to. */
    String getCacheDirectory();

    /** Listener told of every status change; null removes it. */
    void setListener(AudioCacheListener listener);

    void setProgress(String key, int progress);

    void setItemState(String key, int progress, CacheState status);

    void setStatus(String key, CacheState status);

    void setFilePath(String key, String filePath);

    void setDownloaded(String key, boolean downloaded);

    boolean contains(String key);

    /** True when the entry is marked downloaded. */
    boolean isCached(String key);

    CacheState getStatus(String key);

    /** The absolute path of the entry's file, or "". */
    String getFilePath(String key);

    /** The name part of the entry's file path, or "". */
    String getFileName(String key);

    /** An absolute path inside getCacheDirectory() that does not exist yet. */
    String generateFileName(String key);
}
