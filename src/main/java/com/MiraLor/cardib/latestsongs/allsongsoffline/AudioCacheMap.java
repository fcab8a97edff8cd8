/*
 * Keeps per-track cache state (file name, downloaded flag, progress, status) in an access-ordered
 * LinkedHashMap that doubles as an LRU list. A put past maxItems evicts the eldest entry and, if
 * it was downloaded, deletes its file through FileDeleteTask, reporting to deleteListener. Status
 * changes are reported to statusListener outside the lock. save and load round-trip the items as a
 * JSON array in app-private storage, keeping the LRU order, and merge folds another map's items
 * in.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file by key (the track's url), least recently used first. Past maxItems
 * the least recently used item is dropped and its downloaded file deleted. The methods are
 * synchronized, since the saver, loader and updater services use maps on their worker threads.
 */
public class AudioCacheMap {

    /**
     * Called when an evicted item's file delete finishes, with the path tried and the task's
     * boolean result.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * With maxItems 0, every put is evicted at once, so EMPTY holds no item after any put returns.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile, so one set on one thread is seen by worker threads that read it
     * without the lock.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * After any put, the map holds at most this many entries.
     */
    private final int maxItems;
    // access order: every get or put makes the key the most recently used
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                    // LinkedHashMap calls this after each put. With access order, the eldest entry
                    // is the least recently used one.
                    if (size() <= maxItems)
                        return false;
                    // This runs under the map's lock. deleteFile only starts the task, and the
                    // listener is told later.
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
            };

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key reads as CacheItem.empty(), so these getters never fail on an unknown key. A
     * get on a present key also marks it most recently used.
     */
    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // This never inserts: the empty item returned for an unknown key is not stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Not per map: every map points at the shared public Music directory.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
    }

    /**
     * The key's file in the cache directory, or "" when the key has no file name.
     */
    public synchronized String getPath(String key) {
        String fileName = getItem(key).fileName;
        // Example: fileName "song.mp3" gives <Music>/song.mp3, and an item with no file name yet
        // gives "".
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * Where the key's file is, or will be: the name createFileName gives when it has none yet.
     */
    public synchronized String getDownloadPath(String key) {
        String fileName = getItem(key).fileName;
        // Unlike getPath, this never returns "". A created name is not recorded here; it is kept
        // only once setFileName stores it.
        return new File(getDirectory(),
                fileName.length() > 0 ? fileName : createFileName(key)).getPath();
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem.Status oldStatus;
        synchronized (this) {
            // obtain creates and stores a missing item, which can evict the least recently used
            // one.
            CacheItem item = obtain(key);
            oldStatus = item.status;
            item.status = status;
        }
        // called outside the lock; a new item counts as READY before
        StatusListener listener = statusListener;
        // Setting the same status again notifies no one.
        if (oldStatus != status && listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Two separate lock holds, so another thread can see the new progress before the new status.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * The last path segment of the url, numbered before its extension ("song-1.mp3") while another
     * key's item has that name.
     */
    public synchronized String createFileName(String key) {
        // Example: a url ending in /song.mp3 gives the segment "song.mp3". A null key or a url
        // with no path falls back to "audio".
        String segment = key != null ? Uri.parse(key).getLastPathSegment() : null;
        if (segment == null || segment.length() == 0)
            segment = "audio";
        // The decoded segment can hold a '/', and replacing it keeps the name a single file in the
        // directory.
        segment = segment.replace('/', '_');
        int dot = segment.lastIndexOf('.');
        // dot > 0 keeps a name starting with a dot, such as ".mp3", whole, so it numbers as
        // ".mp3-1".
        String base = dot > 0 ? segment.substring(0, dot) : segment;
        String extension = dot > 0 ? segment.substring(dot) : "";
        String fileName = segment;
        // Trace: "song.mp3" held by another key gives "song-1.mp3", and if that is free it is
        // returned. The key's own item never counts as holding a name.
        for (int i = 1; isTaken(fileName, key); i++)
            fileName = base + "-" + i + extension;
        return fileName;
    }

    /**
     * Adds the other map's items as the most recently used. Where both hold a key, the other's
     * item wins, unless only this map's item is downloaded.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            // Copied under other's lock, which is released before this map's lock is taken, so two
            // maps merging into each other never hold both locks.
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // Example: this item downloaded and other's not keeps this one; any other pair
                // takes other's item. The CacheItem object is shared, not copied, and put moves
                // the key to most recently used and can evict.
                if (item == null || !item.downloaded || entry.getValue().downloaded)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the items, least recently used first, as a JSON array to the app's private file.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating does not reorder an access-ordered map, so the array runs least recently
            // used first and load restores that order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey())
                        .put("file", item.fileName).put("downloaded", item.downloaded)
                        .put("progress", item.progress).put("status", item.status.name()));
            }
        } catch (JSONException e) {
            // Wrapped so callers handle only IOException. The file is not opened in this case.
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the file's previous content.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Adds the items of the app's private file, in their order. A missing file throws
     * FileNotFoundException; a file that is no such array, JSONException or
     * IllegalArgumentException (an unknown status).
     */
    public synchronized void load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        // The whole file is decoded as UTF-8, the same encoding save writes.
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.fileName = object.getString("file");
            item.downloaded = object.getBoolean("downloaded");
            item.progress = object.getInt("progress");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            // Items are added to those already held: a repeated key is replaced and moved to most
            // recently used, and reading more than maxItems evicts the first ones read, deleting
            // their downloaded files. A failure part way through leaves the items read so far in
            // the map.
            items.put(object.getString("key"), item);
        }
    }

    /**
     * Creates and stores an empty item for an unknown key. Callers already hold the lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Scans every item. TextUtils.equals treats two null keys as equal.
     */
    private boolean isTaken(String fileName, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (fileName.equals(entry.getValue().fileName) && !TextUtils.equals(key, entry.getKey()))
                return true;
        }
        return false;
    }

    private void deleteFile(final String key, CacheItem item) {
        // Only a downloaded item with a name has a file to delete.
        if (!item.downloaded || item.fileName.length() == 0)
            return;
        final String path = new File(getDirectory(), item.fileName).getPath();
        // The callback reads deleteListener when the task completes, so the listener set at that
        // moment is the one told.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean result) {
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onFileDeleted(key, path, result);
            }
        }).execute(path);
    }
}
