/*
 * Works the music controls as a user would, and each test runs once per screen class through the
 * parameterized runner. An AndroidHost binds a real AudioService before any screen starts, so the
 * screen and the test share one service. launch, click and menu each end with host.run(), and the
 * assertions then read both the service and the views to check that the screen mirrors it. Shuffle
 * and repeat modes are also read back from the shared preferences they are saved to.
 */
package com.braratra.bestbirdringtone;

import static com.braratra.bestbirdringtone.AndroidHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The music controls of both screens as a user works them, with the real AudioService bound and
 * AndroidHost in Android's part.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MusicControlsTest {
    /**
     * The name pattern labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio614459.class}, {Audio614566.class}});
    }

    private final Class<? extends Activity> screenClass;
    private final AndroidHost host = new AndroidHost();
    private final Application app = host.app;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private MediaPlayer player;

    public MusicControlsTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() {
        // Tracks last 5000 ms; the time test expects a total of "0:05" and the seek-bar drag aims
        // at about half of it.
        AndroidHost.mediaLasts(5000);
        // Holds the latest MediaPlayer so theTrackTitleShowsThePlayersError can raise an error on
        // the player that is playing.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        service = host.bindAudioService();
    }

    /**
     * An Integer value becomes an int extra, any other non-null value is cast to Boolean, and null
     * adds nothing; a String here would throw ClassCastException.
     */
    private void launch(String extra, Object value) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, screenClass);
        if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        } else if (value != null) {
            intent.putExtra(extra, (Boolean) value);
        }
        // setup() carries the screen through create, start and resume before host.run() lets the
        // service respond.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * isSameTrack is used for the service's item, while the adapter must hold the very object in
     * the service's playlist, which shows the list is built from that playlist; pause is shown and
     * play hidden.
     */
    private void assertPlaying(int index) {
        assertTrue(service.isPlaying());
        assertTrue(service.getPlaylist().getItem(index).isSameTrack(service.getCurrentItem()));
        assertSame(((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(index),
                service.getPlaylist().getItem(index));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    /**
     * The rows are the children of the recycler's first child.
     */
    private ViewGroup rows() {
        return (ViewGroup) ((ViewGroup) view(R.id.recycler)).getChildAt(0);
    }

    private String rowTitle(int index) {
        return ((TextView) rows().getChildAt(index).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * Mode 0 opens the screens' private preferences file, where the modes are saved under
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private String savedMode(String key) {
        return app.getSharedPreferences("com.braratra.bestbirdringtone.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void aFreshLaunchPlaysTheFirstTrackOnce() {
        launch(null, null);
        assertPlaying(0);
        assertEquals(service.getCurrentItem().title, text(R.id.track_title));
        // host.actions lists the actions started on AudioService; a single PLAY, both now and
        // after stop and restart, shows the screen does not resend it.
        assertEquals(Arrays.asList("PLAY"), host.actions(AudioService.class));

        controller.pause().stop();
        controller.restart().resume();
        host.run();
        assertEquals(Arrays.asList("PLAY"), host.actions(AudioService.class));
        assertPlaying(0);

        // Closed, then launched afresh while a track plays: that track plays on.
        click(R.id.next);
        controller.pause().stop().destroy();
        launch(null, null);
        assertPlaying(1);
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        launch("AutoPlayTrack", 1);
        assertPlaying(1);
    }

    @Test
    public void opensFromTheNotificationIdleWithNoTrack() {
        // Opened from the notification, the screen starts nothing: the service stays stopped and
        // the title shows no_track.
        launch("fromNotification", true);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void tappingARowPlaysIt() {
        launch(null, null);
        rows().getChildAt(2).performClick();
        host.run();
        assertPlaying(2);
    }

    @Test
    public void pauseAndPlaySwapAndResumeWhereItPaused() {
        launch(null, null);
        // Pausing at 1000 ms and playing again must resume at or past 1000, not at 0.
        idle(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());

        click(R.id.play);
        assertPlaying(0);
        assertTrue(service.getCurrentPosition() >= 1000);
    }

    @Test
    public void theCurrentTimeBlinksWhilePaused() {
        launch(null, null);
        click(R.id.pause);
        // The current time alternates in half-second phases: hidden after 500 ms, shown again
        // after another 500.
        idle(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheService() {
        launch(null, null);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void nextAndPreviousMoveOnlyTheListWhileAnotherPlaylistIsPlaying() {
        launch("fromNotification", true);
        // A playlist with no tracks stands in as the one the service holds instead of the screen's
        // list.
        Playlist other = new Playlist.PlaylistExpander(app).build();
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue(rows().getChildAt(0).isActivated());
        // No action reaches the service and it keeps the other playlist; only the list's highlight
        // moves, ending on the first row.
        assertEquals(new ArrayList<String>(), host.actions(AudioService.class));
        assertSame(other, service.getPlaylist());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch(null, null);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Drag at mid-height from x=0 to half the width; on a 5000 ms track that aims near 2500
        // ms, and the test accepts 1500 to 3500.
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, seekBar.getWidth() / 2f, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f, y, 0));
        idle(0);
        int position = service.getCurrentPosition();
        assertTrue(position + " ms", position > 1500 && position < 3500);
        // The label must match TimeFormatter's text for the same position.
        assertEquals(TimeFormatter.format(position), text(R.id.time_current));
    }

    @Test
    public void theTimeAndSeekBarFollowPlaybackEachSecond() {
        launch(null, null);
        // At 2100 ms the labels read "0:02" of "0:05", and the bar's progress lies between 2000
        // and 2100.
        idle(2100);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        int progress = ((SeekBar) view(R.id.seekbar)).getProgress();
        assertTrue(progress + " ms", progress >= 2000 && progress <= 2100);
    }

    @Test
    public void theShuffleButtonTogglesAndPersistsShuffle() {
        launch(null, null);
        // The tint before any toggle is taken as the off look.
        ColorFilter off = ((ImageView) view(R.id.indicator_shuffle)).getColorFilter();
        // This seed moves a row on both screens, so a list left in the old order shows.
        ReflectionHelpers.setStaticField(Playlist.class, "shuffleRandom", new Random(1));
        // Turning shuffle on shows a toast, saves "SHUFFLE", sets the service's mode and changes
        // the tint.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", savedMode("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(off, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter();
        // Each row must show the adapter item at the same position, and only the row of the
        // playing track is activated.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            assertEquals(adapter.getItem(i).title, rowTitle(i));
            assertEquals(adapter.getItem(i).isSameTrack(service.getCurrentItem()), rows().getChildAt(i).isActivated());
        }
        // Tapping row 1 must play the track that row shows, so the list's order and the service's
        // order agree.
        rows().getChildAt(1).performClick();
        host.run();
        assertEquals(rowTitle(1), service.getCurrentItem().title);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", savedMode("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(off, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void theRepeatButtonCyclesAndPersistsTheRepeatMode() {
        launch(null, null);
        ColorFilter off = ((ImageView) view(R.id.indicator_repeat)).getColorFilter();
        // Starting from OFF, each press moves ONE_TRACK, ALL_TRACKS, OFF; the tint matches the off
        // look only on the third press.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), savedMode("REPEAT_MODE"));
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(i == 2, off.equals(((ImageView) view(R.id.indicator_repeat)).getColorFilter()));
        }
    }

    @Test
    public void theShuffleAndRepeatSubmenusSetAndPersistTheModes() {
        launch(null, null);
        // The menu items set the same modes as the buttons and save them the same way; turning
        // both off again is checked on the service alone.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", savedMode("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("ALL_TRACKS", savedMode("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void theStopMenuItemStops() {
        launch(null, null);
        // Stop leaves the play button shown and the title at no_track.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        launch(null, null);
        // The toast asserted is no_current_track, although the fresh launch has a track playing.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTrackTitleShowsThePlayersError() {
        launch(null, null);
        // The error is raised on the player of the track that plays, and the title must then read
        // "Unable to play " with that track's title.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(0);
        assertEquals("Unable to play " + service.getCurrentItem().title, text(R.id.track_title));
    }
}
