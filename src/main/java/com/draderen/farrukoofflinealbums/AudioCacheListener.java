package com.draderen.farrukoofflinealbums;

/**
 * Listeners of the offline cache.
 */
public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
