package com.cyritix.besthdmotorcyclesounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread; execute(path), then onResult on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface ResultCallback {
        void onResult(boolean result);
    }

    private final ResultCallback callback;

    public FileDeleter(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
