/*
 * Shows the current playlist's tracks in a list and works with two services: the playlist manager
 * through local broadcasts, and the audio cache service through a bound connection that fills
 * cache. onCreate registers the playlist receiver, then either shows a playlist already in memory
 * or asks the manager to load PLAYLIST_FILE. A NOT_LOADED answer leads to expandAlbum, while
 * LOADED and EXPANDED redraw the list. A tap starts a LookupTask with a TrackLookupCallback for
 * that track. The info* fields feed the track-info dialog, the cover's tooltip and the options
 * menu. onStop asks the cache to save, and onDestroy undoes what onCreate registered and bound.
 */
package com.pritarix.newalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The app's one screen: the album's cover above its tracks. A tap shows a track's info; a long
 * press downloads or deletes the track's file through the audio cache.
 */
public class Audio588916 extends Activity {
    /**
     * Name of the file the playlist is loaded from, and the file the expanded album is saved to,
     * so a later start finds it.
     */
    private static final String PLAYLIST_FILE = "playlist";
    /**
     * Prefix of AudioCacheService actions; "START" and "SAVE_CACHE" are appended to it below.
     */
    private static final String CACHE_ACTION = "com.sampleartist.newalbum.AudioCache.action.";
    /**
     * The ids must differ because the menu callbacks tell items apart only by id; the track-info
     * item goes in the options menu and the other two in the context menu.
     */
    private static final int MENU_TRACK_INFO = Menu.FIRST;
    private static final int MENU_DOWNLOAD = Menu.FIRST + 1;
    private static final int MENU_DELETE = Menu.FIRST + 2;

    /**
     * Read by infoText, the track-info dialog's title and the cover's tooltip; infoText skips null
     * or empty ones, and infoTitle and infoAlternate are not part of its text.
     */
    String infoTitle = "";
    String infoSubtitle = "";
    String infoSummary = "";
    String infoDetails = "";
    String infoExtra = "";
    String infoNote = "";
    String infoAlternate = "";
    /**
     * Enables the track-info menu item through updateOptionsMenu; it stays false until something
     * sets it.
     */
    boolean infoUpdated;

    private AspectRatioImageView cover;
    private ArrayAdapter<AudioItem> adapter;
    private Menu optionsMenu;
    /**
     * Null before the service connects and after it disconnects; the context menu checks this, and
     * a tap made while it is null makes LookupTask report failure -1.
     */
    CacheManager cache;

