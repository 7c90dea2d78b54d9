/*
 * Tests Playlist, its PlaylistExpander builder, PlaylistFile and AudioItem directly, with no
 * service involved. The expansion test serves an M3U list from a local HTTP server to check how
 * relative and absolute entries are resolved. The file test fills every public Playlist field by
 * reflection, so every such field goes through the save and load round trip. The remaining tests
 * walk edge indexes, shuffle and the repeat modes, then AudioItem's type predicates and a parcel
 * round trip checked field by field.
 */
package com.braratra.bestbirdringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The rules the playlist managers and screens rest on: expansion of M3U tracks, the JSON file,
 * the index and comparison rules, and AudioItem's type rules and parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Uses each string as the uri, title and description of its track, and types every track as
     * asset, so nothing is fetched.
     */
    private static Playlist playlist(String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander("id", "title").expand(uris, uris, uris, types).build();
    }

    @Test
    public void expansionReplacesM3uTracksByTheirEntries() throws Exception {
        // True for the arrays that contain a playlist-type track and false for the other set.
        assertTrue(Playlist.hasExpandableTracks(context, R.array.Audio614566_track_types, R.array.Audio614566_track_files));
        assertFalse(Playlist.hasExpandableTracks(context, R.array.Audio614459_track_types, R.array.Audio614459_track_files));

        // Port 0 lets the system choose a free port, which is read back through getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list/", exchange -> {
            // One relative and one absolute entry, each ending in a newline.
            byte[] body = "a.mp3\nhttp://other/b.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/list/";
        // The list is fetched inside expand or build, since the server is stopped before the
        // result is checked.
        Playlist remote = new Playlist.PlaylistExpander("id", "title").expand(new String[]{base + "x.m3u"},
                new String[]{"X"}, new String[]{"x"}, new String[]{"playlist"}).build();
        server.stop(0);
        // The relative entry is resolved against the list's directory, so base + "x.m3u" gives
        // base + "a.mp3"; the absolute entry is kept as is, and fetched entries become URL tracks.
        assertEquals(base + "a.mp3", remote.getUri(0));
        assertEquals(TrackType.URL, remote.getItem(0).trackType);
        assertEquals("http://other/b.mp3", remote.getUri(1));

        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("id", "title");
        // A list that cannot be read makes build return null, and the expander is no longer
        // running afterwards.
        assertNull(missing.expand(new String[]{"sounds/none.m3u"}, new String[]{"N"}, new String[]{"n"},
                new String[]{"playlist"}).build());
        assertFalse(missing.isRunning());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
        // A new expander is pending; after cancel, expand adds nothing and build gives an empty
        // playlist rather than null.
        assertTrue(cancelled.isPending());
        cancelled.cancel();
        assertFalse(cancelled.isPending());
        assertTrue(cancelled.isCancelled());
        assertEquals(0, cancelled.expand(new String[]{"sounds/dawn.m3u"}, new String[]{"D"}, new String[]{"d"},
                new String[]{"playlist"}).build().size());
    }

    @Test
    public void fileKeepsEveryFieldTheItemsAndTheCurrentIndex() throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("id", "title").expand(
                new String[]{"a.ogg", "http://h/b.mp3"}, new String[]{"A", null}, new String[]{null, "B"},
                new String[]{"asset", "url"}).build();
        // n gives String fields the values v0, v1, and so on, and int fields the next number. Any
        // other field is treated as an enum and set to its last constant, so a field of another
        // type would fail here.
        int n = 0;
        for (Field field : Playlist.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Class<?> type = field.getType();
            Object value = type == String.class ? "v" + n++ : type == int.class ? (Object) (n++)
                    : type.getEnumConstants()[type.getEnumConstants().length - 1];
            field.set(playlist, value);
        }
        // The current index is saved too and checked after loading.
        playlist.setCurrentIndex(1);
        // The stored timestamp must fall between this moment and the check after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(context, "round.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "round.json");
        assertFalse(file.hasFailed());
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist loaded = file.readPlaylist(context);
        for (Field field : Playlist.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                assertEquals(field.getName(), field.get(playlist), field.get(loaded));
            }
        }
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(2, loaded.size());
        for (int i = 0; i < 2; i++) {
            for (Field field : AudioItem.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    assertEquals(field.getName(), field.get(playlist.getItem(i)), field.get(loaded.getItem(i)));
                }
            }
        }

        // A missing file surfaces as FileNotFoundException from load.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistFile().load(context, "absent.json"));
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // A file already marked CANCELLED stays cancelled through load and yields no playlist.
        cancelled.state = Playlist.PlaylistFile.FileState.CANCELLED;
        cancelled.load(context, "round.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.readPlaylist(context));
    }

    @Test
    public void indexesComparisonsAndModes() {
        Playlist playlist = playlist("a", "b", "c", "d", "e", "f");
        // Out-of-range indexes give null instead of throwing, and setting index 6 on six tracks
        // leaves the current index at -1.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(6));
        assertNull(playlist.getUri(6));
        playlist.setCurrentIndex(6);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertFalse(playlist.isCurrentIndex(-1));
        assertEquals(-1, playlist.indexOfUri("x"));

        Playlist copy = playlist("a", "b", "c", "d", "e", "f");
        assertTrue(playlist.hasSameOrder(copy));
        copy.setCurrentIndex(2);
        AudioItem current = copy.getCurrentItem();
        // Loops until the copy's order differs from the original's, calling resetShuffle before
        // each try.
        while (copy.hasSameOrder(playlist)) {
            Playlist.resetShuffle();
            copy.shuffle();
        }
        // Shuffling keeps the same item current, at whatever index it has moved to.
        assertSame(current, copy.getCurrentItem());
        assertTrue(copy.isCurrentIndex(copy.indexOf(current)));
        // isSameAs holds for the shuffled copy with the same tracks, but fails for null and for a
        // list with one uri changed.
        assertTrue(playlist.isSameAs(copy));
        assertFalse(playlist.isSameAs(null));
        assertFalse(playlist.isSameAs(playlist("a", "b", "c", "d", "e", "x")));
        // indexOf finds an item taken from the other list, so it matches by content rather than
        // identity.
        assertEquals(2, playlist.indexOf(copy.getItem(copy.indexOfUri("c"))));

        Playlist two = playlist("a", "b");
        // With no current track, a MANUAL next gives 0, then 1, then -1 at the end, and the
        // current index stays at 1.
        assertEquals(0, two.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, two.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, two.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, two.getCurrentIndex());
        two.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 1 on an automatic advance; ALL_TRACKS wraps 1 to 0, and previous
        // then wraps 0 back to 1.
        assertEquals(1, two.next(Playlist.AdvanceMode.AUTOMATIC));
        two.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, two.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, two.previous());
        // With repeat OFF, previous goes from 1 to 0, then returns -1 and keeps 0 current.
        two.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals(0, two.previous());
        assertEquals(-1, two.previous());
        assertEquals(0, two.getCurrentIndex());
    }

    @Test
    public void audioItemTypeRulesAndParcel() {
        AudioItem asset = new AudioItem("a.ogg", "A", null, null, null, null, TrackType.ASSET);
        AudioItem url = new AudioItem("http://h/b.mp3", "B", "ar", "al", "1999", "d", TrackType.URL);
        AudioItem stream = new AudioItem("http://h/live", "S", null, null, null, null, TrackType.fromWord("Stream"));
        // Assets are local and are neither cached nor shared by URI; URL tracks are the reverse
        // and are not live; fromWord("Stream") gives a live-stream type.
        assertTrue(asset.isLocalAsset() && !asset.isCacheable() && !asset.shouldShareUri());
        assertTrue(!url.isLocalAsset() && url.isCacheable() && url.shouldShareUri() && !url.trackType.isLiveStream());
        assertTrue(stream.trackType.isLiveStream());
        // Two nulls count as the same item, but null against an item does not, in either order.
        assertTrue(AudioItem.isSameItem(null, null));
        assertFalse(AudioItem.isSameItem(asset, null));
        assertFalse(AudioItem.isSameItem(null, asset));
        assertFalse(AudioItem.empty().isSameTrack(asset));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(url, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        for (Field field : AudioItem.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    assertEquals(field.getName(), field.get(url), field.get(copy));
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Returns the parcel to the pool it came from.
        parcel.recycle();
    }
}
