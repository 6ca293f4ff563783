/*
 * Keeps an LRU map of cache items in a LinkedHashMap ordered by access, guarded by the map's own
 * lock. Every setter goes through obtain, which creates the item on first use, so writing to a new
 * key can push out the least recently used item and delete its file. State changes reach the
 * status listener and deletions reach the eviction listener, both called while the lock is held.
 * load and save turn the map into a JSON array in the app's files folder and back, eldest first,
 * so a reloaded map keeps which items are oldest.
 */
package com.ixlerel.dev470543.app713301;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: track URI to CacheItem, holding at most a capacity of items. Adding past it
 * evicts the least recently used item and deletes its file. Every state change is reported to the
 * status listener. Safe to use from several threads.
 */
public final class AudioCacheMap {

    public interface EvictionListener {
        void onFileDeleted(String key, String filename, boolean success);
    }

    /**
     * With capacity 0, every new entry is dropped as soon as it is put, so this map never holds an
     * item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The app's own audio folder, set by AudioCacheService; it needs no storage permission. */
    private static volatile String directory = "";

    volatile EvictionListener evictionListener;
    volatile CacheLoader.Callback statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheCapacity(), null);
    }

    public AudioCacheMap(final int capacity, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // The third argument, true, orders entries by access, so get counts as a use as well as
        // put. removeEldestEntry runs after each put. With capacity 2, putting A and B, reading A
        // and then putting C evicts B.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    static void setDirectory(File folder) {
        directory = folder.getAbsolutePath();
    }

    private void evict(String key, CacheItem item) {
        // An item with an empty path has no file to delete, and a file that is already gone is not
        // reported to the listener.
        if (item.path.length() == 0) return;
        File file = new File(item.path);
        if (!file.exists()) return;
        boolean deleted = file.delete();
        EvictionListener listener = evictionListener;
        if (listener != null) listener.onFileDeleted(key, item.fileName, deleted);
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // The new item is stored at once, so a setter on an unknown key adds it and may evict
            // another item.
            items.put(key, item);
        }
        return item;
    }

    private void changeState(String key, CacheItem item, CacheItem.AudioCacheState state) {
        item.state = state;
        CacheLoader.Callback listener = statusListener;
        if (listener != null) listener.onCacheItemLoaded(key, state);
    }

    public void setState(String key, CacheItem.AudioCacheState state) {
        synchronized (this) {
            changeState(key, obtain(key), state);
        }
    }

    public synchronized void setKeep(String key, boolean keep) {
        obtain(key).keep = keep;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressState(String key, int progress, CacheItem.AudioCacheState state) {
        CacheItem item = obtain(key);
        item.progress = progress;
        changeState(key, item, state);
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when the item's file has been downloaded and is kept. */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.keep;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Unknown and null keys get the item from CacheItem.empty() instead of null, so getState
        // and getFileName need no null check.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.AudioCacheState getState(String key) {
        return getItem(key).state;
    }

    /** The path of a key's file; a name that is no key is taken as a file of the cache folder. */
    public synchronized String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item != null) return item.path;
        return new File(getDirectory(), key).getPath();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public String getDirectory() {
        return directory;
    }

    /** A file of the cache folder for a URI: its hash keeps two URIs with one file name apart. */
    public String createPath(String uri) {
        // Integer.toHexString prints a negative hash as eight hex digits with no minus sign. The
        // name is therefore always hex digits, an underscore and the guessed file name, such as
        // the hash followed by "_song.mp3" for a URI ending in song.mp3.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** Takes in the other map's items; they replace this map's items of the same key. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // The entries are copied under the other map's lock and put under this map's lock, so
            // the two locks are never held together and two maps merging into each other cannot
            // deadlock. The CacheItem objects are shared, not copied, and puts past capacity evict
            // as usual.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) items.put(entry.getKey(), entry.getValue());
        }
    }

    /** @throws java.io.FileNotFoundException when the app's files folder has no such map */
    public void load(Context context, String name, CacheTask task) throws IOException {
        // A task cancelled before the call leaves the map untouched. FileInputStream's
        // FileNotFoundException for a missing file passes out unwrapped.
        if (task.isCancelled()) return;
        String text;
        try (InputStream in = new FileInputStream(context.getFileStreamPath(name))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            text = bytes.toString("UTF-8");
        }
        try {
            JSONArray array = new JSONArray(text);
            synchronized (this) {
                // Cancellation is checked before each element, so a cancelled load can leave its
                // first items applied. Existing keys are updated in place. A missing field makes
                // getString, getBoolean or getInt throw JSONException, and an unknown state name
                // makes valueOf throw IllegalArgumentException; both become IOException below.
                for (int i = 0; i < array.length() && !task.isCancelled(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = obtain(object.getString("key"));
                    item.keep = object.getBoolean("keep");
                    item.fileName = object.getString("fileName");
                    item.path = object.getString("path");
                    item.state = CacheItem.AudioCacheState.valueOf(object.getString("state"));
                    item.progress = object.getInt("progress");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache file: " + name, e);
        }
    }

    /** Writes a temporary file first, so a reader never sees half a map. */
    public void save(Context context, String name, CacheTask task) throws IOException {
        if (task.isCancelled()) return;
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                // Items become JSON under the lock, and the file is written after the lock is
                // released, so file I/O never blocks other threads that use the map. Iteration
                // runs eldest first, and load replays entries in that order.
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("keep", item.keep).put("fileName", item.fileName)
                            .put("path", item.path).put("state", item.state.name()).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // A cancel that arrives after this check no longer stops the write.
        if (task.isCancelled()) return;
        File file = context.getFileStreamPath(name);
        File temporary = context.getFileStreamPath(name + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
        if (!temporary.renameTo(file)) throw new IOException("Cannot write " + file);
    }
}
