/*
 * An immutable row of the track list: the adapter shows title and subtitle, and uri is the key for
 * cache lookups, downloads and deletes.
 */
package com.pritarix.newalbum;

/**
 * One track of a playlist: its uri is the playlist's source followed by the track's file name.
 */
final class AudioItem {
    final String uri;
    final String title;
    final String subtitle;
    final String trackType;

    AudioItem(final String uri, final String title, final String subtitle, final String trackType) {
        this.uri = uri;
        this.title = title;
        this.subtitle = subtitle;
        this.trackType = trackType;
    }
}
