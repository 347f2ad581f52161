/*
 * Declares what a bound client can ask of the audio cache service: switching and loading cache
 * files, reading and setting each item's status and size, starting, cancelling and deleting
 * downloads, and looking up cached paths and names. StatusListener is the callback that
 * AudioCacheMap calls after each status change.
 */
package com.obvavik.jokertingtones;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService (through ServiceBinder.getService()).
 */
public interface AudioCacheControl {

    interface StatusListener {
        void onStatusChanged(String name, CacheItem.CacheStatus status);
    }

    void switchToFile(String filename);

    void requestLoad(String filename);

    String getCacheDirectory();

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void updateItemWithStatus(String key, int size, CacheItem.CacheStatus status);

    void setItemSize(String key, int size);

    boolean requestDownload(String key);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getCacheItem(String key);

    boolean isInCache(String key);

    boolean isFileCached(String key);

    String getCachedPath(String key);

    String getCacheName(String key);
}
