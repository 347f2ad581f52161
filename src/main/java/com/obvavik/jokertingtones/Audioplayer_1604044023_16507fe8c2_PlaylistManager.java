/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers build requests with createLoadIntent and
 * createExpandIntent, and onHandleIntent dispatches on the action. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so readStatus,
 * isLoading, isSaving and isExpanding can check progress from any context. The loaded or expanded
 * playlist is kept in a static field, and expand and save take their input from it, so a load or
 * setLoadedPlaylist must come first. A cancel request is handled in onStartCommand, which flags
 * the running loader and expander while the worker is still busy.
 */
package com.obvavik.jokertingtones;

import static com.obvavik.jokertingtones.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604044023_16507fe8c2_PlaylistManager extends IntentService {
    /**
     * Request actions. LOAD, EXPAND and SAVE are handled in onHandleIntent, and CANCEL takes
     * effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.obvavik.jokertingtones.Audioplayer_1604044023_16507fe8c2.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.obvavik.jokertingtones.Audioplayer_1604044023_16507fe8c2.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.obvavik.jokertingtones.Audioplayer_1604044023_16507fe8c2.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.obvavik.jokertingtones.Audioplayer_1604044023_16507fe8c2.PlaylistManager.action.CANCEL";
    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.obvavik.jokertingtones.Audioplayer_1604044023_16507fe8c2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.obvavik.jokertingtones.Audioplayer_1604044023_16507fe8c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.obvavik.jokertingtones.Audioplayer_1604044023_16507fe8c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.obvavik.jokertingtones.Audioplayer_1604044023_16507fe8c2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.obvavik.jokertingtones.Audioplayer_1604044023_16507fe8c2.PlaylistManager.broadcast.ERROR";
    /**
     * A value of zero or less turns off the file age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.jokertingtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.obvavik.jokertingtones.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.obvavik.jokertingtones.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.obvavik.jokertingtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.obvavik.jokertingtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obvavik.jokertingtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.jokertingtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.jokertingtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.jokertingtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private preferences file that holds the status under the STATUS key.
     */
    private static final String PLAYLISTMANAGER_PREFS_NAME = "com.obvavik.jokertingtones.Audioplayer_1604044023_16507fe8c2.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * The volatile fields are written on the worker thread and read or changed from onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, and nothing here resets it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistIo loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last stored by setStatus. broadcastError and broadcastPlaylistNotFound
     * send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with callers in the same process.
     * It holds the last playlist that was loaded, expanded or set.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1604044023_16507fe8c2_PlaylistManager() {
        super("Audioplayer_1604044023_16507fe8c2_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604044023_16507fe8c2_PlaylistManager
                .class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the stale check, so loads started from here accept a file of any age. The
        // one-day default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Expands the loaded playlist with the tracks of four string-array resources (files, titles,
     * descriptions and types) and saves it to filename afterwards.
     */
    static Intent createExpandIntent(final Context context, final int filesResId, final int titlesResId,
            final int descriptionsResId, final int trackTypesResId, final String filename) {
        final Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1604044023_16507fe8c2_PlaylistManager
                .class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Always true here, but onHandleIntent still skips the save when the filename is empty.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    /**
     * Returns the playlist, or null when the read was cancelled or failed, or the file is missing,
     * unreadable or stale. A good read sets FRESH and tells AudioService. A cancelled read leaves
     * the status as the caller set it. The other cases store NOT_FOUND, ERROR_LOADING (also for a
     * failed read) or STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        // Stored in the field so that onStartCommand and onDestroy can mark this read cancelled
        // while it is running.
        loader = new Playlist.PlaylistIo();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        PlaylistStatus error = null;
        try {
            // Taken before the read, so the time spent reading is not counted toward the file's
            // age.
            final long loadStartTimestamp = System.currentTimeMillis();

            loader.read(this, filename);

            // A cancelled read returns null without changing the status, and onHandleIntent then
            // reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
                return null;
            }
            // Do a file vintage check, if required.
            final long fileVintage = loadStartTimestamp - loader.fileTimestamp;
            // A negative age means the file's timestamp is later than the load start, and that
            // also counts as stale.
            if ((maxAgeMilliSecs > 0) && ((fileVintage < 0) || (fileVintage > maxAgeMilliSecs))) {
                error = STALE;
            } else {
                playlist = loader.getPlaylist(this);
                setStatus(FRESH);
                // AudioService is told before onHandleIntent sends ACTION_PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        }

        catch (final FileNotFoundException e) {
            error = NOT_FOUND;
        }

        catch (final IOException e) {
            error = ERROR_LOADING;
            e.printStackTrace();
        }

        // Reached only on the STALE, NOT_FOUND and IOException paths, where playlist is still
        // null.
        setStatus(error);
        return playlist;
    }

    /**
     * Reads the preferences rather than the field, so it works from another component. It returns
     * UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = UNKNOWN;
        final SharedPreferences pPrefs = context.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME,
                MODE_PRIVATE);
        if (pPrefs != null) {
            if (pPrefs.contains(STATUS)) {
                // Stored strings come from putStatus, which writes an enum name. valueOf throws
                // IllegalArgumentException for any other string.
                playlistStatus = PlaylistStatus.valueOf(
                        pPrefs.getString(STATUS, UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Matches the start of every action and broadcast string above, but not the extra keys.
     */
    public static String getPrefix() {
        return "com.obvavik.jokertingtones.Audioplayer_1604044023_16507fe8c2.PlaylistManager.";
    }

    /**
     * Sets the input for expand and save without going through a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips SAVING and goes straight to ERROR_SAVING
     * with an error broadcast. A write that throws IOException ends the same way after its stack
     * trace is printed.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(SAVING);
            // Replaces the field, and because the status is SAVING by now, onDestroy leaves this
            // write running.
            loader = new Playlist.PlaylistIo(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (final IOException e ) {
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored value in step. Any later readStatus call returns the new
     * value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences pPrefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME,
                MODE_PRIVATE);
        if (pPrefs != null) {
            final SharedPreferences.Editor pPrefsEditor = pPrefs.edit();
            if (pPrefsEditor != null) {
                pPrefsEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                pPrefsEditor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before sending this error, so receivers can read the cause from
        // EXTRA_STATUS.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == LOADING) || (playlistStatus == EXPANDING));
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == SAVING) || (playlistStatus == EXPANDING));
    }

    /**
     * Standard Service lifecycle method.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast method can use this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Standard Service lifecycle method.
     */
    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a write in progress can finish.
        if ((status != SAVING) && (loader != null) && (loader.isStarting() || loader.isRunning())) {
            loader.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isStarting() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, and a missing filename then
                // turns it into ERROR_LOADING.
                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day only when the extra is absent. createLoadIntent always sets
                // it to 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel outranks a returned playlist. The expander is checked as well
                    // because a cancel marks the loader and the expander alike.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander
                            .isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // A null result without a cancel covers NOT_FOUND, STALE and
                        // ERROR_LOADING, and receivers tell them apart by EXTRA_STATUS.
                        broadcastPlaylistNotFound(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expansion works on the static playlist, not on anything carried in the intent.
                final Playlist inputPlaylist = getLoadedPlaylist();
                if (inputPlaylist != null) {
                    final String inputPlaylistId = inputPlaylist.id;
                    // A missing id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for id 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. For example, an expand intent with no
                    // filename still tries to save, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false));
                    Playlist outputPlaylist = null;

                    // A cancel seen here skips the build. The final branch below checks cancelled
                    // so that the error is not reported twice.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    }

                    else if (inputPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies these from the input so the output playlist keeps them
                                // alongside the added tracks.
                                expander.metadata = inputPlaylist.metadata;
                                expander.settings = inputPlaylist.settings;
                                expander.attributes = inputPlaylist.attributes;
                                expander.extras = inputPlaylist.extras;
                                outputPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                    else if (outputPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService is told first. The broadcast then replaces the static
                        // playlist, so the optional save writes the expanded list.
                        AudioService.onPlaylistExpanded(outputPlaylist);
                        broadcastPlaylistExpanded(outputPlaylist, outputPlaylist.id);
                        if (saveAfterExpanding) {
                            savePlaylist(outputPlaylist, filename);
                        }
                    }
                    // A cancel seen before expanding was reported above.
                    else if (!cancelled) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                }
                else {
                    // With no playlist to expand, the error carries neither a filename nor an id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist checks its arguments, so a null playlist
                // ends in ERROR_SAVING.
                setStatus(SAVING);
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already done in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread, so a cancel reaches a load or expand that is
        // running on the worker. The CANCEL intent itself is still queued and does nothing when it
        // reaches onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, and onDestroy then cancels whatever is still starting or
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is set before sending, so a receiver that calls getLoadedPlaylist
        // sees the new playlist.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotFound(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist becomes the input for later expand and save
        // requests before receivers hear of it.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
