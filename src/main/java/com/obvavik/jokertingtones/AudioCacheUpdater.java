/*
 * Records a finished download in a cache file on the IntentService worker thread, in the
 * foreground while it works, and writes the file back with AudioCacheSaver.write. It uses the map
 * registered with AudioCacheService when there is one, so the change lands in that map, else reads
 * the file with AudioCacheLoader.read, else starts a default-sized map. The result broadcast
 * carries KEY and, only on success, PATH and the autoplay extras.
 */
package com.obvavik.jokertingtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished under another cache file: in cache file AUDIO_CACHE_FILENAME
 * (its registered cache, else read from its file, else a new one) marks KEY cached and DOWNLOADED
 * under the file name of PATH, saves that file, and broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.obvavik.jokertingtones.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.obvavik.jokertingtones.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.obvavik.jokertingtones.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obvavik.jokertingtones.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.obvavik.jokertingtones.extra.KEY";
    private static final String EXTRA_PATH = "com.obvavik.jokertingtones.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.obvavik.jokertingtones.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.obvavik.jokertingtones.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is dropped with no foreground notification and no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        // Every exception the inner code declares is caught below, so stopForeground is reached
        // after this on both outcomes.
        AudioCacheSaver.startInForeground(this);
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved;
        try {
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // These are three separately locked calls, each of which may create the item.
            // setStatus also tells the map's statusListener, if it has one.
            cache.setFileName(key, AudioCacheService.fileNameOf(path));
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            saved = AudioCacheSaver.write(this, filename, cache);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            saved = false;
        }
        stopForeground(true);

        final Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        if (saved) {
            result.putExtra(EXTRA_PATH, path);
            result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // getParcelableExtra is generic, so the cast selects the putExtra(String, Parcelable)
            // overload.
            result.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
