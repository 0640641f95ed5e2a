/*
 * Runs on the IntentService worker thread: it reads FILENAME with readMap and registers the map
 * with AudioCacheService only when the read succeeded and the service was not destroyed meanwhile.
 * Every path ends in exactly one broadcast.
 */
package com.pritarix.newalbum;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new cache map and registers it under that name.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName(), false);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.sampleartist.newalbum.extra.FILENAME");
        final AudioCacheMap map;
        try {
            map = readMap(fileName);
        } catch (final FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        } catch (final IOException e) {
            broadcast("ERROR", intent);
            return;
        }
        if (cancelled) {
            broadcast("CANCELLED", intent);
            return;
        }
        AudioCacheService.putCacheMap(fileName, map);
        broadcast("LOADED", intent);
    }
}
