/*
 * Drives the Audio614566 screen through its lifecycle with AndroidHost, checking which playlist
 * manager actions each step triggers and what the screen shows. runManager clears the delivered
 * list, drains every started intent, delivers only the manager's and returns the manager's actions
 * in order. The second test uses host.run instead, so the player service also gets its intents.
 */
package com.braratra.bestbirdringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/**
 * Audio614566, whose last track is an M3U playlist: the first start expands it and saves it, the
 * next start loads the saved file. The screen's playlist manager intents are handed to the manager
 * as its worker thread would; the other services only record theirs.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio614566StartTest {

    private final AndroidHost host = new AndroidHost();
    private final Application app = host.app;

    private List<String> runManager() {
        host.delivered.clear();
        // Intents for other components are taken off the queue and dropped, so they do not show up
        // in a later run.
        for (Intent intent; (intent = host.next()) != null; ) {
            if (intent.getComponent().getClassName().equals(Audio614566_PlaylistManager.class.getName())) {
                host.deliver(intent);
            }
        }
        return host.actions(Audio614566_PlaylistManager.class);
    }

    private static void assertExpandedRows(Audio614566 activity) {
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // The expanded list has four rows, and the shared playlist must belong to this screen's
        // class.
        assertEquals(4, adapter.getItemCount());
        assertEquals(Audio614566.class.getName(), Audio614566_PlaylistManager.getSharedPlaylist().activityClassName);
        assertEquals("sounds/dawn1.ogg", ((AudioItem) ((PlaylistAdapter) adapter).getItem(2)).uri);
        assertEquals("Evening Song", ((AudioItem) ((PlaylistAdapter) adapter).getItem(3)).title);
    }

    @Test
    public void firstStartExpandsAndSavesRefreshStopRestartAndNextStartReuseTheFile() {
        // Binding first means AudioService exists and its binder is ready when the screen binds
        // during setup.
        host.bindAudioService();

        ActivityController<Audio614566> first = Robolectric.buildActivity(Audio614566.class).setup();
        // On the first start the manager loads and then expands; the SAVED status and the file
        // show that the expansion also saved the result.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager());
        assertEquals(PlaylistStatus.SAVED, Audio614566_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("Audio614566_playlist.json").exists());
        assertExpandedRows(first.get());

        MenuItem refresh = shadowOf(first.get()).getOptionsMenu().findItem(R.id.refresh);
        first.get().onOptionsItemSelected(refresh);
        // While the expansion is pending, the refresh item shows a progress bar; once the manager
        // has run, the action view is cleared.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertEquals(Arrays.asList("EXPAND"), runManager());
        assertNull(refresh.getActionView());

        first.pause().stop();
        // Stopping the screen asks the manager to save.
        assertEquals(Arrays.asList("SAVE"), runManager());
        first.restart().start().resume();
        // A restart reloads and saves again, and the screen still shows the expanded rows.
        assertEquals(Arrays.asList("LOAD", "SAVE"), runManager());
        assertExpandedRows(first.get());
        first.pause().stop().destroy();
        assertEquals(Arrays.asList("SAVE"), runManager());

        ActivityController<Audio614566> second = Robolectric.buildActivity(Audio614566.class).setup();
        // A new activity reuses the saved file: it loads and saves but does not expand.
        assertEquals(Arrays.asList("LOAD", "SAVE"), runManager());
        assertEquals(PlaylistStatus.SAVED, Audio614566_PlaylistManager.readStatus(app));
        assertExpandedRows(second.get());
    }

    @Test
    public void refreshWhileATrackPlaysKeepsItCurrentAndPauseThenPlayResumesIt() {
        // Every track lasts five seconds, so a track started here is still playing after the
        // one-second idle below.
        AndroidHost.mediaLasts(5000);
        AudioService service = host.bindAudioService();
        Audio614566 screen = Robolectric.buildActivity(Audio614566.class).setup().get();
        // host.run delivers every started intent, the player service's included, not only the
        // manager's.
        host.run();
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        rows.getChildAt(3).performClick();
        host.run();
        // One second of playback passes here, which the position check at the end relies on.
        AndroidHost.idle(1000);

        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        host.run();
        assertEquals("Evening Song", service.getPlaylist().getItem(service.getPlaylist().getCurrentIndex()).title);
        // The row stays activated after the refresh, so the screen still marks the playing track.
        assertTrue(rows.getChildAt(3).isActivated());

        screen.findViewById(R.id.pause).performClick();
        host.run();
        screen.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Evening Song", service.getCurrentItem().title);
        // A position of at least 1000 ms shows that play resumed from where it was paused rather
        // than from 0.
        assertTrue(service.getCurrentPosition() >= 1000);
    }
}
