/*
 * An IntentService that loads one saved cache map off the main thread and reports back to the same
 * process with a LocalBroadcastManager broadcast. The requester learns the outcome only from the
 * answer's action. On success the map is already registered with AudioCacheService when the answer
 * arrives, because putCacheMap runs before the broadcast is sent.
 */
package com.braratra.bestbirdringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files, registers the map with
 * AudioCacheService.putCacheMap and then answers LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. Each answer carries the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private static final String ARG_FILE = "com.braratra.bestbirdringtone.extra.FILENAME";

    private static final String BROADCAST_LOADED = "com.braratra.bestbirdringtone.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.braratra.bestbirdringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.braratra.bestbirdringtone.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no answer at all.
        if (intent == null) return;
        String file = intent.getStringExtra(ARG_FILE);
        // ERROR is the default, so a missing or empty FILENAME is answered with ERROR without
        // touching any file.
        String action = BROADCAST_ERROR;
        if (file != null && file.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheMap.readFrom(this, file);
                if (map == null) {
                    action = BROADCAST_FILE_NOT_FOUND;
                } else {
                    AudioCacheService.putCacheMap(file, map);
                    action = BROADCAST_LOADED;
                }
            } catch (IOException e) {
                // answered with ERROR
            }
        }
        // An intent carrying a category matches only filters that list every one of its
        // categories, so receivers must include CATEGORY_DEFAULT.
        Intent answer = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets the receiver tell which file and which MERGE_AND_DELETE request
        // the answer belongs to.
        if (intent.getExtras() != null) answer.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
