/*
 * Runs the same load, save, expand and cancel jobs against each of three playlist manager
 * services, reaching each one through the parameter row: its static playlist setter and getter,
 * its status reader, its load-intent factory, and the Playlist fields its expansion must carry
 * over. setUp registers a receiver for the manager's broadcasts, creates the service and clears
 * the static playlist so no earlier test leaks into it. Tests then drive the service through
 * onStartCommand and poll until a named last broadcast arrives. The received list is shared across
 * the steps of a test, so tests clear it between jobs; otherwise start would find an earlier job's
 * broadcast.
 */
package com.braratra.bestbirdringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Each playlist manager's jobs, started as Android starts them: onStartCommand with the intents
 * the screens send, the job running on the service's own worker thread, and the results caught as
 * local broadcasts on the main looper.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Prefix of every extra key the managers read and write. Unlike the action and broadcast
     * prefixes built from name, it is the same for all three managers.
     */
    private static final String EXTRA = "com.braratra.bestbirdringtone.PlaylistManager.extra.";

    /**
     * Each row holds the display name, the service class, the static setter and getter of its
     * playlist, its status reader, its load-intent factory, and the public Playlist fields that
     * expand must copy from the source. The casts give each method reference the functional type
     * the constructor expects.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][]{
                {"Audio614459", Audio614459_PlaylistManager.class,
                        (Consumer<Playlist>) Audio614459_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio614459_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio614459_PlaylistManager::loadStatus,
                        (BiFunction<Context, String, Intent>) Audio614459_PlaylistManager::createLoadIntent,
                        new String[]{"baseUrl", "defaultArtist", "defaultAlbum", "defaultArtwork"}},
                {"Audio614460", Audio614460_PlaylistManager.class,
                        (Consumer<Playlist>) Audio614460_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audio614460_PlaylistManager::getLoadedPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio614460_PlaylistManager::readStatus,
                        (BiFunction<Context, String, Intent>) Audio614460_PlaylistManager::createLoadIntent,
                        new String[]{"author", "link", "description", "imageUrl"}},
                {"Audio614566", Audio614566_PlaylistManager.class,
                        (Consumer<Playlist>) Audio614566_PlaylistManager::setSharedPlaylist,
                        (Supplier<Playlist>) Audio614566_PlaylistManager::getSharedPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio614566_PlaylistManager::readStatus,
                        (BiFunction<Context, String, Intent>) Audio614566_PlaylistManager::createLoadIntent,
                        new String[]{"trackIndex", "duration", "position", "playerState"}},
        });
    }

    /**
     * Middle part of every action and broadcast name; for example, "Audio614460" gives
     * "com.braratra.bestbirdringtone.Audio614460.PlaylistManager.action.SAVE".
     */
    private final String name;
    private final Class<? extends IntentService> managerClass;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Function<ContextWrapper, PlaylistStatus> readStatus;
    private final BiFunction<Context, String, Intent> createLoadIntent;
    /**
     * Names of public Playlist fields compared by reflection in the expand test; a name that is
     * not a public field makes getField throw.
     */
    private final String[] copiedFields;

    /**
     * Files written through this context land where getFileStreamPath looks, which is how the
     * tests check saved files.
     */
    private final ContextWrapper context = (ContextWrapper) RuntimeEnvironment.getApplication();
    /**
     * Every broadcast caught since the last clear, in arrival order; start scans it and actions()
     * reads it.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<? extends IntentService> controller;
    private IntentService manager;
    /**
     * Increased before every onStartCommand, so each start within a test gets its own id.
     */
    private int startId;

    public PlaylistManagersTest(String name, Class<? extends IntentService> managerClass,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
            Function<ContextWrapper, PlaylistStatus> readStatus,
            BiFunction<Context, String, Intent> createLoadIntent, String[] copiedFields) {
        this.name = name;
        this.managerClass = managerClass;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.readStatus = readStatus;
        this.createLoadIntent = createLoadIntent;
        this.copiedFields = copiedFields;
    }

    @Before
    public void setUp() {
        // Listens for this manager's five broadcast names and appends each one that arrives to
        // received.
        AndroidHost.receive(received::add, "com.braratra.bestbirdringtone." + name + ".PlaylistManager.broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        // create() runs onCreate, which sets up the IntentService's worker before onStartCommand
        // is called directly.
        controller = Robolectric.buildService(managerClass).create();
        manager = controller.get();
        // The playlist is held statically across tests, so it is reset before each one.
        setPlaylist.accept(null);
    }

    @After
    public void tearDown() {
        // Only the manager is destroyed here; the expand test destroys its own AudioService.
        controller.destroy();
    }

    /**
     * Starts the intent and waits until the job's last broadcast has arrived.
     */
    private Intent start(Intent intent, String lastBroadcast) throws InterruptedException {
        // Called directly, as the system would call it, which hands the intent to the service's
        // worker thread.
        manager.onStartCommand(intent, 0, ++startId);
        String action = "com.braratra.bestbirdringtone." + name + ".PlaylistManager.broadcast." + lastBroadcast;
        // Up to 1000 rounds with a 10 ms sleep each, so about 10 seconds plus idle time. Each
        // round runs the main looper so that broadcasts sent from the worker reach received.
        for (int i = 0; i < 1000; i++) {
            AndroidHost.idle();
            // The first match wins, which is why callers clear received between jobs that end with
            // the same action.
            for (Intent r : received) {
                if (action.equals(r.getAction())) {
                    return r;
                }
            }
            Thread.sleep(10);
        }
        // The message lists every broadcast received, so a timeout shows how far the job got.
        throw new AssertionError("no " + lastBroadcast + " after " + intent.getAction() + "; got " + received);
    }

    private Intent action(String action) {
        // Explicit intent to this manager's class; for example, action("CANCEL") for name
        // Audio614459 gives
        // "com.braratra.bestbirdringtone.Audio614459.PlaylistManager.action.CANCEL".
        return new Intent("com.braratra.bestbirdringtone." + name + ".PlaylistManager.action." + action,
                null, context, managerClass);
    }

    /**
     * Every manager is given the same four resource arrays here. SAVE_AFTER_EXPANDING makes a job
     * with a file name end with PLAYLIST_SAVED after PLAYLIST_EXPANDED.
     */
    private Intent expandIntent(String fileName) {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio614566_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio614566_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio614566_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio614566_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Built from the other set of resource arrays, with the id test/static that the load and
     * cancel tests assert on.
     */
    private Playlist staticPlaylist() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.id = "test/static";
        return builder.addTracks(context, R.array.Audio614459_track_files, R.array.Audio614459_track_titles,
                R.array.Audio614459_track_descriptions, R.array.Audio614459_track_types).build();
    }

    /**
     * Keeps what follows the last dot; for example, "...broadcast.PLAYLIST_SAVED" gives
     * "PLAYLIST_SAVED".
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent r : received) {
            actions.add(r.getAction().substring(r.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void expandReplacesThePlaylistFileByItsEntriesKeepsTheCopiedFieldsAndSaves() throws Exception {
        // Every field named in any manager's copiedFields is set to a distinct non-default value,
        // so a field that is dropped or swapped fails the comparison below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.id = "test/expandable";
        builder.title = "Birds";
        builder.baseUrl = "b";
        builder.defaultArtist = "da";
        builder.defaultAlbum = "dl";
        builder.defaultArtwork = "dw";
        builder.trackIndex = 2;
        builder.duration = 3000;
        builder.position = 1500;
        builder.playerState = AudioService.PlaybackState.Paused;
        builder.author = "a";
        builder.link = "l";
        builder.description = "d";
        builder.imageUrl = "i";
        builder.activityClassName = Audio614566.class.getName();
        Playlist source = builder.build();
        // The manager expands the playlist currently set, so the source must be in place before
        // EXPAND starts.
        setPlaylist.accept(source);

        start(expandIntent("expanded.json"), "PLAYLIST_SAVED");

        // Exactly two broadcasts, and expansion is reported before the save.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals("test/expandable", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, readStatus.apply(context));
        Playlist expanded = getPlaylist.get();
        assertEquals("test/expandable", expanded.id);
        assertEquals(source.activityClassName, expanded.activityClassName);
        // The expandable arrays produce four entries, and the last two come from sounds/dawn1.ogg
        // and sounds/dawn2.ogg.
        assertEquals(4, expanded.size());
        assertEquals("sounds/whistle.ogg", expanded.getUri(0));
        assertEquals("Whistle", expanded.getItem(0).title);
        assertEquals("sounds/tweet.ogg", expanded.getUri(1));
        assertEquals("sounds/dawn1.ogg", expanded.getUri(2));
        assertEquals("Morning Song", expanded.getItem(2).title);
        assertEquals("Songs of the dawn chorus", expanded.getItem(2).description);
        assertEquals("sounds/dawn2.ogg", expanded.getUri(3));
        assertTrue(expanded.getItem(3).isLocalAsset());
        // Each named field is read by reflection from both playlists; the field name is the
        // assertion message, so a failure names the field.
        for (String field : copiedFields) {
            assertEquals(field, Playlist.class.getField(field).get(source), Playlist.class.getField(field).get(expanded));
        }
        // The file named in the expand intent was written to the app's files directory.
        assertTrue(context.getFileStreamPath("expanded.json").exists());

        // A start that waits for this playlist plays it once it is expanded
        AndroidHost.mediaLasts(1000);
        // AudioService is asked to play index 2 of test/expandable while that playlist is back to
        // its unexpanded form.
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        AudioService audio = service.get();
        audio.onStartCommand(new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "test/expandable")
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2), 0, 1);
        // Sets the unexpanded source again, so the manager must expand it once more while the play
        // request waits.
        setPlaylist.accept(source);
        received.clear();
        // With an empty file name, the wait ends at PLAYLIST_EXPANDED rather than at a save.
        start(expandIntent(""), "PLAYLIST_EXPANDED");
        // The service holds the very object the manager published, and its current item is index 2
        // of the expanded list.
        assertSame(getPlaylist.get(), audio.getPlaylist());
        assertEquals("sounds/dawn1.ogg", audio.getCurrentItem().uri);
        service.destroy();
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsErrorSaving() throws Exception {
        setPlaylist.accept(staticPlaylist());
        Intent saved = start(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"), "PLAYLIST_SAVED");
        assertEquals("saved.json", saved.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, readStatus.apply(context));
        assertTrue(context.getFileStreamPath("saved.json").exists());

        received.clear();
        // An empty file name cannot be saved and comes back as an ERROR broadcast with status
        // ERROR_SAVING.
        Intent error = start(action("SAVE").putExtra(EXTRA + "FILENAME", ""), "ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));

        received.clear();
        // With no current playlist the save fails the same way, and ERROR_SAVING also becomes the
        // stored status.
        setPlaylist.accept(null);
        error = start(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"), "ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus.apply(context));
    }

    @Test
    public void loadPublishesTheSavedPlaylist() throws Exception {
        Playlist playlist = staticPlaylist();
        // Written through PlaylistFile, so the load reads the same format the managers save.
        new Playlist.PlaylistFile(playlist).save(context, "load.json");

        Intent loaded = start(createLoadIntent.apply(context, "load.json"), "PLAYLIST_LOADED");

        assertEquals("test/static", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, readStatus.apply(context));
        assertNotNull(getPlaylist.get());
        // The loaded playlist is a new object, so it is compared by track order.
        assertTrue(getPlaylist.get().hasSameOrder(playlist));
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        new Playlist.PlaylistFile(staticPlaylist()).save(context, "old.json");
        File file = context.getFileStreamPath("old.json");
        // Rewrites only the timestamp, setting it to two days ago (2 * 86400000 ms) and keeping
        // the rest of the JSON.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A one-day MAX_AGE is less than the file's two-day age, so the load ends as
        // PLAYLIST_NOT_LOADED with STALE.
        Intent oneDay = createLoadIntent.apply(context, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("STALE", start(oneDay, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        received.clear();
        // A name with no file behind it also ends as PLAYLIST_NOT_LOADED, with NOT_FOUND, rather
        // than as an ERROR broadcast.
        Intent missing = start(createLoadIntent.apply(context, "missing.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // A file that is no playlist fails as a state, and ends the load as ERROR_LOADING.
        received.clear();
        try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath("bad.json"))) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("ERROR_LOADING", start(createLoadIntent.apply(context, "bad.json"), "PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus.apply(context));

        received.clear();
        // An empty file name ends with an ERROR broadcast instead, and no playlist is published.
        assertEquals("ERROR_LOADING", start(createLoadIntent.apply(context, ""), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(null, getPlaylist.get());
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() throws Exception {
        new Playlist.PlaylistFile(staticPlaylist()).save(context, "load.json");
        // Started without waiting, because CANCEL has no broadcast to wait for. It is queued
        // before the later jobs, so it runs first.
        manager.onStartCommand(action("CANCEL"), 0, ++startId);

        // The cancel still holds for the next load, which is refused with CANCELLED_LOADING and
        // publishes nothing.
        Intent error = start(createLoadIntent.apply(context, "load.json"), "ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(null, getPlaylist.get());

        received.clear();
        setPlaylist.accept(staticPlaylist());
        // Expansion is refused as well, and the error still names the playlist that was to be
        // expanded.
        error = start(expandIntent("expanded.json"), "ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("test/static", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }
}
