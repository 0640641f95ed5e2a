/*
 * Drives the Audio588916 screen end to end under Robolectric, with AppHost running its services
 * and serving tracks over local HTTP. Tests launch the screen either on the album's own tracks or
 * on two tracks pointed at the test server. They long-press rows to download or delete through the
 * cache service, and tap rows to check the info dialog, the toast shown for unreadable files and
 * the alternate kept on lookup errors. The cover's measured size is checked against the root's
 * height.
 */
package com.pritarix.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio588916Test {
    private AppHost host;
    private String base;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        base = host.serve();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Audio588916 launch() throws Exception {
        // setup takes the activity through create, start and resume; host.run then runs the
        // services it started.
        final Audio588916 screen = Robolectric.buildActivity(Audio588916.class).setup().get();
        host.run();
        return screen;
    }

    /**
     * The screen on the album as it was expanded with the test server as its source.
     */
    private Audio588916 launchOnServer() throws Exception {
        // The source is the test server, so each track uri becomes base plus its file name; the
        // playlist is made current before launch, so the screen lists these two tracks.
        final Playlist.Expander expander = new Playlist.Expander("album", "New Album");
        expander.source = base;
        Audio588916_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {"track1.mp3", "track2.mp3"},
                new String[] {"One", "Two"}, new String[] {"first", "second"}, new String[] {"audio", "audio"}).build());
        return launch();
    }

    private static ListView list(final Audio588916 screen) {
        return screen.findViewById(R.id.list);
    }

    private static TextView row(final Audio588916 screen, final int position, final int text) {
        // Builds a fresh row view from the adapter rather than reading the one on screen.
        return list(screen).getAdapter().getView(position, null, list(screen)).findViewById(text);
    }

    /**
     * Long-presses a row and picks an item of its menu: 0 Download, 1 Delete.
     */
    private void longPress(final Audio588916 screen, final int position, final int item) throws Exception {
        // getChildAt counts the visible rows, which matches position as long as the list is not
        // scrolled.
        assertTrue(list(screen).getChildAt(position).performLongClick());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        // Runs the cache service work that the chosen menu item started.
        host.run();
    }

    private void tap(final Audio588916 screen, final int position) throws Exception {
        shadowOf(list(screen)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        // track info is read off the main thread
        for (int i = 0; i < 100 && !screen.infoUpdated && screen.infoAlternate.isEmpty()
                && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listsTheAlbumExpandedThenLoaded() throws Exception {
        final Audio588916 screen = launch();
        assertEquals(3, list(screen).getAdapter().getCount());
        assertEquals("Opening", row(screen, 0, android.R.id.text1).getText().toString());
        assertEquals("The first track", row(screen, 0, android.R.id.text2).getText().toString());
        // The expanded album has been saved to the app-private file "playlist".
        assertTrue(host.file("playlist").exists());
        final AudioItem first = Audio588916_PlaylistManager.getCurrentPlaylist().tracks.get(0);
        assertEquals("http://localhost:8000/track1.mp3", first.uri);

        // With no current playlist, the second launch reads the saved file, so the status is FRESH
        // and the same three rows come back.
        Audio588916_PlaylistManager.setCurrentPlaylist(null);
        final Audio588916 again = launch();
        assertEquals(PlaylistStatus.FRESH, Audio588916_PlaylistManager.getStatus(host.app));
        assertEquals("Closing", row(again, 2, android.R.id.text1).getText().toString());
    }

    @Test
    public void downloadAndDeleteReachTheCache() throws Exception {
        final Audio588916 screen = launchOnServer();
        longPress(screen, 0, 0);
        final File file = new File(host.cache.getFilePath(base + "track1.mp3"));
        assertTrue(file.exists());
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getItem(base + "track1.mp3").status);

        longPress(screen, 0, 1);
        // Delete removes the file and marks the item unavailable.
        assertFalse(file.exists());
        assertFalse(host.cache.getItem(base + "track1.mp3").available);
    }

    @Test
    public void tapOnACachedTrackShowsItsTags() throws Exception {
        final Audio588916 screen = launchOnServer();
        longPress(screen, 0, 0);
        final String path = host.cache.getFilePath(base + "track1.mp3");
        // The tags are keyed by the cached file's path, so they apply to the file that the
        // download above stored.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "New Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        tap(screen, 0);

        final AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("One", shadowOf(info).getTitle().toString());
        // The message lines are the subtitle, then artist and album joined by " - ", then the
        // duration of 185000 ms shown as 03:05, then the year.
        assertEquals("first\nBand - New Album\n03:05\n2026", shadowOf(info).getMessage().toString());
        assertTrue(screen.infoUpdated);
        assertEquals("One", screen.findViewById(R.id.cover).getTooltipText());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(1).isEnabled());
    }

    @Test
    public void tapOnAnUncachedTrackShowsTitleAndSubtitle() throws Exception {
        final Audio588916 screen = launchOnServer();
        tap(screen, 1);

        final AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Two", shadowOf(info).getTitle().toString());
        // With no cached file, the message holds only the subtitle.
        assertEquals("second", shadowOf(info).getMessage().toString());
    }

    @Test
    public void unreadableFileIsToldInAToast() throws Exception {
        final Audio588916 screen = launchOnServer();
        longPress(screen, 0, 0);
        // Reading that path throws, so the screen shows the error toast and infoUpdated stays
        // false.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                host.cache.getFilePath(base + "track1.mp3")), new IllegalArgumentException());
        tap(screen, 0);

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.infoUpdated);
    }

    @Test
    public void lookupErrorsKeepTheAlternate() throws Exception {
        final Audio588916 screen = launchOnServer();
        longPress(screen, 0, 0);
        // Deleting the cached file behind the cache's back makes the lookup fail, and the test
        // expects the track's uri to be kept as the alternate.
        assertTrue(new File(host.cache.getFilePath(base + "track1.mp3")).delete());
        tap(screen, 0);
        assertEquals(base + "track1.mp3", screen.infoAlternate);

        // With the cache service unbindable, a new screen's lookup also fails and keeps the uri,
        // without filling the dialog fields.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
        final Audio588916 unbound = launch();
        tap(unbound, 1);
        assertEquals(Audio588916_PlaylistManager.getCurrentPlaylist().tracks.get(1).uri, unbound.infoAlternate);
        assertFalse(unbound.infoUpdated);
    }

    @Test
    public void coverKeepsItsRatioWithinTheScreensShare() throws Exception {
        final Audio588916 screen = launch();
        final View cover = screen.findViewById(R.id.cover);
        final View root = screen.findViewById(R.id.root);
        // the limit holds from the pass after the root has a size, as on a device's window
        cover.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(cover.getMeasuredWidth(), cover.getMeasuredHeight());
        // The cover's height is 40 percent of the root's height, rounded to the nearest pixel: a
        // root of 1004 gives 401.6, so 402.
        assertEquals((int) (root.getMeasuredHeight() * 0.4f + 0.5), cover.getMeasuredHeight());
    }
}
