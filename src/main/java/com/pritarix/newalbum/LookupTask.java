/*
 * doInBackground checks only the first item and sets alternate and failure. onPostExecute runs on
 * the main thread after it and sends a nonzero failure to onError, otherwise the result to
 * onResult, whose path may be null.
 */
package com.pritarix.newalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Looks a track up in the audio cache off the main thread. Failure -1: the cache is not bound
 * yet; -3: the cache records a file that is gone.
 */
final class LookupTask extends AsyncTask<AudioItem, Void, LookupResult> {
    interface Callback {
        void onResult(LookupResult result);

        void onError(String alternate, int failure);
    }

    private final CacheManager cache;
    private final Callback callback;
    private String alternate;
    private int failure;

    LookupTask(final CacheManager cache, final Callback callback) {
        this.cache = cache;
        this.callback = callback;
    }

    @Override
    protected LookupResult doInBackground(final AudioItem... items) {
        // Set before any check, so onError always receives the track's uri.
        alternate = items[0].uri;
        if (cache == null) {
            failure = -1;
        } else if (!cache.getItem(alternate).available) {
            return new LookupResult(null);
        } else if (new File(cache.getFilePath(alternate)).exists()) {
            return new LookupResult(cache.getFilePath(alternate));
        } else {
            failure = -3;
        }
        return null;
    }

    @Override
    protected void onPostExecute(final LookupResult result) {
        if (failure != 0) {
            callback.onError(alternate, failure);
        } else {
            callback.onResult(result);
        }
    }
}
