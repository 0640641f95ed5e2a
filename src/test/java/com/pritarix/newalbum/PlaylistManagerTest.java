/*
 * Drives the playlist manager service under Robolectric with load, save, expand and cancel
 * intents, then checks the broadcasts it sends back, the current playlist it holds and the status
 * it records. Each test gets a new AppHost that listens for the five result broadcasts. The start
 * helper sends an intent to the service and then runs the host, so the work has finished before
 * any assertion. The current playlist is static on the manager, so tests set it directly, even to
 * null, to control what save and expand act on and to prove that load rebuilds it from the saved
 * file.
 */
package com.pritarix.newalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Key of the status extra, which tests read from the newest broadcast.
     */
    private static final String STATUS = Audio588916_PlaylistManager.EXTRA_PLAYLIST_STATUS;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // A new host per test keeps one test's broadcasts out of the next. Listening for all five
        // result actions lets tests check failures as well as successes.
        host = new AppHost();
        host.listen(Audio588916_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio588916_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audio588916_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audio588916_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audio588916_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
    }

    /**
     * The filename may be null or empty; tests use both to reach the save and load error paths.
     */
    private static Intent intent(final String action, final String filename) {
        return new Intent(action).putExtra(Audio588916_PlaylistManager.EXTRA_PLAYLIST_FILENAME,
                filename);
    }

    /**
     * Returns the newest broadcast and throws if none has arrived, so call it only after start.
     */
    private Intent last() {
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    private void start(final Intent intent) throws Exception {
        // setClass sends the bare action intent to the manager. Running the host afterwards lets
        // the started work finish, so its broadcasts are there to check.
        host.app.startService(intent.setClass(host.app, Audio588916_PlaylistManager.class));
        host.run();
    }

    /**
     * The source is the prefix that track file names are joined to. With this source, album_files'
     * "track1.mp3" becomes the first track's uri.
     */
    private static Playlist album(final String source) {
        final Playlist playlist = new Playlist("album", "New Album");
        playlist.source = source;
        playlist.summary = "summary";
        return playlist;
    }

    /**
     * Save-after-expanding is set, so a successful expand yields an expanded broadcast followed by
     * a saved one.
     */
    private void expandAlbum(final String filename) throws Exception {
        start(intent(Audio588916_PlaylistManager.ACTION_PLAYLIST_EXPAND, filename)
                .putExtra(Audio588916_PlaylistManager.EXTRA_PLAYLIST_FILES_RES_ID, R.array.album_files)
                .putExtra(Audio588916_PlaylistManager.EXTRA_PLAYLIST_TITLES_RES_ID, R.array.album_titles)
                .putExtra(Audio588916_PlaylistManager.EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID,
                        R.array.album_descriptions)
                .putExtra(Audio588916_PlaylistManager.EXTRA_PLAYLIST_TRACK_TYPES_RES_ID,
                        R.array.album_track_types)
                .putExtra(Audio588916_PlaylistManager.EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, true));
    }

    @Test
    public void expandMakesTheAlbumsTracksAndSavesThem() throws Exception {
        Audio588916_PlaylistManager.setCurrentPlaylist(album("http://host/"));
        expandAlbum("playlist");

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions());
        final Playlist expanded = Audio588916_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        final AudioItem first = expanded.tracks.get(0);
        // Titles and subtitles come from the title and description arrays at the same index as the
        // file name.
        assertEquals("http://host/track1.mp3", first.uri);
        assertEquals("Opening", first.title);
        assertEquals("The first track", first.subtitle);
        assertEquals("summary", expanded.summary);
        assertEquals(PlaylistStatus.SAVED, Audio588916_PlaylistManager.getStatus(host.app));

        // Clearing the playlist before loading proves the third track comes from the saved file
        // and not from memory. The load broadcast is the third action, at index 2.
        Audio588916_PlaylistManager.setCurrentPlaylist(null);
        start(Audio588916_PlaylistManager.createLoadIntent(host.app, "playlist"));
        assertEquals("PLAYLIST_LOADED", host.actions().get(2));
        assertEquals("Closing", Audio588916_PlaylistManager.getCurrentPlaylist().tracks.get(2).title);
    }

    @Test
    public void savedPlaylistLoadsBackFresh() throws Exception {
        final Playlist saved = album("http://host/");
        saved.tracks.add(new AudioItem("http://host/a.mp3", "A", "first", "audio"));
        Audio588916_PlaylistManager.setCurrentPlaylist(saved);
        start(intent(Audio588916_PlaylistManager.ACTION_PLAYLIST_SAVE, "mine"));
        Audio588916_PlaylistManager.setCurrentPlaylist(null);
        start(intent(Audio588916_PlaylistManager.ACTION_PLAYLIST_LOAD, "mine"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), host.actions());
        assertEquals("album", last().getStringExtra(Audio588916_PlaylistManager.EXTRA_PLAYLIST_ID));
        // Status reads SAVED right after the save in the first test, but FRESH after a load.
        assertEquals(PlaylistStatus.FRESH, Audio588916_PlaylistManager.getStatus(host.app));
        final Playlist loaded = Audio588916_PlaylistManager.getCurrentPlaylist();
        assertEquals("New Album", loaded.name);
        assertEquals("http://host/", loaded.source);
        assertEquals("summary", loaded.summary);
        final AudioItem track = loaded.tracks.get(0);
        assertArrayEquals(new String[] {"http://host/a.mp3", "A", "first", "audio"},
                new String[] {track.uri, track.title, track.subtitle, track.trackType});
        // A load also hands the playlist to AudioService.
        assertEquals(loaded, AudioService.playlist);
    }

    @Test
    public void loadReportsStaleNotFoundAndAnEmptyName() throws Exception {
        Audio588916_PlaylistManager.setCurrentPlaylist(album(""));
        start(intent(Audio588916_PlaylistManager.ACTION_PLAYLIST_SAVE, "old"));
        // The sleep makes the file at least 5 ms old, so the 1 ms maximum age below reports STALE.
        Thread.sleep(5);
        start(intent(Audio588916_PlaylistManager.ACTION_PLAYLIST_LOAD, "old")
                .putExtra(Audio588916_PlaylistManager.EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", last().getStringExtra(STATUS));

        start(Audio588916_PlaylistManager.createLoadIntent(host.app, "missing"));
        assertEquals(Audio588916_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(STATUS));

        // An absent file gives NOT_LOADED with NOT_FOUND, while an empty name gives the ERROR
        // broadcast with ERROR_LOADING.
        start(intent(Audio588916_PlaylistManager.ACTION_PLAYLIST_LOAD, ""));
        assertEquals(Audio588916_PlaylistManager.BROADCAST_PLAYLIST_ERROR, last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(STATUS));
    }

    @Test
    public void expandWithoutAPlaylistAndSaveWithoutANameFail() throws Exception {
        // This test sets no current playlist before expanding, so the expand fails.
        expandAlbum("playlist");
        assertEquals("ERROR_EXPANDING", last().getStringExtra(STATUS));

        Audio588916_PlaylistManager.setCurrentPlaylist(album(""));
        start(intent(Audio588916_PlaylistManager.ACTION_PLAYLIST_SAVE, null));
        assertEquals(Arrays.asList("ERROR", "ERROR"), host.actions());
        assertEquals("ERROR_SAVING", last().getStringExtra(STATUS));
        // The missing file shows that neither failed call wrote a save.
        assertFalse(host.file("playlist").exists());
    }

    @Test
    public void cancelStopsTheLoad() throws Exception {
        final Audio588916_PlaylistManager manager = Robolectric
                .buildService(Audio588916_PlaylistManager.class).create().get();
        // The cancel arrives through onStartCommand before the load is handled directly, so the
        // load is cancelled. Afterwards the loading flag is cleared and no playlist is set.
        manager.onStartCommand(new Intent(Audio588916_PlaylistManager.ACTION_PLAYLIST_CANCEL), 0, 1);
        manager.onHandleIntent(intent(Audio588916_PlaylistManager.ACTION_PLAYLIST_LOAD, "playlist"));
        host.run();

        assertEquals(Audio588916_PlaylistManager.BROADCAST_PLAYLIST_ERROR, last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(STATUS));
        assertFalse(Audio588916_PlaylistManager.isLoadingOrExpanding(host.app));
        assertNull(Audio588916_PlaylistManager.getCurrentPlaylist());
    }
}
