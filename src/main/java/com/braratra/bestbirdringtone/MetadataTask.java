/*
 * Runs a track-info lookup on a background thread and hands its DownloadResult to the single
 * listener fixed at construction. Subclasses supply doInBackground for their parameter type P.
 */
package com.braratra.bestbirdringtone;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. The result reaches the listener on the main thread
 * (onPostExecute); after cancel(true) AsyncTask calls onCancelled instead, so it never arrives.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, DownloadResult> {

    /**
     * Receives the result of a lookup: stream details, DownloadResult.empty() when there are
     * none, or null when the file could not be opened.
     */
    interface Listener {
        void onMetadata(DownloadResult result);
    }

    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // The listener gets whatever the subclass returned, null included.
        listener.onMetadata(result);
    }
}
