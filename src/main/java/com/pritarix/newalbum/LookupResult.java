/*
 * Built only by LookupTask, where a null path means the cache does not mark the track available.
 */
package com.pritarix.newalbum;

/**
 * What the audio cache holds of a track: the path of its file, or null when it is not cached.
 */
final class LookupResult {
    final String path;

    LookupResult(final String path) {
        this.path = path;
    }
}
