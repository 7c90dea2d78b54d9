package com.braratra.bestbirdringtone;

import android.app.PendingIntent;

/**
 * The cache operations the screens call on AudioCacheService.
 */
public interface AudioCacheControl {
    void setCurrent(String file);
    void load(String file);
    CacheItem getCacheItem(String key);
    boolean hasItem(String key);
    String getFilePath(String key);
    boolean startDownload(String from);
    boolean download(String from, boolean force, boolean autoplay, PendingIntent autoplayIntent);
    void cancelDownload(String from);
    boolean deleteCachedFile(String from);
    void updateProgress(String from, int progress);
    void setItemFlag(String from, boolean finished);
    void setItemStatus(String from, CacheItem.State status);
}
