/*
 * The boolean outcome goes to DeleteCallback.onDeleteFinished, which changes the cache only when
 * it is true.
 */
package com.tornemex.quran;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one cached file off the UI thread and hands the outcome to its DeleteCallback on the UI
 * thread.
 */
final class CacheFileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    CacheFileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Only paths[0] is deleted. True when the file is gone afterwards.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // delete also returns false for a missing file; the exists check turns that case into
        // true, so an already removed copy still counts as deleted.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
