/*
 * Keeps the in-memory map of cached audio items for one chosen cache file, and drives the loader,
 * saver, downloader and updater services that it starts by intent and whose results come back as
 * local broadcasts. Clients call the AudioCacheControl methods through the binder, or send action
 * intents to onStartCommand; each call updates the map and, where needed, starts a helper service
 * or a delete task. Four inner receivers turn the helpers' broadcasts into map updates and into
 * this service's own broadcasts. A static registry keyed by cache file name passes maps between
 * this service and helpers that get only a name. A download counter and a set of pending keys keep
 * a foreground notification up while downloads run, and the map is saved when the last one ends or
 * the service is destroyed, if it changed since the last confirmed save.
 */
package com.braratra.bestbirdringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reached two ways: bound clients get a ServiceBinder wrapping this instance, and started intents
 * carry one of the ACTION_ commands below. Both paths end in the same download, delete, load and
 * save methods.
 */
public class AudioCacheService
extends Service
implements AudioCacheControl {


    /**
     * Extra key for a cache file name. It goes into the loader and saver intents, is read back
     * from their result broadcasts, and is sent in this service's LOADED, SAVED and CANCELLED
     * broadcasts.
     */
    private static String ARG_FILE = "com.braratra.bestbirdringtone.extra.FILENAME";

    /**
     * Private preferences store. A key made of PREF_NOT_FOUND plus a file name holds true once
     * that file was merged and deleted or reported missing, and load() then skips the file.
     */
    private static final String PREFS = "AudioCacheService";
    private static final String PREF_NOT_FOUND = "notfound_";
    private static final String CHANNEL_AUDIO_CACHE = "audio_cache";

    /**
     * Commands accepted by onStartCommand. ACTION_SET_ITEM is accepted and does nothing.
     */
    private static final String ACTION_SAVE_CACHE = "com.braratra.bestbirdringtone.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.braratra.bestbirdringtone.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.braratra.bestbirdringtone.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.braratra.bestbirdringtone.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.braratra.bestbirdringtone.AudioCache.action.DELETE";

    /**
     * Broadcasts this service sends through LocalBroadcastManager, so only receivers in the same
     * process see them.
     */
    private static final String ACTION_STATUS_CHANGE = "com.braratra.bestbirdringtone.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_ERROR = "com.braratra.bestbirdringtone.AudioCache.broadcast.ERROR";
    private static final String ACTION_DOWNLOADING = "com.braratra.bestbirdringtone.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.braratra.bestbirdringtone.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_ALREADY_IN_CACHE = "com.braratra.bestbirdringtone.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_DELETED = "com.braratra.bestbirdringtone.AudioCache.broadcast.DELETED";
    private static final String ACTION_LOADED = "com.braratra.bestbirdringtone.AudioCache.broadcast.LOADED";
    private static final String ACTION_SAVED = "com.braratra.bestbirdringtone.AudioCache.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "com.braratra.bestbirdringtone.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys shared with the helper services. The receivers below read the same keys back from
     * the helpers' broadcasts, so a key must stay the same on both sides.
     */
    private static final String ARG_ITEM = "com.braratra.bestbirdringtone.extra.FILE";
    private static final String ARG_STATUS = "com.braratra.bestbirdringtone.extra.STATUS";
    private static final String ARG_ERROR_MSG = "com.braratra.bestbirdringtone.extra.ERROR_MESSAGE";
    private static final String ARG_FROM_URI = "com.braratra.bestbirdringtone.extra.FROM_URI";
    private static final String ARG_TO_PATH = "com.braratra.bestbirdringtone.extra.TO_PATH";
    private static final String ARG_ACCEPT_HDR = "com.braratra.bestbirdringtone.extra.ACCEPT_HEADER";
    private static final String ARG_AUTOPLAY = "com.braratra.bestbirdringtone.extra.AUTOPLAY";
    private static final String ARG_AUTOPLAY_INTENT = "com.braratra.bestbirdringtone.extra.AUTOPLAY_INTENT";
    private static final String ARG_CACHE_FILENAME = "com.braratra.bestbirdringtone.extra.AUDIO_CACHE_FILENAME";
    private static final String ARG_TIMESTAMP = "com.braratra.bestbirdringtone.extra.TIMESTAMP";
    private static final String ARG_OVERWRITE = "com.braratra.bestbirdringtone.extra.OVERWRITE";
    private static final String ARG_INVALID_MIME = "com.braratra.bestbirdringtone.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String ARG_ONLY_IF_CHANGED = "com.braratra.bestbirdringtone.extra.ONLY_IF_CHANGED";
    private static final String ARG_MERGE_AND_DELETE = "com.braratra.bestbirdringtone.extra.MERGE_AND_DELETE";
    /**
     * The byte counts from the downloader are read as longs.
     */
    private static final String ARG_BYTES_PROGR = "com.braratra.bestbirdringtone.extra.PROGRESS_BYTES";
    private static final String ARG_BYTES_TOTAL = "com.braratra.bestbirdringtone.extra.TOTAL_BYTES";
    private static final String ARG_KEY = "com.braratra.bestbirdringtone.extra.KEY";
    private static final String ARG_PATH = "com.braratra.bestbirdringtone.extra.PATH";


    /**
     * Lazily created and static, so it belongs to the process rather than to one service instance.
     * A ConcurrentHashMap allows concurrent access from other threads in the process.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Registers a map under a cache file name, or removes the entry when map is null. A null or
     * empty name is ignored.
     */
    public static void putCacheMap(String file, AudioCacheMap map) {
        if (file == null || file.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(file, map);
            } else {
                cacheMaps.remove(file);
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any map was registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0
                && cacheMaps != null) {
            return cacheMaps.get(file);
        }
        return null;
    }

    /**
     * Name of the cache file whose entries cacheMap holds. It stays empty until setCurrent picks
     * one, and downloads are tagged with it so results can be matched later.
     */
    private String currentFile = "";
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time at which the running save was started. The SAVED handler copies it into lastSaveTime.
     */
    private long saveStartTime;
    /**
     * Both timestamps start at 0, so a fresh service reports no unsaved change. lastChangeTime is
     * set on every item status change and after a load. lastSaveTime is set only when the saver
     * confirms, to the time that save started. Example: change at 1000 and a save started at 1200
     * gives false; a later change at 1300 gives true. Equal values count as saved.
     */
    private boolean isChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }
    /**
     * Name of the file being saved, or empty when no save runs. startSaver ignores a second
     * request for the same name. The saver receiver clears it on SAVED, CANCELLED or ERROR for
     * that name, and onCreate and onDestroy reset it.
     */
    private String saverFile;
    /**
     * Called when the last download ends and from onDestroy. It saves only under the current name
     * and only when a change is newer than the last confirmed save.
     */
    private void saveCurrentIfChanged() {
        // A file that is still being read is not overwritten: LOADED marks the merged map as
        // changed, so a later save still writes it.
        if (this.isChangedSinceSave() && !Objects.equals(this.currentFile, this.loaderFile)) {
            this.startSaver(this.currentFile, this.cacheMap);
        }
    }
    /**
     * Sets the not-found flag for a file. apply() writes it in the background, and later reads in
     * this process already see the new value.
     */
    private static void markNotFound(Context context, String file) {
        if (file == null || file.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor pedit = prefs.edit();
        if (pedit == null) return;
        pedit.putBoolean(PREF_NOT_FOUND + file, true);
        pedit.apply();
    }
    /**
     * Only the file name goes into the intent, so the map is registered under that name first for
     * the saver to find. A repeat request for the name being saved returns at once. A request for
     * another name replaces saverFile, and the receiver then matches results only against the
     * newer name.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if (file == null || file.length() <= 0 || map == null) return;
        if (file.equals(this.saverFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        this.putCacheMap(file, map);
        intent.putExtra(AudioCacheService.ARG_FILE, file);
        this.saverFile = file;
        // Stamped before the saver starts, so any change made while the save runs is newer than
        // the saved time and still counts as unsaved.
        this.saveStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on API 26 and later and startService before
        // that.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }
    /**
     * Writes the service's current map under the given name, even when that name is not
     * currentFile.
     */
    private void saveCache(String file) {
        this.startSaver(file, this.cacheMap);
    }

    /**
     * Name of the file being loaded, or empty when no load runs. It is cleared by the loader
     * receiver. Merge loads started by load() do not set it.
     */
    private String loaderFile;
    /**
     * When non-empty, the saver receivers start a load of this file once the running save ends.
     * startLoader and the LOADED handler clear it when that file is loaded.
     */
    private String nextFile = "";
    /**
     * Starts a plain load, with no merge flag in the intent. The LOADED handler applies the result
     * only when the name still equals currentFile. A second request for the name already loading
     * is ignored.
     */
    final void startLoader(String file) {
        if (file == null || file.length() <= 0) return;
        if (file.equals(this.loaderFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(AudioCacheService.ARG_FILE, file);
        this.loaderFile = file;
        this.startService(intent);
        // Clears the queued name when that same file is being loaded now, so the saver receiver
        // does not load it a second time.
        if (file.equals(this.nextFile)) this.nextFile = "";
    }
    /**
     * If the registry already has a map for this file, that map is adopted and the service's
     * listeners are attached to it. The current entries are merged in only when merge is set and
     * the maps differ. Otherwise the current map when merging, else an empty one, is registered
     * right away and the loader is started. The LOADED handler later calls this again with merge
     * set, and the loaded map takes in the registered one's entries.
     */
    private void setCurrentFile(String file, boolean merge) {
        AudioCacheMap cmap = AudioCacheService.getCacheMap(file);
        if (cmap != null) {
            cmap.listener = this.mapListener;
            cmap.itemListener = this.itemListener;
            if (merge && this.cacheMap != null && cmap != this.cacheMap) {
                cmap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cmap;
        } else {
            // With merge set and a map present, the existing map is kept and registered under the
            // new name. Otherwise a fresh, empty map with the service's listeners takes its place.
            if (!merge || this.cacheMap == null) this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.itemListener = this.itemListener;
            AudioCacheService.putCacheMap(file, this.cacheMap);
            // The map is registered before the loader starts. While the load runs, queries and
            // downloads use this map, and its entries are merged into the loaded map when LOADED
            // arrives.
            this.startLoader(file);
        }
        this.currentFile = file;
    }
    /**
     * The name must not be null; an empty name is ignored. Three cases follow. With no map, the
     * named file is set up without merging. With a current file, the old map is registered and
     * saved under the old name, then the new file is set up without merging. With no file chosen
     * yet, the entries gathered so far are merged into the new file. Example: a fresh service that
     * downloaded key K and then gets setCurrent("x") keeps K in x's map.
     */
    public final void setCurrent(String file) {
        if (file.length() <= 0) return;
        if (this.cacheMap != null) {
            if (file.equals(this.currentFile)) return;
            if (this.currentFile != null && this.currentFile.length() > 0) {
                AudioCacheService.putCacheMap(this.currentFile, this.cacheMap);
                this.saveCache(this.currentFile);
            } else {
                this.setCurrentFile(file, true);
                return;
            }
        }
        this.setCurrentFile(file, false);
    }

    // Callbacks from internal AudioCacheMap
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleteResult(String from, String to, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(from, to);
            } else {
                String msg = AudioCacheService.this.getString(
                        R.string.unable_to_delete_file, to
                );
                AudioCacheService.this.broadcastFileError(from, msg);
            }
        }
    };
    /**
     * Package-private and replaceable: setCurrentFile and the merge-load handler swap in other
     * maps, and onDestroy sets it to null. The query and update methods below check it for null
     * before use.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Optional in-process listener. It gets each status change after the broadcast is sent.
     */
    private StatusListener listener;
    /**
     * Attached to every map the service adopts. Each item status change stamps lastChangeTime,
     * which is how isChangedSinceSave learns of edits, and is then broadcast.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.State status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChanged(file, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Falls back to CacheItem.empty() when no map is held, as after onDestroy.
     */
    public final CacheItem getCacheItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }
    public final boolean hasItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(key);
        }
        return false;
    }
    public final boolean isCached(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(key);
        }
        return false;
    }
    /**
     * Returns an empty string, not null, when no map is held.
     */
    public final String getFilePath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Requests a merge-and-delete load of another file; it is not a switch of the current file.
     * The request is skipped when the file is the current one or is flagged not found. The LOADED
     * handler then merges the current entries into the loaded map, keeps it as the current file's
     * map, deletes the other file and flags it. Example: current "a", load("b") leaves b's and a's
     * entries under "a", deletes b and flags it, so a later load("b") does nothing.
     */
    public final void load(String file) {
        if (file.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(PREF_NOT_FOUND + file, false);
            }
            if (!notFound && !(file.equals(this.currentFile))) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(AudioCacheService.ARG_FILE, file);
                intent.putExtra(ARG_MERGE_AND_DELETE, true);
                this.startService(intent);
            }
        }
    }

    /**
     * Each broadcast below carries CATEGORY_DEFAULT, so a receiver's IntentFilter must also list
     * that category to match.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_FILE, file);
        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * ERROR with an empty item and no message. It is used for saver errors, plain loader failures
     * and downloader errors that carry no message.
     */
    final void broadcastErrorNoFile() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_ITEM, "");
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastFileError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_ERROR_MSG, message);
        intent.putExtra(ARG_ITEM, file);
        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * The status is sent as the enum constant's name, which CacheItem.State.valueOf turns back
     * into the constant.
     */
    private void broadcastStatusChanged(String file, CacheItem.State status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_STATUS, status.name());
        intent.putExtra(ARG_ITEM, file);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_FROM_URI, from);
        intent.putExtra(ARG_TO_PATH, to);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_FROM_URI, from);
        intent.putExtra(ARG_TO_PATH, to);
        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent for cancelled saves and loads, so the extra holds a cache file name, not an item key.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_FILE, file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Count of downloads this service counts as running. It rises by one per started download and
     * drops in the receivers; each drop is clamped at zero, and reaching zero saves the map and
     * removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight. It is created lazily and set back to null whenever it empties,
     * so null means no download is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Returns false for a null key or when nothing is pending. download() uses it to return true
     * without starting a second download of the same key.
     */
    final boolean isPending(String from) {
        return (this.pendingDownloads != null && from != null &&
                this.pendingDownloads.contains(from));
    }
    private void addPendingDownload(String from) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(from);
    }
    private NotificationManager notificationManager;
    /**
     * One builder is reused, so startForeground and the progress updates edit the same
     * notification under the same id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // The channel id matches the channel created in onCreate on API 26 and later.
            // setOnlyAlertOnce keeps later progress updates from alerting again.
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_AUDIO_CACHE)
                .setContentTitle(this.getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }
    /**
     * Plain download: the cache check applies, with no autoplay.
     */
    public final boolean startDownload(String from) {
        return this.download(from, false, false, null);
    }
    /**
     * Returns true when the key is already pending, when it is cached and its file exists, or when
     * a download was started. Returns false with no map, with an empty key, or with no network. A
     * cached key whose file is gone falls through to a new download. force skips the cache check.
     */
    public final boolean download(String from, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isPending(from)) return true;
        if (this.cacheMap == null) return false;
        if (from == null || from.length() <= 0) return false;
        if (!force && this.cacheMap.isCached(from)) {
            String to = this.cacheMap.getPath(from);
            if (new File(to).exists()) {
                // Found in cache: the item is set to READY and ALREADY_IN_CACHE is sent in place
                // of a download, with no notification.
                this.cacheMap.setStatus(from, CacheItem.State.READY);
                Intent intent = new Intent();
                intent.setAction(ACTION_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(ARG_FROM_URI, from);
                intent.putExtra(ARG_TO_PATH, to);
                this.broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        if (NetworkUtil.isAvailable()) {
            // The content text is reset because the shared builder may still show the previous
            // download's file name.
            Notification notification = this.getNotificationBuilder()
                .setContentText("")
                .build();
            // Each download started adds one to activeDownloads and shows the download
            // notification. The receivers lower the counter again.
            this.activeDownloads++;
            this.startForeground(R.id.audio_download_notification, notification);
            this.cacheMap.setStatus(from, CacheItem.State.QUEUED);
            // Ensure cache folder exists
            new File(this.cacheMap.getFolder()).mkdirs();
            // The path is created and stored in the map first, so the TO_PATH extra below reads it
            // back from the map.
            String path = this.cacheMap.createPath(from);
            this.cacheMap.setPath(from, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(ARG_FROM_URI, from);
            intent.putExtra(ARG_TO_PATH, this.cacheMap.getPath(from));
            intent.putExtra(ARG_ACCEPT_HDR, "audio/*");
            intent.putExtra(ARG_AUTOPLAY, autoplay);
            // Tags the download with the current file name. If setCurrent switches files before
            // the result arrives, the receiver sees the tag differ and handles the result as
            // belonging to another cache file.
            intent.putExtra(ARG_CACHE_FILENAME, this.currentFile);
            intent.putExtra(ARG_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(ARG_AUTOPLAY_INTENT, autoplayIntent);
            }
            intent.putExtra(ARG_OVERWRITE, false);
            ArrayList<String> mimes = new ArrayList<>();
            mimes.add("text/html");
            intent.putStringArrayListExtra(ARG_INVALID_MIME, mimes);
            this.startService(intent);
            // Added after the start. The DOWNLOADING broadcast adds the key again, which the set
            // ignores.
            this.addPendingDownload(from);
            return true;
        }
        return false;
    }
    /**
     * Acts only on items that are QUEUED or DOWNLOADING. Counters and pending keys are left alone
     * here; they drop when the downloader's CANCELLED broadcast reaches the receiver.
     */
    public final void cancelDownload(String from) {
        if (this.cacheMap == null) return;
        if (from == null || from.length() <= 0) return;
        CacheItem.State status = this.cacheMap.getStatus(from);
        if (status == CacheItem.State.QUEUED
                || status == CacheItem.State.DOWNLOADING) {
            Intent intent = new Intent(
                    "com.braratra.bestbirdringtone.FileDownloader.action.CANCEL",
                    null,
                    this.getApplicationContext(),
                    FileDownloader.class
            );
            intent.putExtra(ARG_FROM_URI, from);
            intent.putExtra(ARG_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(ARG_CACHE_FILENAME, this.currentFile);
            this.startService(intent);
        }
    }
    /**
     * Returns false with no map, with an empty key, with no network, or when the key is not
     * cached. A cached key returns true in three cases: an empty path changes nothing; an existing
     * file is deleted in the background with the result broadcast; a missing file is marked not
     * downloaded and READY at once, with no broadcast.
     */
    public final boolean deleteCachedFile(final String from) {
        if (this.cacheMap == null) return false;
        if (from == null || from.length() <= 0) return false;
        if (!NetworkUtil.isAvailable()) return false;
        if (this.cacheMap.isCached(from)) {
            final String to = this.cacheMap.getPath(from);
            if (to != null && to.length() > 0) {
                if (new File(to).exists()) {
                    // The map is kept here: onDestroy clears cacheMap before a late callback.
                    final AudioCacheMap map = this.cacheMap;
                    FileDeleteTask.DeleteCallback callback
                            = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                map.setDownloaded(from, false);
                                map.setStatus(
                                        from,
                                        CacheItem.State.READY
                                );
                                AudioCacheService.this.broadcastDeleted(
                                        from, to
                                );
                            } else {
                                String msg = AudioCacheService.this.getString(
                                        R.string.unable_to_delete_file, to
                                );
                                AudioCacheService.this.broadcastFileError(
                                        from, msg
                                );
                            }
                        }
                    };
                    (new FileDeleteTask(callback)).execute(to);
                    return true;
                } else {
                    this.cacheMap.setDownloaded(from, false);
                    this.cacheMap.setStatus(
                            from,
                            CacheItem.State.READY
                    );
                }
            }
            return true;
        }
        return false;
    }
    /**
     * The next three methods forward straight to the map and do nothing once the map is gone.
     */
    public final void updateProgress(String from, int progress) {
        if (this.cacheMap == null) return;
        this.cacheMap.setProgress(from, progress);
    }
    public final void setItemFlag(String from, boolean finished) {
        if (this.cacheMap == null) return;
        this.cacheMap.setDownloaded(from, finished);
    }
    public final void setItemStatus(String from, CacheItem.State status) {
        if (this.cacheMap == null) return;
        this.cacheMap.setStatus(from, status);
    }

    /**
     * Set in onCreate. Every broadcast helper and receiver registration depends on it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Android creates services through a public no-argument constructor.
     */
    public AudioCacheService() {}

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, through which clients reach
        // the AudioCacheControl methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel has low importance, with no
        // badge, lights or vibration, and stays hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_AUDIO_CACHE,
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A map that is missing or is the shared AudioCacheMap.EMPTY is replaced, so the service
        // never writes into AudioCacheMap.EMPTY.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(mapListener);
        }
        this.cacheMap.itemListener = this.itemListener;
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // sets the field back to null.
        if (this.downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.braratra.bestbirdringtone.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.braratra.bestbirdringtone.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.braratra.bestbirdringtone.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.braratra.bestbirdringtone.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.braratra.bestbirdringtone.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloadedFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.braratra.bestbirdringtone.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.braratra.bestbirdringtone.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.braratra.bestbirdringtone.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // An empty saverFile lets startSaver's name check see that no save is running.
                this.saverFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.braratra.bestbirdringtone.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.braratra.bestbirdringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.braratra.bestbirdringtone.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.braratra.bestbirdringtone.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loaderFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.braratra.bestbirdringtone.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.braratra.bestbirdringtone.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.braratra.bestbirdringtone.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }
    /**
     * The receivers are unregistered first, so results from helpers started here, including the
     * final save, no longer reach this instance. Since saverFile and loaderFile were just reset,
     * the final save is not held back by a running save or load. The map's listeners are detached
     * afterwards, so a map still held in the static registry no longer calls back into this
     * instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saverFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loaderFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveCurrentIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.itemListener = null;
            this.cacheMap.listener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true makes Android call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The intent's action must be non-null; an unknown action is ignored. START_NOT_STICKY means
     * the system does not restart the service after it is killed unless start requests are still
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_SAVE_CACHE)) {
            String saveFile = intent.getStringExtra(ARG_FILE);
            // With no file named, the save uses the current file. If both are empty, startSaver
            // ignores the request.
            if ((saveFile == null || saveFile.length() == 0)
                    && this.currentFile != null && this.currentFile.length() > 0) {
                saveFile = this.currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(ARG_ONLY_IF_CHANGED, false);
            // With ARG_ONLY_IF_CHANGED set, the save runs only when a change is newer than the
            // last confirmed save.
            if (onlyIfChanged && !this.isChangedSinceSave()) {
                // skip
            } else this.saveCache(saveFile);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String loadFile = intent.getStringExtra(ARG_FILE);
            if ((loadFile == null || loadFile.length() == 0)
                    && this.currentFile != null && this.currentFile.length() > 0) {
                loadFile = this.currentFile;
            }
            // Plain load, falling back to the current file the same way as a save.
            this.startLoader(loadFile);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do for this action
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // ARG_OVERWRITE becomes download's force flag, which skips the cache check.
            boolean overwrite = intent.getBooleanExtra(ARG_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(ARG_AUTOPLAY, false);
            String from = intent.getStringExtra(ARG_FROM_URI);
            PendingIntent autoplayIntent = intent.getParcelableExtra(ARG_AUTOPLAY_INTENT);
            this.download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String from = intent.getStringExtra(ARG_FROM_URI);
            this.deleteCachedFile(from);
        }
        return Service.START_NOT_STICKY;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Non-Exposed broadcast receivers
    ////////////////////////////////////////////////////////////////////////////

    // Listen for downloads
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each branch acts only on results for the current file, or for a key present in the current
     * map. A DOWNLOADED result tagged with another file is also passed to the updater so that file
     * records it. PROGRESS updates only the notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra(ARG_CACHE_FILENAME);
            // Example: a download starts while currentFile is "a", then the service switches to
            // "b". The result tagged "a" is applied here only if "b"'s map also holds the key.
            boolean isCurrent = cacheFile != null &&
                    cacheFile.equals(AudioCacheService.this.currentFile);
            if ("com.braratra.bestbirdringtone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra(ARG_FROM_URI);
                if (from == null || from.length() <= 0) return;
                if (!isCurrent && !AudioCacheService.this.cacheMap.contains(from)) return;
                String to = intent.getStringExtra(ARG_TO_PATH);
                AudioCacheService.this.cacheMap.setStatus(from, CacheItem.State.DOWNLOADING);
                // A key reported as downloading is tracked as pending even if this instance did
                // not start it, so download() will not start it again.
                AudioCacheService.this.addPendingDownload(from);
                AudioCacheService.this.broadcastManager.sendBroadcast(new Intent()
                                            .setAction(ACTION_DOWNLOADING)
                                            .addCategory(Intent.CATEGORY_DEFAULT)
                                            .putExtra(ARG_FROM_URI, from)
                                            .putExtra(ARG_TO_PATH, to));
            }
            if ("com.braratra.bestbirdringtone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra(ARG_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(from)) {
                        String to = intent.getStringExtra(ARG_TO_PATH);
                        // The flag is set before the status, so listeners told of DOWNLOADED
                        // already see the item as downloaded.
                        AudioCacheService.this.cacheMap.setDownloaded(from, true);
                        AudioCacheService.this.cacheMap.setStatus(
                                from,
                                CacheItem.State.DOWNLOADED
                        );
                        // The autoplay PendingIntent travels with the download and comes back in
                        // this broadcast. A cancelled PendingIntent is ignored.
                        boolean autoplay = intent.getBooleanExtra(ARG_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(ARG_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Decided before the key leaves pendingDownloads, since isPending would be
                        // false afterwards.
                        boolean dec = isCurrent;
                        if (!dec) dec = AudioCacheService.this.isPending(from);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(from);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(from, to);
                        // Only downloads tagged with the current file, or still pending, lower the
                        // counter. At zero the map is saved if changed, and stopForeground(true)
                        // removes the download notification.
                        if (dec) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above has already updated the current map, so a key
                    // found in both maps is recorded in both files.
                    if (!isCurrent) {
                        // Downloaded for another cache file: let the updater record it there
                        String to = intent.getStringExtra(ARG_TO_PATH);
                        if (cacheFile != null && cacheFile.length() > 0
                                && from != null && from.length() > 0
                                && to != null && to.length() > 0) {
                            Intent setDownloaded = new Intent(
                                    "com.braratra.bestbirdringtone.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // All of the downloader's extras are copied, the autoplay ones
                                // included. The next three lines then set the file, key and path
                                // explicitly.
                                setDownloaded.putExtras(intent.getExtras());
                            }
                            setDownloaded.putExtra(ARG_CACHE_FILENAME, cacheFile);
                            setDownloaded.putExtra(ARG_KEY, from);
                            setDownloaded.putExtra(ARG_PATH, to);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
                        }
                    }
                }
            } else if ("com.braratra.bestbirdringtone.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // A progress update changes only the notification; the item's status and the
                // counters stay as they are.
                String from = intent.getStringExtra(ARG_FROM_URI);
                if (from == null || from.length() <= 0) return;
                if (!isCurrent && !AudioCacheService.this.cacheMap.contains(from)) return;
                long progress = intent.getLongExtra(ARG_BYTES_PROGR, 0);
                long size = intent.getLongExtra(ARG_BYTES_TOTAL, 0);
                String file = intent.getStringExtra(ARG_TO_PATH);
                if (file == null) file = "";
                else {
                    // Keeps only the last path part as the notification text. Example:
                    // "/cache/a/song.mp3" gives "song.mp3"; a backslash is tried when there is no
                    // slash, and a name with neither stays whole.
                    int sep = file.lastIndexOf('/');
                    if (sep < 0) sep = file.lastIndexOf('\\');
                    if (sep >= 0) {
                        file = file.substring(sep+1);
                    }
                }
                String desc = file;
                // The casts to int keep only the low 32 bits, so byte counts above 2147483647 do
                // not fit the progress bar.
                Notification notification = AudioCacheService.this.getNotificationBuilder()
                        .setContentText(desc)
                        .setProgress((int)size, (int)progress, false)
                        .build();
                // notify with the foreground notification's id replaces that notification in
                // place.
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.braratra.bestbirdringtone.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(ARG_FROM_URI);
                if (from == null || from.length() <= 0) return;
                if (!isCurrent && !AudioCacheService.this.cacheMap.contains(from)) return;
                AudioCacheService.this.cacheMap.setStatus(from, CacheItem.State.CANCELLED);
                boolean dec = isCurrent;
                if (!dec) dec = AudioCacheService.this.isPending(from);
                if (dec) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(from);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.braratra.bestbirdringtone.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra(ARG_FROM_URI);
                if (from == null || from.length() <= 0) return;
                if (!isCurrent && !AudioCacheService.this.cacheMap.contains(from)) return;
                AudioCacheService.this.cacheMap.setStatus(from, CacheItem.State.ERROR);
                // A non-empty downloader message is sent with the item's key. Without one, the
                // error carries an empty item.
                String message = intent.getStringExtra(ARG_ERROR_MSG);
                if (message != null && message.length() > 0) {
                    AudioCacheService.this.broadcastManager.sendBroadcast(new Intent()
                            .setAction(ACTION_ERROR)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(ARG_ERROR_MSG, message)
                            .putExtra(ARG_ITEM, from));
                } else AudioCacheService.this.broadcastErrorNoFile();
                // Same decrement rule as for cancels. Both error broadcasts are sent before the
                // counter changes.
                boolean dec = isCurrent;
                if (!dec) dec = AudioCacheService.this.isPending(from);
                if (dec) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(from);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    // Listen for saves
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Reacts only to results for the name in saverFile, so results for an older or unrelated save
     * are dropped. All three outcomes clear saverFile and start any queued load. CANCELLED and
     * ERROR leave lastSaveTime as it was, so the map still counts as changed and the next
     * save-if-changed writes it again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.braratra.bestbirdringtone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra(ARG_FILE);
                if (file == null || !file.equals(AudioCacheService.this.saverFile)) return;
                // A change made while the save ran still counts as unsaved.
                AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                AudioCacheService.this.broadcastManager.sendBroadcast(new Intent()
                        .setAction(ACTION_SAVED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(ARG_FILE, file));
                AudioCacheService.this.saverFile = "";
                if (AudioCacheService.this.nextFile != null
                        && AudioCacheService.this.nextFile.length() > 0) {
                    AudioCacheService.this.startLoader(AudioCacheService.this.nextFile);
                    AudioCacheService.this.nextFile = "";
                }
            } else if ("com.braratra.bestbirdringtone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(ARG_FILE);
                if (file != null && file.equals(AudioCacheService.this.saverFile)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.saverFile = "";
                    if (AudioCacheService.this.nextFile != null
                            && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("com.braratra.bestbirdringtone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(ARG_FILE);
                if (file != null && file.equals(AudioCacheService.this.saverFile)) {
                    AudioCacheService.this.broadcastErrorNoFile();
                    AudioCacheService.this.saverFile = "";
                    if (AudioCacheService.this.nextFile != null
                            && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            }
        }
    }

    // Listen for loads
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * A plain LOADED is applied only when it is for the current file. A merge LOADED is applied
     * only when it is for another file and that file's map is in the registry. Plain CANCELLED,
     * FILE_NOT_FOUND and ERROR are matched against loaderFile and clear it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.braratra.bestbirdringtone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra(ARG_FILE);
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(ARG_MERGE_AND_DELETE, false);
                    if (!mergeAndDelete) {
                        if (file.equals(AudioCacheService.this.currentFile)) {
                            // Adopts the loaded map from the registry and merges into it the
                            // entries gathered while the load ran.
                            AudioCacheService.this.setCurrentFile(file, true);
                            if (file.equals(AudioCacheService.this.nextFile)) {
                                AudioCacheService.this.nextFile = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(file);
                            AudioCacheService.this.loaderFile = "";
                        }
                    } else {
                        // Adopt the loaded cache with the current entries merged in, then delete its file
                        if (file.length() > 0 && !file.equals(AudioCacheService.this.currentFile)) {
                            // The loaded map is looked up under the loaded file's name. Without
                            // one, nothing changes and no LOADED is sent.
                            AudioCacheMap cmap = getCacheMap(file);
                            if (cmap != null) {
                                if (cmap != null) {
                                    cmap.listener = AudioCacheService.this.mapListener;
                                    cmap.itemListener = AudioCacheService.this.itemListener;
                                    if (cmap != AudioCacheService.this.cacheMap
                                            && AudioCacheService.this.cacheMap != null) {
                                        cmap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cmap;
                                    // The merged map is now the current file's map and is
                                    // registered under that name.
                                    AudioCacheService.putCacheMap(
                                            AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                }
                                // The loaded file sits in the app's private files directory, where
                                // getFileStreamPath points. It is deleted in the background, and
                                // the result is ignored.
                                File f = AudioCacheService.this.getFileStreamPath(file);
                                final String filePath = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask.DeleteCallback callback
                                            = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {}
                                    };
                                    (new FileDeleteTask(callback)).execute(filePath);
                                }
                                // The flag makes load() skip this file from now on, and its
                                // registry entry is dropped.
                                AudioCacheService.markNotFound(AudioCacheService.this, file);
                                AudioCacheService.putCacheMap(file, null);
                                // Marks the merged map as changed, so the next save writes it
                                // under the current file.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(file);
                            }
                        }
                    }
                }
            } else if ("com.braratra.bestbirdringtone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(ARG_FILE);
                if (file != null && file.equals(AudioCacheService.this.loaderFile)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.loaderFile = "";
                }
            } else if ("com.braratra.bestbirdringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra(ARG_FILE);
                boolean mergeAndDelete = intent.getBooleanExtra(ARG_MERGE_AND_DELETE, false);
                // For a merge load, a missing file is flagged so load() does not ask for it again.
                // For a plain load, the missing file is reported as an error with an empty item.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(AudioCacheService.this.loaderFile)) {
                        AudioCacheService.this.broadcastErrorNoFile();
                        AudioCacheService.this.loaderFile = "";
                    }
                }
            } else if ("com.braratra.bestbirdringtone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(ARG_FILE);
                boolean mergeAndDelete = intent.getBooleanExtra(ARG_MERGE_AND_DELETE, false);
                // Merge-load errors are dropped without flagging the file, so a later load() tries
                // that file again.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(AudioCacheService.this.loaderFile)) {
                        AudioCacheService.this.broadcastErrorNoFile();
                        AudioCacheService.this.loaderFile = "";
                    }
                }
            }
        }
    }

    // Listen for update
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Results from AudioCacheUpdater, which records downloads into other cache files. Only keys
     * still pending lower the download counter. SAVED sends DOWNLOADED in both cases, while
     * CANCELLED and ERROR send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.braratra.bestbirdringtone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(ARG_KEY);
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra(ARG_PATH);
                boolean autoplay = intent.getBooleanExtra(ARG_AUTOPLAY, false);
                // Autoplay runs here from the updater's extras, which can carry the autoplay
                // fields copied from the downloader's broadcast.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(ARG_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {}
                    }
                }
                // The key is removed before the counter drops, so a repeat SAVED for the same key
                // only sends DOWNLOADED again.
                if (AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                } else {
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.braratra.bestbirdringtone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel only frees the pending key and the counter; no broadcast is sent.
                String key = intent.getStringExtra(ARG_KEY);
                if (key == null || key.length() <= 0) return;
                if (AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.braratra.bestbirdringtone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An error is handled like a cancel: the pending key and the counter are freed
                // without a broadcast.
                String key = intent.getStringExtra(ARG_KEY);
                if (key == null || key.length() <= 0) return;
                if (AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

}
