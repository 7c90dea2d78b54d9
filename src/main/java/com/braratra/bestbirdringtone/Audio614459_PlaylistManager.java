/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A static currentPlaylist links the steps: a
 * load or setCurrentPlaylist stores it, an expand reads it and replaces it with the expanded list,
 * and a save writes it to a file. Every status change is also committed to private
 * SharedPreferences, so the static is* helpers can read progress from any ContextWrapper without
 * the service instance. Cancel requests are caught in onStartCommand on the main thread, which
 * flags the PlaylistFile or PlaylistExpander that onHandleIntent may be running.
 */
package com.braratra.bestbirdringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio614459_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance and is shared by the handled intents and the
   * static accessors.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile. Once set, nothing in this class clears it for the life of this instance, so
   * later LOAD requests end as CANCELLED_LOADING and later EXPAND requests as CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The PlaylistFile now loading or saving. onStartCommand and onDestroy mark it CANCELLED from
   * the main thread.
   */
  private volatile Playlist.PlaylistFile store;

  public Audio614459_PlaylistManager()
  {
    super("Audio614459_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept the stored file however old it is.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.braratra.bestbirdringtone.Audio614459.PlaylistManager.action.LOAD", null, context, Audio614459_PlaylistManager.class);
    intent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns a playlist only when it was read as FRESH. Stale, missing, failed and cancelled loads
   * return null, and the status records which case applied.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    this.store = new Playlist.PlaylistFile();

    Playlist playlist = null;

    if (this.store != null) {
      try {
        long age = System.currentTimeMillis();
        this.store.load(this, fileName);
        // A cancelled load returns null without changing the status, and the caller then checks
        // for cancellation. A failed one ends as ERROR_LOADING.
        if (this.store.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if ((!this.store.isCancelled()) && (!this.store.hasFailed()))
        {
          // age becomes the time since the stored timestamp. Example: with maxAgeMillis 86400000
          // and a file saved 2 hours ago, age is 7200000 and the playlist is read. A timestamp in
          // the future gives a negative age and counts as STALE.
          age -= this.store.timestamp;
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            playlist = this.store.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent sets currentPlaylist and
            // broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
          }
          setStatus(PlaylistStatus.STALE);
          return null;
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      } catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
    }

    return playlist;
  }

  static PlaylistStatus loadStatus(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = wrapper.getSharedPreferences("com.braratra.bestbirdringtone.Audio614459.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      // valueOf throws IllegalArgumentException if the stored text is not the name of a
      // PlaylistStatus constant.
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

      return playlistStatus;
    }
    return playlistStatus;
  }

  /**
   * Every action and broadcast name used here starts with this prefix; the extra keys do not.
   */
  public static String getActionPrefix()
  {
    return "com.braratra.bestbirdringtone.Audio614459.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, a null or empty file name, or an IOException each end as ERROR_SAVING with
    // an error broadcast. Only a completed save broadcasts PLAYLIST_SAVED and returns early.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
      try {
        setStatus(PlaylistStatus.SAVING);
        // While status is SAVING, onDestroy leaves this store unmarked.
        this.store = new Playlist.PlaylistFile(playlist);
        this.store.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction("com.braratra.bestbirdringtone.Audio614459.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
        return;
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }
    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;

    SharedPreferences preferences = getSharedPreferences("com.braratra.bestbirdringtone.Audio614459.PlaylistManager", MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", playlistStatus.name());
        // commit writes before returning, so a loadStatus call made afterwards reads this value.
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.braratra.bestbirdringtone.Audio614459.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers learn the kind of failure from this status, so every caller sets the status first.
    intent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper) { return loadStatus(wrapper) == PlaylistStatus.EXPANDING; }


  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = loadStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = loadStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // onCreate runs before any intent is handled, so the broadcaster exists whenever
    // onHandleIntent sends.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left alone, while a pending or running load is marked CANCELLED.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isPending()) || (this.store.isRunning())))
      this.store.state = Playlist.PlaylistFile.FileState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
    {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {

  if (intent != null)
  {
    String action = intent.getAction();

    if ("com.braratra.bestbirdringtone.Audio614459.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is stored before the file name is checked, so isLoadingOrExpanding reports true
      // while the request runs.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.FILENAME");
      // Without this extra, a file older than 86400000 ms (24 hours) counts as stale.
      long maxAgeMillis = intent.getLongExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }

      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

      // Cancellation wins over the result: even a playlist that was read is dropped, and the error
      // broadcast carries CANCELLED_LOADING.
      if ((this.cancelled) || ((this.store != null) && (this.store.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }if (loadedPlaylist != null)
      {
        if (loadedPlaylist != null) {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.braratra.bestbirdringtone.Audio614459.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is set before the broadcast, so a receiver that calls
          // getCurrentPlaylist sees the new list.
          currentPlaylist = loadedPlaylist;
          loadedIntent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcaster.sendBroadcast(loadedIntent);
        }
      }
      else
      {
        // Stale, not-found and failed loads all arrive here; the STATUS extra tells which one.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.braratra.bestbirdringtone.Audio614459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        notLoadedIntent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.STATUS", this.status.name());

        notLoadedIntent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.FILENAME", fileName);

       broadcaster.sendBroadcast(notLoadedIntent);
       return;
     }
    }
    else {
      if ("com.braratra.bestbirdringtone.Audio614459.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on whatever currentPlaylist holds, so a load or setCurrentPlaylist must
        // come first. With none, it ends as ERROR_EXPANDING with an error broadcast that carries
        // no id.
        Playlist sourcePlaylist = currentPlaylist;

        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;

          // All four ids default to 0 and go straight to getStringArray, so the sender must supply
          // each as a string-array resource.
          int filesResId = intent.getIntExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.FILES_RES_ID", 0);

          int titlesResId = intent.getIntExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.TITLES_RES_ID", 0);

          int descriptionsResId = intent.getIntExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

          int trackTypesResId = intent.getIntExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          String fileName = intent.getStringExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.FILENAME");

          // Needs the flag and a file name that is not empty. A missing name passes this test, and
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = ((!"".equals(fileName)) && (intent.getBooleanExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
          Playlist expandedPlaylist = null;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              // The expanded playlist keeps the screen that the playback notification opens.
              this.expander.activityClassName = sourcePlaylist.activityClassName;
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.baseUrl = sourcePlaylist.baseUrl;
                this.expander.defaultArtist = sourcePlaylist.defaultArtist;
                this.expander.defaultAlbum = sourcePlaylist.defaultAlbum;
                this.expander.defaultArtwork = sourcePlaylist.defaultArtwork;

                // The expander is held in a field before this call, so a CANCEL handled by
                // onStartCommand meanwhile can reach it.
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after expand returns, so a cancel during expansion throws away any result.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded list first, then currentPlaylist is replaced and
            // PLAYLIST_EXPANDED goes out; a requested save comes last.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.braratra.bestbirdringtone.Audio614459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              broadcaster.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else
      {
        if ("com.braratra.bestbirdringtone.Audio614459.PlaylistManager.action.SAVE".equals(action)) {
          // SAVE writes whatever currentPlaylist holds; if that is null, the request ends as
          // ERROR_SAVING.
          setStatus(PlaylistStatus.SAVING);
          savePlaylist(currentPlaylist, intent.getStringExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.FILENAME"));

          return;
        }

        "com.braratra.bestbirdringtone.Audio614459.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // This runs on the main thread before the intent is queued, so CANCEL reaches work already
      // running in onHandleIntent.
      if ("com.braratra.bestbirdringtone.Audio614459.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.store != null) {
          this.store.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        // Stopping the service leads to onDestroy, which cancels the store and expander again if
        // they are still pending or running.
        stopSelf();
      }
    }

    // The CANCEL intent is still queued, and onHandleIntent matches it without doing anything
    // more.
    return super.onStartCommand(intent, flags, startId);
  }
}
