/*
 * Deletes one file off the main thread. doInBackground deletes the first path given to execute,
 * and onPostExecute hands File.delete's boolean to the callback on the main thread.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path on a worker thread and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. False means the file was absent or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onComplete(result);
    }
}
