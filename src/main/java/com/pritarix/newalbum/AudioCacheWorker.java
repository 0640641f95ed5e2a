/*
 * IntentService runs each subclass's onHandleIntent one request at a time on a worker thread,
 * while onDestroy runs on the main thread and sets cancelled, which the subclasses check between
 * steps. The constructor's flag decides whether onCreate posts an ongoing notification. readMap
 * and writeMap open the map files, and AudioCacheMap.read and write define their format.
 */
package com.pritarix.newalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * What FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: a request
 * stopped by onDestroy counts as cancelled, results go back as local broadcasts that echo the
 * request's extras, and cache maps are read from and written to app-private files.
 */
abstract class AudioCacheWorker extends IntentService {
    /**
     * volatile so the worker thread sees the value onDestroy writes on the main thread; this class
     * never clears it.
     */
    volatile boolean cancelled;
    /**
     * Set for the workers that AudioCacheService starts as foreground services.
     */
    private final boolean foreground;

    AudioCacheWorker(final String name, final boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            final Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .build();
            // The notification is built on the "audio_cache" channel and stays until the service
            // stops.
            startForeground(R.id.audio_cache_notification, notification);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Sends "com.sampleartist.newalbum.[worker class].broadcast.[result]" with the request's
     * extras.
     */
    void broadcast(final String result, final Intent request) {
        // For example, AudioCacheSaver reporting "SAVED" sends
        // "com.sampleartist.newalbum.AudioCacheSaver.broadcast.SAVED".
        final Intent intent = new Intent("com.sampleartist.newalbum." + getClass().getSimpleName()
                + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras tells receivers which file, key or path the result belongs
        // to.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    AudioCacheMap readMap(final String fileName) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // and AudioCacheUpdater handle apart from other errors.
        final DataInputStream in = new DataInputStream(new BufferedInputStream(
                openFileInput(fileName)));
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }

    void writeMap(final String fileName, final AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's old contents, so a write that fails partway can leave a
        // partial file.
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }
}
