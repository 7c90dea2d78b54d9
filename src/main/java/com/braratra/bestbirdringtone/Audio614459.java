/*
 * Drives a playlist screen for audio tracks. It lists the tracks in a RecyclerView and mirrors
 * playback from a bound AudioService in a seek bar, time labels, a title and play/pause buttons.
 * Play, pause, stop, previous and next go to that service as Intents. When no track is expandable,
 * the `playlist` field is built at once from resource arrays; otherwise
 * Audio614459_PlaylistManager loads or expands it in the background and PlaylistManagerReceiver
 * swaps in the result when its broadcast arrives. onServiceConnected and refreshAdapter share
 * autoPlayTrack and autoPlayPending, so a launch autoplay happens at most once, in whichever of
 * them first runs with both a playlist and a service. onStart binds the service and registers the
 * local receivers, and onStop unbinds and unregisters them, so each start/stop pair must stay
 * balanced.
 */
package com.braratra.bestbirdringtone;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the music-control buttons and its own track-click and
 * context-menu listener; refreshAdapter passes `this` three times to the PlaylistAdapter
 * constructor for those roles.
 */
public class Audio614459 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
private static boolean debugEnabled = true;
/**
 * Static, so one helper is shared by all instances; isParentReachable is its only user here and
 * always passes it "material".
 */
private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

/**
 * Set from onToolbarSwatchReady when a real swatch colour (not -1) arrives, and painted as the
 * background of the music-controls layout.
 */
private int toolbarColor;

/**
 * Mirrors the last text given to setTrackTitle, even when the title view could not be found.
 * Several branches compare it with the no_track string to decide whether to overwrite the title,
 * and it is saved and restored under "StatusText".
 */
private String statusText;

/**
 * Obtained from the binder in onServiceConnected and set to null in onDestroy; the methods in this
 * class check it for null before use, because broadcasts, clicks and menu callbacks can arrive
 * before a connection or after destruction.
 */
private AudioService audioService;
private AudioServiceReceiver audioReceiver;
/**
 * Tracks the cache-service connection; onServiceConnected and onServiceDisconnected of
 * cacheServiceConnection are the only places that change it.
 */
private boolean cacheServiceBound;
/**
 * Consulted by CacheSyncTask and the download context-menu entries; when it is null those entries
 * fall back to starting AudioCacheService with an Intent instead of calling it directly.
 */
private AudioCacheService audioCacheService;
private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;
/**
 * Obtained in onCreate before any receiver is registered; onStart registers the three receivers
 * with it and onStop unregisters them, so these broadcasts stay inside the app process.
 */
private LocalBroadcastManager broadcastManager;
/**
 * onStop cancels and clears this task so a background pass cannot outlive the visible activity.
 */
private CacheSyncTask cacheSyncTask;
/**
 * Inflated by onCreateDialog(2); onPrepareDialog fills its views, and onSaveInstanceState and
 * refreshTrackInfoViews read or reset its scroll view.
 */
private View trackInfoView;
/**
 * Kept so updateTrackInfoDialog can run onPrepareDialog on an already created dialog.
 */
private Dialog trackInfoDialog;
/**
 * Scroll offset of the track-info text. onSaveInstanceState captures it while the dialog shows,
 * and onPrepareDialog restores it after layout.
 */
int trackInfoScrollY;
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * The track whose info is being looked up. onSaveInstanceState saves it under "GettingTrackInfo"
 * and onCreate restores it. onPrepareDialog(3) reads it to pick a metadata task, and showTrackInfo
 * clears it once the result is in.
 */
AudioItem pendingItem;
/**
 * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it with
 * interruption allowed.
 */
MetadataTask pendingTask;
/**
 * isNewHtml compares stream URLs against this value; it is saved and restored across recreation
 * under "LastBad7Html".
 */
volatile String lastBadHtml;
/**
 * True when the track resources contain expandable tracks. It decides between load/expand and a
 * static build in onCreate, and gates the save in onStop and the reload in onRestart.
 */
private boolean playlistExpandable;
/**
 * Set only on a fresh launch that did not come from the notification. It plays track 0 at most once
 * when autoPlayTrack is unset.
 */
private boolean autoPlayPending;
/**
 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
 */
private boolean retainingConfig;

protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
/**
 * Present only when refreshNeeded kept the refresh action in the options menu;
 * startRefreshProgress and stopRefreshProgress swap its action view between a ProgressBar and
 * nothing.
 */
private MenuItem refreshMenuItem;
/**
 * Records that a refresh spinner was requested before the menu item existed. onCreateOptionsMenu
 * replays the request, and the flag is saved under "StartProgressWhenActionReady" so a rotation
 * during expansion keeps the spinner.
 */
private boolean refreshAnimating;
/**
 * Decides whether the refresh action stays in the options menu; onCreate sets it for expandable
 * playlists.
 */
private boolean refreshNeeded;
/**
 * True while the track-info dialog is meant to be open. Its OK button and cancel clear it, and
 * onPrepareDialog(2) fills the views only while it is true.
 */
boolean showingTrackInfo;
/**
 * The playlist on screen. It is replaced wholesale by PlaylistManagerReceiver and may become the
 * very object held by the service when onServiceConnected adopts an identical playlist.
 */
private Playlist playlist;
private AudioCacheControl cacheControl;

/**
 * These views are looked up lazily by findViewById; onStop nulls seekBar and trackTitleView so the
 * next use looks them up again.
 */
private SeekBar seekBar;
private TextView currentTimeView;
private TextView totalTimeView;
private TextView trackTitleView;
private ImageButton playButton;
private ImageButton pauseButton;
/**
 * Starts at -1 and is replaced once in onCreate by AppInfo.getNameId; the share code passes it to
 * AppInfo.getName when no track label is available.
 */
int defaultColor = -1;

/**
 * Ringtone request kept across the permission and write-settings detours: 1 ringtone, 2
 * notification sound, 3 alarm sound, as mapped in requestRingtoneSet; -1 means none. The same
 * number is used as the permission request code.
 */
private int pendingRequestType = -1;
/**
 * Playlist index for the pending ringtone request, -1 when none; saved in instance state so a
 * permission answer delivered to a recreated activity still knows the track.
 */
private int pendingRequestTrack = -1;

/**
 * Refreshed from PodcastPreferences at each onStart.
 */
private PlayerType playerType = PlayerType.STREAM;
/**
 * One Toast reused by showToast, which sets new text on it each time instead of creating another.
 */
private Toast toast = null;

/**
 * Both colours are overwritten by applyToolbarColors. The active colour paints the transport
 * buttons, the time labels and enabled mode icons; the inactive one paints mode icons that are
 * off.
 */
private int activeColor = -536870913;
private int inactiveColor = -536870913;
/**
 * serviceBinding is raised when bindService is requested and serviceBound when the connection
 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so the
 * bind is undone once.
 */
private boolean serviceBound = false;
private boolean serviceBinding = false;

/**
 * These flags gate the context-menu entries and the share action; nothing in this class changes
 * them from true.
 */
private boolean ringtoneMenuEnabled = true;
private boolean notificationMenuEnabled = true;
private boolean alarmMenuEnabled = true;
private boolean shareMenuEnabled = true;
private boolean shareActionEnabled = true;

/**
 * Toggled by the blinker runnable each time it runs, so successive runs alternate the time label
 * between hidden and shown.
 */
private boolean blinkVisible = false;
/**
 * Created with the constructing thread's looper, which for an activity is the main thread, so
 * runnables posted from metadata callbacks touch views on that thread.
 */
private final Handler handler = new Handler();
/**
 * Rotation of the default display when onCreate ran.
 */
private int displayRotation = -1;
/**
 * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is reset
 * to -1 after one attempt so a reconnect or list refresh does not play it again.
 */
private int autoPlayTrack = -1;

/**
 * Adopts or hands over the playlist on connect and then performs any pending autoplay; the
 * refreshControls call comes first so the controls show the service state even when no autoplay
 * follows.
 */
