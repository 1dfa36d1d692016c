package com.garrotro.megamix;

import com.garrotro.megamix.CacheItem.CacheState;

/**
 * Told by the cache map whenever the status of an entry is set; filePath is the entry's key.
 */
public interface AudioCacheListener {
    void onStatusChanged(String filePath, CacheState status);
}
