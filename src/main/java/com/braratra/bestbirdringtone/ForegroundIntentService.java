/*
 * Makes an IntentService's queued work run as a foreground service. Each start command first posts
 * a notification on the audio cache channel under the subclass's own id. It then hands the intent
 * to IntentService, which queues it for onHandleIntent on its worker thread.
 */
package com.braratra.bestbirdringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * An IntentService that AudioCacheService starts in the foreground (AudioCacheSaver,
 * AudioCacheUpdater), so it shows a notification under its own id while it runs.
 */
public abstract class ForegroundIntentService extends IntentService {

    // The channel is the one AudioCacheService creates before it starts these services.
    private static final String CHANNEL_AUDIO_CACHE = "audio_cache";

    private final int notificationId;

    protected ForegroundIntentService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs again on every start. Because the id stays the same, later starts replace the
        // one notification rather than adding another.
        this.startForeground(notificationId, new NotificationCompat.Builder(this, CHANNEL_AUDIO_CACHE)
                .setContentTitle(this.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setShowWhen(false)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }
}
