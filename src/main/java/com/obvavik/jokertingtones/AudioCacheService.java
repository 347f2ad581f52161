/*
 * Keeps one in-memory audio cache map as the current cache, registered by file name in a static
 * registry, and drives separate downloader, saver, loader and updater services through intents.
 * Their results come back as local broadcasts handled by four inner receivers, which update item
 * status, pending keys and the foreground notification. Callers use the AudioCacheControl methods
 * or send start-command actions. Each started download raises a foreground counter, and each
 * finished, cancelled or failed one lowers it. When the count reaches zero the service saves if
 * anything changed since the last save, then leaves the foreground.
 */
package com.obvavik.jokertingtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Assigned in onCreate and null before it; every outgoing broadcast and all four receiver
     * registrations go through it.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * Name of the cache file the saver is writing, or empty. startSaver sets it, and saver results
     * are acted on only when their FILENAME equals it; the receiver then clears it so the same
     * name can be saved again.
     */
    private String savingFileName;
    /**
     * Name of the file a plain load is running for, or empty. loadFile sets it and ignores a
     * repeat request for the same name; loader results other than merges are matched against it.
     */
    private String loadingFileName;
    /**
     * Name under which currentCache is registered and saved. Empty means no file was chosen yet,
     * which switchToFile treats as allowing the current contents to carry into the first chosen
     * file.
     */
    private String currentFileName = "";
    private String queuedFileName = "";
    /**
     * The map every item method reads and writes. It is replaced by switchCache and mergeCache and
     * set to null in onDestroy, which is why the item methods check it for null.
     */
    private AudioCacheMap currentCache;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads counted under the foreground notification: raised by
     * showForegroundNotification, lowered by onDownloadFinished and clamped so it never goes below
     * zero.
     */
    private int activeDownloads;
    /**
     * Keys handed to the downloader whose result has not arrived yet. Kept null rather than empty
     * when there are none; markPending creates it on demand.
     */
    private Set<String> pendingDownloads;

    /**
     * Receives FileDownloader broadcasts. An event concerns this cache when its
     * AUDIO_CACHE_FILENAME tag equals currentFileName or its key is already in currentCache;
     * otherwise it is ignored, except a finished download, which is passed to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheKey = intent.getStringExtra("com.obvavik.jokertingtones.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches, so untagged events are taken only when the key is already
            // in currentCache.
            boolean isCurrent = ((cacheKey != null) && cacheKey.equals(currentFileName));

            if ("com.obvavik.jokertingtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.jokertingtones.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrent || currentCache.contains(key)) {
                        String cacheFilePath = intent.getStringExtra("com.obvavik.jokertingtones.extra.TO_PATH");
                        currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        // Marking the key pending here means its later DOWNLOADED, CANCELLED or
                        // ERROR event will call onDownloadFinished.
                        markPending(key);
                        broadcastDownloading(key, cacheFilePath);
                    }
                }
            }

            if ("com.obvavik.jokertingtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.jokertingtones.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrent || currentCache.contains(key)) {
                        String cacheFilePath = intent.getStringExtra("com.obvavik.jokertingtones.extra.TO_PATH");
                        currentCache.setCached(key, true);
                        currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay PendingIntent is fired before the local DOWNLOADED
                        // broadcast; if it was cancelled the exception is ignored so the rest of
                        // the bookkeeping still runs.
                        if (intent.getBooleanExtra("com.obvavik.jokertingtones.extra.AUTOPLAY", false)) {
                            PendingIntent intentToSend = intent.getParcelableExtra("com.obvavik.jokertingtones.extra.AUTOPLAY_INTENT");
                            if (intentToSend != null) {
                                try {
                                    intentToSend.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Only the current cache or a pending key ends a foreground download.
                        boolean finalize = isCurrent || isPending(key);
                        // Must come after finalize is computed, because removing the key first
                        // would make isPending false. Example: a key tagged with another file but
                        // pending here gives finalize true, and only then is it removed.
                        removePending(key);
                        broadcastDownloaded(key, cacheFilePath);
                        if (finalize)
                            onDownloadFinished();
                    }
                    // A finished download tagged with another cache file goes to the updater
                    // service so that file's record is marked downloaded. This also runs when the
                    // key is in the current cache, so both caches get the result; autoplay was then
                    // sent above, and the updater's copy goes without it.
                    if (! isCurrent) {
                        String cacheFilePath = intent.getStringExtra("com.obvavik.jokertingtones.extra.TO_PATH");
                        // A copy of the downloader's event, so the updater receives all its
                        // extras, including AUTOPLAY_INTENT.
                        Intent updaterExtras = new Intent(intent);
                        if (currentCache.contains(key)) {
                            updaterExtras.removeExtra("com.obvavik.jokertingtones.extra.AUTOPLAY");
                        }
                        // startUpdater does nothing when the tag is null or empty, so untagged
                        // events are never forwarded.
                        startUpdater(cacheKey, key, cacheFilePath, updaterExtras);
                    }
                }
                return;
            }

            if ("com.obvavik.jokertingtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.jokertingtones.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrent || currentCache.contains(key)) {
                        // Both byte counts default to 0 when the extra is absent.
                        long progress = intent.getLongExtra("com.obvavik.jokertingtones.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.obvavik.jokertingtones.extra.TOTAL_BYTES", 0);
                        String cacheFilePath = intent.getStringExtra("com.obvavik.jokertingtones.extra.TO_PATH");
                        String fileName = "";
                        if (cacheFilePath != null) {
                            // Only the last path segment is shown, for example
                            // "/files/audio/a.mp3" becomes "a.mp3".
                            fileName = fileNameOf(cacheFilePath);
                        }
                        // The shared builder is changed in place, so the content text and progress
                        // persist in it for later builds.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification instead of adding another one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.obvavik.jokertingtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.jokertingtones.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrent || currentCache.contains(key)) {
                        // The status is recorded for every matching key, but the foreground count
                        // is lowered only for events tagged with the current file or for keys
                        // still pending.
                        currentCache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrent || isPending(key)) {
                            removePending(key);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            }

            if ("com.obvavik.jokertingtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.jokertingtones.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrent || currentCache.contains(key)) {
                        currentCache.setStatus(key, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.obvavik.jokertingtones.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is forwarded as is; otherwise the generic
                        // error without a message is broadcast.
                        if ((message != null) && (message.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.obvavik.jokertingtones.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The downloader's message is sent under the ERROR_MESSAGE extra,
                            // as broadcastErrorMessage does.
                            errorIntent.putExtra("com.obvavik.jokertingtones.extra.ERROR_MESSAGE", message);
                            localBroadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(key)) {
                            removePending(key);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater, which startUpdater launches for downloads tagged
     * with another cache file. Events are matched by KEY; only pending keys affect the foreground
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.jokertingtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.jokertingtones.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String cacheFilePath = intent.getStringExtra("com.obvavik.jokertingtones.extra.PATH");
                    // Autoplay fires here only if the DOWNLOADED handler left AUTOPLAY in the
                    // forwarded extras, which it does only when the key was not in currentCache. A
                    // download therefore autoplays from one handler, not both.
                    if (intent.getBooleanExtra("com.obvavik.jokertingtones.extra.AUTOPLAY", false)) {
                        PendingIntent intentToSend = intent.getParcelableExtra("com.obvavik.jokertingtones.extra.AUTOPLAY_INTENT");
                        if (intentToSend != null) {
                            try {
                                intentToSend.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED; a pending key also ends its counted
                    // foreground download.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, cacheFilePath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, cacheFilePath);
                    }
                }
                return;
            }

            if ("com.obvavik.jokertingtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.jokertingtones.extra.KEY");
                // Cancelled or failed updates only release a pending key; nothing is broadcast for
                // them.
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    removePending(key);
                    onDownloadFinished();
                }
                return;
            }

            if ("com.obvavik.jokertingtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.jokertingtones.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    removePending(key);
                    onDownloadFinished();
                }
                return;
            }
        }
    }

    /**
     * Receives AudioCacheSaver results; only the save named by savingFileName is acted on, so
     * results for any other name are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.jokertingtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.obvavik.jokertingtones.extra.FILENAME");
                if ((cacheFileName != null) && cacheFileName.equals(savingFileName)) {
                    // Only a successful save stamps lastSaveTime. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    markSaved();
                    broadcastSaved(cacheFileName);
                    // Clearing the name lets startSaver accept the same file again.
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("com.obvavik.jokertingtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.obvavik.jokertingtones.extra.FILENAME");
                if ((cacheFileName != null) && cacheFileName.equals(savingFileName)) {
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("com.obvavik.jokertingtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.obvavik.jokertingtones.extra.FILENAME");
                if ((cacheFileName != null) && cacheFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. Results with MERGE_AND_DELETE come from requestLoad and
     * are merged into the current map; the others come from loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.jokertingtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.obvavik.jokertingtones.extra.FILENAME");
                if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.obvavik.jokertingtones.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeCache returns false when no map is registered under that name or
                        // the name is the current file, and then nothing is marked or broadcast.
                        if (mergeCache(cacheFileName)) {
                            markChanged();
                            broadcastLoaded(cacheFileName);
                        }
                    } else {
                        // A plain load result is used only while its file is still the current
                        // one; a load that ends after a switch to another file is not applied.
                        if (cacheFileName.equals(currentFileName)) {
                            // keepPrevious true means the map used until now is passed to the
                            // loaded map's merge, so items recorded while the load ran are kept.
                            // If no map is registered under the name, switchCache creates an empty
                            // one and calls loadFile, which returns at once because
                            // loadingFileName still equals the name.
                            switchCache(cacheFileName, true);
                            if (cacheFileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            markChanged();
                            broadcastLoaded(cacheFileName);
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }

            if ("com.obvavik.jokertingtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.obvavik.jokertingtones.extra.FILENAME");
                if ((cacheFileName != null) && cacheFileName.equals(loadingFileName)) {
                    // Only the load named by loadingFileName is reported and cleared.
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.obvavik.jokertingtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.obvavik.jokertingtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.obvavik.jokertingtones.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // If merge file not found, remember that and don't ask again later.
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else if ((cacheFileName != null) && cacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            if ("com.obvavik.jokertingtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.obvavik.jokertingtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.obvavik.jokertingtones.extra.MERGE_AND_DELETE", false);
                // Failed merge loads are ignored entirely and no not-found flag is written, so a
                // later requestLoad can try the same file again.
                if (! mergeAndDelete) {
                    if ((cacheFileName != null) && cacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Maps by cache file name. Created on the first registerCache and null until then, which
     * getRegisteredCache treats as holding nothing.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock time of the last change, set by markChanged.
     */
    private long lastChangeTime;
    /**
     * Copy of saveStartTime, taken when a save succeeds.
     */
    private long lastSaveTime;
    /**
     * Set by startSaver just before the saver starts.
     */
    private long saveStartTime;

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved() {
        // Stamped with the time the save started, so changes made while it ran stay unsaved.
        lastSaveTime = saveStartTime;
    }

    private boolean hasUnsavedChanges() {
        // Example: a change at 100, a save started at 150 that succeeds gives lastSaveTime 150, so
        // nothing is unsaved; a change at 160 during that save gives 160 > 150, so it is still
        // unsaved.
        return (lastChangeTime > lastSaveTime);
    }

    private void markPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // An ArraySet holds each key once, so repeated marks do not need matching removals.
        pendingDownloads.add(key);
    }

    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                // Returning to null keeps the rule that an empty set is never stored.
                pendingDownloads = null;
            }
        }
    }

    private boolean isPending(String key) {
        return (pendingDownloads != null) &&
               (key != null) &&
               pendingDownloads.contains(key);
    }

    /**
     * Size argument for every new AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused for the foreground notification and all progress updates. The
            // "audio_cache" channel is created in onCreate on API 26 and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        ++ activeDownloads;
        // Every call raises the count and calls startForeground again with the same id, which
        // replaces the shown notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void onDownloadFinished() {
        -- activeDownloads;
        // The count is clamped at zero, so an extra finish cannot make it negative. Reaching zero
        // saves pending changes first, then leaves the foreground and removes the notification.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        // A backslash is searched for only when there is no slash. Examples: "a\\b/c" gives "c",
        // "a\\b" gives "b", and a name with no separator is returned unchanged.
        int p = path.lastIndexOf('/');
        if (p < 0) {
            p = path.lastIndexOf('\\');
        }
        if (p >= 0) {
            path = path.substring(p + 1);
        }
        return path;
    }


    public static void registerCache(String cacheFileName, AudioCacheMap cache) {
        // An empty or null name is ignored. A null map removes the entry for that name, and a
        // non-null map replaces it.
        if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(cacheFileName, cache);
                } else {
                    cacheRegistry.remove(cacheFileName);
                }
            }
        }
    }

    public static AudioCacheMap getRegisteredCache(String cacheFileName) {
        // Returns null for an empty name, for a registry that was never created, or for an unknown
        // name.
        if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(cacheFileName);
            }
        }
        return null;
    }

    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // The "notfound_" key is read back in requestLoad.
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The flag is stored per file name and persists across service instances.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Hands a finished download for another cache file to the updater service
    private void startUpdater(String cacheKey, String key, String cacheFilePath, Intent intent) {
        // All three values must be non-empty, or nothing is started.
        if ((cacheKey != null) && !cacheKey.isEmpty() &&
            (key != null) && !key.isEmpty() &&
            (cacheFilePath != null) && !cacheFilePath.isEmpty())
        {
            Intent updaterIntent = new Intent("com.obvavik.jokertingtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // The incoming extras are copied first, so the three puts below override any
                // values of the same name.
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.obvavik.jokertingtones.extra.AUDIO_CACHE_FILENAME", cacheKey);
            updaterIntent.putExtra("com.obvavik.jokertingtones.extra.KEY", key);
            updaterIntent.putExtra("com.obvavik.jokertingtones.extra.PATH", cacheFilePath);
            // Started as a foreground service, so it can run while the app is in the background on
            // newer Android versions.
            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
        }
    }

    // Load a cache that's not the current one and add it to our current one
    private boolean mergeCache(String filename) {
        // The current file is never merged into itself.
        if (filename != null && filename.length() > 0 && !(filename.equals(currentFileName))) {
            AudioCacheMap mergeCache = getRegisteredCache(filename);
            if (mergeCache != null) {
                if (mergeCache != null) {
                    // Listeners are reattached, so status changes and delete results from this map
                    // reach this service.
                    mergeCache.deleteListener = deleteCallback;
                    mergeCache.statusListener = cacheChangeListener;
                    // merge is skipped when both references are the same map.
                    if (mergeCache != currentCache) {
                        if (currentCache != null) {
                            mergeCache.merge(currentCache);
                        }
                    }
                    // The merged map becomes current but keeps currentFileName, and it is
                    // re-registered under that name.
                    currentCache = mergeCache;
                    registerCache(currentFileName, currentCache);
                }
                // merging successful
                File mergeFile = getFileStreamPath(filename);
                String jsonPath = mergeFile.getAbsolutePath();
                if (mergeFile.exists()) {
                    new FileDeleteTask(new MergedFileDeleteListener(this, jsonPath)).execute(jsonPath);
                }
                // Prevent additional attempts to load and delete the same filename for now
                markNotFound(this, filename);
                // Remove the filename from the registry
                if (filename != null && filename.length()  > 0) {
                    if (cacheRegistry != null) {
                        // Dropping the merged name means a later lookup of that file no longer
                        // finds this map.
                        cacheRegistry.remove(filename);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private void saveCache(String filename) {
        // Always saves the current map, whatever name is given; for example, a SAVE_CACHE with
        // another FILENAME writes the current map under that name.
        startSaver(filename, currentCache);
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Saves under the current file name only when changes exist since the last successful
            // save.
            startSaver(currentFileName, currentCache);
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // A save for a name already being saved is not started twice.
        if ((filename == null) || (filename.length() == 0) || (cache == null) || filename.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the name before the saver starts, and only the name travels
        // in the intent.
        registerCache(filename, cache);
        intent.putExtra("com.obvavik.jokertingtones.extra.FILENAME", filename);
        savingFileName = filename;
        // The start time is taken before the saver runs, and markSaved later copies it into
        // lastSaveTime.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    final void loadFile(String filename) {
        if ((filename == null) || (filename.length() == 0) || filename.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.obvavik.jokertingtones.extra.FILENAME", filename);
        loadingFileName = filename;
        // Uses plain startService, unlike the saver and updater, which are started as foreground
        // services.
        startService(intent);
        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    private AudioCacheControl.StatusListener statusListener;

    /**
     * Attached to every map made current. Each status change marks the cache changed, broadcasts
     * STATUS_CHANGE and then calls the outside listener if one is set.
     */
    private AudioCacheControl.StatusListener cacheChangeListener = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String name, CacheItem.CacheStatus status) {
            markChanged();
            broadcastStatus(name, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(name, status);
            }
        }
    };

    /**
     * Attached to every map made current. It turns the map's delete results into DELETED
     * broadcasts, or into ERROR broadcasts with a message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String name, String path, boolean result) {
            if (result) {
                broadcastDeleted(name, path);
            } else {
                broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Interface to this service

    @Override
    public void switchToFile(String filename) {
        // The name must not be null. With no file chosen yet, the current map's items carry over
        // into the new file through switchCache(…, true). Otherwise the old map is registered and
        // saved under its old name, and the new one replaces it without merging.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    // re-confirmed the same cache, nothing to do
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    switchCache(filename, true);
                    return;
                }
                registerCache(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            switchCache(filename, false);
        }
    }

    @Override
    public void requestLoad(String filename) {
        // The name must not be null. Files flagged by markNotFound and the current file are
        // skipped; any other file is loaded in merge mode and then deleted by mergeCache.
        if (filename.length() > 0) {
            // Skip files already known to be missing.
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            // Don't reload what is already loaded.
            if (! notFound && ! filename.equals(currentFileName)) {
                // Switch to merge+delete mode.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.obvavik.jokertingtones.extra.FILENAME", filename);
                intent.putExtra("com.obvavik.jokertingtones.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * The item setters below forward to currentCache and do nothing after onDestroy has cleared
     * it.
     */
    public void setItemFlag(String key, boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(key, cached);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    @Override
    public void updateItemWithStatus(String key, int size, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(key, size, status);
        }
    }

    @Override
    public void setItemSize(String key, int size) {
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    @Override
    public boolean requestDownload(String key) {
        // Starts a plain download: no overwrite, no autoplay and no PendingIntent.
        return startDownload(key, false, false, null);
    }

    @Override
    public boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            // already queued or downloading
            return true;
        } else {
            // The foreground notification starts, and activeDownloads goes up, before the checks
            // below; each early return ends that counted download again.
            showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            if ((currentCache != null) && (key != null) && (key.length() > 0)) {
                // don't download again if already in cache and file exists,
                // unless overwrite is requested
                if (!overwrite && currentCache.isCached(key)) {
                    // The cached flag alone is not enough: if the file is missing, the method goes
                    // on and downloads it again.
                    String path = currentCache.getPath(key);
                    if ((new File(path)).exists()) {
                        currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(key, path);
                        onDownloadFinished();
                        return true;
                    }
                }
                // When offline, control falls through to the onDownloadFinished and return false
                // at the end of the method.
                if (ConnectivityChecker.isAvailable()) {
                    currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                    new File(currentCache.getDirectory()).mkdirs();
                    // A new file name is stored before getPath is read, so TO_PATH points at the
                    // new file.
                    String cacheFileName = currentCache.createFileName(key);
                    currentCache.setFileName(key, cacheFileName);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.obvavik.jokertingtones.extra.FROM_URI", key);
                    intent.putExtra("com.obvavik.jokertingtones.extra.TO_PATH", currentCache.getPath(key));
                    intent.putExtra("com.obvavik.jokertingtones.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.obvavik.jokertingtones.extra.AUTOPLAY", autoplay);
                    // Tagging with the current file routes the result: if the user switches files
                    // before it arrives, the receiver sends it to the updater instead.
                    intent.putExtra("com.obvavik.jokertingtones.extra.AUDIO_CACHE_FILENAME", currentFileName);

                    intent.putExtra("com.obvavik.jokertingtones.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        intent.putExtra("com.obvavik.jokertingtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.obvavik.jokertingtones.extra.OVERWRITE", false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    // Downloads answered with text/html are not accepted as audio.
                    intent.putStringArrayListExtra("com.obvavik.jokertingtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    // The key is marked pending after the downloader is started; both run on this
                    // thread, so no result can be handled in between.
                    markPending(key);
                    return true;
                }
            }
            onDownloadFinished();
        }
        return false;
    }

    @Override
    public void cancelDownload(String key) {
        if ((currentCache != null) && (key != null) && (key.length() > 0)) {
            CacheItem.CacheStatus status = currentCache.getStatus(key);
            // Only queued or running downloads are cancelled. The downloader's CANCELLED broadcast
            // later updates status and the foreground count.
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                Intent intent = new Intent("com.obvavik.jokertingtones.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.obvavik.jokertingtones.extra.FROM_URI", key);
                intent.putExtra("com.obvavik.jokertingtones.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.obvavik.jokertingtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCachedFile(final String key) {
        // Returns true whenever the key is marked cached and the device is online, even if its
        // path is empty; it returns false when offline.
        if ((currentCache != null) && (key != null) && (key.length() > 0)) {
            if (ConnectivityChecker.isAvailable()) {
                if (currentCache.isCached(key)) {
                    final String path = currentCache.getPath(key);
                    if (path != null && path.length() > 0) {
                        if ((new File(path)).exists()) {
                            // Deletion runs in a FileDeleteTask, and the flags are reset only when
                            // it succeeds.
                            FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public void onDeleteFinished(boolean result) {
                                    if (result) {
                                        currentCache.setCached(key, false);
                                        currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                        } else {
                            // A file that is already gone only resets the flags, and nothing is
                            // broadcast.
                            currentCache.setCached(key, false);
                            currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String key) {
        // The getters below return CacheItem.empty(), false or "" when there is no current map.
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isInCache(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    @Override
    public boolean isFileCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    @Override
    public String getCachedPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    @Override
    public String getCacheName(String key) {
        if (currentCache != null) {
            return currentCache.getName(key);
        }
        return "";
    }

    private void switchCache(String filename, boolean keepPrevious) {
        // A registered map is reused, and gets this service's listeners. Otherwise an empty map is
        // created, registered and filled by loadFile. keepPrevious passes the old map to the
        // reused map's merge. currentFileName is set last, whichever path is taken.
        AudioCacheMap newCache = getRegisteredCache(filename);
        if (newCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = cacheChangeListener;
            registerCache(filename, currentCache);
            // new cache, load figures from persistent storage
            loadFile(filename);
        } else {
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = cacheChangeListener;
            if (keepPrevious && (currentCache != null) && (newCache != currentCache)) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        currentFileName = filename;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binders hand out this service as the AudioCacheControl implementation.
        return new ServiceBinder<>(this);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.jokertingtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.jokertingtones.extra.FROM_URI", key);
        intent.putExtra("com.obvavik.jokertingtones.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.jokertingtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.jokertingtones.extra.FROM_URI", key);
        intent.putExtra("com.obvavik.jokertingtones.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.jokertingtones.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.jokertingtones.extra.FROM_URI", key);
        intent.putExtra("com.obvavik.jokertingtones.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.jokertingtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.jokertingtones.extra.FROM_URI", key);
        intent.putExtra("com.obvavik.jokertingtones.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.jokertingtones.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.jokertingtones.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.jokertingtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.jokertingtones.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.jokertingtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.jokertingtones.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.jokertingtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent empty, and no ERROR_MESSAGE is included.
        intent.putExtra("com.obvavik.jokertingtones.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.jokertingtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.jokertingtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.obvavik.jokertingtones.extra.FILE", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastStatus(String filename, CacheItem.CacheStatus status) {
        Intent intent = new Intent();

        intent.setAction("com.obvavik.jokertingtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum constant name.
        intent.putExtra("com.obvavik.jokertingtones.extra.STATUS", status.name());

        intent.putExtra("com.obvavik.jokertingtones.extra.FILE", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older versions use the builder without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, to
            // suit a progress notification.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A new instance starts with an empty map of the default size, which gets this service's
        // listener.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = cacheChangeListener;

        // Each receiver is created and registered once per instance, and each filter lists only
        // the actions its onReceive handles.
        if (downloaderReceiver == null) {
            IntentFilter intFilter = new IntentFilter("com.obvavik.jokertingtones.FileDownloader.broadcast.DOWNLOADED");
            intFilter.addAction("com.obvavik.jokertingtones.FileDownloader.broadcast.DOWNLOADING");
            intFilter.addAction("com.obvavik.jokertingtones.FileDownloader.broadcast.PROGRESS");
            intFilter.addAction("com.obvavik.jokertingtones.FileDownloader.broadcast.CANCELLED");
            intFilter.addAction("com.obvavik.jokertingtones.FileDownloader.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, intFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intFilter = new IntentFilter("com.obvavik.jokertingtones.AudioCacheSaver.broadcast.SAVED");
            intFilter.addAction("com.obvavik.jokertingtones.AudioCacheSaver.broadcast.CANCELLED");
            intFilter.addAction("com.obvavik.jokertingtones.AudioCacheSaver.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, intFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intFilter = new IntentFilter("com.obvavik.jokertingtones.AudioCacheLoader.broadcast.LOADED");
            intFilter.addAction("com.obvavik.jokertingtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intFilter.addAction("com.obvavik.jokertingtones.AudioCacheLoader.broadcast.CANCELLED");
            intFilter.addAction("com.obvavik.jokertingtones.AudioCacheLoader.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, intFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intFilter = new IntentFilter("com.obvavik.jokertingtones.AudioCacheUpdater.broadcast.SAVED");
            intFilter.addAction("com.obvavik.jokertingtones.AudioCacheUpdater.broadcast.CANCELLED");
            intFilter.addAction("com.obvavik.jokertingtones.AudioCacheUpdater.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, intFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the saver's result is not received
        // by this instance.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            // The map may stay in the registry, so its listeners are detached to stop callbacks
            // into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent carrying an action.
        String action = intent.getAction();
        String filename;
        if (action.equals("com.obvavik.jokertingtones.AudioCache.action.START")) {
            // no action
        } else if (action.equals("com.obvavik.jokertingtones.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.obvavik.jokertingtones.extra.FILENAME");
            // An empty FILENAME falls back to the current file; ONLY_IF_CHANGED skips the save
            // when nothing changed since the last successful save.
            if (((filename == null) || (filename.length() == 0)) &&
                (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.obvavik.jokertingtones.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.obvavik.jokertingtones.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.obvavik.jokertingtones.extra.FILENAME");
            // An empty FILENAME falls back to the current file; if that is empty too, loadFile
            // does nothing.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.obvavik.jokertingtones.AudioCache.action.SET_ITEM")) {
            // no action
        } else if (action.equals("com.obvavik.jokertingtones.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.obvavik.jokertingtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obvavik.jokertingtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obvavik.jokertingtones.extra.AUTOPLAY", false);
            PendingIntent intentToSend = intent.getParcelableExtra("com.obvavik.jokertingtones.extra.AUTOPLAY_INTENT");
            // A null or empty FROM_URI makes startDownload count a download and end it again,
            // returning false.
            startDownload(url, overwrite, autoplay, intentToSend);
        } else if (action.equals("com.obvavik.jokertingtones.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.obvavik.jokertingtones.extra.FROM_URI");
            deleteCachedFile(url);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless start
        // requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

}
