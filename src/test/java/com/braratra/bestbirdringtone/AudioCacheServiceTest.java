/*
 * Exercises AudioCacheService against a local HTTP server that serves a fixed random tone, an HTML
 * page, a 404 and a slow endless-seeming stream. The test takes the host's part: pump keeps taking
 * started intents, runs those for the cache's helper services through AndroidHost.start and keeps
 * the rest in otherStarts, until a condition holds or ten seconds pass. Broadcasts arrive through
 * the receiver registered in setUp. Several tests first call putCacheMap with null to clear that
 * file name's entry in the static registry, as a new process would find it.
 */
package com.braratra.bestbirdringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as Android drives it: started with intents or bound, with the test in the
 * host's part (it delivers the intents of the services it starts and idles the main looper so
 * that local broadcasts arrive) and a small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the app's action, extra and class names.
     */
    private static final String P = "com.braratra.bestbirdringtone.";
    /**
     * Random(1) is seeded, so TONE holds the same 40000 bytes on every run and can be compared
     * with the downloaded file byte for byte.
     */
    private static final byte[] TONE = new byte[40000];

    static {
        new Random(1).nextBytes(TONE);
    }

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Records the Accept header of each /tone.mp3 request. It is copy-on-write because the
     * server's pool threads add to it while the test thread reads it.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    // The AudioCache.broadcast.* intents, and the started intents that go to no cache service.
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    private final AndroidHost host = new AndroidHost();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and base is built from the port that was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", ex -> {
            accepts.add(ex.getRequestHeaders().getFirst("Accept"));
            respond(ex, 200, "audio/mpeg", TONE);
        });
        // A 200 answer whose type is HTML rather than audio, which the test expects to end in
        // ERROR.
        server.createContext("/page.mp3", ex -> respond(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/gone.mp3", ex -> respond(ex, 404, "text/plain", "not here".getBytes()));
        // Length 0 sends a chunked body of 2000 pieces of 1000 bytes with 5 ms pauses, taking at
        // least ten seconds, so a download is still running when it is cancelled.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 2000; i++) {
                    out.write(TONE, 0, 1000);
                    out.flush();
                    Thread.sleep(5);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A cached pool lets slow.mp3 keep writing while other requests are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Catches every AudioCache broadcast the tests look for, in the order they arrive.
        AndroidHost.receive(broadcasts::add, P + "AudioCache.broadcast.", "STATUS_CHANGE", "ERROR",
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED");
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges, so a slow.mp3 write still
        // in progress ends in the IOException caught above.
        server.stop(0);
    }

    private static void respond(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The exact length is sent, so the client sees a body with a fixed Content-Length.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private ServiceController<AudioCacheService> cacheController;

    // Android keeps one instance of a service: the one before is destroyed first.
    private AudioCacheService startCache() {
        if (cacheController != null) cacheController.destroy();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        return cacheController.get();
    }

    // What a screen holds after onServiceConnected.
    private AudioCacheService bind(AudioCacheService service) {
        // serviceRef.get() is the very object that was started, so the started and the bound
        // reference are one service.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceRef.get();
    }

    private Intent command(String action, String from) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", from);
    }

    private Intent saveOrLoad(String action, String file) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", file);
    }

    // The cache's own services are started; the other started intents are kept.
    private void deliver(Intent intent) {
        // Only these four helper services are run; an intent for any other service, such as the
        // autoplay target, goes to otherStarts.
        for (Class<?> c : List.of(FileDownloader.class, AudioCacheSaver.class,
                AudioCacheLoader.class, AudioCacheUpdater.class)) {
            if (intent.getComponent() != null && c.getName().equals(intent.getComponent().getClassName())) {
                host.start(intent);
                return;
            }
        }
        otherStarts.add(intent);
    }

    // Plays the host until done: delivers started services' intents and posted broadcasts.
    private void pump(BooleanSupplier done) throws InterruptedException {
        // Allows ten seconds in all. Each pass first drains the started intents and then checks
        // done, so work started by a delivery is seen in the same pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (Intent started; (started = host.next()) != null; ) deliver(started);
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep lets downloads on other threads make progress between passes.
            Thread.sleep(10);
        }
    }

    /**
     * Looks for a broadcast of that action whose string extra equals value; a missing extra never
     * matches.
     */
    private boolean received(String action, String extra, String value) {
        for (Intent i : broadcasts) {
            if ((P + "AudioCache.broadcast." + action).equals(i.getAction())
                    && value.equals(i.getStringExtra(P + "extra." + extra))) return true;
        }
        return false;
    }

    private Object downloadNotification() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Returns null once the download notification has been cancelled, or if it was never
        // posted.
        return shadowOf(nm).getNotification(R.id.audio_download_notification);
    }

    private void download(AudioCacheService cache, String url) throws InterruptedException {
        cache.onStartCommand(command("DOWNLOAD", url), 0, 1);
        // Returns only after the DOWNLOADED broadcast for this URL has been received.
        pump(() -> received("DOWNLOADED", "FROM_URI", url));
    }

    /**
     * A first download fetches, stores and pins the file and fires the autoplay intent; a second
     * request is answered from the cache.
     */
    @Test
    public void downloadEndsDownloadedThenAlreadyInCache() throws Exception {
        AudioCacheService cache = startCache();
        String url = base + "/tone.mp3";
        Intent play = new Intent("test.PLAY").setClassName(app, P + "AudioService");
        // The autoplay PendingIntent targets AudioService, which pump does not run, so it must end
        // up in otherStarts.
        PendingIntent autoplay = PendingIntent.getService(app, 1, play, 0);
        cache.onStartCommand(command("DOWNLOAD", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // The notification is already posted when onStartCommand returns, before any bytes have
        // arrived.
        assertNotNull(downloadNotification());

        pump(() -> received("DOWNLOADED", "FROM_URI", url));
        String path = cache.getFilePath(url);
        // The file lies under the app's internal files folder, and its bytes must match TONE
        // exactly.
        assertTrue(path.startsWith(app.getFilesDir().getAbsolutePath()));
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accepts.get(0));
        CacheItem item = cache.getCacheItem(url);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertTrue(received("STATUS_CHANGE", "STATUS", "DOWNLOADED"));
        assertNull(downloadNotification());
        // After the download the service has left the foreground and taken its notification away.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Exactly one start went to no cache service: the autoplay intent.
        assertEquals(1, otherStarts.size());
        assertEquals("test.PLAY", otherStarts.get(0).getAction());

        // Asked again: no second fetch, and no download notification left behind.
        cache.onStartCommand(command("DOWNLOAD", url), 0, 2);
        pump(() -> received("ALREADY_IN_CACHE", "TO_PATH", path));
        assertEquals(1, accepts.size());
        // The second request leaves the item in READY rather than DOWNLOADED.
        assertEquals(CacheItem.State.READY, cache.getCacheItem(url).state);
        assertNull(downloadNotification());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /**
     * Both the HTML page and the 404 must end in ERROR, unpinned, with no file left behind.
     */
    @Test
    public void htmlAnswerAndServerErrorEndInError() throws Exception {
        AudioCacheService cache = startCache();
        for (String name : new String[] {"/page.mp3", "/gone.mp3"}) {
            String url = base + name;
            cache.onStartCommand(command("DOWNLOAD", url), 0, 1);
            pump(() -> cache.getCacheItem(url).state == CacheItem.State.ERROR);
            assertFalse(cache.getCacheItem(url).pinned);
            assertFalse(new File(cache.getFilePath(url)).exists());
            boolean told = false;
            for (Intent i : broadcasts) {
                // The ERROR broadcast's FILE extra must contain the URL that failed.
                told |= (P + "AudioCache.broadcast.ERROR").equals(i.getAction())
                        && i.getStringExtra(P + "extra.FILE").contains(url);
            }
            assertTrue(name, told);
        }
        assertNull(downloadNotification());
    }

    @Test
    public void withoutNetworkNothingStarts() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A disconnected active network must make the service refuse all work.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        AudioCacheService cache = bind(startCache());
        String url = base + "/tone.mp3";
        // Both calls return false, start no helper and do not even add the URL to the cache.
        assertFalse(cache.download(url, false, false, null));
        assertFalse(cache.deleteCachedFile(url));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.hasItem(url));
        assertNull(downloadNotification());
    }

    @Test
    public void cancelStopsQueuedAndRunningDownloads() throws Exception {
        AudioCacheService cache = startCache();
        AudioCacheService control = bind(cache);
        String url = base + "/slow.mp3";
        cache.onStartCommand(command("DOWNLOAD", url), 0, 1);
        // Waits until the slow download is really running before another one is queued behind it.
        pump(() -> received("DOWNLOADING", "FROM_URI", url));
        // A second download waits behind the running one; cancelled there, it is answered at once.
        String queued = url + "?next";
        cache.onStartCommand(command("DOWNLOAD", queued), 0, 2);
        control.cancelDownload(queued);
        pump(() -> cache.getCacheItem(queued).state == CacheItem.State.CANCELLED);
        // Cancelling the queued download leaves the running one untouched.
        assertEquals(CacheItem.State.DOWNLOADING, cache.getCacheItem(url).state);
        String path = cache.getFilePath(url);
        control.cancelDownload(url);
        pump(() -> cache.getCacheItem(url).state == CacheItem.State.CANCELLED);
        // Cancelling a running download removes its partial file and leaves the URL uncached.
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        assertNull(downloadNotification());
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        AudioCacheService cache = startCache();
        String url = base + "/tone.mp3";
        download(cache, url);
        String path = cache.getFilePath(url);
        assertTrue(new File(path).exists());
        cache.onStartCommand(command("DELETE", url), 0, 2);
        pump(() -> received("DELETED", "TO_PATH", path));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        // After a delete the item is still known but back in READY and no longer cached.
        assertEquals(CacheItem.State.READY, cache.getCacheItem(url).state);

        // The service is gone before the delete ends
        broadcasts.clear();
        download(cache, url);
        String again = cache.getFilePath(url);
        cache.onStartCommand(command("DELETE", url), 0, 3);
        // onDestroy runs while the delete may still be pending; pump still runs the helper
        // intents, and the DELETED broadcast must arrive regardless.
        cacheController.destroy();
        pump(() -> received("DELETED", "TO_PATH", again));
        assertFalse(new File(again).exists());
    }

    @Test
    public void saveCacheThenLoadItInAnotherService() throws Exception {
        String file = "saved_cache.dat";
        // Clears any map left in the registry under this name, for example by another test.
        AudioCacheService.putCacheMap(file, null);
        AudioCacheService first = startCache();
        String url = base + "/tone.mp3";
        download(first, url);
        String path = first.getFilePath(url);
        first.onStartCommand(saveOrLoad("SAVE_CACHE", file), 0, 2);
        Thread.sleep(5);
        bind(first).setItemStatus(url + "?later", CacheItem.State.READY);
        pump(() -> received("SAVED", "FILENAME", file));
        // The saved file is not empty, and the saver ran in the foreground.
        assertTrue(app.getFileStreamPath(file).length() > 0);
        assertNotNull(shadowOf(host.services.get(AudioCacheSaver.class)).getLastForegroundNotification());
        // The change made while the save ran is saved again; then ONLY_IF_CHANGED starts no saver.
        broadcasts.clear();
        Intent ifChanged = saveOrLoad("SAVE_CACHE", file).putExtra(P + "extra.ONLY_IF_CHANGED", true);
        first.onStartCommand(ifChanged, 0, 3);
        pump(() -> received("SAVED", "FILENAME", file));
        first.onStartCommand(ifChanged, 0, 4);
        assertNull(shadowOf(app).getNextStartedService());

        // A new process: the registry is empty, the file is read back.
        AudioCacheService.putCacheMap(file, null);
        AudioCacheService second = startCache();
        // A download started before a file is named is kept in that file.
        String unnamed = url + "?unnamed";
        second.onStartCommand(command("DOWNLOAD", unnamed), 0, 1);
        // The file is named only after the download began; pump then waits until both the URL read
        // from the file and the new one are cached.
        bind(second).setCurrent(file);
        pump(() -> second.isCached(url) && second.isCached(unnamed));
        assertNull(downloadNotification());
        // The path read back from the file matches the one the first service recorded.
        assertEquals(path, second.getFilePath(url));
        assertEquals(CacheItem.State.DOWNLOADED, second.getCacheItem(url).state);

        broadcasts.clear();
        // An explicit LOAD_CACHE of the same file also ends in LOADED and keeps the URL cached.
        second.onStartCommand(saveOrLoad("LOAD_CACHE", file), 0, 1);
        pump(() -> received("LOADED", "FILENAME", file));
        assertTrue(second.isCached(url));
    }

    @Test
    public void loadMergesScreenFileAndDeletesIt() throws Exception {
        String screenFile = "screen_cache.dat";
        AudioCacheService.putCacheMap(screenFile, null);
        AudioCacheService first = startCache();
        String url = base + "/tone.mp3";
        download(first, url);
        String path = first.getFilePath(url);
        first.onStartCommand(saveOrLoad("SAVE_CACHE", screenFile), 0, 2);
        pump(() -> received("SAVED", "FILENAME", screenFile));
        // Forgets the map held in memory, so the second service has to read the file.
        AudioCacheService.putCacheMap(screenFile, null);

        AudioCacheService second = bind(startCache());
        // The shared file is made current, and screenFile is merged into it rather than made
        // current itself.
        second.setCurrent("shared_cache.dat");
        second.load(screenFile);
        File f = app.getFileStreamPath(screenFile);
        // Waits for both the LOADED broadcast and the removal of the file, since the merge deletes
        // the screen's file.
        pump(() -> received("LOADED", "FILENAME", screenFile) && !f.exists());
        assertTrue(second.isCached(url));
        assertEquals(path, second.getFilePath(url));
        // The merged file is not asked for again.
        second.load(screenFile);
        // load starts no service for a file that has already been merged.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void setCurrentSwitchesFilesAndDownloadIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService.putCacheMap("one.dat", null);
        AudioCacheService.putCacheMap("two.dat", null);
        AudioCacheService cache = startCache();
        AudioCacheService control = bind(cache);
        control.setCurrent("one.dat");
        pump(() -> received("ERROR", "FILE", ""));  // one.dat does not exist yet
        String url = base + "/tone.mp3";
        cache.onStartCommand(command("DOWNLOAD", url), 0, 1);
        // The download is recorded in one.dat's map straight away, before it finishes.
        assertTrue(control.hasItem(url));

        // Switching saves one.dat and starts two.dat empty while the download still runs.
        control.setCurrent("two.dat");
        assertFalse(control.hasItem(url));
        pump(() -> received("DOWNLOADED", "FROM_URI", url));
        // Once it finishes, the download is still missing from two.dat.
        assertFalse(control.hasItem(url));
        // The updater ran in the foreground, and reading one.dat back shows the finished download
        // cached with its file present.
        assertNotNull(shadowOf(host.services.get(AudioCacheUpdater.class)).getLastForegroundNotification());
        AudioCacheMap saved = AudioCacheMap.readFrom(app, "one.dat");
        assertTrue(saved.isCached(url));
        assertTrue(new File(saved.getPath(url)).exists());

        // Switching back reads one.dat again, so the control now sees the URL cached at the same
        // path.
        control.setCurrent("one.dat");
        assertTrue(control.isCached(url));
        assertEquals(saved.getPath(url), control.getFilePath(url));
    }
}
