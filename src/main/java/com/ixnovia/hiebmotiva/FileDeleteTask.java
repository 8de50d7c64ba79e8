/*
 * Deletes the given paths on a worker thread and passes one combined result to a callback on the
 * main thread.
 */
package com.ixnovia.hiebmotiva;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            // Uses &= instead of && so every path is still tried after a failure; with no paths
            // the result stays true.
            ok &= new File(path).delete();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // Called on the main thread.
        callback.onComplete(ok);
    }
}
