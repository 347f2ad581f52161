package com.obvavik.jokertingtones;

/**
 * One entry of an AudioCacheMap: the name of its file in the cache folder, its size, its status and
 * whether its file is cached.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public int size;
    public CacheStatus status = CacheStatus.READY;
    public boolean cached;

    /**
     * An item with no file, size 0, READY and not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.size = size;
        item.status = status;
        item.cached = cached;
        return item;
    }
}