    /**
     * NOT_LOADED means no saved playlist exists, so the album is expanded. LOADED and EXPANDED
     * both redraw from the manager's current playlist instead of reading the intent.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Audio588916_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandAlbum();
            } else {
                showPlaylist(Audio588916_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    /**
     * Any change to any track redraws the whole list, because the adapter rows do not track cache
     * state one by one.
     */
    private final CacheManager.StatusListener statusListener = new CacheManager.StatusListener() {
        @Override
        public void onStatusChanged(final String fileName, final CacheItem.Status status) {
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The cast holds only while AudioCacheService's binder is a ServiceBinder of that
            // service.
            @SuppressWarnings("unchecked")
            final AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The listener is attached before the service is published in cache, so status changes
            // from a download queued here already redraw the list.
            service.setCurrentFile("audio_cache", false);
            service.setStatusListener(statusListener);
            cache = service;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // From now on, download and delete fall through to super, and taps report failure -1.
            cache = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        cover = findViewById(R.id.cover);
        final ListView list = findViewById(R.id.list);
        // The field id is text1, but getView overwrites both lines with title and subtitle;
        // otherwise ArrayAdapter would put the item's toString into text1.
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                final AudioItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) view.findViewById(android.R.id.text2)).setText(item.subtitle);
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                    final long id) {
                final AudioItem item = adapter.getItem(position);
                // Each tap runs a new task with cache as it is at that moment, which may be null.
                new LookupTask(cache, new TrackLookupCallback(Audio588916.this, item)).execute(item);
            }
        });
        // A long press on a row opens the download/delete menu built in onCreateContextMenu.
        registerForContextMenu(list);

        // The receiver is registered before getCurrentPlaylist is checked, so a load that finishes
        // in between is still delivered.
        final IntentFilter filter = new IntentFilter(Audio588916_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio588916_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio588916_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        final Playlist playlist = Audio588916_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            showPlaylist(playlist);
        } else {
            // Nothing in memory yet: the manager loads PLAYLIST_FILE and answers with one of the
            // broadcasts registered above.
            startService(Audio588916_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }

        // The service is both started and bound, so it keeps running after onDestroy unbinds until
        // it stops itself.
        startService(new Intent(CACHE_ACTION + "START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every stop asks for a save, and the ONLY_IF_CHANGED extra lets the service skip an
        // unchanged cache.
        final Intent intent = new Intent(CACHE_ACTION + "SAVE_CACHE", null, this, AudioCacheService.class);
        intent.putExtra("com.sampleartist.newalbum.extra.ONLY_IF_CHANGED", true);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // A running load or expansion is cancelled, since the receiver that would show its result
        // is unregistered next.
        if (Audio588916_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(Audio588916_PlaylistManager.ACTION_PLAYLIST_CANCEL, null, this,
                    Audio588916_PlaylistManager.class));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Detaching the listener stops the service from calling into this activity's adapter after
        // it is gone.
        if (cache != null) {
            cache.setStatusListener(null);
        }
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * No playlist was saved yet: expands the album's arrays into one and saves it.
     */
    private void expandAlbum() {
        // The empty "album" playlist becomes current before the expansion starts. The manager gets
        // string-array resource ids for files, titles, descriptions and track types, and it saves
        // the result to PLAYLIST_FILE.
        final Playlist base = new Playlist("album", getString(R.string.playlist_name));
        base.source = getString(R.string.album_source);
        base.summary = getString(R.string.playlist_summary);
        Audio588916_PlaylistManager.setCurrentPlaylist(base);
        final Intent intent = new Intent(Audio588916_PlaylistManager.ACTION_PLAYLIST_EXPAND, null,
                this, Audio588916_PlaylistManager.class);
        intent.putExtra(Audio588916_PlaylistManager.EXTRA_PLAYLIST_FILES_RES_ID, R.array.album_files);
        intent.putExtra(Audio588916_PlaylistManager.EXTRA_PLAYLIST_TITLES_RES_ID, R.array.album_titles);
        intent.putExtra(Audio588916_PlaylistManager.EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID,
                R.array.album_descriptions);
        intent.putExtra(Audio588916_PlaylistManager.EXTRA_PLAYLIST_TRACK_TYPES_RES_ID,
                R.array.album_track_types);
        intent.putExtra(Audio588916_PlaylistManager.EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio588916_PlaylistManager.EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(final Playlist playlist) {
        adapter.clear();
        adapter.addAll(playlist.tracks);
    }

    /**
     * Shows the progress dialog, then the track info: read from the file's tags off the main
     * thread when the track is cached, else title and subtitle alone.
     */
    void showLookupResult(final AudioItem item, final LookupResult result) {
        // Dialog 3 is the indeterminate progress dialog built in onCreateDialog.
        showDialog(3);
        // A null path means the track is not cached; only its title and subtitle are shown, posted
        // to run later on the main thread.
        if (result.path == null) {
            cover.post(new ShowEmptyTrackInfo(this, item));
            return;
        }
        // Tags are read on a plain thread. A bad duration throws NumberFormatException, a
        // RuntimeException, so it ends in ShowTrackInfoError like an IOException does.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TrackInfo info;
                try {
                    info = readTrackInfo(result.path);
                } catch (final IOException | RuntimeException e) {
                    runOnUiThread(new ShowTrackInfoError(Audio588916.this));
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ShowTrackInfo(Audio588916.this, item).onTrackInfo(info);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns null when the file holds none of the tags shown.
     */
    private static TrackInfo readTrackInfo(final String path) throws IOException {
        // release runs in finally, so it also runs when setDataSource throws.
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Only when all five tags are missing is null returned; any single tag gives a
            // TrackInfo.
            if (artist == null && album == null && duration == null && genre == null && year == null) {
                return null;
            }
            final TrackInfo info = new TrackInfo();
            // For example, artist "A" with no album gives "A", and with album "B" gives "A - B".
            info.summary = join(artist, album);
            if (duration != null) {
                // The duration tag is in milliseconds: "215000" becomes 215 seconds, formatted as
                // "03:35".
                info.details = DateUtils.formatElapsedTime(Long.parseLong(duration) / 1000);
            }
            info.extra = join(genre, year);
            return info;
        } finally {
            retriever.release();
        }
    }

    /**
     * Two nulls give an empty string, so summary and extra are never null here.
     */
    private static String join(final String first, final String second) {
        if (first == null) {
            return second != null ? second : "";
        }
        return second != null ? first + " - " + second : first;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Every row gets the same two items; the track is picked in onContextItemSelected from the
        // row's position.
        menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, R.string.download);
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        // The position indexes the adapter, because the menu info comes from the list registered
        // in onCreate.
        final String uri = adapter.getItem(info.position).uri;
        // Without a bound cache, both actions fall through to super.
        if (cache != null && menuItem.getItemId() == MENU_DOWNLOAD) {
            cache.queueDownload(uri);
            return true;
        }
        if (cache != null && menuItem.getItemId() == MENU_DELETE) {
            cache.delete(uri);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Kept so updateOptionsMenu can change the item later; until this runs it is null, and
        // updateOptionsMenu does nothing.
        optionsMenu = menu;
        menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.track_info);
        updateOptionsMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == MENU_TRACK_INFO) {
            // Dialog 2 is created once, and onPrepareDialog refreshes its text on every show.
            showDialog(2);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void updateOptionsMenu() {
        if (optionsMenu != null) {
            optionsMenu.findItem(MENU_TRACK_INFO).setEnabled(infoUpdated);
        }
    }

    void refreshActionBarMenu() {
        // invalidateOptionsMenu rebuilds the menu through onCreateOptionsMenu, which calls
        // updateOptionsMenu again.
        invalidateOptionsMenu();
    }

    void refreshToolTip() {
        cover.setTooltipText(infoTitle);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Id 2 is the track-info alert and id 3 the progress dialog; showLookupResult and
        // onOptionsItemSelected use the same numbers.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText())
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Managed dialogs are reused, so without this step a later show would keep the first
        // track's title and text.
        if (id == 2) {
            dialog.setTitle(infoTitle);
            ((AlertDialog) dialog).setMessage(infoText());
        }
    }

    /**
     * The non-empty ones of the info fields below the title, a line each.
     */
    private String infoText() {
        final StringBuilder text = new StringBuilder();
        // For example, subtitle "Side A", an empty summary and details "03:35" give "Side
        // A\n03:35".
        for (final String field : new String[] {infoSubtitle, infoSummary, infoDetails, infoExtra,
                infoNote}) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        return text.toString();
    }
}
