/*
 * Exposes two fixed flags through static methods, so callers read them like settings; both are
 * always true.
 */
package com.braratra.bestbirdringtone;

/**
 * Fixed settings of the audio cache. The app has no settings screen for them.
 */
public class CacheSettings {

    /**
     * Compile-time constants, so changing either means a rebuild.
     */
    private static final boolean USE_CACHE_FILES = true;
    private static final boolean RESUME_QUEUED_DOWNLOADS = true;

    /**
     * Whether downloaded files are kept and played from the cache.
     */
    public static boolean useCacheFiles() {
        return USE_CACHE_FILES;
    }

    /**
     * Whether downloads left QUEUED are started again when a screen syncs its list.
     */
    public static boolean resumeQueuedDownloads() {
        return RESUME_QUEUED_DOWNLOADS;
    }
}
