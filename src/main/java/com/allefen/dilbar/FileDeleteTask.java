package com.allefen.dilbar;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /**
         * Called on the main thread; success is true when every file is gone.
         */
        void onDelete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // No paths at all counts as success.
        if (paths != null) {
            for (String path : paths) {
                // A null or empty path fails the whole task, but the remaining paths are still
                // deleted.
                if (path == null || path.length() == 0) {
                    success = false;
                    continue;
                }
                File file = new File(path);
                // A file that is already gone counts as deleted.
                if (!file.delete() && file.exists()) {
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            // A null result is reported as failure.
            callback.onDelete(success != null && success);
        }
    }
}
