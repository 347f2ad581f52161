/*
 * Turns a saved cache file, a JSON array, into an AudioCacheMap on the IntentService worker
 * thread, and reports the outcome by local broadcast. onHandleIntent calls read, hands the map to
 * AudioCacheService and maps each exception onto a broadcast action suffix. AudioCacheUpdater also
 * calls read directly.
 */
package com.obvavik.jokertingtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's cache file FILENAME into a new AudioCacheMap and registers it under that name,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.obvavik.jokertingtones.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.obvavik.jokertingtones.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.obvavik.jokertingtones.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // registerCache is reached only when read returns, so a failed load registers nothing.
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The caller's flag is passed back unchanged, false when absent, so the receiver can act
        // on what the request asked for.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the app's cache file of that name, as AudioCacheSaver writes it.
     *
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(final Context context, final String filename) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file, and try-with-resources
        // closes the stream on every path.
        try (FileInputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        // The map has the default size and no delete listener. putJson goes through put, so a file
        // with more entries than that size keeps only the last ones and deletes the earlier
        // entries' files. For example, with a size of 3 and 5 entries, the first 2 are evicted.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // Decoded as UTF-8, matching the bytes AudioCacheSaver.write produces.
        cache.putJson(new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
        return cache;
    }
}
