package com.obvavik.jokertingtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache registered under FILENAME as JSON to the app's file of that name, in the
 * foreground while it works, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.obvavik.jokertingtones.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.obvavik.jokertingtones.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.obvavik.jokertingtones.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        startInForeground(this);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        final boolean saved = (cache != null) && write(this, filename, cache);
        stopForeground(true);

        final Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the cache to the app's file of that name; false when it could not.
     */
    static boolean write(final Context context, final String filename, final AudioCacheMap cache) {
        try (FileOutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            out.write(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Puts a cache file service in the foreground, on the audio_cache channel that
     * AudioCacheService creates.
     */
    static void startInForeground(final Service service) {
        final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
        service.startForeground(R.id.audio_cache_file_notification, notification);
    }
}
