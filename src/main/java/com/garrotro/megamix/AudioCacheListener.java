package com.garrotro.megamix;

import com.garrotro.megamix.CacheItem.CacheState;

/**
 * Told by the cache map whenever the status of an entry is set; uri is the entry's key.
 */
public interface AudioCacheListener {
    void onStatusChanged(String uri, CacheState status);
}
