/*
 * item() creates entries on demand, so every setter adds an unknown key, while getItem, hasItem,
 * hasFile and getFilePath never add one. Status changes reach statusListener only through
 * setStatus. merge folds another map in and deletes replaced files with FileDeleteTask. read and
 * write define the binary format that AudioCacheWorker's readMap and writeMap use.
 */
package com.pritarix.newalbum;

import android.net.Uri;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by key (a track's URI). Their files live in one directory, which
 * AudioCacheService hands over when it is created.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Built without a delete listener, so a merge into it reports no delete results.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Static, so every map's file names resolve against this one directory.
     */
    static String directory = "";

    /**
     * Written by the main thread while AudioCacheSaver or AudioCacheUpdater may be reading it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Called only from setStatus, on the thread that calls it.
     */
    CacheManager.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    String getDirectory() {
        return directory;
    }

    /**
     * The last segment of the key's URI, numbered when a file of that name is in the directory:
     * "a.mp3", then "a-1.mp3".
     */
    String makeFileName(final String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // The extension starts at the last dot unless that dot is first: a key ending in /a.mp3
        // gives "a.mp3", then "a-1.mp3", "a-2.mp3"; ".mp3" has no extension and becomes ".mp3-1".
        final int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        String fileName = name;
        for (int i = 1; new File(directory, fileName).exists(); i++) {
            fileName = name.substring(0, dot) + "-" + i + name.substring(dot);
        }
        return fileName;
    }

    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    void setFileName(final String key, final String fileName) {
        item(key).fileName = fileName;
    }

    String getFilePath(final String key) {
        // Gives an empty string, not a path, for a key with no item or an empty file name.
        return hasFile(key) ? new File(directory, items.get(key).fileName).getPath() : "";
    }

    boolean hasItem(final String key) {
        return items.containsKey(key);
    }

    boolean hasFile(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0;
    }

    CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    void setStatus(final String key, final CacheItem.Status status) {
        // known is read before item() adds the key, so a new key always notifies, even when its
        // status equals the default READY.
        final boolean known = items.containsKey(key);
        final CacheItem item = item(key);
        if (known && item.status == status) {
            return;
        }
        item.status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    void setAvailable(final String key, final boolean available) {
        item(key).available = available;
    }

    void setProgress(final String key, final int progress) {
        item(key).progress = progress;
    }

    /**
     * Other's items join or replace this map's. A replaced item's file, where it differs from the
     * new one, is deleted in the background, and the outcome goes to deleteListener.
     */
    void merge(final AudioCacheMap other) {
        for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            // The old path is taken before the put below; after it, getFilePath would name the new
            // file instead of the one to delete.
            if (hasFile(key) && !items.get(key).fileName.equals(entry.getValue().fileName)) {
                final String path = getFilePath(key);
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(final boolean success) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(key, path, success);
                        }
                    }
                }).execute(path);
            }
            // The other map's item object itself is stored, so both maps then share it.
            items.put(key, entry.getValue());
        }
    }

    void read(final DataInput in) throws IOException {
        // Layout: an int count, then per item the key, file name and status name as UTF, the
        // available boolean and the progress int; write must keep this order. Renaming a Status
        // constant makes older files fail in valueOf.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = item(in.readUTF());
            item.fileName = in.readUTF();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.available = in.readBoolean();
            item.progress = in.readInt();
        }
    }

    void write(final DataOutput out) throws IOException {
        // The copy fixes the entry set, so the count written matches the entries that follow even
        // while the main thread adds keys.
        final Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for (final Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.available);
            out.writeInt(item.progress);
        }
    }
}
