/*
 * Deletes each given path on AsyncTask's background thread and reports one combined result to the
 * callback on the main thread.
 */
package com.braratra.bestbirdringtone;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread: execute(path...). The callback runs on the main thread with
 * true when every file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete counts against success only if the file is still there. Example: a
            // path that never existed gives delete false and exists false, so success stays true;
            // no paths at all also give true.
            if (!file.delete() && file.exists()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) callback.onDeleted(success);
    }
}