private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The service object is taken from the binder's serviceRef; the code below still checks it
        // for null before use.
        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        serviceBound = true;

        refreshControls();

        // Resume blinking the position if this playlist is paused
        if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
            // A paused service gives no playing broadcast, so the blinking time label has to be
            // restarted here after a reconnect.
            startBlinking();
        }

        // If the service already holds an identical playlist, adopt its copy;
        // otherwise hand our playlist to the service.
        if (playlist != null && audioService != null) {
            // When the service already holds a non-empty playlist that differs from the
            // activity's, neither branch runs: the service keeps its own list and the activity
            // keeps its own.
            Playlist pl = audioService.getPlaylist();
            if (pl != null && pl.size() != 0) {
                // Adopting the service's instance makes both sides share one object, so index and
                // shuffle changes made by either are seen by the other.
                if (playlist.isSameAs(pl)) {
                    playlist = pl;
                    // Every setPlaylist call in this class is followed by resetting
                    // startTrackIndex to 0; the autoplay below then chooses the track explicitly.
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                audioService.setAutoStart(false);
            }

            // As in refreshAdapter, autoplay never interrupts this playlist or something playing.
            boolean mayAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
            // Autoplay is allowed when the service is stopped, or paused on another playlist. When
            // it is paused on this playlist or is playing anything, no autoplay happens, and the
            // flags are still cleared so no later call retries.
            if (autoPlayTrack >= 0) {
                // Autoplay the requested track
                if (mayAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                // An explicit track from the launching intent wins over the track-0 autoplay, and
                // both flags are cleared so refreshAdapter will not autoplay again.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Autoplay the first track
                if (mayAutoPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

        // Make sure the displayed shuffle and repeat modes are current
        updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference, and later calls rely on
        // their own null checks rather than on this callback.
        serviceBound = false;
    }
};

private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The same ServiceBinder/serviceRef pattern as the audio-service connection.
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        cacheServiceBound = true;

        // Selects the shared cache file first, then loads this activity's own cache file.
        audioCacheService.setCurrent("audio_cache.dat");
        audioCacheService.load("Audio614459_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        cacheServiceBound = false;
        // Dropping cacheControl here means a reconnect starts without any control object left from
        // the old connection.
        cacheControl = null;
    }
};

// Toggles the current time view on and off while playback is paused
private Blinker progressBlinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
        // Starting from blinkVisible false, the first run hides the label and sets the flag, the
        // second shows it again, and so on; stopBlinking forces the label visible afterwards.
        if (currentTimeView != null) {
            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    }
});

/**
 * Polls the service once per second while it is playing. Each run reschedules itself only when
 * isPlaying is still true, so a pause or stop ends the loop without explicit removal;
 * refreshControls starts it.
 */
private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
        int position;

        if (audioService != null) {
            if (seekBar != null) {
                position = audioService.getCurrentPosition();
                // -1 means the service has no position yet, so the label shows "0:00" instead of
                // formatting -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    }
};

public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.braratra.bestbirdringtone.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.braratra.bestbirdringtone.SetRingtoneService.ERROR".equals(action);
        }
    }
}

/**
 * Receives the outcome of loadPlaylist, expandPlaylist and savePlaylist. LOADED and EXPANDED both
 * install the manager's current playlist with the activity's modes applied, NOT_LOADED falls back
 * to an expansion, and only the expansion outcomes stop the refresh spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean currentPlaylistIsPlaying;
        PlaylistStatus status;
        String action = intent.getAction();

        if ("com.braratra.bestbirdringtone.Audio614459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before `playlist` is replaced, so it asks whether the service holds the
            // old list, or no list at all; in either case the service is handed the new list
            // further down.
            currentPlaylistIsPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

            // Apply the activity's repeat and shuffle modes to the loaded playlist
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The modes saved in preferences override whatever the loaded playlist carried.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist currentPlaylist = Audio614459_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null) {
                playlist = currentPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // By now `playlist` already points at the new list, so syncServicePlaylist's id
                // check compares the service's list with the new one.
                syncServicePlaylist(playlist);

                refreshAdapter();
                updateModeIcons();
                // Written back after a load so the mode changes just applied are persisted; the
                // expansion branch skips this because the expand request asks the manager to save
                // it.
                savePlaylist();

                if (currentPlaylistIsPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                }

                // Only the load branch refreshes the seek bar and the title; the expansion branch
                // leaves the controls as they were.
                refreshControls();

                // Resume blinking the position if this playlist is paused
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
        } else if ("com.braratra.bestbirdringtone.Audio614459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Expand the playlist since no saved version could be loaded
            expandPlaylist();
        } else if ("com.braratra.bestbirdringtone.Audio614459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same ordering as the load branch: the test uses the old playlist before it is
            // replaced.
            currentPlaylistIsPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

            // Apply the activity's repeat and shuffle modes to the expanded playlist
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist currentPlaylist = Audio614459_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null) {
                playlist = currentPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncServicePlaylist(playlist);

                refreshAdapter();
                updateModeIcons();

                if (currentPlaylistIsPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                }
            }

            // Runs even when the manager returned no playlist, so a finished expansion never
            // leaves the spinner running.
            stopRefreshProgress();
        } else if ("com.braratra.bestbirdringtone.Audio614459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.braratra.bestbirdringtone.Audio614459.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra must be a PlaylistStatus constant name; valueOf throws
            // IllegalArgumentException on any other text, so a missing extra is the only case
            // skipped without an exception.
            String statusString = intent.getStringExtra(
                    "com.braratra.bestbirdringtone.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                status = PlaylistStatus.valueOf(statusString);

                switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        // Only a failed expansion ends the spinner; load and save errors change
                        // nothing on screen.
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}

public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

/**
 * Reacts to playback broadcasts from the service, but only while the service holds this activity's
 * playlist, so playback started from another playlist never touches these controls.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The early return drops every action, including ERROR and NOW_PLAYING_TEXT_CHANGED, when
        // another playlist is loaded in the service.
        if (!isPlayingThisPlaylist()) {
            return;
        }

        if ("com.braratra.bestbirdringtone.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.braratra.bestbirdringtone.extra.STATE");
            intent.getIntExtra("com.braratra.bestbirdringtone.extra.PLAYER_TYPE", 0);
            // The STATE extra must be present and hold a PlaybackState name; Enum.valueOf throws
            // NullPointerException for null and IllegalArgumentException for an unknown name.
            switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing already counts as playing for the buttons, so the pause button appears
                // before audio starts, and the position is reset to 0 for the new track.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // A stop blanks any title except the no_track text, which is left alone.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // refreshControls reads the now-known duration and starts the once-per-second
                    // progress loop.
                    refreshControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    // In the paused state the time label blinks instead of advancing.
                    startBlinking();
                    break;
                default:
                    break;
            }

            // Rows are rebound after every state change so each row can reflect the new playback
            // state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        if ("com.braratra.bestbirdringtone.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
                // The service sends the new position in the SEEK_POSITION extra, defaulting to 0
                // when absent.
                int position = intent.getIntExtra("com.braratra.bestbirdringtone.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            return;
        }

        if ("com.braratra.bestbirdringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.braratra.bestbirdringtone.extra.NOW_PLAYING_TEXT");
            // For a non-empty text that arrives while the service is stopped, the title is blanked
            // unless it already reads no_track. A null or empty text shows no_track instead.
            if (text != null && text.length() != 0) {
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
            } else {
                text = getString(R.string.no_track);
            }
            setTrackTitle(text);
            return;
        }

        // The combined condition is true only for ERROR; TRACK_CHANGED and any other action fall
        // through and change nothing.
        if (!"com.braratra.bestbirdringtone.broadcast.TRACK_CHANGED".equals(action)
                && "com.braratra.bestbirdringtone.broadcast.ERROR".equals(action)) {
            // The error message replaces the track title, and statusText then holds it, so
            // refreshControls will not overwrite it with the now-playing text.
            String error = intent.getStringExtra("com.braratra.bestbirdringtone.extra.ERROR_MESSAGE");
            if (error != null) {
                setTrackTitle(error);
            }
        }
    }
}

/**
 * Synchronizes the cache state of the playlist's items with the cache service and the
 * audio service's playback state.
 */
