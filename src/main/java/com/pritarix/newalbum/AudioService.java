/*
 * A static holder: the field keeps whichever playlist was last handed over by either call, and
 * nothing here reads it back.
 */
package com.pritarix.newalbum;

/**
 * Where the playlist manager hands its playlists to the player. The player is not part of this
 * program, so the playlist is only kept.
 */
final class AudioService {
    static Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
