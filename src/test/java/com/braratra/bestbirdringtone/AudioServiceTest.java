/*
 * Drives AudioService directly through onStartCommand with the intents the screens build, then
 * checks its playback state, the playlist cursor and the broadcasts it sends. setUp fixes every
 * media file at 1000 ms, keeps hold of each MediaPlayer the service creates so a test can raise an
 * error on it, records position and error broadcasts in order, and hands the service a three-track
 * playlist before any PLAY. Each send runs its queued work with idle(0), so assertions see the
 * result, and idle(1000) carries the playing track to its end.
 */
package com.braratra.bestbirdringtone;

import static com.braratra.bestbirdringtone.AndroidHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * AudioService's rules, driven with the intents the screens send: the end of a track under each
 * repeat mode, the shuffled order, previous at the first track, seeking, errors, and a PLAY for a
 * playlist the service does not hold.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;
    /**
     * The most recently created MediaPlayer; the create listener overwrites it whenever the
     * service opens a new track.
     */
    private MediaPlayer player;

    @Before
    public void setUp() {
        // Every track reports 1000 ms, so idle(1000) ends the current track and the seek test can
        // expect a duration of 1000.
        AndroidHost.mediaLasts(1000);
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        AndroidHost.receive(broadcasts::add, "", AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_ERROR);
        // The service is created but neither bound nor started, which is why send calls
        // onStartCommand itself.
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = birds("test/birds");
        // The playlist must be set first; PLAY intents without a playlist id act on it.
        service.setPlaylist(playlist);
    }

    /**
     * Each call builds a new Playlist from the same resource arrays, so the shuffle test gets a
     * separate object holding the same three tracks, and another id gives a playlist the service
     * does not hold.
     */
    private Playlist birds(String id) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.id = id;
        return builder.addTracks(app, R.array.Audio614459_track_files, R.array.Audio614459_track_titles,
                R.array.Audio614459_track_descriptions, R.array.Audio614459_track_types).build();
    }

    /**
     * A trackIndex of -1 leaves the extra out, as NEXT, PREVIOUS and PAUSE intents do.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex != -1) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    /**
     * The service state, the identity of the current item and the playlist's own cursor must all
     * agree.
     */
    private void assertPlaying(Playlist list, int index) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertSame(list.getItem(index), service.getCurrentItem());
        assertEquals(index, list.getCurrentIndex());
    }

    @Test
    public void theEndOfATrackAdvancesAndTheRepeatModeRulesTheEndOfTheList() {
        // Trace: PLAY 1, and at 1000 ms track 1 ends and track 2 starts. ONE_TRACK replays track
        // 2, ALL_TRACKS wraps to 0, and OFF stops after the last track.
        send(AudioService.ACTION_PLAY, 1);
        idle(1000);
        assertPlaying(playlist, 2);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(1000);
        assertPlaying(playlist, 2);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(1000);
        assertPlaying(playlist, 0);

        send(AudioService.ACTION_PLAY, 2);
        // Set after PLAY 2 and before its end, so the end of the last track is met under OFF; a
        // stopped service reports null text and -1 for position and duration.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(1000);
        assertTrue(service.isStopped());
        assertNull(service.getNowPlayingText());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextFollowsTheShuffledOrderOfAPlaylistHandedOverWhilePlaying() {
        send(AudioService.ACTION_PLAY, 0);
        AudioItem playing = service.getCurrentItem();
        Playlist shuffled = birds("test/birds");
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        int at = shuffled.indexOf(playing);
        // The copy's own cursor is elsewhere; the service counts from the track that plays.
        shuffled.setCurrentIndex((at + 2) % 3);
        service.setPlaylist(shuffled);

        send(AudioService.ACTION_NEXT, -1);

        assertPlaying(shuffled, (at + 1) % 3);
        // The shuffle mode comes from the handed-over playlist.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void previousAtTheFirstTrackRestartsItAndWrapsWithRepeatAll() {
        send(AudioService.ACTION_PLAY, 0);
        // PREVIOUS at 600 ms into the first track restarts it at 0 under the default repeat mode;
        // under ALL_TRACKS it wraps to the last track, index 2.
        idle(600);
        assertEquals(600, service.getCurrentPosition());

        send(AudioService.ACTION_PREVIOUS, -1);
        assertPlaying(playlist, 0);
        assertEquals(0, service.getCurrentPosition());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(AudioService.ACTION_PREVIOUS, -1);
        assertPlaying(playlist, 2);
    }

    @Test
    public void whilePlayingAnOngoingNotificationOpensThePlaylistsScreen() {
        // The notification's content intent must open this class with fromNotification set; a
        // PAUSE must leave the foreground.
        playlist.activityClassName = Audio614459.class.getName();
        send(AudioService.ACTION_PLAY, 0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio614459.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        send(AudioService.ACTION_PAUSE, -1);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void seekMovesThePositionAndReportsIt() {
        send(AudioService.ACTION_PLAY, 0);
        service.seekTo(700);
        // idle(0) lets the seek finish, so the position-changed broadcast is the last one recorded
        // and carries 700.
        idle(0);

        assertEquals(700, service.getCurrentPosition());
        assertEquals(1000, service.getDuration());
        Intent moved = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_POSITION_CHANGED, moved.getAction());
        assertEquals(700, moved.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
    }

    @Test
    public void aPlayerErrorOrATrackThatCannotOpenStopsWithAnErrorMessage() {
        send(AudioService.ACTION_PLAY, 0);
        // The error is raised on the player the service created, and its message is the first
        // broadcast recorded, naming track 0.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Chirp",
                broadcasts.get(0).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

        // Pointing the folder at a name that does not exist leaves track 1 unable to open, so PLAY
        // stops with a second error broadcast.
        playlist.folder = "missing";
        send(AudioService.ACTION_PLAY, 1);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Trill",
                broadcasts.get(1).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void aPlayForAnotherPlaylistAsksForItAndPlaysTheTrackOnceItIsLoaded() throws Exception {
        Intent load = Audio614459_PlaylistManager.createLoadIntent(app, "Audio614459_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "test/other")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, RequestCodes.next(), load, 0));
        // The service does not hold "test/other", so it fires the load PendingIntent and stays
        // stopped, keeping track index 2 for later.
        service.onStartCommand(play, 0, 1);

        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        assertEquals(load.getComponent(), sent.getComponent());
        assertTrue(service.isStopped());

        Playlist other = birds("test/other");
        // onPlaylistLoaded runs on another thread; after join, idle(0) runs the work it leaves for
        // the main looper, and only then does the service adopt the playlist and play index 2.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(other));
        worker.start();
        worker.join();
        idle(0);

        assertSame(other, service.getPlaylist());
        assertPlaying(other, 2);
    }
}
