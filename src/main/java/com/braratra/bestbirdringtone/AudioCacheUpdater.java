/*
 * An IntentService that marks one track as downloaded in a cache file and writes that file at
 * once, then reports back with a local broadcast. It finds the map to update in one of three ways,
 * in order. First the map AudioCacheService has registered for the file. Then the map read from
 * disk. Then a new empty map.
 */
package com.braratra.bestbirdringtone;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY at PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current one, and saves that file. The map
 * registered for the file is updated when there is one, so a later save of it keeps the entry;
 * otherwise the file is read. Answers SAVED, or ERROR, with the request's extras. It is started in
 * the foreground, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends ForegroundIntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.braratra.bestbirdringtone.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED = "com.braratra.bestbirdringtone.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.braratra.bestbirdringtone.AudioCacheUpdater.broadcast.ERROR";

    private static final String ARG_CACHE_FILENAME = "com.braratra.bestbirdringtone.extra.AUDIO_CACHE_FILENAME";
    private static final String ARG_KEY = "com.braratra.bestbirdringtone.extra.KEY";
    private static final String ARG_PATH = "com.braratra.bestbirdringtone.extra.PATH";

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action gets no answer at all.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String file = intent.getStringExtra(ARG_CACHE_FILENAME);
        String key = intent.getStringExtra(ARG_KEY);
        String path = intent.getStringExtra(ARG_PATH);
        String action = BROADCAST_ERROR;
        // A missing or empty file name or key gives ERROR with nothing written. A null path is
        // allowed, and setPath stores it as "".
        if (file != null && file.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(file);
                // A corrupt file makes readFrom throw, so the answer is ERROR and the file is left
                // as it was.
                if (map == null) map = AudioCacheMap.readFrom(this, file);
                // No file yet: a new map is written that holds only this one entry.
                if (map == null) map = new AudioCacheMap(null);
                map.setDownloaded(key, true);
                map.setPath(key, path);
                // The status is set last. On a registered map, its item listener hears about the
                // change; maps from readFrom have no listener.
                map.setStatus(key, CacheItem.State.DOWNLOADED);
                map.writeTo(this, file);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // answered with ERROR
            }
        }
        Intent answer = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied, so the receiver can tell which KEY and PATH the answer
        // belongs to.
        if (intent.getExtras() != null) answer.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
