/*
 * AudioCacheService implements this interface, as the screen's binder cast shows. The screen
 * passes a track's uri to every method, both as fromUri and as key.
 */
package com.pritarix.newalbum;

/**
 * What the screen reaches the audio cache through.
 */
public interface CacheManager {
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    boolean queueDownload(String fromUri);

    boolean delete(String fromUri);

    CacheItem getItem(String key);

    String getFilePath(String key);

    void setStatusListener(StatusListener statusListener);
}