final class CacheSyncTask extends AsyncTask {
    /**
     * doInBackground dereferences this without a null check, so it must be assigned before
     * execute.
     */
    Audio614459 activity;

    @Override
    protected final Object doInBackground(Object[] objects) {
        boolean result = false;

        // Without a playlist or a connected cache service, the pass does nothing and reports no
        // change.
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Both settings are read once per pass, so changing them mid-pass has no effect until
            // the next run.
            boolean useFile = CacheSettings.useCacheFiles();
            boolean continueQueue = CacheSettings.resumeQueuedDownloads();

            // With an audio service the pass also reconciles the playing, streaming and paused
            // marks; the else branch only checks cached files.
            if (activity.audioService != null) {
                boolean servicePlaylistIsSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another playlist, each item is compared with
                // AudioItem.empty() instead of the service's item, and the marking step below also
                // requires servicePlaylistIsSame.
                AudioItem serviceTrack = servicePlaylistIsSame ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                result = false;

                // Checking isCancelled in the loop condition lets onStop's cancel end the pass
                // between items.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    boolean servicePlaylistItemIsSame = item.isSameTrack(serviceTrack);

                    // Items unknown to the cache service skip the file checks but can still be
                    // marked as playing further down.
                    if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                        // Pinned and downloaded items are checked against the file on disk; a
                        // missing file, or file caching turned off, takes the pinned flag away
                        // from a pinned item and resets a downloaded item to NONE.
                        if (cacheItem.pinned) {
                            // Drop the autoplay request if there is no cached file
                            if (!(useFile && activity.cachedFileExists(cacheItem.filePath))) {
                                activity.audioCacheService.setItemFlag(url, false);
                                // result records that something changed, so onPostExecute knows to
                                // redraw the list.
                                result = true;
                            }
                        } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                            if (useFile && activity.cachedFileExists(cacheItem.filePath)) {
                                activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.State.NONE);
                            }
                            result = true;
                        }

                        CacheItem.State state = cacheItem.state;

                        // A queued download resumes only when resuming is enabled and the item is
                        // cacheable and not a live stream.
                        if (continueQueue && state == CacheItem.State.QUEUED) {
                            // Resume the queued download
                            if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                activity.audioCacheService.startDownload(item.uri);
                            }
                        } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                && (!servicePlaylistIsSame || !servicePlaylistItemIsSame)) {
                            // The item is no longer playing
                            activity.audioCacheService.setItemStatus(url, CacheItem.State.STOPPED);
                            // For example, an item marked STREAMING while the service plays a
                            // different track of this list becomes STOPPED here.
                            result = true;
                        }
                    }

                    // Mark the service's current item with its playback state
                    if (servicePlaylistIsSame && servicePlaylistItemIsSame) {
                        if (activity.audioService.isPlaying()) {
                            activity.audioCacheService.setItemStatus(url,
                                    activity.audioService.isStreaming() ?
                                    CacheItem.State.STREAMING : CacheItem.State.PLAYING);
                            result = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(url, CacheItem.State.PAUSED);
                            result = true;
                        }
                    }
                }
            } else {
                // Without an audio service only the file checks run; result becomes true for every
                // cached item that is pinned without a usable file or is in the DOWNLOADED state.
                int count = activity.playlist.size();
                result = false;

                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;

                    if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                        if (cacheItem.pinned) {
                            // A pinned item with its file still present needs no change, so it is
                            // skipped without setting result.
                            if (useFile && activity.cachedFileExists(cacheItem.filePath)) {
                                continue;
                            }
                            activity.audioCacheService.setItemFlag(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                continue;
                            }
                            if (useFile && activity.cachedFileExists(cacheItem.filePath)) {
                                activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.State.NONE);
                            }
                        }
                        result = true;
                    }
                }
            }
        } else if (activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
        }

        // The flag is boxed because the task is raw-typed; onPostExecute casts it back.
        return new Boolean(result);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;

        // The adapter is notified only when the pass changed something and was not cancelled.
        if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

/**
 * A newColor of -1 means take the foreground colour from the toolbar theme; otherwise the given
 * colour is used. The inactive colour is derived from the active one through the same theme, and
 * equals it when the theme attribute is absent.
 */
private void applyToolbarColors(int newColor) {
    // When newColor is -1 and no toolbar theme exists, activeColor keeps whatever value it had
    // before.
    if (newColor == -1) {
        int foregroundThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (foregroundThemeId != 0) {
            activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, foregroundThemeId));
        }
    } else {
        activeColor = newColor;
    }
    inactiveColor = activeColor;
    int foregroundThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (foregroundThemeId != 0) {
        inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, foregroundThemeId), activeColor);
    }

    // The transport buttons, title and time labels get the active colour; the two mode indicators
    // below get the inactive one.
    ImageView imageView = findViewById(R.id.play);
    if (imageView != null) {
        int color = activeColor;
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.pause);
    if (imageView != null) {
        int color = activeColor;
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
        textView.setTextColor(activeColor);
    }

    textView = findViewById(R.id.time_current);
    if (textView != null) {
        textView.setTextColor(activeColor);
    }

    imageView = findViewById(R.id.prev);
    if (imageView != null) {
        int color = activeColor;
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.next);
    if (imageView != null) {
        int color = activeColor;
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
        int color = inactiveColor;
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
        int color = inactiveColor;
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    textView = findViewById(R.id.time_total);
    if (textView != null) {
        textView.setTextColor(activeColor);
    }
}

/**
 * Returns "audio_event": "Audio" lower-cases to "audio" and the suffix is appended.
 */
private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
}

/**
 * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
 * onPrepareDialog(3) uses it to decide between a network lookup and showing the info at once.
 */
private boolean isNewHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
}

/**
 * Null or empty names give false without touching the disk; otherwise the cache service resolves
 * the name to a full path, which is checked with File.exists.
 */
private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
}

/**
 * Builds the share text for one track. With title "Robin", artist "A", no album and year "1999"
 * the label is "Robin (A, 1999)". An empty title falls back to the URI with no extras, and the
 * label is then wrapped by the listening_to format string.
 */
private String getTrackLabel(AudioItem item) {
    String trackLabel = "";

    if (item != null) {
        trackLabel = item.title;
        // The URI fallback stops here; artist, album, year and the shared-URI suffix are only
        // added when a title exists.
        if (trackLabel == null || trackLabel.length() == 0) {
            if (item.uri != null && item.uri.length() > 0) {
                trackLabel = item.uri;
            } else {
                trackLabel = "";
            }
        } else {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
                trackLabel += " (";

                if (hasArtist) {
                    trackLabel += artist;

                    if (hasAlbum) {
                        trackLabel += ", " + album;
                    }

                    if (hasYear) {
                        trackLabel += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        trackLabel += album;

                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            trackLabel += year;
                        }
                    }
                }

                trackLabel += ")";
            }

            // For items that share their URI, the URI follows the label after one space, giving
            // for example "Robin (A) " plus the URI.
            if (item.shouldShareUri()) {
                if (trackLabel.length() > 0) {
                    trackLabel += " ";
                }

                String shoutcastInfo = item.uri;
                trackLabel += shoutcastInfo;
            }
        }
    }

    return getString(R.string.listening_to, trackLabel);
}

/**
 * Stores the request first so any permission callback can resume it. Without
 * WRITE_EXTERNAL_STORAGE it either shows a rationale dialog before asking or asks directly, using
 * the type as request code so onRequestPermissionsResult maps back to it. With the permission it
 * sets the sound at once and clears the pending values.
 */
