/*
 * Keeps one CacheItem for each download in an access-ordered LinkedHashMap, bounds them by
 * evicting and deleting files, and converts them to and from the JSON array the saver writes and
 * the loader reads. Reads fall back to CacheItem.empty() for unknown keys, while setters create
 * the item through item(), which can evict others. Status setters change the item under the lock
 * and call statusListener only after releasing it.
 */
package com.obvavik.jokertingtones;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key (the download URL), in least recently used order. It holds at most size
 * items: a new key beyond that drops the least recently used item and deletes its file. The service
 * and the saver, loader and updater threads share it, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String name, String path, boolean result);
    }

    /**
     * With size 0, every put evicts the entry it just added, so this map never keeps an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * May be null. It is called from put, so it runs while this map's lock is held.
     */
    public DeleteListener deleteListener;
    /**
     * notifyStatus reads it once into a local, so a concurrent change cannot null it between the
     * check and the call.
     */
    public AudioCacheControl.StatusListener statusListener;

    private final int size;
    /**
     * The third argument selects access order: get and put move a key to the end, containsKey does
     * not, and iteration starts at the least recently used entry.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(final int size, final DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder for downloaded files, the same for every map.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
    }

    public synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // An unknown key yields an item that is not stored, so changes to it never reach the map
        // and no eviction happens.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(final String key) {
        return getItem(key).status;
    }

    public synchronized boolean isCached(final String key) {
        return getItem(key).cached;
    }

    public synchronized String getName(final String key) {
        return getItem(key).fileName;
    }

    /**
     * The directory plus the item's file name, or "" when it has none.
     */
    public synchronized String getPath(final String key) {
        return pathOf(getItem(key));
    }

    /**
     * The setters go through item(), so setting a field on a new key adds it and may evict the
     * least recently used item.
     */
    public synchronized void setCached(final String key, final boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setFileName(final String key, final String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setSize(final String key, final int itemSize) {
        item(key).size = itemSize;
    }

    public void setStatus(final String key, final CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Called outside the synchronized block, so the listener runs without this map's lock.
        notifyStatus(key, status);
    }

    public void setSizeAndStatus(final String key, final int itemSize, final CacheItem.CacheStatus status) {
        synchronized (this) {
            final CacheItem item = item(key);
            item.size = itemSize;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    /**
     * A file name made from the last segment of the key that no other item of the map holds.
     */
    public synchronized String createFileName(final String key) {
        // For a key ending in "/clips/My Song!.mp3", base becomes "My_Song_.mp3", stem "My_Song_"
        // and extension ".mp3". If another key holds that name, the loop tries "My_Song_-1.mp3",
        // then "-2", and so on.
        String base = Uri.parse(key).getLastPathSegment();
        base = ((base == null) || base.isEmpty()) ? "audio" : base.replaceAll("[^A-Za-z0-9._-]", "_");
        final int dot = base.lastIndexOf('.');
        // Requiring dot > 0 keeps a name such as ".wav" whole as the stem, with no extension.
        final String stem = (dot > 0) ? base.substring(0, dot) : base;
        final String extension = (dot > 0) ? base.substring(dot) : "";
        String name = base;
        // isNameTaken skips this key's own item, so a name the item already holds does not count
        // as taken.
        for (int i = 1; isNameTaken(name, key); i++) {
            name = stem + "-" + i + extension;
        }
        return name;
    }

    /**
     * Takes in other's items; for a key both hold, other's item wins.
     */
    public void merge(final AudioCacheMap other) {
        // Copies out under other's lock, then puts under this lock, so the method never holds both
        // locks at once.
        final Map<String, CacheItem> taken = new LinkedHashMap<>();
        synchronized (other) {
            for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                taken.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : taken.entrySet()) {
                // put on an existing key replaces the item and moves it to the end. Other's items
                // therefore become the most recent, and any overflow evicts this map's older items
                // and deletes their files.
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Iteration runs from least to most recently used and does not change the order. putJson puts
     * in array order, so a save and load keeps the order.
     */
    synchronized JSONArray toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("fileName", item.fileName)
                    .put("size", item.size)
                    .put("status", item.status.name())
                    .put("cached", item.cached));
        }
        return array;
    }

    /**
     * A missing field throws JSONException and a bad status throws IllegalArgumentException. Items
     * put before the failing entry stay in the map.
     */
    synchronized void putJson(final JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final CacheItem item = new CacheItem();
            item.fileName = object.getString("fileName");
            item.size = object.getInt("size");
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.cached = object.getBoolean("cached");
            put(object.getString("key"), item);
        }
    }

    private boolean isNameTaken(final String name, final String key) {
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The new key is put last, so with size at least 1 eviction removes older items, not this one.
     */
    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(final String key, final CacheItem item) {
        items.put(key, item);
        // The iterator is taken after the put, so it starts at the least recently used entry. For
        // example, with size 2 and A, B held, putting C removes A.
        final Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > size) {
            final Map.Entry<String, CacheItem> entry = eldest.next();
            final String path = pathOf(entry.getValue());
            eldest.remove();
            // An item with an empty file name has no file, so it triggers no delete and no
            // listener call.
            if (!path.isEmpty()) {
                final File file = new File(path);
                // A file that was already gone counts as a successful delete.
                final boolean result = file.delete() || !file.exists();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(entry.getKey(), path, result);
                }
            }
        }
    }

    private String pathOf(final CacheItem item) {
        return item.fileName.isEmpty() ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    private void notifyStatus(final String key, final CacheItem.CacheStatus status) {
        final AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
