/*
 * Handles only SET_DOWNLOADED. It uses the map registered under AUDIO_CACHE_FILENAME, or else
 * reads that file, or else starts an empty map. It then marks KEY as downloaded to PATH and writes
 * the map back.
 */
package com.pritarix.newalbum;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer the current one.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName(), true);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!"com.sampleartist.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra("com.sampleartist.newalbum.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.sampleartist.newalbum.extra.KEY");
        final String path = intent.getStringExtra("com.sampleartist.newalbum.extra.PATH");
        // Any IOException, whether from reading or writing, ends in ERROR. A registered map has
        // already been changed in memory before a write that fails.
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = readMap(fileName);
                } catch (final FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file's name is stored; the map resolves it against its shared directory.
            map.setFileName(key, new File(path).getName());
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            writeMap(fileName, map);
        } catch (final IOException e) {
            broadcast("ERROR", intent);
            return;
        }
        broadcast(cancelled ? "CANCELLED" : "SAVED", intent);
    }
}