private void requestRingtoneSet(int type, int trackIndex) {
    pendingRequestType = type;
    pendingRequestTrack = trackIndex;

    int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
        // Show permission rationale
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored type, which equals `type`
                                    // unless another request replaced it while the dialog was
                                    // open.
                                    ActivityCompat.requestPermissions(Audio614459.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                        }
                    }
            );
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    } else {
        // A type outside 1 to 3 sets nothing, and the pending values are still cleared.
        switch (type) {
            case 1:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }
}

/**
 * Maps the RingtoneManager constants to labels for error toasts; any other value throws
 * IllegalArgumentException.
 */
private String getTypeLabel(int type) {
    String typeLabel = "";

    switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
    }

    return typeLabel;
}

/**
 * Checks run in a fixed order: external storage mounted, a playlist present, a valid index, not a
 * live stream, and a phone radio for the ringtone type only. Each failure shows a long toast and
 * returns. On success SetRingtoneService receives the item, the playlist folder and the type.
 */
private void setRingtoneForItem(int item, int type) {
    String externalStorageState = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
        String typeLabel = getTypeLabel(type);
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, typeLabel),
                Toast.LENGTH_LONG).show();
        return;
    }

    if (playlist != null) {
        AudioItem audioItem = null;
        // An invalid index leaves audioItem null and ends in the could_not_get_selected_item toast
        // rather than an exception.
        if (playlist.isValidIndex(item)) {
            audioItem = playlist.getItem(item);
        }
        if (audioItem != null) {
            if (audioItem.trackType.isLiveStream()) {
                String typeLabel = getTypeLabel(type);
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, typeLabel),
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }

            Intent setRingtoneIntent = new Intent(
                    this,
                    SetRingtoneService.class
            );
            setRingtoneIntent.putExtra("com.braratra.bestbirdringtone.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneIntent.putExtra("com.braratra.bestbirdringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.braratra.bestbirdringtone.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
        } else {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    } else {
        Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
    }
}

/**
 * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
 * preferences file, apart from the getPrefs file. refreshAdapter scrolls back to it; commit writes
 * synchronously before returning.
 */
private void savePlaylistState() {
    if (layoutManager != null) {
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // The player state and current index are written only when a playlist exists;
                    // listIndex is written in either case.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
}

/**
 * True when the service holds a playlist equal to this one, whether or not audio is actually
 * playing.
 */
private boolean isPlayingThisPlaylist() {
    boolean isPlaying =
            audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist());

    return isPlaying;
}

/**
 * Before Android 6.0 there is no runtime write-settings permission, so the result stays true.
 */
private boolean canWriteSettings() {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (!Settings.System.canWrite(this)) {
            result = false;
        }
    }

    return result;
}

/**
 * Returns true when no TelephonyManager is available; only PHONE_TYPE_NONE makes it false.
 */
private boolean hasPhoneService() {
    boolean result = true;

    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (manager != null) {
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
    }

    return result;
}

/**
 * One preference file for the repeat and shuffle modes, read by getRepeatMode and getShuffleMode
 * and written by setRepeatMode and setShuffleMode.
 */
private SharedPreferences getPrefs() {
    SharedPreferences preferences = getSharedPreferences(
            "com.braratra.bestbirdringtone.AudioActivity",
            Context.MODE_PRIVATE);

    return preferences;
}

/**
 * The stored name wins, with OFF as the default; Enum.valueOf throws on an unknown stored name.
 * The playlist, service and OFF fallbacks are reached only when no preferences object is returned.
 */
private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
        repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
        } else {
            repeatMode = Playlist.RepeatMode.OFF;
        }
    }

    return repeatMode;
}

/**
 * Same lookup as getRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
 */
private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
        mode = Playlist.ShuffleMode.valueOf(
                preferences.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()
                ));
    }

    if (mode == null) {
        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    return mode;
}

/**
 * Asks the playlist manager service to load the saved JSON, passing the age limit as an extra; the
 * answer returns asynchronously as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
 */
private void loadPlaylist(long maxAgeMilliseconds) {
    Intent loadPlaylistIntent = new Intent(
            "com.braratra.bestbirdringtone.Audio614459.PlaylistManager.action.LOAD",
            null,
            this,
            Audio614459_PlaylistManager.class
    );
    loadPlaylistIntent.putExtra(
            "com.braratra.bestbirdringtone.PlaylistManager.extra.FILENAME",
            "Audio614459_playlist.json"
    );
    loadPlaylistIntent.putExtra(
            "com.braratra.bestbirdringtone.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds
    );
    startService(loadPlaylistIntent);
}

/**
 * Exactly one of the two buttons is visible: pause only when isPlaying is true and the service
 * holds this playlist, play otherwise.
 */
private void updatePlayPauseButtons(boolean isPlaying) {
    boolean viewIsPlaying = isPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
        playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
        if (viewIsPlaying) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    if (pauseButton == null) {
        pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
        if (viewIsPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }
}

/**
 * Opens the system write-settings screen for this app with request code 50 after the user
 * confirms. onActivityResult checks the permission again and resumes the ringtone request;
 * declining or cancelling clears the pending values.
 */
private void requestWriteSettings(int type, int trackIndex) {
    pendingRequestType = type;
    pendingRequestTrack = trackIndex;

    showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS
                            );
                            intent.setData(Uri.parse("package:com.braratra.bestbirdringtone"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
            }
    );
}

/**
 * Hands newPlaylist to the service while keeping the track the service is on. The call returns
 * without changing the service when the service's list has a different id from `playlist` and is
 * not the same as newPlaylist. When the service has no list, newPlaylist is set directly.
 */
private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // The static shuffle state is reset whenever the service already has a playlist,
            // before any comparison.
            Playlist.resetShuffle();
            if (!servicePlaylist.hasSameId(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // Keep the service's current track selected in the new playlist
                int playingIndex = servicePlaylist.getCurrentIndex();
                // The service's current index is kept when the service's list still holds the
                // current item there. Otherwise the item is searched in the new list, first as an
                // item and then by URI; for example, an item that moved to row 5 is found there.
                if (playingIndex == -1 ||
                        !AudioItem.isSameItem(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        playingIndex = newPlaylist.indexOf(playingItem);
                        if (playingIndex == -1) {
                            playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                        }
                    } else {
                        playingIndex = -1;
                    }
                }

                // An index of -1 or one beyond the new list is not applied, so the new list keeps
                // its own current index.
                if (newPlaylist.isValidIndex(playingIndex)) {
                    newPlaylist.setCurrentIndex(playingIndex);
                }
            }
            // Carrying the service's playback state into the new list keeps its playerState
            // consistent with what the service is doing.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startTrackIndex = 0;
    }
}

/**
 * The three setters below look their view up on first use and do nothing while the view is absent.
 */
private void setCurrentTime(String time) {
    if (currentTimeView == null) {
        currentTimeView = findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
        currentTimeView.setText(time);
    }
}

private void setTotalTime(String time) {
    if (totalTimeView == null) {
        totalTimeView = findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
        totalTimeView.setText(time);
    }
}

private void setTrackTitle(String trackTitle) {
    // statusText is updated before the view check, so the text is remembered for saving even when
    // no title view exists yet.
    statusText = trackTitle;
    if (trackTitleView == null) {
        trackTitleView = findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
        trackTitleView.setText(trackTitle);
    }
}

/**
 * Resets the bar to 0 and the label to "0:00"; the total time is left unchanged.
 */
private void resetProgress() {
    if (seekBar == null) {
        seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
        seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
}

private void startBlinking() {
    if (progressBlinker != null) {
        progressBlinker.start();
    }
}

private void stopBlinking() {
    // Without a looked-up time view this call does nothing.
    if (progressBlinker != null && currentTimeView != null) {
        progressBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }
}

/**
 * Both icons are taken from the stored preferences rather than from the playlist.
 */
private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
}

