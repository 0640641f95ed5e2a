/*
 * Keeps a playlist in memory and converts it. Expander turns parallel string arrays into tracks
 * whose uris start with source, Storage writes the fields to a flat binary file and reads them
 * back, and the Storage constructor copies the result of a finished load. Both jobs share Job's
 * state, which another thread can set to CANCELLED to stop their loops between tracks.
 */
package com.pritarix.newalbum;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks whose files live under source. Storage reads and writes it as an
 * app-private file; Expander builds it from the album's string arrays.
 */
final class Playlist {
    final String id;
    final String name;
    /**
     * Fields without a value default to an empty string; Expander.build may still set them to
     * null, and write stores a null as an empty string.
     */
    String source = "";
    String settings = "";
    String summary = "";
    String extras = "";
    /**
     * Owned by this playlist; copies from Storage or Expander add the same AudioItem objects to
     * it, not copies of them.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist that a finished Storage.load read.
     */
    Playlist(final Storage storage, final Context context) {
        this(storage.playlist.id, storage.playlist.name);
        source = storage.playlist.source;
        settings = storage.playlist.settings;
        summary = storage.playlist.summary;
        extras = storage.playlist.extras;
        tracks.addAll(storage.playlist.tracks);
    }

    /**
     * State and cancellation shared by Storage and Expander.
     */
    abstract static class Job {
        enum State {
            PENDING, RUNNING, CANCELLED, DONE, FAILED
        }

        /**
         * Volatile so that a cancel from another thread is seen by the loop in load or expand at
         * its next check.
         */
        volatile State state = State.PENDING;

        void cancel() {
            // Overwrites any state, even DONE, so a finished Expander that is then cancelled
            // builds null.
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Loads a playlist from, or writes one to, an app-private file.
     */
    static final class Storage extends Job {
        private Playlist playlist;
        long lastUpdated;

        Storage() {
        }

        Storage(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. A cancelled load stops between tracks.
         */
        void load(final Context context, final String filename) throws IOException {
            // Opened before the try, so a missing file throws here and leaves state at PENDING
            // rather than FAILED.
            final DataInputStream in = new DataInputStream(new BufferedInputStream(
                    context.openFileInput(filename)));
            try {
                state = State.RUNNING;
                // Fields are read in exactly the order write emits them: the time, six strings,
                // the track count, then four strings per track.
                lastUpdated = in.readLong();
                final Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.source = in.readUTF();
                loaded.settings = in.readUTF();
                loaded.summary = in.readUTF();
                loaded.extras = in.readUTF();
                // A count of zero or less gives an empty track list.
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        // Returning skips the assignment below, so playlist keeps its earlier
                        // value and state stays CANCELLED; the finally block still closes the
                        // file.
                        return;
                    }
                    loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(),
                            in.readUTF()));
                }
                playlist = loaded;
                state = State.DONE;
            } catch (final IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        void write(final DataOutputStream out) throws IOException {
            // The timestamp is taken at write time, so the Storage that writes also gets a new
            // lastUpdated.
            lastUpdated = System.currentTimeMillis();
            out.writeLong(lastUpdated);
            writeStrings(out, playlist.id, playlist.name, playlist.source, playlist.settings,
                    playlist.summary, playlist.extras);
            out.writeInt(playlist.tracks.size());
            for (final AudioItem track : playlist.tracks) {
                writeStrings(out, track.uri, track.title, track.subtitle, track.trackType);
            }
        }

        private static void writeStrings(final DataOutputStream out, final String... values)
                throws IOException {
            for (final String value : values) {
                out.writeUTF(value == null ? "" : value);
            }
        }
    }

    /**
     * Makes one track for each file of the album's arrays.
     */
    static final class Expander extends Job {
        private final String id;
        private final String name;
        String source;
        String settings;
        String summary;
        String extras;
        private final List<AudioItem> tracks = new ArrayList<>();

        Expander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        Expander expand(final String[] files, final String[] titles, final String[] descriptions,
                final String[] trackTypes) {
            state = State.RUNNING;
            // The length of files sets the count; titles, descriptions and trackTypes must have at
            // least as many entries, each read at the same index. Example: source "dir/" and file
            // "a.mp3" give the uri "dir/a.mp3".
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    // Tracks added so far stay in the list, but build returns null for a cancelled
                    // Expander.
                    return this;
                }
                tracks.add(new AudioItem(source + files[i], titles[i], descriptions[i],
                        trackTypes[i]));
            }
            state = State.DONE;
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            final Playlist playlist = new Playlist(id, name);
            playlist.source = source;
            playlist.settings = settings;
            playlist.summary = summary;
            playlist.extras = extras;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
