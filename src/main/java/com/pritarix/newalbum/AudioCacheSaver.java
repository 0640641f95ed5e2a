/*
 * Writes the in-memory map that AudioCacheService registered under FILENAME, using writeMap. A
 * missing map or a failed write reports ERROR.
 */
package com.pritarix.newalbum;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that app-private file.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName(), true);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.sampleartist.newalbum.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            broadcast("ERROR", intent);
            return;
        }
        try {
            writeMap(fileName, map);
        } catch (final IOException e) {
            broadcast("ERROR", intent);
            return;
        }
        // The file is written in both cases; CANCELLED only says the service was destroyed during
        // the request.
        broadcast(cancelled ? "CANCELLED" : "SAVED", intent);
    }
}
