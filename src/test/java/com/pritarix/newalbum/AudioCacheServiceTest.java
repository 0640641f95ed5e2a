/*
 * Exercises AudioCacheService through the intents and local broadcasts that AppHost relays. The
 * tests cover downloading a track from the test server and finding it again in the cache, deleting
 * it, saving the cache map and loading it into a fresh service, and merging a loaded map into the
 * one in use. They also check that a download is recorded in the map that was current when it was
 * queued, and that bad responses and work without a network are refused. Each test starts from the
 * audio_cache map loaded in setUp and compares the broadcast actions recorded after that.
 */
package com.pritarix.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of the service's action and broadcast names; EXTRA is the prefix of its intent
     * extras.
     */
    private static final String CACHE = "com.sampleartist.newalbum.AudioCache.";
    private static final String EXTRA = "com.sampleartist.newalbum.extra.";
    private AppHost host;
    private String base;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        base = host.serve();
        // Loads the audio_cache map first. listen is called after run, so broadcasts from this
        // loading are not recorded and each test sees only its own.
        host.cache.setCurrentFile("audio_cache", false);
        host.run();
        host.listen(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void start(final String action, final String extra, final String value) throws Exception {
        host.app.startService(new Intent(CACHE + "action." + action, null, host.app,
                AudioCacheService.class).putExtra(EXTRA + extra, value));
        // Runs the service right away, so its broadcasts are recorded before start returns.
        host.run();
    }

    private String lastAction() {
        // Assumes that at least one broadcast has been recorded.
        return host.actions().get(host.actions().size() - 1);
    }

    private String download(final String name) throws Exception {
        start("DOWNLOAD", "FROM_URI", base + name);
        // Returns the path the map assigns, even when no file was stored there.
        return host.cache.getFilePath(base + name);
    }

    @Test
    public void downloadStoresTheTrackAndASecondRequestFindsItInTheCache() throws Exception {
        final List<String> statuses = new ArrayList<>();
        host.cache.setStatusListener(new CacheManager.StatusListener() {
            @Override
            public void onStatusChanged(final String fileName, final CacheItem.Status status) {
                statuses.add(status.name());
            }
        });
        // Status-change broadcasts are listened for only in this test, so the other tests' action
        // lists leave them out.
        host.listen(CACHE + "broadcast.STATUS_CHANGE");
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0,
                new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // With AUTOPLAY set, the service sends the given PendingIntent once the track is stored;
        // the test finds it among the app's broadcasts.
        host.app.startService(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", base + "track1.mp3").putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.run();

        final String path = host.cache.getFilePath(base + "track1.mp3");
        // AppHost serves the request path as the body, so the stored file holds "/track1.mp3".
        assertEquals("/track1.mp3", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        // The file is named after the last segment of the uri and placed inside
        // AudioCacheMap.directory.
        assertEquals(new File(AudioCacheMap.directory, "track1.mp3").getPath(), path);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // Three status changes, for QUEUED, DOWNLOADING and DOWNLOADED, interleaved in this order
        // with the DOWNLOADING and DOWNLOADED broadcasts.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE",
                "DOWNLOADED"), host.actions());
        assertTrue(host.cache.getItem(base + "track1.mp3").available);
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second request for a stored track is accepted, but it ends in ALREADY_IN_CACHE with no
        // foreground notification, READY status and the same path.
        assertTrue(host.cache.queueDownload(base + "track1.mp3"));
        host.run();
        assertEquals("ALREADY_IN_CACHE", lastAction());
        assertNull(shadowOf(host.cache).getLastForegroundNotification());
        assertEquals(CacheItem.Status.READY, host.cache.getItem(base + "track1.mp3").status);
        assertEquals(path, host.cache.getFilePath(base + "track1.mp3"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final String path = download("track1.mp3");
        start("DELETE", "FROM_URI", base + "track1.mp3");

        assertFalse(new File(path).exists());
        assertFalse(host.cache.getItem(base + "track1.mp3").available);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DELETED"), host.actions());
        assertEquals(path, host.broadcasts.get(2).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() throws Exception {
        final String path = download("track1.mp3");
        host.listen(CACHE + "broadcast.SAVED");
        // The saved file is deleted first, so finding it afterwards shows that SAVE_CACHE wrote
        // it.
        assertTrue(host.file("audio_cache").delete());
        start("SAVE_CACHE", "FILENAME", "");
        assertTrue(host.file("audio_cache").exists());
        assertEquals("SAVED", lastAction());

        // Destroying the service and clearing the static map leaves the file as the only record,
        // so the new service must read it.
        host.cacheController.destroy();
        AudioCacheService.putCacheMap("audio_cache", null);
        host.startCache();
        host.cache.setCurrentFile("audio_cache", false);
        host.run();
        assertEquals("LOADED", lastAction());
        final CacheItem item = host.cache.getItem(base + "track1.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.available);
        assertEquals(path, host.cache.getFilePath(base + "track1.mp3"));

        // With the file gone, loading it again ends in an ERROR broadcast.
        assertTrue(host.file("audio_cache").delete());
        start("LOAD_CACHE", "FILENAME", "");
        assertEquals("ERROR", lastAction());
    }

    @Test
    public void loadedMapMergesWithTheMapInUse() throws Exception {
        final String first = download("track1.mp3");
        download("track2.mp3");
        start("SAVE_CACHE", "FILENAME", "audio_cache");
        host.cacheController.destroy();
        AudioCacheService.putCacheMap("audio_cache", null);
        host.startCache();
        host.cache.setCurrentFile("audio_cache", false);
        // queued while the saved map is still loading: the same track under a new file name
        host.cache.queueDownload(base + "track1.mp3");
        host.run();

        final String again = host.cache.getFilePath(base + "track1.mp3");
        // After the merge the track is stored as track1-1.mp3, the first file is deleted with a
        // DELETED broadcast, and track2 stays available from the saved map.
        assertEquals(new File(AudioCacheMap.directory, "track1-1.mp3").getPath(), again);
        assertTrue(new File(again).exists());
        assertFalse(new File(first).exists());
        assertTrue(host.actions().contains("DELETED"));
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getItem(base + "track1.mp3").status);
        assertTrue(host.cache.getItem(base + "track2.mp3").available);
    }

    @Test
    public void mergeAndDeleteFoldsAnOldCacheFileIn() throws Exception {
        download("track1.mp3");
        // A map built directly with one available entry. AudioCacheSaver writes it to the
        // old_cache file, and the static entry is cleared afterwards so that the loader must read
        // that file.
        final AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName(base + "track3.mp3", "track3.mp3");
        old.setAvailable(base + "track3.mp3", true);
        AudioCacheService.putCacheMap("old_cache", old);
        host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "old_cache"));
        host.run();
        AudioCacheService.putCacheMap("old_cache", null);

        // MERGE_AND_DELETE folds the file's entries into the map in use, removes the file and its
        // static entry, and marks old_cache as not found.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old_cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();

        assertEquals("LOADED", lastAction());
        assertTrue(host.cache.getItem(base + "track3.mp3").available);
        assertTrue(host.cache.getItem(base + "track1.mp3").available);
        assertFalse(host.file("old_cache").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "old_cache"));
        assertNull(AudioCacheService.getCacheMap("old_cache"));
        // The map in use stays the one registered for audio_cache.
        assertEquals(host.cache.currentMap, AudioCacheService.getCacheMap("audio_cache"));
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedThere() throws Exception {
        // Captured before the switch: downloads queued before setCurrentFile changes maps are
        // recorded in this map, and this map is then saved to its file.
        final AudioCacheMap earlier = AudioCacheService.getCacheMap("audio_cache");
        host.cache.queueDownload(base + "track2.mp3");
        host.cache.queueDownload(base + "missing.ogg");
        host.cache.setCurrentFile("other_cache", false);
        // Both downloads are queued while audio_cache is current, and run executes them only after
        // the switch to other_cache.
        host.run();

        final CacheItem item = earlier.getItem(base + "track2.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.available);
        assertTrue(host.file("audio_cache").exists());
        assertFalse(host.cache.isLoaded(base + "track2.mp3"));
        assertEquals("DOWNLOADED", lastAction());
        // missing.ogg gets a 404 from AppHost, so it is no longer downloading once the queue is
        // done.
        assertFalse(host.cache.isDownloading(base + "missing.ogg"));
        // No foreground notification is left recorded once the queue is done.
        assertNull(shadowOf(host.cache).getLastForegroundNotification());
    }

    @Test
    public void aChangeWhileTheSaverRunsIsSavedNextTime() throws Exception {
        download("track1.mp3");
        final IntentFilter filter = new IntentFilter("com.sampleartist.newalbum.AudioCacheSaver.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // registered before the service restarted below, so it runs after the saver has written
        // the map and before the service takes the result; the change comes a few ms later
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                try {
                    Thread.sleep(5);
                } catch (final InterruptedException e) {
                    throw new AssertionError(e);
                }
                host.cache.setItemStatus(base + "track1.mp3", CacheItem.Status.READY);
            }
        }, filter);
        host.cacheController.destroy();
        host.startCache();
        host.cache.setCurrentFile("audio_cache", false);
        host.listen(CACHE + "broadcast.SAVED");
        // The first save writes the map, and the change arrives after that, so the ONLY_IF_CHANGED
        // save below still has something to save and a second SAVED follows.
        start("SAVE_CACHE", "FILENAME", "");
        host.app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED", "SAVED"), host.actions());
    }

    @Test
    public void refusedDownloadsLeaveNoFile() throws Exception {
        // page.html is served as text/html and missing.ogg gets a 404, so neither leaves a file
        // and both end in ERROR.
        for (final String name : new String[] {"page.html", "missing.ogg"}) {
            final String path = download(name);
            assertFalse(new File(path).exists());
            assertEquals(CacheItem.Status.ERROR, host.cache.getItem(base + name).status);
        }
        assertEquals(Arrays.asList("ERROR", "ERROR"), host.actions());
        // Each error message names its cause: the refused content type or the status code.
        assertTrue(host.broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(host.broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void withoutNetworkNothingIsDownloadedOrDeleted() throws Exception {
        final String path = download("track1.mp3");
        // With a null active network, queueDownload and delete both refuse, start no service and
        // leave the stored file in place.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        assertFalse(host.cache.queueDownload(base + "track2.mp3"));
        assertNull(shadowOf(host.cache).getLastForegroundNotification());
        assertFalse(host.cache.delete(base + "track1.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(new File(path).exists());
    }
}
