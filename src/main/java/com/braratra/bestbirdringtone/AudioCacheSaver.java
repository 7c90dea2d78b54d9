/*
 * An IntentService that writes an in-memory cache map to disk. The request names a file, the map
 * AudioCacheService holds under that name is written with AudioCacheMap.writeTo, and the outcome
 * goes back to this process as a local broadcast.
 */
package com.braratra.bestbirdringtone;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME (AudioCacheService.getCacheMap)
 * to that file in the app's private files, and answers SAVED or ERROR with the file name. It is
 * started in the foreground, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends ForegroundIntentService {

    private static final String ARG_FILE = "com.braratra.bestbirdringtone.extra.FILENAME";

    private static final String BROADCAST_SAVED = "com.braratra.bestbirdringtone.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.braratra.bestbirdringtone.AudioCacheSaver.broadcast.ERROR";

    /**
     * Distinct from AudioCacheUpdater's 3.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver", NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String file = intent.getStringExtra(ARG_FILE);
        // Only a map already registered with AudioCacheService can be saved. With none under the
        // name, nothing is written and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                // writeTo replaces the whole file with this map's current entries.
                map.writeTo(this, file);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // answered with ERROR
            }
        }
        // Unlike the loader and updater answers, this one carries only FILENAME and none of the
        // request's other extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(ARG_FILE, file));
    }
}
