/*
 * Mutable state behind each cache key: a new item is READY, unavailable, at progress 0, and has an
 * empty file name, which hasFile reads as no file.
 */
package com.pritarix.newalbum;

/**
 * What the audio cache knows of one track: its download status, whether its file is there, the
 * download progress and the file's name in the cache directory.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    Status status = Status.READY;
    boolean available;
    int progress;
    String fileName = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
