/*
 * Holds the app's playlists and the means to build and persist them. PlaylistExpander turns the
 * screens' parallel resource arrays, and the M3U files they name, into AudioItems, then copies its
 * settings and tracks into a new Playlist through build(). Playlist keeps the track order and
 * current index behind its own monitor, and next, previous and shuffle move that index under the
 * repeat mode. PlaylistFile writes a Playlist and its save time as JSON to private storage and
 * reads it back. It reports progress and cancellation through its state field.
 */
package com.braratra.bestbirdringtone;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index (-1 means none) and the modes it plays in. The
 * playlist managers build and swap playlists on their worker threads while the screens and the
 * audio service read them, so the item list and the index are only touched under the playlist's
 * lock, and the public fields are volatile.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's request for the next track; AUTOMATIC is the end of a track, where
     * ONE_TRACK repeats the same track.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * The shuffle order comes from this generator; resetShuffle starts a new one.
     */
    private static volatile Random shuffleRandom = new Random();

    /**
     * The application whose assets hold the bundled tracks and playlist files. Expanders made by
     * the managers from an id and a title have no context of their own, so the one the screen
     * gave (to PlaylistExpander(Context) or hasExpandableTracks) is kept here.
     */
    private static volatile Context appContext;

    /**
     * Only hasSameId compares it; isSameAs and hasSameOrder ignore it.
     */
    public volatile String id;
    public volatile String title;
    /**
     * The assets folder of the bundled tracks: their path is folder + "/" + uri, or the uri alone
     * when the folder is null or empty.
     */
    public volatile String folder = "";
    /**
     * The screen the notification opens.
     */
    public volatile String activityClassName;
    /**
     * next and previous read this on every call, so a change applies from the next move on.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    public volatile String baseUrl;
    public volatile String defaultArtist;
    public volatile String defaultAlbum;
    public volatile String defaultArtwork;
    /**
     * Unlike currentIndex, trackIndex, duration and position are plain stored values. Nothing in
     * this class keeps them in step with the item list.
     */
    public volatile int trackIndex = -1;
    public volatile int duration = -1;
    public volatile int position = -1;
    public volatile String author;
    public volatile String link;
    public volatile String description;
    public volatile String imageUrl;

    /**
     * Guarded by this object's monitor. Every access on a shared playlist goes through a
     * synchronized method or a synchronized(playlist) block, toJson's included.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 when no track is current. setCurrentIndex accepts only valid indexes, but fromJson
     * restores whatever number was saved.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so playlists come from PlaylistExpander.build or PlaylistFile.load.
     */
    Playlist() {
    }

    static void setAppContext(Context context) {
        // The application is kept instead of the given context, so a screen passed in is not held
        // by this static field.
        appContext = context.getApplicationContext();
    }

    /**
     * Starts a new shuffle order, so the next shuffle does not repeat an earlier one.
     */
    public static void resetShuffle() {
        shuffleRandom = new Random();
    }

    /**
     * True when a track type names a playlist file, which has to be expanded before it can play.
     * The two arrays are parallel; a type without a file does not count.
     */
    public static boolean hasExpandableTracks(Context context, int trackTypesRes, int trackFilesRes) {
        // The context is recorded first, so expanders later made from an id and a title can open
        // asset playlist files.
        setAppContext(context);
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        // The loop stops at the shorter array, so a type with no matching file entry is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromWord(types[i]) == TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public synchronized int size() {
        return items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves the current index unchanged.
     */
    public synchronized void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized boolean isCurrentIndex(int index) {
        // The -1 check means a playlist with no current track treats no position as current, not
        // even -1.
        return index != -1 && index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        // Null when no track is current.
        return getItem(currentIndex);
    }

    /**
     * Null for an index outside the list.
     */
    public synchronized String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The index of the first item that is the same track, or -1.
     */
    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameTrack, not by identity.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first item with this URI, or -1.
     */
    public synchronized int indexOfUri(String uri) {
        // A null uri never matches, not even an item whose own uri is null.
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same content: the same tracks, whatever their order, so a shuffled copy still counts. The id
     * is not compared. False for null.
     */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Each list is copied under its own lock and compared outside both. That way two playlists
        // are never locked together, and two threads comparing the same pair in opposite
        // directions cannot block each other.
        List<String> mine = trackKeys(snapshot());
        List<String> theirs = trackKeys(other.snapshot());
        // Sorting removes order but keeps counts. For example, [b, a] equals [a, b], while [a, a,
        // b] and [a, b, b] differ.
        Collections.sort(mine);
        Collections.sort(theirs);
        return mine.equals(theirs);
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Keys hold only type, uri and title. Two items that differ only in artist or description
        // still count as the same.
        return trackKeys(snapshot()).equals(trackKeys(other.snapshot()));
    }

    public boolean hasSameId(Playlist other) {
        // Two null ids count as equal.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Reorders the tracks at random; the current track stays current at its new index.
     */
    public synchronized void shuffle() {
        // The current item is captured before shuffling so it can be found again by reference
        // afterwards.
        AudioItem current = getItem(currentIndex);
        Collections.shuffle(items, shuffleRandom);
        if (current != null) {
            for (int i = 0; i < items.size(); i++) {
                // Comparing by identity rather than isSameTrack keeps a duplicate of the current
                // track from taking over as current.
                if (items.get(i) == current) {
                    currentIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Moves the current index to the next track and returns it. Without a current track the first
     * one becomes current. After the last track ALL_TRACKS wraps to the first; otherwise the index
     * stays and -1 is returned. At the end of a track (AUTOMATIC) ONE_TRACK keeps the same track.
     */
    public synchronized int next(AdvanceMode mode) {
        // With an empty list the index is left untouched and nothing becomes current.
        if (items.isEmpty()) {
            return -1;
        }
        // This applies only at the end of a track; a MANUAL next moves on even in ONE_TRACK.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        // With currentIndex -1 this selects index 0. With 3 tracks at index 2, ALL_TRACKS goes to
        // 0, while OFF or ONE_TRACK returns -1 and the index stays at 2.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return -1;
        }
        return currentIndex;
    }

    /**
     * Moves the current index to the previous track and returns it. Without a current track the
     * first one becomes current. Before the first track ALL_TRACKS wraps to the last; otherwise the
     * index stays and -1 is returned.
     */
    public synchronized int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With 3 tracks at index 0, ALL_TRACKS goes to 2, while OFF or ONE_TRACK returns -1 and
        // the index stays at 0. Unlike next, ONE_TRACK has no special case here.
        if (currentIndex == -1) {
            currentIndex = 0;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            return -1;
        }
        return currentIndex;
    }

    private synchronized List<AudioItem> snapshot() {
        // A copy, so callers can walk it without holding the lock while another thread changes the
        // list.
        return new ArrayList<>(items);
    }

    private static List<String> trackKeys(List<AudioItem> list) {
        List<String> keys = new ArrayList<>(list.size());
        for (AudioItem item : list) {
            // Newlines keep the three fields apart in each key. A null uri or title becomes the
            // text "null" through string concatenation.
            keys.add(item.trackType + "\n" + item.uri + "\n" + item.title);
        }
        return keys;
    }

    /**
     * Builds a playlist: from the screen's four parallel track arrays (addTracks), or by expanding
     * them, which replaces every playlist-file track by the entries of its M3U file (expand). The
     * managers run expand on their worker thread while cancel comes from the main thread.
     */
    public static class PlaylistExpander {

        /**
         * These fields mirror Playlist's and are copied one by one in build(), so a field added to
         * both classes must be added there too. Playlist.folder has no counterpart here, so built
         * playlists keep its default.
         */
        public volatile String id;
        public volatile String title;
        public volatile String activityClassName;
        /**
         * The screens set it; AUTOMATIC is the only way a playlist loads, so nothing reads it.
         */
        public volatile LoadMode loadMode = LoadMode.AUTOMATIC;
        public volatile RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

        public volatile String baseUrl;
        public volatile String defaultArtist;
        public volatile String defaultAlbum;
        public volatile String defaultArtwork;
        public volatile int trackIndex = -1;
        public volatile int duration = -1;
        public volatile int position = -1;
        public volatile String author;
        public volatile String link;
        public volatile String description;
        public volatile String imageUrl;

        /**
         * Synchronized because expand adds on a worker thread while build may copy from another.
         * build also holds its lock so the copy happens in one step.
         */
        private final List<AudioItem> tracks = Collections.synchronizedList(new ArrayList<AudioItem>());
        /**
         * started, finished, failed and cancelled are set once and never cleared. Other threads
         * read them through isPending, isRunning and isCancelled.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean failed;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // Only records the app context for later expansions; id, title and the rest are set
            // through the fields.
            setAppContext(context);
        }

        /**
         * Does not record a context. Expanding an asset playlist file therefore depends on a
         * screen having called the other constructor or hasExpandableTracks first; otherwise
         * readEntries throws IOException and build() returns null.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each entry of the parallel arrays, as they are (nothing is expanded).
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(trackTypesRes);
            // Loops over files. A missing title or description reads as null through at(), but the
            // types array must be at least as long as files.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), null, null, null, at(descriptions, i),
                        TrackType.fromWord(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the parallel arrays; a playlist-file track is replaced by its entries,
         * each taking the track's description. A file that cannot be read makes build() return
         * null. A cancel stops between tracks and entries.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Set before the loop, so isPending turns false as soon as work begins.
            started = true;
            try {
                // cancelled is checked before each track, and readEntries also checks it before
                // each line.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    TrackType type = TrackType.fromWord(trackTypes[i]);
                    if (type == TrackType.PLAYLIST) {
                        // The playlist file's own title is not used; each entry gets its #EXTINF
                        // title or null.
                        readEntries(files[i], at(descriptions, i));
                    } else {
                        tracks.add(new AudioItem(files[i], at(titles, i), null, null, null, at(descriptions, i), type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // One unreadable file ends the whole expansion. Tracks added before it stay in the
                // list, but build() will return null.
                failed = true;
            } finally {
                // Set on success, failure and cancellation alike, so isRunning turns false in
                // every case.
                finished = true;
            }
            return this;
        }

        /**
         * Reads an M3U file: one entry a line, blank lines and '#' lines skipped, except that
         * "#EXTINF:<seconds>,<title>" gives the next entry its title. A file with "://" is read
         * from the network, any other from the assets. A relative entry resolves against the
         * file's own folder ("sounds/list.m3u" and "a.ogg" give "sounds/a.ogg").
         */
        private void readEntries(String file, String entryDescription) throws IOException {
            // Anything containing "://" is opened as a URL, whatever its scheme.
            boolean remote = file.contains("://");
            InputStream in;
            if (remote) {
                in = new URL(file).openStream();
            } else {
                Context context = appContext;
                if (context == null) {
                    throw new IOException("No context to open " + file);
                }
                in = context.getAssets().open(file);
            }
            int slash = file.lastIndexOf('/');
            // The folder keeps its trailing slash: "sounds/list.m3u" gives "sounds/", and a bare
            // "list.m3u" gives "".
            String base = slash >= 0 ? file.substring(0, slash + 1) : "";
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String entryTitle = null;
                String line;
                // Cancellation is checked before each line, so a long file stops early and keeps
                // the entries read so far.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // A tag with no comma gives a null title. For example, "#EXTINF:12,Song"
                        // gives "Song", and the seconds are not kept.
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri;
                        TrackType type;
                        // An absolute URL is kept as it is, even inside an asset file, and plays
                        // as a URL track.
                        if (line.contains("://")) {
                            uri = line;
                            type = TrackType.URL;
                        } else if (remote) {
                            // Resolved with java.net.URL against the playlist file's URL, so a
                            // plain name is relative to the file's folder and a line starting with
                            // '/' is relative to its host. A line that cannot form a URL throws
                            // MalformedURLException, which counts as a failed file.
                            uri = new URL(new URL(file), line).toString();
                            type = TrackType.URL;
                        } else {
                            // Assets have no URL form, so the folder prefix is joined as text.
                            uri = base + line;
                            type = TrackType.ASSET;
                        }
                        tracks.add(new AudioItem(uri, entryTitle, null, null, null, entryDescription, type));
                        // Cleared so an #EXTINF line applies to the next entry only.
                        entryTitle = null;
                    }
                }
            } finally {
                // Closed whether the loop ends, is cancelled or throws.
                in.close();
            }
        }

        private static String at(String[] array, int index) {
            // Accepts a null or short array and returns null for any entry it lacks.
            return array != null && index < array.length ? array[index] : null;
        }

        /**
         * The playlist with this expander's fields and tracks, or null after a failed expansion.
         */
        public Playlist build() {
            // A cancelled expansion is not marked failed, so build() still returns a playlist with
            // the tracks read before the cancel.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.activityClassName = activityClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.playerState = playerState;
            playlist.baseUrl = baseUrl;
            playlist.defaultArtist = defaultArtist;
            playlist.defaultAlbum = defaultAlbum;
            playlist.defaultArtwork = defaultArtwork;
            playlist.trackIndex = trackIndex;
            playlist.duration = duration;
            playlist.position = position;
            playlist.author = author;
            playlist.link = link;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            synchronized (tracks) {
                // Locked so the copy sees a consistent list even if expand is still adding to it.
                playlist.items.addAll(tracks);
            }
            return playlist;
        }

        public void cancel() {
            // expand and readEntries see this at their next check, so the track or line already in
            // progress finishes first.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Not expanding yet.
         */
        public boolean isPending() {
            // A cancel before expand starts also makes the expander stop counting as pending.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            // A cancelled expansion stays running until expand reaches its finally block.
            return started && !finished;
        }
    }

    /**
     * A playlist stored as JSON in the app's private files, with the time it was saved. Load and
     * save run on a manager's worker thread; a cancel from the main thread sets state, which load
     * checks between its steps. Cancellation and a file that is not a playlist come back as states;
     * a missing file throws FileNotFoundException and a read or write error IOException.
     */
    public static class PlaylistFile {

        public enum FileState {
            PENDING,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Goes from PENDING to LOADING or SAVING, then to DONE or FAILED. This class never sets
         * CANCELLED itself; load only reads it.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * When the file was saved, in epoch milliseconds.
         */
        public volatile long timestamp;
        private volatile Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.LOADING || state == FileState.SAVING;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public void load(Context context, String fileName) throws IOException {
            // A file cancelled before it started is not opened at all.
            if (state == FileState.CANCELLED) {
                return;
            }
            state = FileState.LOADING;
            byte[] data;
            // A missing file throws FileNotFoundException out of load.
            FileInputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked after each read of up to 8192 bytes, so at most one more
                // chunk is read after a cancel.
                while ((count = in.read(buffer)) != -1) {
                    if (state == FileState.CANCELLED) {
                        // The finally below still closes the stream on this early return, and
                        // timestamp and playlist keep their old values.
                        return;
                    }
                    out.write(buffer, 0, count);
                }
                data = out.toByteArray();
            } finally {
                in.close();
            }
            try {
                // The whole file is decoded as UTF-8 before parsing, matching how save encodes it.
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                long savedAt = json.getLong("timestamp");
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                // Checked again after parsing, so a cancel that arrived meanwhile is not
                // overwritten by DONE and the old playlist stays.
                if (state == FileState.CANCELLED) {
                    return;
                }
                timestamp = savedAt;
                playlist = loaded;
                state = FileState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                // A missing key or wrong type throws JSONException. An enum name that no longer
                // exists makes valueOf throw IllegalArgumentException. Both mark the file FAILED
                // instead of propagating.
                e.printStackTrace();
                // A cancel that arrived meanwhile takes precedence over the failure.
                if (state != FileState.CANCELLED) {
                    state = FileState.FAILED;
                }
            }
        }

        /**
         * The playlist the last load read, or the one given to save.
         */
        public Playlist readPlaylist(Context context) {
            // Returns the field as it is. After a failed or cancelled load it still holds the
            // earlier playlist, or null.
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            // Unlike load, save never checks for CANCELLED; it either runs to the end or throws.
            state = FileState.SAVING;
            byte[] data;
            try {
                JSONObject json = new JSONObject();
                // The same moment is written into the file and kept in timestamp.
                long now = System.currentTimeMillis();
                json.put("timestamp", now);
                json.put("playlist", toJson(playlist));
                data = json.toString().getBytes(StandardCharsets.UTF_8);
                timestamp = now;
            } catch (JSONException e) {
                // Only an error building the JSON is marked FAILED here before it is rethrown as
                // IOException.
                state = FileState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            state = FileState.DONE;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("activityClassName", playlist.activityClassName);
            // Enums are stored by name, so renaming a constant makes older files fail to load with
            // FAILED.
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("playerState", playlist.playerState.name());
            json.put("baseUrl", playlist.baseUrl);
            json.put("defaultArtist", playlist.defaultArtist);
            json.put("defaultAlbum", playlist.defaultAlbum);
            json.put("defaultArtwork", playlist.defaultArtwork);
            json.put("trackIndex", playlist.trackIndex);
            json.put("duration", playlist.duration);
            json.put("position", playlist.position);
            json.put("author", playlist.author);
            json.put("link", playlist.link);
            json.put("description", playlist.description);
            json.put("imageUrl", playlist.imageUrl);
            JSONArray items = new JSONArray();
            // currentIndex and items are read under the playlist's lock, so the saved index always
            // matches the saved list.
            synchronized (playlist) {
                json.put("currentIndex", playlist.currentIndex);
                for (AudioItem item : playlist.items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("uri", item.uri);
                    jsonItem.put("title", item.title);
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("album", item.album);
                    jsonItem.put("year", item.year);
                    jsonItem.put("description", item.description);
                    jsonItem.put("trackType", item.trackType.name());
                    items.put(jsonItem);
                }
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Built on a fresh playlist no other thread can see yet, so its items are filled
            // without taking its lock.
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.folder = string(json, "folder");
            playlist.activityClassName = string(json, "activityClassName");
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            playlist.baseUrl = string(json, "baseUrl");
            playlist.defaultArtist = string(json, "defaultArtist");
            playlist.defaultAlbum = string(json, "defaultAlbum");
            playlist.defaultArtwork = string(json, "defaultArtwork");
            playlist.trackIndex = json.getInt("trackIndex");
            playlist.duration = json.getInt("duration");
            playlist.position = json.getInt("position");
            playlist.author = string(json, "author");
            playlist.link = string(json, "link");
            playlist.description = string(json, "description");
            playlist.imageUrl = string(json, "imageUrl");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                playlist.items.add(new AudioItem(string(item, "uri"), string(item, "title"),
                        string(item, "artist"), string(item, "album"), string(item, "year"),
                        string(item, "description"), TrackType.valueOf(item.getString("trackType"))));
            }
            // Written straight to the field, which bypasses setCurrentIndex's range check; the
            // value is whatever save wrote.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        /**
         * A null field is left out when saved, and comes back as null.
         */
        private static String string(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