/**
 * When the menu item does not exist yet, the request is remembered in refreshAnimating for
 * onCreateOptionsMenu; when it does, the spinner is shown and the flag is cleared.
 */
private void startRefreshProgress() {
    boolean setAnimating = false;

    if (refreshMenuItem != null) {
        refreshMenuItem.setActionView(new ProgressBar(this));
    } else {
        setAnimating = true;
    }

    refreshAnimating = setAnimating;
}

private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
        refreshMenuItem.setActionView(null);
    }

    refreshAnimating = false;
}

/**
 * Sets the manager's current playlist to a freshly built one with this id, the stored modes and
 * this activity's class, and only then starts the expansion. The manager expands from the four
 * resource arrays and saves the result to the JSON file.
 */
private void expandPlaylist() {
    Intent expandPlaylistIntent = new Intent(
            "com.braratra.bestbirdringtone.Audio614459.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio614459_PlaylistManager.class
    );

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    // The same id string as the static build in onCreate.
    builder.id = "Audio614459/playlist_1057315_715513_614459";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = getClass().getName();

    Audio614459_PlaylistManager.setCurrentPlaylist(builder.build());

    expandPlaylistIntent.putExtra(
            "com.braratra.bestbirdringtone.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio614459_track_files
    );
    expandPlaylistIntent.putExtra(
            "com.braratra.bestbirdringtone.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio614459_track_titles
    );
    expandPlaylistIntent.putExtra(
            "com.braratra.bestbirdringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio614459_track_descriptions
    );
    expandPlaylistIntent.putExtra(
            "com.braratra.bestbirdringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio614459_track_types
    );
    expandPlaylistIntent.putExtra(
            "com.braratra.bestbirdringtone.PlaylistManager.extra.FILENAME",
            "Audio614459_playlist.json"
    );
    expandPlaylistIntent.putExtra(
            "com.braratra.bestbirdringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
    );
    startService(expandPlaylistIntent);
    // The spinner starts right after the request; PlaylistManagerReceiver stops it on
    // PLAYLIST_EXPANDED or ERROR_EXPANDING.
    startRefreshProgress();
}

/**
 * Attaches the current playlist to the list, restores the saved scroll position and then tries the
 * launch autoplay. When the service is not yet connected the autoplay flags are left untouched, so
 * onServiceConnected can still act on them.
 */
private void refreshAdapter() {
    if (recyclerView == null) {
        return;
    }

    // Create the adapter if there isn't one already
    if (recyclerView.getAdapter() == null) {
        // The adapter is created once; later calls only swap its playlist, which keeps the list's
        // scroll and listeners.
        recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio614459
        ));
    } else {
        // Replace the playlist
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setPlaylist(playlist);
        }
    }

    // Restore the saved list position
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    // listIndex comes from savePlaylistState, defaulting to 0.
    if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    if (playlist != null && audioService != null) {
        // The same rule as in onServiceConnected: autoplay only when the service is stopped, or
        // paused on another playlist.
        if (autoPlayTrack >= 0) {
            boolean currentPlaylistIsSame =
                    playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !currentPlaylistIsSame)) {
                playTrack(autoPlayTrack);
            }

            // Make sure we only try to autoplay this track once
            autoPlayTrack = -1;
        } else {
            // Returning here leaves autoPlayPending false anyway; the clear at the end matters
            // only for the track-0 branch.
            if (!autoPlayPending) {
                return;
            }

            boolean currentPlaylistIsSame =
                    playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !currentPlaylistIsSame)) {
                playTrack(0);
            }
        }

        autoPlayPending = false;
    }
}

/**
 * Runs its body on the handler because metadata listeners may call it away from the main thread.
 * It clears the pending lookup, fills the trackInfo fields from the item and any stream result,
 * and opens dialog 2.
 */
void showTrackInfo(final AudioItem item, final DownloadResult shoutcastInfo) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed rather than dismissed, so the next lookup builds
                // a new one through onCreateDialog(3).
                removeDialog(3);
                String description = "";
                // A result other than DownloadResult.empty() adds the stream title under the track
                // title, separated by two line breaks, and five status lines to the stream
                // section.
                if (shoutcastInfo != null && shoutcastInfo != DownloadResult.empty()) {
                    String newline = System.getProperty("line.separator");

                    if (shoutcastInfo.getStreamTitle().length() > 0) {
                        trackInfoTitle = item.title +
                                newline + newline +
                                shoutcastInfo.getStreamTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // A non-zero serverStatus selects the online text, 0 the offline text.
                    description = getString(shoutcastInfo.serverStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newline +
                            getString(R.string.metadata_current_listeners,
                                    shoutcastInfo.currentListeners,
                                    shoutcastInfo.uniqueListeners) +
                            newline +
                            getString(R.string.metadata_peak_listeners,
                                    shoutcastInfo.peakListeners) +
                            newline +
                            getString(R.string.metadata_max_listeners,
                                    shoutcastInfo.maxListeners) +
                            newline +
                            getString(R.string.metadata_bitrate,
                                    shoutcastInfo.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = description;
                // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // Must be set before showDialog(2), because onPrepareDialog fills the views only
                // while this flag is true.
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(item.uri);
            }
        });
    }
}

/**
 * Clears the finished lookup, as showTrackInfo does, so onSaveInstanceState no longer saves it and
 * cancelling the progress dialog finds nothing to cancel.
 */
void prepareTrackInfo() {
    // Clearing both fields makes onSaveInstanceState skip the "GettingTrackInfo" entry.
    pendingTask = null;
    pendingItem = null;
}

/**
 * Resets the track-info dialog's scroll to the top: the saved offset, and an open dialog's view.
 */
void refreshTrackInfoViews() {
    // Zeroing the field also makes a later onPrepareDialog scroll to the top.
    trackInfoScrollY = 0;
    if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }
}

/**
 * Fills the views of a track-info dialog already created from the trackInfo fields, the same way
 * onPrepareDialog does before the dialog shows.
 */
void updateTrackInfoDialog() {
    // Does nothing until dialog 2 has been created.
    if (trackInfoDialog != null) {
        onPrepareDialog(2, trackInfoDialog);
    }
}

/**
 * Applies the mode to the activity's list and redraws it, then to the service's list, then updates
 * the icon, stores the mode in the preferences and shows the message if one is given.
 */
private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
        playlist.shuffleMode = mode;
        if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // Shuffling the activity's list before the service's lets the hasSameOrder check below
            // see the new order.
            playlist.shuffle();
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    Playlist pl;
    if (audioService != null) {
        pl = audioService.getPlaylist();
    } else {
        pl = null;
    }
    if (pl != null) {
        pl.shuffleMode = mode;
        if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // When the service's list already has the activity's order, it is not shuffled a
            // second time; without an activity list it is always shuffled.
            boolean shuffle = (playlist != null) ?
                    !pl.hasSameOrder(playlist) : true;
            if (shuffle) {
                pl.shuffle();
            }
        }
    }

    updateShuffleIcon(mode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }
    }

    if (message != null && message.length() > 0) {
        showToast(message);
    }
}

/**
 * For SHUFFLE only the colour changes and the current drawable stays; the other modes reset the
 * drawable and use the inactive colour.
 */
private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton button = findViewById(R.id.indicator_shuffle);

    if (button != null) {
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
}

/**
 * Unlike setShuffleMode this reorders nothing; it passes the mode to the service and the playlist,
 * then updates the icon and the stored preference.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
        audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
        playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
    }

    if (message != null && message.length() > 0) {
        showToast(message);
    }
}

/**
 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
 * drawable and differ only in colour.
 */
private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView imageView = findViewById(R.id.indicator_repeat);

    if (imageView != null) {
        switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
}

/**
 * Rebuilds the control state from the service. The seek bar is looked up again on each call,
 * because onStop may have dropped it.
 */
