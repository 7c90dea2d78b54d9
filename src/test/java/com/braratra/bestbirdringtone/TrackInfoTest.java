/*
 * Drives the track-info flow on the screens: a context-menu pick opens a progress dialog and
 * starts an AsyncTask lookup, whose result opens the track-info dialog, whose sections are then
 * read back. A local HttpServer plays the stream's status page; page, hold and served are shared
 * between the test thread and the server thread. The hold latch lets a test cancel or rotate while
 * the lookup is still waiting. The last test instead calls each screen's callback classes directly
 * and checks the fields and dialog they fill.
 */
package com.braratra.bestbirdringtone;

import static com.braratra.bestbirdringtone.AndroidHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Track info as the user reaches it: context menu, progress dialog (3), lookup, track-info dialog
 * (2). A live stream's status page is served by the test itself on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Titles and stats are compared with text joined by the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;
    /**
     * Read on the server thread; null makes the server answer 500 with "error".
     */
    private volatile String page;
    /**
     * When set, the server waits up to 5 seconds for countDown before answering, keeping a lookup
     * pending.
     */
    private volatile CountDownLatch hold;
    /**
     * Counted down once after the first request of any outcome, so a test can wait until the
     * server has answered.
     */
    private final CountDownLatch served = new CountDownLatch(1);

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                if (hold != null) {
                    // After a 5 second timeout the server answers anyway, so a test that never
                    // counts down does not hang the server.
                    hold.await(5, TimeUnit.SECONDS);
                }
                byte[] body = (page != null ? page : "error").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(page != null ? 200 : 500, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // An interrupted wait closes the exchange without any response.
                exchange.close();
            } finally {
                served.countDown();
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String streamUrl() {
        // The base URL of the stream; the server has a handler only for /7.html, so other paths
        // get HttpServer's default error answer.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static <T extends Activity> T start(Class<T> screen) {
        return launch(screen, null).get();
    }

    /** The screen binds AudioService, which Android creates and hands over. */
    private static <T extends Activity> ActivityController<T> launch(Class<T> screen, Bundle state) {
        new AndroidHost().bindAudioService();
        // A saved Bundle is passed through setup so the new screen restores from it, as after
        // rotation.
        return state == null ? Robolectric.buildActivity(screen).setup()
                : Robolectric.buildActivity(screen).setup(state);
    }

    /** A rotation: the screen is stopped, saves its state and is replaced by a new one. */
    private static <T extends Activity> ActivityController<T> rotate(ActivityController<T> old) {
        Bundle state = new Bundle();
        // Pause, stop, save and destroy in this order, as Android tears a screen down on rotation;
        // the saved state then starts a new instance.
        old.pause().stop().saveInstanceState(state).destroy();
        return launch((Class<T>) old.get().getClass(), state);
    }

    private static String stats(String status, int listeners, int unique, int peak, int max,
            int bitrate) {
        // E.g. stats("online", 12, 9, 40, 100, 128) is expected for the page
        // "12,1,40,100,9,128,...", and the DownloadResult (3, 0, 5, 10, 2, 96, "") gives
        // stats("offline", 3, 2, 5, 10, 96).
        return "Status: " + status + NL + "Listeners: " + listeners + " (" + unique + " unique)" + NL
                + "Peak listeners: " + peak + NL + "Max listeners: " + max + NL
                + "Bitrate: " + bitrate + " kbps";
    }

    /**
     * The playlist reaches the screen as the playlist manager hands it over: through the
     * manager's shared playlist and its PLAYLIST_LOADED broadcast.
     */
    private static void loadPlaylist(Activity screen, String[] files, String[] types) {
        // Files and types are given per test; the titles "Radio", "Song" and descriptions "Live
        // birds", "A song" are fixed in that order.
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test")
                .expand(files, new String[] {"Radio", "Song"},
                        new String[] {"Live birds", "A song"}, types).build();
        String name = screen.getClass().getSimpleName();
        // Each screen reads its playlist from its own manager class, so the playlist must be
        // placed where that screen looks.
        if (screen instanceof Audio614566) {
            Audio614566_PlaylistManager.setSharedPlaylist(playlist);
        } else {
            Audio614459_PlaylistManager.setCurrentPlaylist(playlist);
        }
        // The action name includes the screen's simple name, so each screen hears only its own
        // manager's broadcast.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                "com.braratra.bestbirdringtone." + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        // Idle delivers the local broadcast so the screen holds the playlist before the menu is
        // built.
        idle();
    }

    /**
     * Picks "Track info" in the context menu the screen builds for the track at index.
     */
    private static Dialog pickTrackInfo(Activity screen, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.OnTrackContextMenuListener) screen).onCreateTrackContextMenu(menu, index);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            // Group 6 is the track-info item; if several matched, the last one would be used.
            if (menu.getItem(i).getGroupId() == 6) {
                trackInfo = menu.getItem(i);
            }
        }
        assertEquals("Track info", trackInfo.getTitle().toString());
        // Selecting it must show the progress dialog at once, before the lookup has any result.
        screen.onContextItemSelected(trackInfo);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    private static AsyncTask<?, ?, ?> task(Activity screen) {
        // The screen's pending lookup, read through reflection because the field is private in
        // some screens.
        return ReflectionHelpers.getField(screen, "pendingTask");
    }

    /** Runs the main looper until the lookup has delivered its result (or its cancel). */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The lookup runs on a background thread and posts its result to the main looper, so the
        // looper is idled repeatedly for up to 5 seconds while the task runs.
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        // A last idle delivers a result posted after the final status check.
        idle();
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    /** The text of a track-info section, or null when the section is hidden. */
    private static String section(Dialog dialog, int text, int heading) {
        TextView view = dialog.findViewById(text);
        // A hidden section must hide its heading too; only visible text is returned.
        if (view.getVisibility() != View.VISIBLE) {
            assertEquals(View.GONE, dialog.findViewById(heading).getVisibility());
            return null;
        }
        return view.getText().toString();
    }

    private static Dialog trackInfoDialog(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // An open track-info dialog means the pending item was cleared and the screen marked the
        // dialog as showing, which is what is saved on rotation.
        assertNull(ReflectionHelpers.getField(screen, "pendingItem"));
        assertTrue(ReflectionHelpers.<Boolean>getField(screen, "showingTrackInfo"));
        return dialog;
    }

    private static void assertDialog(Dialog dialog, String title, String artist, String shoutcast,
            String description) {
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(artist, section(dialog, R.id.artist_text, R.id.artist_heading));
        // The year section is hidden in every case here; the callbacks test sets year to "", which
        // is also hidden.
        assertNull(section(dialog, R.id.year_text, R.id.year_heading));
        assertEquals(shoutcast, section(dialog, R.id.shoutcast_text, R.id.shoutcast_heading));
        assertEquals(description, section(dialog, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void bundledTrackShowsTitleAndDescription() throws Exception {
        Audio614459 screen59 = start(Audio614459.class);
        pickTrackInfo(screen59, 0);
        finish(task(screen59));
        // Track 0 of Audio614459's own playlist is bundled, so no request reaches the server.
        assertDialog(trackInfoDialog(screen59), "Chirp", null, null, "A short chirp");

        // The other screen's bundled sounds come with its playlist file
        Audio614566 screen66 = start(Audio614566.class);
        loadPlaylist(screen66, new String[] {"sounds/whistle.ogg", "sounds/tweet.ogg"},
                new String[] {"asset", "asset"});
        pickTrackInfo(screen66, 1);
        finish(task(screen66));
        assertDialog(trackInfoDialog(screen66), "Song", null, null, "A song");

        // Rotated while the lookup is pending: the new screen's playlist is still loading
        ActivityController<Audio614566> first = launch(Audio614566.class, null);
        loadPlaylist(first.get(), new String[] {"sounds/whistle.ogg", "sounds/tweet.ogg"},
                new String[] {"asset", "asset"});
        pickTrackInfo(first.get(), 1);
        Audio614566 rotated = rotate(first).get();
        // Android re-shows the saved progress dialog after rotation; calling showDialog(3) stands
        // in for that and starts a new lookup.
        rotated.showDialog(3);
        finish(rotated.pendingTask);
        assertDialog(trackInfoDialog(rotated), "Song", null, null, "A song");
    }

    @Test
    public void liveStreamShowsTheStatusPage() throws Exception {
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Robin - Dawn, Live</body></html>";
        // The same status page must produce the same dialog on both screens.
        for (Class<? extends Activity> type : new Class[] {Audio614459.class, Audio614566.class}) {
            Activity screen = start(type);
            loadPlaylist(screen, new String[] {streamUrl(), "sounds/chirp.ogg"},
                    new String[] {"stream", "asset"});
            pickTrackInfo(screen, 0);
            finish(task(screen));
            // The song text from the status page follows the track title after one blank line.
            assertDialog(trackInfoDialog(screen), "Radio" + NL + NL + "Robin - Dawn, Live", null,
                    stats("online", 12, 9, 40, 100, 128), "Live birds");
        }
    }

    @Test
    public void failedOrUnreadableStatusPageShowsTheTrackAlone() throws Exception {
        // The server fails; then it answers with a page that is no status line
        for (String body : new String[] {null, "<html><body>Not found</body></html>"}) {
            page = body;
            Audio614566 screen = start(Audio614566.class);
            loadPlaylist(screen, new String[] {streamUrl()}, new String[] {"stream"});
            pickTrackInfo(screen, 0);
            finish(task(screen));
            assertDialog(trackInfoDialog(screen), "Radio", null, null, "Live birds");
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        page = "1,1,1,1,1,64,Late";
        hold = new CountDownLatch(1);
        Audio614459 screen = start(Audio614459.class);
        loadPlaylist(screen, new String[] {streamUrl()}, new String[] {"stream"});
        Dialog progress = pickTrackInfo(screen, 0);
        MetadataTask lookup = screen.pendingTask;
        // Cancelling the progress dialog must cancel the lookup and clear the pending task and
        // item.
        progress.cancel();
        idle();
        assertTrue(lookup.isCancelled());
        assertNull(screen.pendingTask);
        assertNull(screen.pendingItem);
        assertFalse(progress.isShowing());

        // The server answers only now; the result must not open the track-info dialog
        hold.countDown();
        // Waits until the server has really answered, so the late result reaches the cancelled
        // task.
        assertTrue(served.await(5, TimeUnit.SECONDS));
        finish(lookup);
        // No dialog may open after the progress dialog, and the title field stays unset.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
        assertNull(screen.trackInfoTitle);
    }

    @Test
    public void pendingLookupAndOpenDialogSurviveRotation() throws Exception {
        page = "2,1,3,4,1,32,Wren";
        hold = new CountDownLatch(1);
        ActivityController<Audio614566> first = launch(Audio614566.class, null);
        loadPlaylist(first.get(), new String[] {streamUrl()}, new String[] {"stream"});
        pickTrackInfo(first.get(), 0);

        // Android shows the saved progress dialog again, which starts the lookup anew
        ActivityController<Audio614566> second = rotate(first);
        Audio614566 screen = second.get();
        screen.showDialog(3);
        hold.countDown();
        finish(screen.pendingTask);
        String title = "Radio" + NL + NL + "Wren";
        assertDialog(trackInfoDialog(screen), title, null, stats("online", 2, 1, 3, 4, 32),
                "Live birds");

        // and then the saved track-info dialog, from the saved fields
        Audio614566 third = rotate(second).get();
        assertTrue(third.showingTrackInfo);
        third.showDialog(2);
        assertDialog(ShadowDialog.getLatestDialog(), title, null, stats("online", 2, 1, 3, 4, 32),
                "Live birds");
    }

    @Test
    public void callbacksFillTheirScreensFieldsAndDialog() throws Exception {
        AudioItem robin = new AudioItem("sounds/chirp.ogg", "Robin", null, null, null, "Sings",
                TrackType.ASSET);
        TrackInfo info = new TrackInfo();
        info.artist = "Birds";
        info.album = "Dawn";
        info.year = "";
        // The second argument 0 shows as "offline", as the expected stats text proves.
        DownloadResult stats = new DownloadResult(3, 0, 5, 10, 2, 96, "");

        for (Class<? extends Activity> type
                : new Class[] {Audio614459.class, Audio614460.class, Audio614566.class}) {
            Activity screen = start(type);
            Runnable fallback;
            TrackInfoCallback found;
            Downloader.DownloadCallback download;
            Runnable error;
            if (screen instanceof Audio614460) {
                Audio614460 s = (Audio614460) screen;
                fallback = new Audio614460_TrackInfoFallbackTask(s, robin);
                found = new Audio614460_TrackInfoLoadCallback(s, robin);
                download = new Audio614460_TrackInfoDownloadCallback(s, robin);
                error = new Audio614460_TrackInfoErrorTask(s);
            } else if (screen instanceof Audio614459) {
                Audio614459 s = (Audio614459) screen;
                fallback = new Audio614459_TrackInfoFallbackTask(s, robin);
                found = new Audio614459_TrackInfoLoadCallback(s, robin);
                download = new Audio614459_TrackInfoDownloadCallback(s, robin);
                error = new Audio614459_TrackInfoErrorTask(s);
            } else {
                Audio614566 s = (Audio614566) screen;
                fallback = new TrackInfoFallbackTask(s, robin);
                found = new TrackInfoLoadCallback(s, robin);
                download = new TrackInfoDownloadCallback(s, robin);
                error = new TrackInfoErrorTask(s);
            }
            String name = type.getSimpleName();

            // A lookup that had been pending is finished by each callback
            ReflectionHelpers.setField(screen, "pendingItem", robin);
            // The stale artist must be cleared by the fallback, which shows only the item's own
            // title and description.
            ReflectionHelpers.setField(screen, "trackInfoArtist", "Stale");
            fallback.run();
            Dialog dialog = trackInfoDialog(screen);
            assertDialog(dialog, "Robin", null, null, "Sings");

            // Into the open dialog, with the scroll reset
            ReflectionHelpers.setField(screen, "pendingItem", robin);
            // A scroll of 40 must be reset to 0 when new info is filled into the open dialog.
            ReflectionHelpers.setField(screen, "trackInfoScrollY", 40);
            found.onTrackInfo(info);
            assertSame(name, dialog, trackInfoDialog(screen));
            assertEquals(name, 0, (int) ReflectionHelpers.getField(screen, "trackInfoScrollY"));
            assertDialog(dialog, "Robin", "Birds", null, "Sings");
            assertEquals("Dawn", section(dialog, R.id.album_text, R.id.album_heading));
            // Null info must clear artist and album again, leaving title and description.
            found.onTrackInfo(null);
            assertDialog(dialog, "Robin", null, null, "Sings");

            // Robolectric's showDialog prepares a dialog only when it creates it (Android does so
            // on every show), so the stream details go to a new one here
            screen.removeDialog(2);
            ReflectionHelpers.setField(screen, "pendingItem", robin);
            download.onDownloaded(stats);
            idle();
            assertDialog(trackInfoDialog(screen), "Robin", null, stats("offline", 3, 2, 5, 10, 96),
                    "Sings");

            // Only codes -3 and -1 keep the text
            download.onDownloadError("<html>a</html>", -1);
            download.onDownloadError("<html>b</html>", -2);
            assertEquals("<html>a</html>", ReflectionHelpers.getField(screen, "lastBadHtml"));
            download.onDownloadError("<html>c</html>", -3);
            assertEquals("<html>c</html>", ReflectionHelpers.getField(screen, "lastBadHtml"));

            // The error task must dismiss the progress dialog, so id 3 is no longer held, and show
            // the failure toast.
            screen.showDialog(3);
            error.run();
            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
        }
    }
}
