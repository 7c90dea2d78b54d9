/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, recording each
 * step as a PlaylistStatus in private SharedPreferences and reporting results through local
 * broadcasts. Callers queue LOAD, EXPAND or SAVE intents, which onHandleIntent runs one at a time,
 * while a CANCEL intent is caught earlier in onStartCommand on the main thread to flag
 * cancellation and stop the current loader or expander. The static sharedPlaylist carries a loaded
 * playlist into later EXPAND and SAVE requests, so those need a prior successful load or a
 * setSharedPlaylist call. Static status helpers let other components read the saved status without
 * binding to the service.
 */
package com.braratra.bestbirdringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio614566_PlaylistManager extends IntentService {

    /**
     * Namespace for the action and broadcast strings and the preferences file name; the extra keys
     * use their own, separate namespace string.
     */
    private static final String _PREFIX = "com.braratra.bestbirdringtone.Audio614566.PlaylistManager";

    static final String ACTION_CANCEL = _PREFIX + ".action.CANCEL";
    static final String ACTION_EXPAND = _PREFIX + ".action.EXPAND";
    static final String ACTION_LOAD = _PREFIX + ".action.LOAD";
    static final String ACTION_SAVE = _PREFIX + ".action.SAVE";

    static final String BROADCAST_ACTION_ERROR = _PREFIX + ".broadcast.ERROR";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = _PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = _PREFIX + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = _PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = _PREFIX + ".broadcast.PLAYLIST_SAVED";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.braratra.bestbirdringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.braratra.bestbirdringtone.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.braratra.bestbirdringtone.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.braratra.bestbirdringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.braratra.bestbirdringtone.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.braratra.bestbirdringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.braratra.bestbirdringtone.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.braratra.bestbirdringtone.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.braratra.bestbirdringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Default staleness limit for LOAD when the intent has no max-age extra: 24 * 60 * 60 * 1000 =
     * 86,400,000 ms.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Status is kept in preferences rather than only in a field, because IntentService stops
     * itself once its queue drains and the instance fields go with it.
     */
    private static final String SHARED_PREFS = _PREFIX;
    private static final String STATUS_KEY = "STATUS";

    // Shared reference to the most recently loaded or expanded playlist (or null)
    static private Playlist sharedPlaylist = null;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
     * intent is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio614566_PlaylistManager.class);
        return intent.putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    /**
     * Last status saved by this instance; broadcasts copy its name into EXTRA_STATUS, and it stays
     * UNKNOWN until the first saveStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio614566_PlaylistManager() {
        super("Audio614566_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is mapped back
     * to its enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Unlike _PREFIX, this includes a trailing dot so callers can append a suffix directly.
     */
    public static String getPrefix() { return _PREFIX + "."; }

    static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

    static Playlist getSharedPlaylist() { return sharedPlaylist; }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The same loader field also holds the file writer used by savePlaylist, so it is not
        // marked cancelled while a save is in progress, leaving the write to finish.
        if ((this.status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            this.saveStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day, while 0 (as createLoadIntent sets) disables
            // the age check.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

            // An empty name fails at once; when the name is null, the error broadcast carries no
            // filename extra.
            if (filename == null || "".equals(filename)) {
                this.saveStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            Playlist localPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // The loader can be marked cancelled from the main thread after load() has already
            // returned, so the check is repeated here.
            if (this.cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                this.saveStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
            } else if (localPlaylist == null) {
                // loading finished, but unsuccessfully
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist last saved: STALE, NOT_FOUND or
                // ERROR_LOADING.
                localIntent.putExtra(EXTRA_STATUS, this.status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(localIntent);
            } else {
                // loading finished, and successfully
                if (localPlaylist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This stores into the static field, so the loaded playlist becomes the input
                    // for later EXPAND and SAVE requests.
                    this.sharedPlaylist = localPlaylist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                    broadcaster.sendBroadcast(localIntent);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {
            this.saveStatus(PlaylistStatus.EXPANDING);

            // Work on a local copy; reassigning sharedPlaylist later does not affect this expansion.
            final Playlist localPlaylist = sharedPlaylist;
            if (localPlaylist == null) {
                this.saveStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String id = localPlaylist.id;
            // Each resource id names a string array; the four arrays are read below and passed
            // together to expand.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving afterwards requires both the flag and a filename that is not empty.
            boolean saveAfter = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;

            // Covers a CANCEL that arrived before this request began, before any expander exists.
            if (this.cancelled) {
                this.saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, localPlaylist.id);
                return;
            } else if (localPlaylist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
                    // The expanded playlist keeps the screen that the playback notification opens.
                    this.expander.activityClassName = localPlaylist.activityClassName;
                    if (expander != null) {
                        // Get strings from resources
                        final String [] relFilenames = resources.getStringArray(filesResId);
                        final String [] titles = resources.getStringArray(titlesResId);
                        final String [] descriptions = resources.getStringArray(descriptionsResId);
                        final String [] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copy the playlist's current state into the expander
                        expander.trackIndex = localPlaylist.trackIndex;
                        expander.duration = localPlaylist.duration;
                        expander.position = localPlaylist.position;
                        expander.playerState = localPlaylist.playerState;
                        expandedPlaylist = expander.expand(relFilenames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked before the result, so a cancel that lands during expansion
            // wins even when a playlist was built.
            if ((this.expander != null) && this.expander.isCancelled()) {
                this.saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, id);
            } else if (expandedPlaylist != null) {
                this.saveStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the new playlist before the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    this.sharedPlaylist = expandedPlaylist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(localIntent);
                }

                // Saving runs after the expanded broadcast, so the stored status moves from
                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfter) savePlaylist(expandedPlaylist, filename);
            } else {
                this.saveStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, id);
            }

        } else if (ACTION_SAVE.equals(action)) {
            this.saveStatus(PlaylistStatus.SAVING);
            // Saves whatever sharedPlaylist currently holds; if it is null, savePlaylist records
            // ERROR_SAVING and broadcasts an error.
            final Playlist localPlaylist = sharedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(localPlaylist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Always check explicitly for cancel
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The current status name goes into every error broadcast, so receivers can tell a cancel from
     * a failure and see which step failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, finds no file or hits an I/O
     * error, saving a status that tells these cases apart, except that a cancel leaves it at
     * LOADING. Example: with maxAgeMillisecs 86,400,000 and a file timestamp 90,000,000 ms before
     * now, age exceeds the limit and the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Cancellation and failure come back as states, not exceptions. A failure ends
                // as ERROR_LOADING.
                if (loader.hasFailed()) this.saveStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return null;
                // A negative age means the stored timestamp is later than now, which is also
                // treated as stale.
                final long age = now - loader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    this.saveStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                this.saveStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist here, before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                this.saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or an empty filename with ERROR_SAVING. The writer is stored in the
     * loader field so CANCEL can reach it, while onDestroy leaves it alone as long as the status
     * is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))  {
            this.saveStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.saveStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                this.saveStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(Audio614566_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(Audio614566_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(localIntent);
            } catch (IOException e) {
                e.printStackTrace();
                this.saveStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first so that broadcastError, called right after, reports the new status.
     * commit writes synchronously, so a later readStatus call sees the value.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }
}
