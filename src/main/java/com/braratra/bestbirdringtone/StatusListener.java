/*
 * Callback that receives the item's key together with its new cache state.
 */
package com.braratra.bestbirdringtone;

/**
 * Told by AudioCacheMap whenever an item's state changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.State status);
}
