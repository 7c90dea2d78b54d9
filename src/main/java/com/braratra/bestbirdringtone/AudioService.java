/*
 * Plays one playlist's tracks through a single MediaPlayer and keeps the screens informed by local
 * broadcast. Start commands and MediaPlayer callbacks all arrive on the main thread and drive one
 * state machine. playTrack opens a track and sets Preparing, and onPrepared moves it to Playing.
 * onCompletion advances through the Playlist, while fail and stop release the player and end at
 * Stopped. setState is the single place that mirrors the state into the held Playlist, shows or
 * removes the foreground notification and broadcasts STATE_CHANGED. Playlists loaded on other
 * threads come in through the static instance and are handed to the main thread before they touch
 * any of this state.
 */
package com.braratra.bestbirdringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer: a bundled track from the app's assets, a remote
 * track or a stream by its URL. The screens bind to it (START) and start it with the PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS actions; it reports back with local broadcasts. While a track plays it
 * shows an ongoing notification that opens the playlist's screen.
 *
 * The getters are read from the screens' background tasks too, so the state behind them is
 * volatile.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names are sent in the STATE extra, where the screens read them back with valueOf.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Start-command actions. onStartCommand ignores any other action, and the get...Action methods
     * hand these same strings to callers.
     */
    static final String ACTION_PLAY = "com.braratra.bestbirdringtone.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.braratra.bestbirdringtone.audio.action.PAUSE";
    static final String ACTION_STOP = "com.braratra.bestbirdringtone.audio.action.STOP";
    static final String ACTION_NEXT = "com.braratra.bestbirdringtone.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.braratra.bestbirdringtone.audio.action.PREVIOUS";

    /**
     * TRACK_INDEX, PLAYLIST_ID and PLAYLIST_LOAD_INTENT are read from a PLAY intent; the other
     * keys are written into outgoing broadcasts.
     */
    static final String EXTRA_TRACK_INDEX = "com.braratra.bestbirdringtone.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.braratra.bestbirdringtone.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.braratra.bestbirdringtone.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.braratra.bestbirdringtone.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.braratra.bestbirdringtone.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.braratra.bestbirdringtone.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.braratra.bestbirdringtone.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.braratra.bestbirdringtone.extra.ERROR_MESSAGE";

    /**
     * newBroadcast adds CATEGORY_DEFAULT to each of these, so a receiver's filter must list that
     * category as well as the action to match.
     */
    static final String BROADCAST_STATE_CHANGED = "com.braratra.bestbirdringtone.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.braratra.bestbirdringtone.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.braratra.bestbirdringtone.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.braratra.bestbirdringtone.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.braratra.bestbirdringtone.broadcast.ERROR";

    /**
     * Channel id used on Android O and later, and the one id under which the foreground
     * notification is posted and replaced.
     */
    private static final String CHANNEL_PLAYBACK = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist managers' static calls; null while none runs.
     */
    private static volatile AudioService instance;

    /**
     * The track that a pending start plays once its playlist arrives (see setAutoStart).
     */
    public volatile int startTrackIndex;
    /**
     * Set by a PLAY for a playlist this service does not hold: the playlist is asked for and
     * startTrackIndex plays when onPlaylistLoaded brings it. setAutoStart(false) drops the request.
     */
    private volatile boolean autoStart;
    /**
     * Id of the playlist a pending PLAY waits for; adoptPlaylist compares each loaded playlist
     * against it.
     */
    private volatile String pendingPlaylistId;
    /**
     * Taken from the PLAY that set up the pending start and only sent by requestPendingPlaylist;
     * both run on the main thread.
     */
    private PendingIntent pendingLoadIntent;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    /**
     * Main-thread handler that onPlaylistLoaded uses to move worker-thread playlists onto the
     * thread that owns the player.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced for every track; null before the first track and after releasePlayer. The callbacks
     * compare against this field to ignore any other MediaPlayer.
     */
    private MediaPlayer player;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    /**
     * Mirrored into playlist.playerState by setState and adoptPlaylist; change it through setState
     * so the notification and the broadcasts follow.
     */
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by onPrepared and cleared by releasePlayer; it gates every call that needs a prepared
     * player: position, duration, seek and resume.
     */
    private volatile boolean prepared;
    /**
     * Fixed per track in playTrack and not cleared by a stop, which is why isStreaming also checks
     * the state.
     */
    private volatile boolean streaming;
    private volatile String nowPlayingText;
    /**
     * The repeat mode used while no playlist is held; a playlist carries its own.
     */
    private volatile Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * Called by a playlist manager on its worker thread with a playlist it loaded. A pending start
     * for this playlist plays it; a playlist with the id and tracks of the held one replaces it,
     * keeping the track that plays current.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Reads the static field once, so the null check and the post use the same service.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // adoptPlaylist touches the playlist, the player and the state, so it runs on the main
            // thread like the commands and the player callbacks.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(loaded);
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with a playlist it expanded, which is taken
     * as a loaded one.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published last, once handler and broadcaster are set, because onPlaylistLoaded uses the
        // handler as soon as it sees an instance.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does no work.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated to resume
        // playback.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only if it still points here, so a newer instance is not
        // forgotten.
        if (instance == this) {
            instance = null;
        }
        // Frees the player without any broadcast; the screens learn of a stop only through stop or
        // fail.
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the track comes over the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        // streaming keeps its value after a stop, so the state check is what makes a stopped
        // service report false.
        return streaming && state != PlaybackState.Stopped;
    }

    /**
     * True once the track is prepared, so its duration and position are known.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The track last started, or null.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The position in ms, or -1 when unknown.
     */
    public int getCurrentPosition() {
        // player is not volatile; copying it once keeps the null check and the call on the same
        // object.
        MediaPlayer mp = player;
        return prepared && mp != null ? mp.getCurrentPosition() : -1;
    }

    /**
     * The duration in ms, or -1 when unknown.
     */
    public int getDuration() {
        MediaPlayer mp = player;
        return prepared && mp != null ? mp.getDuration() : -1;
    }

    public void seekTo(int millis) {
        MediaPlayer mp = player;
        // Before onPrepared a seek is dropped and no POSITION_CHANGED goes out.
        if (prepared && mp != null) {
            mp.seekTo(millis);
            // The broadcast carries the requested position, not one read back from the player.
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The title of the track that plays (its URI when it has none); a stop clears it, an error
     * keeps it.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Null leaves the service without a playlist; a track that plays goes on to its end. A playlist
     * with no current index that holds the service's track takes that track as its current one.
     */
    public void setPlaylist(Playlist playlist) {
        // Only a playlist without a cursor is touched. Example: if the current track sits at
        // position 3, index -1 becomes setCurrentIndex(3), while a playlist already at 5 keeps 5.
        int index = playlist != null && playlist.getCurrentIndex() == -1 ? playlist.indexOf(currentItem) : -1;
        if (index != -1) {
            playlist.setCurrentIndex(index);
        }
        // Published after its cursor is set, so a thread reading the volatile field sees the
        // adjusted index.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored here too, so the mode still answers getRepeatMode while no playlist is held;
        // setPlaylist does not copy it into a new playlist.
        repeatMode = mode;
        Playlist pl = playlist;
        if (pl != null) {
            pl.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist pl = playlist;
        return pl != null ? pl.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist pl = playlist;
        // Without a playlist the shuffle mode is always reported as SEQUENTIAL; the service has no
        // field of its own for it.
        return pl != null ? pl.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * TRACK_INDEX of the playlist held, or of the playlist PLAYLIST_ID names when that is another
     * one. -1 plays the first track. The track already paused, preparing or playing is resumed,
     * not restarted.
     */
    private void play(Intent intent) {
        // -1 means the intent gave no index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist pl = playlist;
        // A PLAY for another playlist, or any PLAY with an id while none is held, does not play
        // now. It records what to play and asks for the playlist, and adoptPlaylist finishes the
        // start when that playlist arrives.
        if (playlistId != null && (pl == null || !playlistId.equals(pl.id))) {
            pendingPlaylistId = playlistId;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The raw index is kept; -1 becomes track 0 only in adoptPlaylist.
            startTrackIndex = index;
            autoStart = true;
            requestPendingPlaylist();
            return;
        }
        // Without an id and without a held playlist there is nothing to play, so the command is
        // dropped.
        if (pl == null) {
            return;
        }
        if (index == -1) {
            index = 0;
        }
        AudioItem item = pl.getItem(index);
        // The same track while not stopped only moves the cursor: Playing or Preparing carry on
        // untouched, and Paused resumes. Example: PLAY with index 2 while track 2 is paused
        // resumes from the pause point instead of reopening the file.
        if (state != PlaybackState.Stopped && item != null && AudioItem.isSameItem(item, currentItem)) {
            pl.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        // Anything else, including a stopped service, goes to playTrack, which does nothing when
        // getItem gives no item.
        playTrack(index);
    }

    /**
     * Sends the load request a PLAY brought along for the playlist it waits for.
     */
    private void requestPendingPlaylist() {
        PendingIntent loadIntent = pendingLoadIntent;
        if (loadIntent != null) {
            try {
                // Fired without waiting; the playlist comes back later through onPlaylistLoaded.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    private void adoptPlaylist(Playlist loaded) {
        // A pending start wins: the loaded playlist replaces the held one whatever it contains,
        // and the waiting index is played.
        if (autoStart && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoStart = false;
            pendingPlaylistId = null;
            playlist = loaded;
            // Example: startTrackIndex -1 plays track 0, and 4 plays track 4.
            playTrack(startTrackIndex == -1 ? 0 : startTrackIndex);
            return;
        }
        Playlist pl = playlist;
        // Otherwise the loaded copy replaces the held one only when it is a different object with
        // the same id and the same tracks. Anything else is ignored, so a late load for another
        // playlist cannot switch what plays.
        if (pl != null && pl != loaded && pl.hasSameId(loaded) && pl.isSameAs(loaded)) {
            int index = loaded.indexOf(currentItem);
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            // Set directly rather than through setState, so the new copy shows the current state
            // in its rows without a new STATE_CHANGED.
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    /**
     * Opens the track and prepares it; onPrepared starts it. A track that cannot be opened ends in
     * an ERROR broadcast.
     */
    private void playTrack(int index) {
        Playlist pl = playlist;
        AudioItem item = pl != null ? pl.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released first, so two tracks never play together and prepared is
        // reset before the new source is opened.
        releasePlayer();
        pl.setCurrentIndex(index);
        currentItem = item;
        // Example: a null or empty title falls back to the URI.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Anything not in the app's assets counts as streaming, remote files included.
        streaming = !item.isLocalAsset();

        player = new MediaPlayer();
        // MediaPlayer needs the stream type before preparing, so it is set on the fresh player.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocalAsset()) {
                String folder = pl.folder;
                // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or empty
                // folder uses the uri alone.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    // The offset and length select the asset inside the package file. MediaPlayer
                    // allows the descriptor to be closed once setDataSource returns, so the
                    // finally closes it at once.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Screens get TRACK_CHANGED, then the new title, then Preparing, all before
            // prepareAsync starts.
            broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            sendNowPlayingText();
            setState(PlaybackState.Preparing);
            // Asynchronous, so remote sources do not block the main thread; the outcome comes back
            // as onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a callback from any player other than the current one.
        if (mp != player) {
            return;
        }
        // Set before the state check, so a track paused while preparing can later resume from its
        // start.
        prepared = true;
        // A pause while preparing leaves the track paused at its start.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The end of a track moves on as the playlist's repeat mode says; at the end of the list
     * without a repeat playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        Playlist pl = playlist;
        int index = -1;
        if (pl != null) {
            keepCurrentItemCurrent(pl);
            index = pl.next(Playlist.AdvanceMode.AUTOMATIC);
        }
        // -1 from the playlist, or having no playlist at all, ends playback through stop, which
        // also stops the service.
        if (index != -1) {
            playTrack(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // An error from a superseded player is swallowed and does not affect the current track.
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void resume() {
        // When not yet prepared, switching back to Preparing lets onPrepared start the track once
        // it is ready.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        // Only a playing or preparing track can be paused; in Paused or Stopped a PAUSE does
        // nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Unlike fail, a stop drops the title, and the NOW_PLAYING_TEXT broadcast below sends the
        // null.
        nowPlayingText = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        // stopSelf ends the service only once no client is bound, so bound screens keep it alive
        // in Stopped.
        stopSelf();
    }

    /**
     * Next plays the following track, wrapping with ALL_TRACKS; after the last track otherwise
     * nothing changes.
     */
    private void next() {
        Playlist pl = playlist;
        if (pl != null) {
            keepCurrentItemCurrent(pl);
            int index = pl.next(Playlist.AdvanceMode.MANUAL);
            // -1 leaves the current track as it is.
            if (index != -1) {
                playTrack(index);
            }
        }
    }

    /**
     * Previous plays the track before, wrapping with ALL_TRACKS; at the first track otherwise that
     * track starts again from its beginning.
     */
    private void previous() {
        Playlist pl = playlist;
        if (pl != null) {
            keepCurrentItemCurrent(pl);
            int index = pl.previous();
            if (index != -1) {
                playTrack(index);
            } else {
                // seekTo does nothing until the track is prepared, so this restart has an effect
                // only once the track has started.
                seekTo(0);
            }
        }
    }

    /**
     * The playlist handed over may have its cursor elsewhere; moves are counted from the track that
     * plays.
     */
    private void keepCurrentItemCurrent(Playlist pl) {
        // After a stop the cursor stays where it was set, even though currentItem still names the
        // last track played.
        if (state != PlaybackState.Stopped) {
            int index = pl.indexOf(currentItem);
            if (index != -1) {
                pl.setCurrentIndex(index);
            }
        }
    }

    /**
     * Stops, then reports the error, so the screens keep the message as the title.
     */
    private void fail() {
        // Built before anything is released, from the title of the track that failed.
        String message = getString(R.string.unable_to_play_track, nowPlayingText);
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
        // Like stop, except that the title is kept and the ERROR broadcast follows the Stopped
        // state.
        stopSelf();
    }

    private void releasePlayer() {
        // Cleared first, so the getters report -1 from here on.
        prepared = false;
        if (player != null) {
            // Released rather than reset; playTrack creates a fresh player for every track.
            player.release();
            player = null;
        }
    }

    /**
     * The playlist carries the state too, so the rows draw it. The notification shows only while a
     * track plays (it stays between tracks).
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist pl = playlist;
        if (pl != null) {
            // The playlist copy gets no broadcast of its own; STATE_CHANGED below covers it.
            pl.playerState = newState;
        }
        // Example: going from Playing to Preparing for the next track keeps the notification,
        // while Paused or Stopped removes it.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        // The constant's name is the value sent, so renaming a PlaybackState constant changes what
        // the screens receive.
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcaster.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The ongoing notification; a tap opens the playlist's screen with fromNotification set, so
     * that screen does not autoplay.
     */
    private Notification buildNotification() {
        Notification.Builder builder;
        // Channels exist only from Android O on; creating the same channel again just updates it,
        // so it is done on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_PLAYBACK,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_PLAYBACK);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        Playlist pl = playlist;
        // Without a playlist, or a screen class in it, the notification has no tap action.
        if (pl != null && pl.activityClassName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, pl.activityClassName);
            intent.putExtra("fromNotification", true);
            // Request code 0 and no flags: an equal PendingIntent that already exists is reused,
            // and extras are not part of that comparison.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }
}
