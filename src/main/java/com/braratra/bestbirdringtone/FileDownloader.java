/*
 * Downloads URLs into files for other components, one at a time in arrival order on a single
 * worker thread, and reports each step by local broadcast. onStartCommand adds a Job both to the
 * shared jobs list and to the executor. A Job marks itself started, downloads, then removes itself
 * and stops the service once the list is empty. Cancels run on the main thread under the same
 * lock: queued jobs are answered and dropped at once, and running ones see the volatile flag
 * between reads.
 */
package com.braratra.bestbirdringtone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI into TO_PATH, one request after the other on a worker thread. Each request
 * is answered with local broadcasts (DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR)
 * that carry all of the request's extras. The CANCEL action is handled at once, on the main
 * thread: it stops the matching requests made before it, queued or running.
 */
public class FileDownloader extends Service {

    /**
     * Any action other than CANCEL is taken as a download request.
     */
    private static final String ACTION_CANCEL = "com.braratra.bestbirdringtone.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.braratra.bestbirdringtone.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.braratra.bestbirdringtone.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.braratra.bestbirdringtone.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.braratra.bestbirdringtone.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.braratra.bestbirdringtone.FileDownloader.broadcast.ERROR";

    /**
     * FROM_URI and TIMESTAMP identify a request for cancelling, and the next four configure the
     * download. ERROR_MESSAGE and the two byte counts are added to outgoing broadcasts.
     */
    private static final String ARG_FROM_URI = "com.braratra.bestbirdringtone.extra.FROM_URI";
    private static final String ARG_TO_PATH = "com.braratra.bestbirdringtone.extra.TO_PATH";
    private static final String ARG_ACCEPT_HDR = "com.braratra.bestbirdringtone.extra.ACCEPT_HEADER";
    private static final String ARG_TIMESTAMP = "com.braratra.bestbirdringtone.extra.TIMESTAMP";
    private static final String ARG_OVERWRITE = "com.braratra.bestbirdringtone.extra.OVERWRITE";
    private static final String ARG_INVALID_MIME = "com.braratra.bestbirdringtone.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String ARG_ERROR_MSG = "com.braratra.bestbirdringtone.extra.ERROR_MESSAGE";
    private static final String ARG_BYTES_PROGR = "com.braratra.bestbirdringtone.extra.PROGRESS_BYTES";
    private static final String ARG_BYTES_TOTAL = "com.braratra.bestbirdringtone.extra.TOTAL_BYTES";

    /**
     * Applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * Minimum gap between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private LocalBroadcastManager broadcastManager;
    private ExecutorService executor;
    // Requests queued or running, guarded by itself.
    private final List<Job> jobs = new ArrayList<>();
    /**
     * Latest start id. stopSelfResult with it stops the service only if no newer start command has
     * arrived since.
     */
    private int lastStartId;

    /**
     * An IOException, so the copy loop leaves through the same finally blocks. It is caught
     * separately, to report CANCELLED instead of ERROR and delete the partial file.
     */
    private static class CancelledException extends IOException {}

    private class Job implements Runnable {
        final Intent request;
        final String from;
        /**
         * A missing TIMESTAMP counts as 0, older than any cancel time.
         */
        final long timestamp;
        // Both guarded by jobs.
        boolean started;
        volatile boolean cancelled;

        Job(Intent request) {
            this.request = request;
            this.from = request.getStringExtra(ARG_FROM_URI);
            this.timestamp = request.getLongExtra(ARG_TIMESTAMP, 0);
        }

        @Override
        public void run() {
            // Because cancelled is checked and started is set under the lock, cancel either
            // answers the request as queued or leaves it to the running download, never both.
            synchronized (jobs) {
                // A request cancelled while queued has already been answered.
                if (cancelled) return;
                started = true;
            }
            // The early return above lies outside this try, so a job that cancel already removed
            // is not removed again.
            try {
                download(this);
            } finally {
                synchronized (jobs) {
                    jobs.remove(this);
                    // The last finished job stops the service; lastStartId is read under the same
                    // lock onStartCommand updates it with.
                    if (jobs.isEmpty()) stopSelfResult(lastStartId);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A single thread keeps downloads strictly one after another in request order.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running download and drops queued jobs without sending them
        // any broadcast.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns nothing.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (jobs) {
            // Also updated by cancels, so a cancel that arrives after the last job still moves the
            // id forward.
            lastStartId = startId;
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Without a TIMESTAMP, Long.MAX_VALUE makes the cancel match every request for
                // that URI.
                cancel(intent.getStringExtra(ARG_FROM_URI), intent.getLongExtra(ARG_TIMESTAMP, Long.MAX_VALUE));
                // A cancel that leaves nothing queued or running stops the service at once.
                if (jobs.isEmpty()) stopSelfResult(startId);
            } else {
                Job job = new Job(intent);
                jobs.add(job);
                // Added to jobs under the lock before it is queued, so a cancel can find it even
                // before the worker reaches it.
                executor.execute(job);
            }
        }
        return Service.START_NOT_STICKY;
    }

