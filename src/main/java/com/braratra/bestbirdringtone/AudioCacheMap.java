/*
 * Holds the per-track cache state of one cache file: status, a downloaded flag, file path and
 * progress, keyed by track URL. It saves itself as JSON in the app's private files and can absorb
 * another map's entries. Whole-file reads and writes take the static FILES lock first and the
 * map's own monitor second, never the other way round. readFrom only takes FILES, because its new
 * map is not yet shared. Files replaced during a merge are deleted by FileDeleteTask, and the
 * outcome is reported through MapListener.
 */
package com.braratra.bestbirdringtone;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by key (the track's URL). It is used from the main thread,
 * from the screens' CacheSyncTask and from the saver, loader and updater services, so every access
 * holds the map's lock. Listeners are called outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told about files deleted because a merge replaced them: from is the key, to the file path.
     */
    public interface MapListener {
        void onDeleteResult(String from, String to, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String CACHE_FOLDER = "audio_cache";

    // Cache files are read and written by several services at once: one at a time, so a read never
    // meets a half-written file, and of two writes of one map the later one sees the later state.
    private static final Object FILES = new Object();

    /**
     * Both listeners are volatile because they are read on threads other than the one that sets
     * them. Each read copies the field into a local once, so a listener set to null meanwhile is
     * never called.
     */
    public volatile MapListener listener;
    public volatile StatusListener itemListener;

    /**
     * A LinkedHashMap, so writeTo saves entries in the order their keys were first added.
     * Replacing an entry in mergeFrom keeps its position.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    // The item for the key, created when absent. Called with the lock held.
    private CacheItem item(String key) {
        // Creating the entry here is why setDownloaded, setProgress and setPath on an unknown key
        // add a new entry instead of doing nothing.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        // Returns the stored object itself, not a copy. For an unknown key it returns
        // CacheItem.empty(), which is not added to the map.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the key has an entry marked as downloaded. Whether the file still exists is for
     * the caller to check.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /**
     * The stored absolute path, "" for an unknown key.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /**
     * NONE for an unknown key.
     */
    public synchronized CacheItem.State getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    /**
     * Creates the entry when absent. The item listener is told when the state changes.
     */
    public void setStatus(String key, CacheItem.State status) {
        boolean changed;
        // changed is decided under the lock, but the listener runs after the lock is released.
        // Setting DOWNLOADED on a key already DOWNLOADED calls nothing. A key that was absent
        // always counts as changed, whatever the fresh item's state was.
        synchronized (this) {
            boolean isNew = !items.containsKey(key);
            CacheItem item = item(key);
            changed = isNew || item.state != status;
            item.state = status;
        }
        StatusListener l = itemListener;
        if (changed && l != null) {
            l.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).pinned = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setPath(String key, String path) {
        // Null is stored as "", so getPath and mergeFrom can read filePath through this setter
        // without a null check.
        item(key).filePath = path != null ? path : "";
    }

    /**
     * A path inside getFolder() that no file and no entry of this map uses yet, named after the
     * last segment of the key: "a.mp3", else "1-a.mp3", "2-a.mp3"...
     */
    public String createPath(String key) {
        // For a key ending in /sounds/a.mp3 the name is "a.mp3". A key with no path segment falls
        // back to "audio".
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() <= 0) name = "audio";
        // Keeps the name to one level, so the result never points into a subfolder of getFolder().
        name = name.replace('/', '_');
        File folder = new File(getFolder());
        // Holding the lock for the whole search keeps this map's entries from changing under it. A
        // returned path counts as taken only once a file exists there or setPath stores it, so a
        // second call before either can return the same path.
        synchronized (this) {
            // The loop has no upper bound and stops at the first free name. If a.mp3 exists on
            // disk and another entry stores 1-a.mp3, n reaches 2 and the result is
            // .../audio_cache/2-a.mp3.
            for (int n = 0; ; n++) {
                String path = new File(folder, n == 0 ? name : n + "-" + name).getAbsolutePath();
                if (!new File(path).exists() && !hasPath(path)) return path;
            }
        }
    }

    // Called with the lock held.
    private boolean hasPath(String path) {
        // Compares whole absolute path strings, so only a stored path written exactly like the one
        // built in createPath matches.
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) return true;
        }
        return false;
    }

    /**
     * The absolute path of the folder that holds the downloaded files, in the app's private files.
     */
    public String getFolder() {
        // This only builds the path; nothing here creates the folder.
        Context context = NetworkUtil.getApplicationContext();
        return new File(context.getFilesDir(), CACHE_FOLDER).getAbsolutePath();
    }

    /**
     * Copies the other map's entries into this one; for a key in both, the other map's entry wins
     * unless this one holds a downloaded file and the other's does not. A downloaded file that is
     * replaced by another file is deleted, and the listener is told the result.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        Map<String, CacheItem> incoming;
        // Other's entries are copied under other's lock and applied under this map's lock in a
        // separate step. The two locks are never held together, so two maps merging into each
        // other at the same time cannot deadlock.
        synchronized (other) {
            incoming = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                incoming.put(e.getKey(), copy(e.getValue()));
            }
        }
        Map<String, String> replaced = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : incoming.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                CacheItem theirs = e.getValue();
                // Cases for one key: if mine is downloaded at /a and theirs is not downloaded,
                // mine stays. If both are downloaded at /a, theirs replaces mine and nothing is
                // deleted. If mine is downloaded at /a and theirs at /b, /a is queued for
                // deletion. If mine is not downloaded, theirs always wins.
                if (mine != null && mine.pinned && !theirs.pinned) continue;
                if (mine != null && mine.pinned && mine.filePath.length() > 0
                        && !mine.filePath.equals(theirs.filePath)) {
                    replaced.put(e.getKey(), mine.filePath);
                }
                // The item listener is not told about states that change here; only setStatus
                // notifies it.
                items.put(e.getKey(), theirs);
            }
        }
        // Deletions start only after the lock is released. A path that no longer exists is
        // skipped, and the listener gets no call for it.
        for (final Map.Entry<String, String> e : replaced.entrySet()) {
            if (!new File(e.getValue()).exists()) continue;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    // The listener is read when the deletion finishes, so whichever listener is
                    // set at that moment gets the result.
                    MapListener l = listener;
                    if (l != null) l.onDeleteResult(e.getKey(), e.getValue(), success);
                }
            }).execute(e.getValue());
        }
    }

    private static CacheItem copy(CacheItem from) {
        // Fresh objects mean the two maps never share a CacheItem, so a later change to an item in
        // other does not reach this map.
        CacheItem item = new CacheItem();
        item.state = from.state;
        item.pinned = from.pinned;
        item.filePath = from.filePath;
        item.progress = from.progress;
        return item;
    }

    /**
     * Writes the entries as JSON: {"items":[{"key","state","pinned","path","progress"}...]} to the
     * file in the app's private files. Used by AudioCacheSaver and AudioCacheUpdater.
     */
    public void writeTo(Context context, String file) throws IOException {
        // FILES stays held from building the text until the write ends, so readFrom in another
        // thread never sees a half-written file.
        synchronized (FILES) {
            String text;
            try {
                JSONArray array = new JSONArray();
                synchronized (this) {
                    for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                        CacheItem item = e.getValue();
                        JSONObject o = new JSONObject();
                        o.put("key", e.getKey());
                        o.put("state", item.state.name());
                        o.put("pinned", item.pinned);
                        o.put("path", item.filePath);
                        o.put("progress", item.progress);
                        array.put(o);
                    }
                }
                // The whole text is built before the file is opened. A JSONException therefore
                // leaves the existing file untouched.
                text = new JSONObject().put("items", array).toString();
            } catch (JSONException e) {
                // Wrapping keeps one failure type for callers; AudioCacheSaver and
                // AudioCacheUpdater answer ERROR for it.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing contents rather than appending.
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Reads a map written by writeTo from the file in the app's private files; null when there is
     * no such file. It has no listeners; AudioCacheService attaches its own.
     */
    public static AudioCacheMap readFrom(Context context, String file) throws IOException {
        synchronized (FILES) {
            File f = context.getFileStreamPath(file);
            // null, rather than an exception, marks a missing file. AudioCacheLoader answers
            // FILE_NOT_FOUND for it, and AudioCacheUpdater starts a new map.
            if (!f.exists()) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(f)) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of file, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            }
            // This map is not yet visible to any other thread, so item() is used without its lock.
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // A key listed twice in the file yields one entry: the later object's fields
                    // overwrite the earlier one's.
                    CacheItem item = map.item(o.getString("key"));
                    // An unknown state name makes valueOf throw IllegalArgumentException, and a
                    // missing field makes the JSON getters throw JSONException. Both become
                    // IOException, and nothing partial is returned.
                    item.state = CacheItem.State.valueOf(o.getString("state"));
                    item.pinned = o.getBoolean("pinned");
                    item.filePath = o.getString("path");
                    item.progress = o.getInt("progress");
                }
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
            return map;
        }
    }
}