private void refreshControls() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
        // Update view from service state
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when there is no title
                // view yet, no status text, or the status reads no_track, so an error or a blanked
                // title survives.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the once-per-second updater, which stops itself when playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(
                            progressUpdater, 1000L);
                }
            } else {
                // Until the service is prepared there is no duration, so only the position resets.
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar,
                                int progress, boolean fromUser) {
                            // Only user drags seek, and only when the service holds this playlist;
                            // setProgress calls from the code arrive with fromUser false and are
                            // ignored.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {}
                    }
            );

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Nothing is playing
            seekBar.setEnabled(false);
            // The bar is disabled so no drag can seek a playlist the service is not playing.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Make sure the playing state is reflected in the adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Rows are rebound so no row keeps a playing state from before.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

/**
 * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is shown
 * again.
 */
private void showToast(String message) {
    if (message != null && message.length() > 0) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
}

/**
 * The same listener serves both buttons, so it has to switch on `which`; a cancel by back press
 * goes to cancelListener instead.
 */
private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

    AlertDialog dialog = builder.create();
    dialog.show();
}

/**
 * The intent carries only the file name, so the manager's current playlist must be set before the
 * service starts.
 */
private void savePlaylist() {
    Intent savePlaylistIntent = new Intent(
            "com.braratra.bestbirdringtone.Audio614459.PlaylistManager.action.SAVE",
            null,
            this,
            Audio614459_PlaylistManager.class
    );
    savePlaylistIntent.putExtra(
            "com.braratra.bestbirdringtone.PlaylistManager.extra.FILENAME",
            "Audio614459_playlist.json"
    );
    Audio614459_PlaylistManager.setCurrentPlaylist(playlist);
    startService(savePlaylistIntent);
}

@Override
public final void onTrackClick(int position) {
    // Negative positions come from rows with no adapter position and are ignored.
    if (position < 0) {
        return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
}

@Override
protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio614459_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
    return "Audio";
}

@Override
protected boolean getHandleCustomWindowColor() {
    return false;
}

@Override
public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isDetailActivity() {
    return false;
}

@Override
protected boolean isParentReachable() {
    // Delegates to the static helper with the "material" theme name.
    return themeHelper.isParentReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled() {
    return true;
}

/**
 * Request codes 1 to 3 are the ringtone types from requestRingtoneSet, and the track is taken from
 * pendingRequestTrack, which survives recreation through the instance state. A denial sets
 * nothing, and the pending values are cleared in every case.
 */
@Override
public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
    switch (requestCode) {
        case 1:  // Ringtone
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForItem(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:  // Notification sound
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForItem(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:  // Alarm sound
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForItem(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
    }
    pendingRequestType = -1;
    pendingRequestTrack = -1;
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
        // Code 50 comes from requestWriteSettings. With the permission now granted and both
        // pending values set, the flow continues at the storage-permission stage of
        // requestRingtoneSet.
        case 50: {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestRingtoneSet(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
            break;
        }
    }
    super.onActivityResult(requestCode, resultCode, intent);
}

@Override
public void onBackPressed() {
    super.onBackPressed();
}

@Override
public void onClick(View view) {
    // A null view is ignored; the remaining branches dispatch on the clicked view's id.
    if (view == null) {
        return;
    }

    int id = view.getId();
    if (id == R.id.play) {
        // Play hands the activity's list to the service first, then asks it to play the list's
        // current index, or 0 without a list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.braratra.bestbirdringtone.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.braratra.bestbirdringtone.extra.PLAYER_TYPE", 0);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    } else if (id == R.id.pause) {
        if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
    } else if (id == R.id.stop) {
        if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    } else if (id == R.id.prev) {
        // With the service on this playlist, previous and next go through the service. Otherwise
        // only the activity's selection moves and the list redraws; nothing starts playing.
        if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
        }
        if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
        }
        if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other stored mode switches to
        // SEQUENTIAL.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each new
        // mode.
        switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
        }
    }
}

/**
 * Id 2 builds the track-info dialog around a freshly inflated view and keeps both for later
 * refreshes; id 3 builds the indeterminate progress dialog shown while a lookup runs. Other ids go
 * to the superclass.
 */
@Override
protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The OK button and cancel both lower showingTrackInfo, so a rotation
                            // after closing does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
            dialog = alertDialogBuilder.create();
            trackInfoDialog = dialog;
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling stops the running lookup and removes the dialog so it is rebuilt
                    // next time; with no task pending, the listener does nothing more.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
    }

    return dialog;
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With sharing enabled the share item becomes an always-visible action with the share icon;
    // otherwise it is removed from the menu.
    if (shareActionEnabled) {
        MenuItem shareMenu = menu.findItem(R.id.share);
        if (shareMenu != null) {
            shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    } else {
        menu.removeItem(R.id.share);
    }

    // The refresh action exists only for expandable playlists; a spinner requested before the menu
    // was built starts now.
    if (refreshNeeded) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshAnimating) {
            startRefreshProgress();
        }
    } else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
}

@Override
public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));
}

@Override
protected void onDestroy() {
    // The lookup is cancelled so its listener does not post a dialog to a destroyed activity.
    if (pendingTask != null) {
        pendingTask.cancel(true);
        pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored modes; anything other than SEQUENTIAL
    // counts as shuffle on, and an unknown repeat mode checks repeat-off.
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
        SubMenu shuffleModes = shuffleMenu.getSubMenu();
        if (shuffleModes != null) {
            Playlist.ShuffleMode mode = getShuffleMode();
            int id = R.id.shuffle_mode_on;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                id = R.id.shuffle_mode_off;
            }
            MenuItem check = shuffleModes.findItem(id);
            if (check != null) {
                check.setChecked(true);
            }
        }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
        SubMenu subMenu = repeatMenu.getSubMenu();
        if (subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int menuId = R.id.repeat_mode_off;
            switch (mode) {
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }

            MenuItem item = subMenu.findItem(menuId);
            if (item != null) {
                item.setChecked(true);
            }
        }
    }

    return super.onPrepareOptionsMenu(menu);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed = false;

    switch (item.getItemId()) {
        // This entry shows the no_current_track toast whatever the playback state.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        case R.id.refresh:
            // The list position is saved before the expansion so refreshAdapter can restore it
            // when the new list arrives.
            savePlaylistState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;
        case R.id.repeat_mode_all:
            // The repeat entries act only when a playlist exists; without one they fall through to
            // the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
        case R.id.share:
            String message = "";
            // With a prepared service the share text comes from its now-playing text, plus the
            // item's URI when the item shares it. Without one it comes from the activity's current
            // track, and it falls back to the app's name.
            if (audioService != null && audioService.isPrepared()) {
                String currentStreamLabel = audioService.getNowPlayingText();
                if (currentStreamLabel != null && currentStreamLabel.length() > 0) {
                    if (!currentStreamLabel.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, currentStreamLabel);
                    }
                }

                AudioItem playing = audioService.getCurrentItem();
                if (playing != null && playing.shouldShareUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += playing.uri;
                }
            } else if (playlist != null) {
                int position = playlist.getCurrentIndex();
                if (position != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    message = getTrackLabel(item2);
                }
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            processed = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                ));
            }
            processed = true;
            break;
        default:
            break;
    }

    if (processed) {
        return true;
    }

    if (super.onOptionsItemSelected(item)) {
        return true;
    }

    return false;
}

