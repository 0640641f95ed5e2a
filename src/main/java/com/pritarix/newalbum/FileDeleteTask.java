/*
 * A path counts as gone when it was already missing or delete succeeded. The result is true only
 * when every path is gone, and it is handed to the callback on the main thread.
 */
package com.pritarix.newalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread; the callback learns whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean gone = true;
        for (final String path : paths) {
            final File file = new File(path);
            // For example, one missing path and one failed delete give false; no paths at all give
            // true.
            gone &= !file.exists() || file.delete();
        }
        return gone;
    }

    @Override
    protected void onPostExecute(final Boolean gone) {
        callback.onResult(gone);
    }
}