    // Called with jobs held. A queued request is answered here; a running one stops at its next
    // read and answers itself.
    private void cancel(String from, long timestamp) {
        // Walks backwards, so removing by index does not skip the next entry. Example: two
        // requests for one URI stamped 100 and 200, then a cancel stamped 150, cancel only the
        // first.
        for (int i = jobs.size() - 1; i >= 0; i--) {
            Job job = jobs.get(i);
            // The URI must match exactly; requests stamped later than the cancel are left alone.
            if (!job.from.equals(from) || job.timestamp > timestamp) continue;
            job.cancelled = true;
            if (!job.started) {
                jobs.remove(i);
                send(broadcast(BROADCAST_CANCELLED, job.request));
            }
        }
    }

    private Intent broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers get FROM_URI, TO_PATH and any keys of their
        // own back.
        if (request.getExtras() != null) intent.putExtras(request.getExtras());
        return intent;
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    private void download(Job job) {
        Intent request = job.request;
        String toPath = request.getStringExtra(ARG_TO_PATH);
        boolean overwrite = request.getBooleanExtra(ARG_OVERWRITE, false);
        File to = new File(toPath);
        // Without OVERWRITE an existing file is an error, and no DOWNLOADING broadcast is sent
        // before it.
        if (!overwrite && to.exists()) {
            sendError(request, "File already exists: " + toPath);
            return;
        }
        send(broadcast(BROADCAST_DOWNLOADING, request));
        HttpURLConnection connection = null;
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(job.from).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = request.getStringExtra(ARG_ACCEPT_HDR);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any other code, including other 2xx codes, ends in ERROR with the code and message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "Server answered " + code + " " + connection.getResponseMessage() + ": " + job.from);
                return;
            }
            String type = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg".
            // The list lookup is case-sensitive, so its entries must be lowercase.
            String mime = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> invalid = request.getStringArrayListExtra(ARG_INVALID_MIME);
            if (invalid != null && invalid.contains(mime)) {
                sendError(request, "Unacceptable content type " + mime + ": " + job.from);
                return;
            }
            // getContentLength gives -1 when the length is unknown, which is sent as a total of 0.
            long total = Math.max(0, connection.getContentLength());
            InputStream in = connection.getInputStream();
            // Set before the file is opened, so any later IOException deletes whatever was
            // created.
            writing = true;
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastProgress = 0;
                int n;
                while (true) {
                    if (job.cancelled) throw new CancelledException();
                    long now = SystemClock.uptimeMillis();
                    // The check at done 0 sends a progress of 0; after that at most one PROGRESS
                    // goes out every 500 ms, so the last bytes may have none before DOWNLOADED.
                    if (done == 0 || now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        send(broadcast(BROADCAST_PROGRESS, request)
                                .putExtra(ARG_BYTES_PROGR, done)
                                .putExtra(ARG_BYTES_TOTAL, total));
                    }
                    // Cancel is checked before each read, so a read blocked on a slow server
                    // delays it up to the read timeout.
                    if ((n = in.read(buffer)) < 0) break;
                    out.write(buffer, 0, n);
                    done += n;
                }
            } finally {
                // Closed output first, then input, whether the loop ended or threw.
                out.close();
                in.close();
            }
            send(broadcast(BROADCAST_DOWNLOADED, request));
        } catch (CancelledException e) {
            // The partial file is removed before CANCELLED goes out.
            to.delete();
            send(broadcast(BROADCAST_CANCELLED, request));
        } catch (IOException e) {
            // A partly written file is removed.
            if (writing) to.delete();
            sendError(request, e.toString());
        } finally {
            // Runs on every path, including the early returns for a bad status or content type.
            if (connection != null) connection.disconnect();
        }
    }

    private void sendError(Intent request, String message) {
        // ERROR carries the request extras plus the message.
        send(broadcast(BROADCAST_ERROR, request).putExtra(ARG_ERROR_MSG, message));
    }
}
