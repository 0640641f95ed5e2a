/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports
 * outcomes through local broadcasts. onHandleIntent picks the work by action: load reads a file
 * through Playlist.Storage and checks its age, expand builds a fuller playlist from string-array
 * resources through Playlist.Expander and can then save it, and save writes the current playlist
 * to a private file. Each step records a status both in a field and in private shared preferences,
 * so other components can poll it through getStatus and the is... helpers. The static
 * currentPlaylist is set by load and expand and read by expand and save. A cancel intent is
 * handled in onStartCommand, where it sets the volatile flags that the running work checks.
 */
package com.pritarix.newalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588916_PlaylistManager extends IntentService {

  private static final String PREFIX = "com.example.newalbum.Audio588916.PlaylistManager";
  private static final String EXTRA_PREFIX = "com.example.newalbum.PlaylistManager";

  public static final String ACTION_PLAYLIST_LOAD = PREFIX + ".action.LOAD";
  public static final String ACTION_PLAYLIST_EXPAND = PREFIX + ".action.EXPAND";
  public static final String ACTION_PLAYLIST_SAVE = PREFIX + ".action.SAVE";
  public static final String ACTION_PLAYLIST_CANCEL = PREFIX + ".action.CANCEL";
  public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
  public static final String EXTRA_PLAYLIST_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
  public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
  public static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + ".extra.STATUS";

  private static final String PLAYLISTMANAGER_PREFS_NAME = PREFIX;
  private static final String STATUS = "STATUS";

  public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_ERROR = PREFIX + ".broadcast.ERROR";

  /**
   * Set only by the cancel action and never cleared in this class, so after a cancel every later
   * load or expand handled by the same instance reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status set; broadcasts read this field, while the static getStatus
   * reads the copy in preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The Storage of the most recent load or save. It is volatile because cancel runs in
   * onStartCommand on the main thread while loading and saving run on the worker thread.
   */
  private volatile Playlist.Storage loader;
  private volatile Playlist.Expander expander;
  /**
   * Static, so the playlist outlives a service instance that is destroyed between intents.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager bm;

  public Audio588916_PlaylistManager() {
    super(Audio588916_PlaylistManager.class.getSimpleName());
  }

  public static String getActionPrefix() {
    return PREFIX + ".";
  }

  /**
   * Reads the persisted status, so it answers even when no service instance is running.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
   * maxAgeMillis > 0, so any saved file is accepted regardless of age.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context,
            Audio588916_PlaylistManager.class);
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(
            PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS)) {
        status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * commit writes synchronously, so a getStatus call made after this returns sees the new value.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(
            PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS, status.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    bm = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left alone, so a write in progress is not marked cancelled; a
    // pending or running expander is always cancelled.
    if (status != PlaylistStatus.SAVING && loader != null
            && (loader.state == Playlist.Storage.State.PENDING
            || loader.state == Playlist.Storage.State.RUNNING)) {
      loader.state = Playlist.Storage.State.CANCELLED;
    }
    if (expander != null && (expander.state == Playlist.Expander.State.PENDING
            || expander.state == Playlist.Expander.State.RUNNING)) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while
   * onHandleIntent is still busy with earlier work. The cancel intent is still passed to super and
   * queued, but onHandleIntent has no branch for it.
   */
  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_PLAYLIST_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.Storage.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_PLAYLIST_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
        // Without the extra, a file older than one day counts as stale.
        final long maxAgeMillis = intent.getLongExtra(
                EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked before the result, so a playlist that finished loading just as
        // cancel arrived is dropped and reported as CANCELLED_LOADING. An expander left cancelled
        // by an earlier expand also triggers this branch.
        if (cancelled || loader != null && loader.isCancelled() || expander != null
                && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          final Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
          broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          bm.sendBroadcast(broadcast);
        } else {
          final Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
          broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
          bm.sendBroadcast(broadcast);
        }
      } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist baseplaylist = currentPlaylist;
        Playlist expanded = null;
        if (baseplaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Captured before expanding so the error broadcasts below can name the playlist.
        final String id = baseplaylist.id;
        // All four resource ids default to 0; callers are expected to supply each of them.
        final int files = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID,
                0);
        final int titles = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID,
                0);
        final int descriptions = intent.getIntExtra(
                EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
        final int track_types = intent.getIntExtra(
                EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
        // A null filename passes this test because only "" is rejected; savePlaylist then fails it
        // and reports ERROR_SAVING.
        final boolean attempt_to_save = !"".equals(filename)
                && intent.getBooleanExtra(
                EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING,
                false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, baseplaylist.id);
        } else {
          final Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.Expander(baseplaylist.id,
                    baseplaylist.name);
            final String[] files_array = resources
                    .getStringArray(files);
            final String[] titles_array = resources
                    .getStringArray(titles);
            final String[] descriptions_array = resources
                    .getStringArray(descriptions);
            final String[] track_types_array = resources
                    .getStringArray(track_types);
            // Copies the base playlist's metadata so the expanded playlist keeps it.
            expander.source = baseplaylist.source;
            expander.settings = baseplaylist.settings;
            expander.summary = baseplaylist.summary;
            expander.extras = baseplaylist.extras;
            expanded = expander.expand(files_array,
                    titles_array, descriptions_array,
                    track_types_array).build();
          }
        }
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
        } else if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told about the base playlist, before currentPlaylist is replaced by
          // the expanded one.
          AudioService.onPlaylistExpanded(baseplaylist);
          final Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
          bm.sendBroadcast(broadcast);
          // Saving runs synchronously on the same worker thread after the broadcast, so the status
          // moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
          if (attempt_to_save) {
            savePlaylist(expanded, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
      } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
      }
    }
  }

  /**
   * Replaces loader with a new Storage for the write. The inner finally flushes and then closes
   * even when the write fails, and close still runs if flush throws. An IOException from the
   * write, flush or close reaches the outer catch, which reports ERROR_SAVING.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.Storage(playlist);
    try {
      final Playlist.Storage storage = loader;
      storage.state = Playlist.Storage.State.RUNNING;
      DataOutputStream out = null;
      try {
        out = new DataOutputStream(new BufferedOutputStream(
                openFileOutput(filename, Context.MODE_PRIVATE)));
        storage.write(out);
        storage.state = Playlist.Storage.State.DONE;
      } catch (final IOException e) {
        // The state is marked FAILED before rethrowing, so onDestroy and the cancel action see a
        // finished storage.
        storage.state = Playlist.Storage.State.FAILED;
        throw e;
      } finally {
        if (out != null) {
          try {
            out.flush();
          } finally {
            out.close();
          }
        }
      }
    } catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVED);
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    bm.sendBroadcast(intent);
  }

  /**
   * Returns null and leaves the reason in status when the load is cancelled, fails, is stale, or
   * the file is missing.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.Storage();
    try {
      // The time is taken before loading, so the age is measured from when the load started.
      final long now = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isCancelled() || loader.state == Playlist.Storage.State.FAILED) {
        if (loader.state == Playlist.Storage.State.FAILED) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }
      // Example: maxAgeMillis 86,400,000 with lastUpdated two days earlier gives delta
      // 172,800,000, which is greater, so the result is STALE and null. A negative delta, meaning
      // lastUpdated lies in the future, is also treated as stale.
      final long delta = now - loader.lastUpdated;
      if (maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
      } else {
        playlist = new Playlist(loader, this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
    } catch (final FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * The status extra comes from the in-memory field, so callers set the status before calling
   * this. The filename and id extras are added only when they are non-null.
   */
  private void broadcastError(final String filename, final String playlist_id) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    }
    if (playlist_id != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
    }
    bm.sendBroadcast(intent);
  }
}
