/*
 * Holds one track's cache status. A new item starts at NONE, unpinned, with an empty path and zero
 * progress, and one shared instance stands for "nothing known".
 */
package com.braratra.bestbirdringtone;

/**
 * One entry of an AudioCacheMap: the state of a track's cached file. The fields are read from the
 * screens' CacheSyncTask off the main thread, so they are volatile; only AudioCacheMap writes them.
 */
public class CacheItem {

    /**
     * The names are written to the cache files and sent as the STATUS extra of STATUS_CHANGE, so
     * they must not change.
     */
    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by every caller of empty(), so a write to it would show up for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public volatile State state = State.NONE;
    // Set while the downloaded file is kept at filePath.
    public volatile boolean pinned;
    // Absolute path of the cached file, "" when none.
    public volatile String filePath = "";
    public volatile int progress;

    /**
     * The shared idle item returned when there is no map to ask.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