@Override
public void onCreate(Bundle savedInstanceState) {
    // The order below matters: the controls stub is inflated before its buttons are looked up, and
    // the recycler view must exist before any refreshAdapter call.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio614459_activity_title);

    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        // The controls are hidden when inflating the stub yields no view.
        if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
        }
    }

    if (playButton == null) {
        playButton = this.findViewById(R.id.play);
    }
    if (playButton != null) {
        playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
        pauseButton = this.findViewById(R.id.pause);
    }
    if (pauseButton != null) {
        pauseButton.setOnClickListener(this);
    }

    ImageButton button = this.findViewById(R.id.prev);
    if (button != null) {
        button.setOnClickListener(this);
    }

    button = this.findViewById(R.id.next);
    if (button != null) {
        button.setOnClickListener(this);
    }

    button = this.findViewById(R.id.indicator_shuffle);
    if (button != null) {
        button.setOnClickListener(this);
    }

    button = this.findViewById(R.id.indicator_repeat);
    if (button != null) {
        button.setOnClickListener(this);
    }

    // Initialize recycler view
    recyclerView = this.findViewById(R.id.recycler);
    // The list rows are expected not to change the recycler's own size, so the fixed-size flag
    // applies.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // defaultColor stays -1 only until this first assignment.
    if (defaultColor == -1) {
        defaultColor = AppInfo.getNameId(this);
    }

    boolean needLoadOrExpand;

    // needLoadOrExpand starts as the saved track-info flag and also becomes true when a lookup was
    // pending; its only use is picking the age limit for loadPlaylist.
    if (savedInstanceState != null) {
        needLoadOrExpand =
                savedInstanceState.getBoolean("ShowingTrackInfo");
        showingTrackInfo = needLoadOrExpand;

        lastBadHtml = savedInstanceState.getString("LastBad7Html");

        pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        if (pendingItem != null) {
            needLoadOrExpand = true;
        }
        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
        // Restoring the title through setTrackTitle keeps statusText and the view in step.
        statusText = savedInstanceState.getString("StatusText");
        if (statusText != null) {
            setTrackTitle(statusText);
        }

        refreshAnimating =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
        refreshNeeded =
                savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        // A permission or write-settings answer may reach this new instance.
        pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
        // Restored with the type so a permission answer delivered to this new instance can finish
        // the request.
        pendingRequestTrack = savedInstanceState.getInt("PendingRequestTrack", -1);
    } else {
        needLoadOrExpand = false;
    }

    boolean fromNotification;

    Intent launchingIntent = this.getIntent();
    if (launchingIntent != null) {
        // Read on every creation, including recreations, so autoPlayTrack can act again after a
        // rotation; autoPlayPending is limited to fresh launches.
        autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
        fromNotification = launchingIntent.getBooleanExtra(
                "fromNotification", false);
    } else {
        fromNotification = false;
    }

    autoPlayPending = (savedInstanceState == null && !fromNotification);

    // When the manager is still loading or expanding from an earlier instance, no new request
    // starts; the result arrives through PlaylistManagerReceiver once onStart registers it.
    if (!Audio614459_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable = Playlist.hasExpandableTracks(
                this,
                R.array.Audio614459_track_types,
                R.array.Audio614459_track_files
        );

        if (playlistExpandable) {
            // With track info showing or being fetched the limit becomes 0; otherwise 86400000 ms
            // is 24 × 60 × 60 × 1000, one day.
            refreshNeeded = true;
            // Accept a saved playlist up to a day old, unless track info is being shown
            loadPlaylist(!showingTrackInfo && !needLoadOrExpand ? 86400000L : 0L);
        } else {
            // Build a static playlist from the track resources
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            // The static list uses the same id as expandPlaylist, so isSameAs and hasSameId
            // comparisons with the service's list can match.
            builder.id = "Audio614459/playlist_1057315_715513_614459";
            Playlist.PlaylistExpander tracks = builder.addTracks(this,
                    R.array.Audio614459_track_files,
                    R.array.Audio614459_track_titles,
                    R.array.Audio614459_track_descriptions,
                    R.array.Audio614459_track_types);
            tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
            tracks.shuffleMode = getShuffleMode();
            tracks.repeatMode = getRepeatMode();
            tracks.activityClassName = getClass().getName();
            playlist = tracks.build();
            // The static list is ready at once, so the adapter is filled here instead of waiting
            // for a broadcast.
            refreshAdapter();
        }
    } else {
        if (savedInstanceState == null) {
            // On a fresh launch the flags are computed here; after recreation they come from the
            // saved state instead.
            refreshNeeded = playlistExpandable = Playlist.hasExpandableTracks(
                    this,
                    R.array.Audio614459_track_types,
                    R.array.Audio614459_track_files
            );
        }

        // A spinner is requested when an expansion is still running; startRefreshProgress defers
        // it until the menu exists.
        if (Audio614459_PlaylistManager.isExpanding(this)) {
            startRefreshProgress();
        }
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.showContentAd(this,
            findViewById(R.id.contentAdLayout));

    // Keep track of the display rotation we started in
    WindowManager w = (WindowManager)
            getSystemService(Context.WINDOW_SERVICE);
    Display d = w.getDefaultDisplay();
    if (d != null) {
        displayRotation = d.getRotation();
    }

    // -1 takes the foreground colour from the toolbar theme until onToolbarSwatchReady supplies a
    // swatch.
    applyToolbarColors(-1);
}

/**
 * Moves the playlist's current index first, so the list and the service agree on the track. Play
 * is sent only when the adapter has an item at that position and the service is connected. The
 * service is bound with the same intent if it is not bound yet; otherwise the controls refresh.
 */
private void playTrack(int position) {
    if (playlist != null) {
        playlist.setCurrentIndex(position);
    }

    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
        item = adapter.getItem(position);
    }

    if (item != null && audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startTrackIndex = 0;
        audioService.setAutoStart(false);

        Intent playTrackIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
        );
        playTrackIntent.putExtra(
                "com.braratra.bestbirdringtone.extra.TRACK_INDEX",
                position
        );
        startService(playTrackIntent);

        // Dropping the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(
                    playTrackIntent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
            );
        } else {
            // Update the button state
            refreshControls();
        }
    }
}

@Override
protected void onPause() {
    super.onPause();

    // The scroll position, player state and current index are written on each pause, so they
    // survive the activity being killed.
    savePlaylistState();

    retainingConfig = false;
}

