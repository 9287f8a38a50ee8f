/*
 * Declares the callback that receives a cache entry's new status.
 */
package com.mivorio.dev519296.app769511;

public interface AudioCacheControl {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
