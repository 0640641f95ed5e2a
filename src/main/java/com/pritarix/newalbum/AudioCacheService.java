/*
 * Android service that holds the in-memory audio cache map for the current cache file, starts the
 * download, save, load and update worker services, and turns their local broadcasts into item
 * status changes and its own AudioCache broadcasts. Commands arrive through onStartCommand intents
 * or through the bound CacheManager methods, and both act on currentMap, which is registered under
 * currentFile in the static cacheMaps registry. Each item status change stamps lastChangeTime, and
 * a confirmed save copies savingTime into lastSaveTime, so hasChanged() decides whether a save
 * runs when downloads drain and on destroy. savingFile and loadingFile stop a second save or load
 * of the file name already in flight. activeDownloads and pendingDownloads track downloads so the
 * foreground notification is removed once the count falls to zero.
 */
package com.pritarix.newalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {
    /**
     * The four receivers are registered in onCreate and unregistered in onDestroy; a null field
     * means that receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when none. saveFile will not start a
     * second save for this name, and the saver receiver ignores results that name any other file.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is in flight, or "" when none; loadFile will not start a
     * second load for this name, and the loader receiver matches CANCELLED and error results
     * against it.
     */
    private String loadingFile;
    /**
     * Stamped by each item status change and after a load or merge; hasChanged() compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Moves forward only when the saver confirms SAVED for savingFile.
     */
    private long lastSaveTime;
    /**
     * When the running save was started. A confirmed save counts from here, so a change made while
     * the saver runs is still written by the next save.
     */
    private long savingTime;
    /**
     * Static registry of maps keyed by cache file name, created on first putCacheMap and shared by
     * every instance of this service. saveFile registers a map here before starting the saver with
     * only the file name in its intent.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * "" until setCurrentFile runs. It is the default file name for SAVE_CACHE and LOAD_CACHE and
     * is tagged onto each download, so downloader results can be matched to this map.
     */
    String currentFile = "";
    LocalBroadcastManager broadcastManager;
    /**
     * Incremented once per download started by download() and decremented when a result is
     * counted. It is clamped at 0, and reaching 0 triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Source URIs of downloads in flight. Created on first add and set back to null when emptied,
     * so null means none.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional outside listener; itemListener calls it after sending the STATUS_CHANGE broadcast.
     */
    private CacheManager.StatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * File name to load once the running save ends. The saver receiver loads it and clears it, and
     * loadFile also clears it when it starts that same load.
     */
    private String pendingLoad = "";
    /**
     * Attached to each map made current. A successful delete becomes a DELETED broadcast; a failed
     * one becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);
    /**
     * Stamps lastChangeTime so hasChanged() turns true, then broadcasts the status enum name with
     * the key, then forwards to statusListener if one is set.
     */
    private CacheManager.StatusListener itemListener = new CacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.sampleartist.newalbum.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sampleartist.newalbum.extra.STATUS", status.name());
            intent.putExtra("com.sampleartist.newalbum.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder built around this service and call the CacheManager methods
        // on it directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Static, so every AudioCacheMap shares one directory: "audio" under the app's internal
        // files dir.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        // Set here so it is in place before download and delete call
        // ConnectivityUtils.isAllowed().
        ConnectivityUtils.context = getApplicationContext();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The id "audio_cache" must match the one used in
        // getNotificationBuilder, or download notifications have no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel pNotificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            pNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            pNotificationChannel.setShowBadge(false);
            pNotificationChannel.enableLights(false);
            pNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(pNotificationChannel);
        }

        // The field initializer has already made a map, so this only replaces a null or the shared
        // EMPTY instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }
        // Without this listener, status changes on the map would produce no broadcasts and would
        // not stamp lastChangeTime.
        currentMap.statusListener = itemListener;
        IntentFilter filter;
        // Each receiver is registered only while its field is null, so an instance never registers
        // the same receiver twice. LocalBroadcastManager delivers only within this app's process.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.sampleartist.newalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sampleartist.newalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sampleartist.newalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sampleartist.newalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sampleartist.newalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.sampleartist.newalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sampleartist.newalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sampleartist.newalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset together with registration, so no stale name blocks the first save.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.sampleartist.newalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sampleartist.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sampleartist.newalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sampleartist.newalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("com.sampleartist.newalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sampleartist.newalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sampleartist.newalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null. Because of START_NOT_STICKY, the service is
        // not restarted with a null intent.
        String action = intent.getAction();
        // START only brings the service up; the setup work is done in onCreate.
        if (action.equals("com.sampleartist.newalbum.AudioCache.action.START")) {
        } else if (action.equals("com.sampleartist.newalbum.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.sampleartist.newalbum.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, saveFile
            // returns without doing anything.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // With ONLY_IF_CHANGED set, nothing is saved unless an item changed after the last
            // confirmed save started.
            if (intent.getBooleanExtra("com.sampleartist.newalbum.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged()) {
                    saveCache(fileName);
                }
            } else {
                saveCache(fileName);
            }
        } else if (action.equals("com.sampleartist.newalbum.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.sampleartist.newalbum.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(fileName);
        } else if (action.equals("com.sampleartist.newalbum.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.sampleartist.newalbum.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.sampleartist.newalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sampleartist.newalbum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sampleartist.newalbum.extra.AUTOPLAY", false);
            // Optional; it is sent when the download finishes with AUTOPLAY set.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.sampleartist.newalbum.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.sampleartist.newalbum.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.sampleartist.newalbum.extra.FROM_URI");
            // Returns false without a broadcast when the URI is not in the current map or the
            // connection is not allowed.
            delete(fromUri);
        }
        // The system does not recreate the service after killing it, so commands that were not yet
        // delivered are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before saveIfChanged, so the SAVED result of that last save is
        // never received by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while currentMap still has its listeners. saveFile registers the map in cacheMaps,
        // so the saver can still reach it after this instance is gone.
        saveIfChanged();
        // The map stays in the static registry, so its listeners are detached to stop it calling
        // back into a destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * A null or empty key is ignored. A null map removes the entry, because ConcurrentHashMap
     * rejects null values.
     */
    public static void putCacheMap(String key, AudioCacheMap cacheMap) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMap != null) {
            cacheMaps.put(key, cacheMap);
        } else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for an empty key, before the registry exists, or when no map is registered
     * under that name.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(key);
    }

    /**
     * Saves currentFile only when lastChangeTime is newer than lastSaveTime.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveFile(currentFile, currentMap);
        }
    }

    /**
     * Does nothing for an empty name or a null map, or while the same name is already saving. For
     * example, after saveFile("a") starts, a second saveFile("a") is skipped until a SAVED,
     * CANCELLED or ERROR result for "a" clears savingFile.
     */
    private void saveFile(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (map != null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, since the intent
            // carries only that name.
            putCacheMap(fileName, map);
            intent.putExtra("com.sampleartist.newalbum.extra.FILENAME", fileName);
            savingFile = fileName;
            savingTime = System.currentTimeMillis();
            // On API 26 and up this uses startForegroundService, and startService on older
            // versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    void saveCache(String fileName) {
        saveFile(fileName, currentMap);
    }

    /**
     * Starts AudioCacheLoader as a plain service. Its LOADED, FILE_NOT_FOUND, CANCELLED and ERROR
     * results come back to AudioCacheLoaderReceiver.
     */
    void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (!fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.sampleartist.newalbum.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            // A load that starts for the name queued in pendingLoad satisfies it, so the saver
            // receiver will not start that load again.
            if (fileName.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    /**
     * Strictly greater. With both values at 1000 it returns false; a status change stamped at 1001
     * makes it true until a save that started at or after 1001 is confirmed.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for every download notification. Each build carries whatever was last
     * set on the builder, such as progress, unless it is overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so adding the same URI twice still leaves one entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False when nothing is pending or the URI is null.
     */
    boolean isDownloading(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Reads "notfound_" plus the name from the private "AudioCacheService" preferences. It returns
     * false for an empty or unmarked name, and fileName must not be null because length() is
     * called on it.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                String key = "notfound_" + fileName;
                result = sp.getBoolean(key, false);
            }
        }
        return result;
    }

    /**
     * Writes the flag with apply(), which updates memory at once and writes to disk
     * asynchronously. A null or empty name is ignored, and nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * If no map is registered under the name, a fresh empty map is made current, registered and
     * loaded. Otherwise the registered map gets this service's listeners and becomes current; with
     * isNew set and a different previous map, merge is called on it with the previous current map.
     */
    void setCurrentFile(String fileName, boolean isNew) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = itemListener;
            putCacheMap(fileName, currentMap);
            loadFile(fileName);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            if (isNew && currentMap != null && map != currentMap) {
                // The registered map is the receiver of merge, and the previous currentMap is
                // passed in as the argument.
                map.merge(currentMap);
            }
            currentMap = map;
        }
        // Set only after currentMap is switched, so a matching LOADED result for this name finds
        // the right map.
        currentFile = fileName;
    }

    /**
     * Only one listener is held: a new one replaces the old, and null removes it.
     */
    public void setStatusListener(CacheManager.StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * This and the two setters below do nothing once onDestroy has set currentMap to null.
     */
    public void setItemStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public void setAvailable(String key, boolean available) {
        if (currentMap != null) {
            currentMap.setAvailable(key, available);
        }
    }

    public void setProgress(String fromUri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, progress);
        }
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.sampleartist.newalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampleartist.newalbum.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.sampleartist.newalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampleartist.newalbum.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends FILE as "" and no ERROR_MESSAGE extra, so receivers must handle an error without a
     * message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sampleartist.newalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampleartist.newalbum.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.sampleartist.newalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampleartist.newalbum.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.sampleartist.newalbum.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sampleartist.newalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampleartist.newalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampleartist.newalbum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sampleartist.newalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampleartist.newalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampleartist.newalbum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the URI is already downloading, is already cached on disk, or a download
     * was started. It returns false when there is no map, the URI is empty, or the connection is
     * not allowed.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }
        if (currentMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // The map entry alone is not enough: the file must still exist on disk. Otherwise the code
        // goes on to download it again.
        if (!overwrite && currentMap.hasFile(fromUri)) {
            String toPath = currentMap.getFilePath(fromUri);
            // Marks the item READY and sends ALREADY_IN_CACHE instead of downloading.
            if (new File(toPath).exists()) {
                currentMap.setStatus(fromUri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.sampleartist.newalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.sampleartist.newalbum.extra.FROM_URI", fromUri);
                intent.putExtra("com.sampleartist.newalbum.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // Checked after the cache lookup, so a file already cached is reported even when
        // downloading is not allowed.
        if (!ConnectivityUtils.isAllowed()) {
            return false;
        }

        // Going through setStatus stamps lastChangeTime via itemListener, so the new entry will be
        // saved.
        currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        // The result of mkdirs is ignored; an existing directory is fine.
        new File(currentMap.getDirectory()).mkdirs();
        String toPath = currentMap.makeFileName(fromUri);
        currentMap.setFileName(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.sampleartist.newalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampleartist.newalbum.extra.TO_PATH", currentMap.getFilePath(fromUri));
        intent.putExtra("com.sampleartist.newalbum.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.sampleartist.newalbum.extra.AUTOPLAY", autoplay);
        // The downloader echoes this back, and FileDownloaderReceiver compares it with currentFile
        // to decide which map the result belongs to.
        intent.putExtra("com.sampleartist.newalbum.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.sampleartist.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.sampleartist.newalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // Always false here; the overwrite argument only decides whether the cached-file check
        // above is skipped.
        intent.putExtra("com.sampleartist.newalbum.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.sampleartist.newalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Each increment here must be matched by one decrement in a DOWNLOADED, CANCELLED, ERROR
        // or updater result, or the foreground notification stays up.
        activeDownloads++;
        // Every download uses the same notification id, so concurrent downloads share one
        // foreground notification.
        startForeground(R.id.audio_download_notification, notification);
        startService(intent);
        // Added after the worker is started; a repeated call for the same URI returns true at the
        // top without counting again.
        addPendingDownload(fromUri);
        return true;
    }

    public boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true once deletion is started or the entry is already without a file; the outcome of
     * an asynchronous delete arrives as a DELETED or ERROR broadcast.
     */
    public boolean delete(final String fromUri) {
        if (currentMap == null || fromUri == null || fromUri.length() <= 0 || !ConnectivityUtils.isAllowed()) {
            return false;
        }
        if (currentMap.hasFile(fromUri)) {
            final String path = currentMap.getFilePath(fromUri);
            // An entry with no path counts as already deleted, and nothing is changed.
            if (path == null || path.length() <= 0) {
                return true;
            }
            if (new File(path).exists()) {
                // Runs the delete off the calling thread. On success the item becomes unavailable
                // and READY and DELETED is broadcast; on failure ERROR names the path.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean result) {
                        if (result) {
                            currentMap.setAvailable(fromUri, false);
                            currentMap.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
                return true;
            } else {
                // The file is already gone, so the map is updated at once and no broadcast is
                // sent.
                currentMap.setAvailable(fromUri, false);
                currentMap.setStatus(fromUri, CacheItem.Status.READY);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * With no map, an empty CacheItem is returned rather than null.
     */
    public CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * True when the current map has an entry for the key, whether or not its file exists.
     */
    public boolean isLoaded(String key) {
        if (currentMap != null) {
            return currentMap.hasItem(key);
        }
        return false;
    }

    public boolean hasFile(String key) {
        if (currentMap != null) {
            return currentMap.hasFile(key);
        }
        return false;
    }

    /**
     * Returns "" rather than null when there is no map.
     */
    public String getFilePath(String key) {
        if (currentMap != null) {
            return currentMap.getFilePath(key);
        }
        return "";
    }

    /**
     * bCurrentMap is true when the download was tagged with currentFile. A result tagged with
     * another file still updates currentMap when that map has an entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean bCurrentMap = false;
            String audioCacheFile = intent.getStringExtra("com.sampleartist.newalbum.extra.AUDIO_CACHE_FILENAME");
            if (audioCacheFile != null && audioCacheFile.equals(currentFile)) {
                bCurrentMap = true;
            }
            if ("com.sampleartist.newalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleartist.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (bCurrentMap || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.sampleartist.newalbum.extra.TO_PATH");
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // The URI is tracked even if download() did not start it, but
                        // activeDownloads is not changed here.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.sampleartist.newalbum.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.sampleartist.newalbum.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.sampleartist.newalbum.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.sampleartist.newalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampleartist.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // updateUI decides whether this result counts against activeDownloads.
                    boolean updateUI = bCurrentMap;
                    if (bCurrentMap || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.sampleartist.newalbum.extra.TO_PATH");
                        currentMap.setAvailable(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // A cancelled PendingIntent is ignored, so the rest of the handling still
                        // runs.
                        if (intent.getBooleanExtra("com.sampleartist.newalbum.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.sampleartist.newalbum.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Checked before the URI is removed from pendingDownloads; after removal,
                        // isDownloading would return false.
                        updateUI = updateUI || isDownloading(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // With two downloads started, the first result takes the count from 2 to 1
                        // and nothing else happens. The second takes it to 0, which saves the map
                        // if it changed and removes the foreground notification.
                        if (updateUI) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let the updater record it there
                    if (!bCurrentMap) {
                        String toPath = intent.getStringExtra("com.sampleartist.newalbum.extra.TO_PATH");
                        // The hand-off needs a non-empty cache file, URI and path. Every
                        // downloader extra, including AUTOPLAY and its intent, is copied so that
                        // AudioCacheUpdaterReceiver can act on its SAVED result.
                        if (audioCacheFile != null && !audioCacheFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent setDownloadedIntent = new Intent("com.sampleartist.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            setDownloadedIntent.putExtras(intent.getExtras());
                            setDownloadedIntent.putExtra("com.sampleartist.newalbum.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            setDownloadedIntent.putExtra("com.sampleartist.newalbum.extra.KEY", fromUri);
                            setDownloadedIntent.putExtra("com.sampleartist.newalbum.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            }
            // Progress changes no item status; it only updates the shared notification.
            if ("com.sampleartist.newalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleartist.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (bCurrentMap || currentMap.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.sampleartist.newalbum.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.sampleartist.newalbum.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.sampleartist.newalbum.extra.TO_PATH");
                        // Shows the part after the last '/', or after '\\' when there is no '/'.
                        // For example, "/files/audio/a.mp3" shows "a.mp3", and a path with neither
                        // separator is shown whole.
                        String fileName = "";
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = toPath.substring(pos + 1);
                            } else {
                                fileName = toPath;
                            }
                        }

                        // A missing TOTAL_BYTES or PROGRESS_BYTES reads as 0. Both values are cast
                        // to int for setProgress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // The id matches the one passed to startForeground, so this updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // The status is set only when the item is in this map. The counter changes only for a
            // current-file tag or a tracked URI.
            if ("com.sampleartist.newalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleartist.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (bCurrentMap || currentMap.hasItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // A current-file download that is no longer in pendingDownloads still
                    // decrements the count, which is then clamped at 0.
                    if (bCurrentMap || isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // The ERROR_MESSAGE extra is relayed when present; otherwise the message-less
            // broadcastError() is sent.
            if ("com.sampleartist.newalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleartist.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (bCurrentMap || currentMap.hasItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.sampleartist.newalbum.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.sampleartist.newalbum.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.sampleartist.newalbum.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.sampleartist.newalbum.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    if (bCurrentMap || isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results naming any file other than savingFile are ignored, such as a late result from a save
     * that was superseded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampleartist.newalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.sampleartist.newalbum.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only a confirmed SAVED for the file in savingFile advances lastSaveTime, to
                    // when that save started. A cancelled or failed save leaves hasChanged() true,
                    // so the next saveIfChanged tries again.
                    lastSaveTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.sampleartist.newalbum.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.sampleartist.newalbum.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared so a later save of the same file can start.
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            if ("com.sampleartist.newalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.sampleartist.newalbum.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so hasChanged() stays true
                    // and the data is saved on a later try.
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            if ("com.sampleartist.newalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.sampleartist.newalbum.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE marks a load whose map is folded into the current one and whose file is
     * then removed; without it, a load replaces the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampleartist.newalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.sampleartist.newalbum.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.sampleartist.newalbum.extra.MERGE_AND_DELETE", false);
                    if (!merge) {
                        // A plain load result for a file that is no longer current is ignored. For
                        // the current file, setCurrentFile switches to the map registered under
                        // that name.
                        if (fileName.equals(currentFile)) {
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingLoad)) {
                                pendingLoad = "";
                            }
                            // The map just loaded and merged must be saved, so a change is
                            // stamped.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    } else {
                        // Merge the loaded map into the current one, then delete its file
                        boolean broadcast = false;
                        // Merges only a file other than the current one that has a map registered
                        // under its name.
                        if (!fileName.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                map.deleteListener = mapListener;
                                map.statusListener = itemListener;
                                if (map != currentMap && currentMap != null) {
                                    map.merge(currentMap);
                                }
                                currentMap = map;
                                // The merged map is registered under currentFile, so the next save
                                // of currentFile writes it.
                                putCacheMap(currentFile, currentMap);
                                // getFileStreamPath resolves the name inside the app's internal
                                // files directory. The delete runs asynchronously, and its result
                                // is ignored.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Marks the merged-away file as not found so isNotFound reports it
                                // later. It is also dropped from the registry so it cannot be
                                // picked up again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                broadcast = true;
                            }
                        }
                        if (broadcast) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                }
            }
            if ("com.sampleartist.newalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.sampleartist.newalbum.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            // For a merge load, a missing file is only marked as not found and nothing is
            // broadcast. For a plain load of loadingFile, a missing file is reported as an error.
            if ("com.sampleartist.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.sampleartist.newalbum.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.sampleartist.newalbum.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            if ("com.sampleartist.newalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.sampleartist.newalbum.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.sampleartist.newalbum.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not broadcast.
                if (!merge && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
    
    /**
     * Handles results of AudioCacheUpdater, which records downloads that belong to a cache file
     * other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampleartist.newalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampleartist.newalbum.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.sampleartist.newalbum.extra.PATH");
                    if (intent.getBooleanExtra("com.sampleartist.newalbum.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.sampleartist.newalbum.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way. Only a URI still tracked in
                    // pendingDownloads decrements activeDownloads; at zero, the map is saved if
                    // changed and foreground is stopped.
                    if (isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            // Cancelled and failed updates send no broadcast; they only release a tracked download
            // from the count.
            if ("com.sampleartist.newalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampleartist.newalbum.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.sampleartist.newalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampleartist.newalbum.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