/**
 * Id 2 fills each section of the info dialog from the trackInfo fields, hiding sections whose text
 * is null or empty. Id 3 starts the metadata lookup for pendingItem, or removes the progress
 * dialog when there is nothing to look up.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title text instead.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted because the scroll view only knows its content
                        // height after the new text is laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    // This return skips nothing else: the description is the last section.
                    return;
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    } else if (id == 3) {
        final AudioItem trackItem = pendingItem;
        if (trackItem != null) {
            // Live streams use the stream-metadata task only for a URL other than lastBadHtml; for
            // that URL the dialog opens at once with DownloadResult.empty().
            if (trackItem.trackType.isLiveStream()) {
                if (isNewHtml(trackItem.uri)) {
                    pendingItem = trackItem;
                    ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new MetadataTask.Listener() {
                        @Override
                        public final void onMetadata(DownloadResult result) {
                            showTrackInfo(trackItem, result);
                        }
                    });
                    pendingTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{trackItem.uri});
                    return;
                }
                showTrackInfo(trackItem, DownloadResult.empty());
                return;
            }

            pendingItem = trackItem;
            // For non-stream tracks the listener ignores the download result and passes null, so
            // the dialog shows only the item's title and description.
            MetadataTask.Listener listener = new MetadataTask.Listener() {
                @Override
                public final void onMetadata(DownloadResult result) {
                    showTrackInfo(trackItem, null);
                }
            };
            // Local assets are read through an asset file descriptor. With folder "birds" and uri
            // "robin.mp3" the path becomes "birds/robin.mp3"; a null or empty folder uses the uri
            // alone.
            if (trackItem.isLocalAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                pendingTask = assetTask;
                try {
                    String path = trackItem.uri;
                    String folder = playlist.folder;
                    String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showTrackInfo(trackItem, null);
                            }
                        });
                    }
                    return;
                }
            }
            UrlMetadataTask urlTask = new UrlMetadataTask(listener);
            pendingTask = urlTask;
            urlTask.execute(new String[]{trackItem.uri});
            return;
        }
        // With no pending item the progress dialog is removed on the handler rather than inside
        // this callback.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                }
            });
        }
    }
}

@Override
protected void onRestart() {
    super.onRestart();
    // Only expandable playlists reload on restart: an EXPANDED status triggers a new expansion,
    // SAVED a load of a copy up to a day old, and any other status does nothing.
    if (playlistExpandable) {
        AdHelper.refresh();
        PlaylistStatus status = Audio614459_PlaylistManager.loadStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void setContentView() {
    setContentView(R.layout.audio_main);
}

@Override
protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Binding is requested only when neither bound nor already binding, so repeated starts do not
    // stack bindings.
    if (!serviceBound && !serviceBinding) {
        serviceBinding = true;

        Intent intent = new Intent(
                "com.braratra.bestbirdringtone.audio.action.START",
                null,
                this,
                AudioService.class
        );
        intent.putExtra(
                "com.braratra.bestbirdringtone.extra.PLAYER_TYPE",
                0
        );
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null; onStop unregisters it
    // and nulls the field, so a later onStart registers it again.
    if (audioReceiver == null) {
        IntentFilter filter = new IntentFilter(
                "com.braratra.bestbirdringtone.broadcast.STATE_CHANGED"
        );
        filter.addAction("com.braratra.bestbirdringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.braratra.bestbirdringtone.broadcast.POSITION_CHANGED");
        filter.addAction("com.braratra.bestbirdringtone.broadcast.TRACK_CHANGED");
        filter.addAction("com.braratra.bestbirdringtone.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
    }

    if (ringtoneReceiver == null) {
        IntentFilter filter = new IntentFilter(
                "com.braratra.bestbirdringtone.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.braratra.bestbirdringtone.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ringtoneReceiver = new SetRingtoneReceiver();
        if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
    }

    if (playlistReceiver == null) {
        IntentFilter filter = new IntentFilter(
                "com.braratra.bestbirdringtone.Audio614459.PlaylistManager.broadcast.PLAYLIST_LOADED"
        );
        filter.addAction(
                "com.braratra.bestbirdringtone.Audio614459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        );
        filter.addAction(
                "com.braratra.bestbirdringtone.Audio614459.PlaylistManager.broadcast.PLAYLIST_SAVED"
        );
        filter.addAction(
                "com.braratra.bestbirdringtone.Audio614459.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        );
        filter.addAction("com.braratra.bestbirdringtone.Audio614459.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    // Runs before the service connects, so the controls first show the empty state and are
    // refreshed again in onServiceConnected.
    refreshControls();
}

@Override
protected void onResume() {
    super.onResume();
}

@Override
public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is retaining state; onPause lowers the flag again.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Every key written here has a matching read in onCreate.
    if (pendingItem != null) {
        outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the info dialog shows; otherwise onCreate reads the
    // default 0.
    if (showingTrackInfo && trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
    outState.putInt("PendingRequestType", pendingRequestType);
    outState.putInt("PendingRequestTrack", pendingRequestTrack);
}

@Override
protected void onStop() {
    super.onStop();

    // Expandable playlists are saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable) {
        // Save playlist
        if (!Audio614459_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
    }

    // Cancelling with interruption lets CacheSyncTask's loop stop between items.
    if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    }

    // Unbinding while a bind is still pending is also covered, because serviceBinding alone
    // counts.
    if (serviceBound || serviceBinding) {
        unbindService(serviceConnection);
        serviceBound = false;
        serviceBinding = false;
    }
    if (audioReceiver != null) {
        broadcastManager.unregisterReceiver(audioReceiver);
        audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
        broadcastManager.unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
        broadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
    }

    // Views are dropped so onStart and later calls look them up again in the current layout.
    trackTitleView = null;
    seekBar = null;

    // The spinner stops on every stop; onCreate or onCreateOptionsMenu restart it when the manager
    // is still expanding.
    stopRefreshProgress();
}

@Override
protected void onToolbarSwatchReady(int color, int foregroundColor) {
    // A color of -1 leaves the controls' background as it was, while the foreground colour is
    // still passed on, where -1 means the theme colour.
    if (color != -1) {
        toolbarColor = color;
        LinearLayout layout = findViewById(R.id.music_controls);
        if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
        }
    }
    applyToolbarColors(foregroundColor);
}

@Override
protected void onUserLeaveHint() {
}

/**
 * Encodes the action in the group id (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
 * and the track index in the item id, which onContextItemSelected reads back. The ringtone entry
 * is left out on devices without a phone radio.
 */
@Override
public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }
}

@Override
public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    // An item id of -1 is not a track entry, so it goes straight to the superclass.
    if (index == -1) {
        return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
        case 1:
            if (ringtoneMenuEnabled) {
                // Each sound type first needs the write-settings permission; without it
                // requestWriteSettings detours through the system screen and resumes later.
                if (canWriteSettings()) {
                    requestRingtoneSet(1, index);
                } else {
                    requestWriteSettings(1, index);
                }
            }
            break;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestRingtoneSet(2, index);
                } else {
                    requestWriteSettings(2, index);
                }
            }
            break;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestRingtoneSet(3, index);
                } else {
                    requestWriteSettings(3, index);
                }
            }
            break;
        case 4:
            if (shareMenuEnabled) {
                String message = "";
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        message = getTrackLabel(selectedItem);
                        // The label normally comes back non-empty from the listening_to format, so
                        // the app-name fallback is only taken when that format yields an empty
                        // string.
                        if (message.length() == 0) {
                            message = getString(
                                    R.string.listening_to,
                                    AppInfo.getName(this, defaultColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        case 6:  // Show track information
            if (playlist != null) {
                AudioItem track_item = playlist.getItem(index);
                if (track_item != null) {
                    track_item.trackType.isLiveStream();
                    // The progress dialog's onPrepareDialog reads pendingItem to start the lookup,
                    // so it must be set before showDialog(3).
                    pendingItem = track_item;
                    showDialog(3);
                }
            }
            break;
        case 11:  // Download and autoplay
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                // Download-and-play applies only to cacheable tracks that are not live streams.
                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code, because PendingIntents whose
                    // intents differ only in extras would otherwise match an existing one, and
                    // with flags 0 that one keeps its old extras.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = selectedItem.title;
                    Intent playIntent = new Intent("com.braratra.bestbirdringtone.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.braratra.bestbirdringtone.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.braratra.bestbirdringtone.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.braratra.bestbirdringtone.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playIntent.putExtra("com.braratra.bestbirdringtone.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio614459_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.braratra.bestbirdringtone.extra.TITLE", title);
                    }
                    // The play intent carries a PendingIntent that reloads the saved playlist,
                    // together with the playlist id and the manager prefix.
                    Intent loadIntent = Audio614459_PlaylistManager.createLoadIntent(this,
                            "Audio614459_playlist.json");
                    playIntent.putExtra("com.braratra.bestbirdringtone.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // With a connected cache service the download is requested directly, otherwise
                    // through an AudioCacheService intent whose AUTOPLAY extra is true, carrying
                    // the same play PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.braratra.bestbirdringtone.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.braratra.bestbirdringtone.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.braratra.bestbirdringtone.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.braratra.bestbirdringtone.extra.AUTOPLAY_INTENT",
                                playPendingIntent);
                        startService(downloadIntent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        case 12:  // Download
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(selectedItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.braratra.bestbirdringtone.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.braratra.bestbirdringtone.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.braratra.bestbirdringtone.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; other rows are ignored.
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                audioService.startTrackIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                ));
            }
            break;
        case 17:
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                audioService.startTrackIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                ));
            }
            break;
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                // For the current track the service seeks to 0 and the stored progress is reset;
                // for another track only the cache progress is reset, which needs the cache
                // service. The list redraws only when something was reset.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.updateProgress(playlist.getUri(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    // Deletes the cached file directly when the cache service is connected,
                    // otherwise through a DELETE intent to AudioCacheService.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.braratra.bestbirdringtone.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.braratra.bestbirdringtone.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
    }

    // Every handled group returns true, even when its checks stopped it from acting.
    return true;
}
}
