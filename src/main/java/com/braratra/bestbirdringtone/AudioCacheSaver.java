package com.braratra.bestbirdringtone;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME (AudioCacheService.getCacheMap)
 * to that file in the app's private files, and answers SAVED or ERROR with the file name. It is
 * started in the foreground, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    private static final String ARG_FILE = "com.braratra.bestbirdringtone.extra.FILENAME";

    private static final String BROADCAST_SAVED = "com.braratra.bestbirdringtone.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.braratra.bestbirdringtone.AudioCacheSaver.broadcast.ERROR";

    // The channel is the one AudioCacheService creates before it starts this service.
    private static final String CHANNEL_AUDIO_CACHE = "audio_cache";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_AUDIO_CACHE)
                .setContentTitle(this.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setShowWhen(false)
                .build();
        this.startForeground(NOTIFICATION_ID, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String file = intent.getStringExtra(ARG_FILE);
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                FileOutputStream out = this.openFileOutput(file, MODE_PRIVATE);
                try {
                    map.writeTo(out);
                } finally {
                    out.close();
                }
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // answered with ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(ARG_FILE, file));
    }
}
