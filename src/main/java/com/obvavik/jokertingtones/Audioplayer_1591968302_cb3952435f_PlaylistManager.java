/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus both in a
 * field and in private shared preferences, so the static checks can read it from any context
 * without a service instance. The loaded or expanded playlist is held in a static field that
 * expand and save read back, so one of those must have succeeded first. A cancel intent takes
 * effect in onStartCommand on the main thread by flagging the worker and stopping the current
 * reader or expander.
 */
package com.obvavik.jokertingtones;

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

public class Audioplayer_1591968302_cb3952435f_PlaylistManager extends IntentService {
  
  /** Action for loading a playlist in a background service */
  private static final String ACTION_LOAD = "com.obvavik.jokertingtones.Audioplayer_1591968302_cb3952435f.PlaylistManager.action.LOAD";
  /**
   * Replaced on each expand request and kept afterwards; onStartCommand and onDestroy reach the
   * running expansion through this field to cancel it.
   */
  private volatile Playlist.PlaylistExpander expander;
  /** Intent extra for the name of the playlist file */
  private static final String EXTRA_FILENAME = "com.obvavik.jokertingtones.PlaylistManager.extra.FILENAME";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.obvavik.jokertingtones.Audioplayer_1591968302_cb3952435f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Gives UNKNOWN when no status has been stored yet. The stored text is turned back with
     * valueOf, which throws IllegalArgumentException for any text that is not an enum name;
     * saveStatus only writes name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    if ((settings != null) &&
        settings.contains(PREFS_STATUS)) {
      status = PlaylistStatus.valueOf(
          settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Gets the prefs key prefix used by this class.
   *
   * @return the key prefix
   */
  public static String getKeyPrefix() {
    return PREFS_KEY + ".";
  }
    /**
     * Static, so it outlives a service instance and is shared with every caller: the load and
     * expand branches set it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
 /** The playlist file reader and writer */
  private volatile Playlist.PlaylistIo store;
   /**
   * Sets the class object holding the currently loaded playlist.
   *
   * @param playlist the playlist object instance
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
     /**
      * The filename extra lets receivers match this broadcast to their own save request.
      */
     private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  private void savePlaylist(Playlist playlist, String filename) {
    // No playlist, or a null or empty filename, ends here with ERROR_SAVING; an empty filename is
    // still passed on and added as an extra, a null one is not.
    if ((playlist == null) || (filename== null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
        // The new writer replaces any earlier reader in store, so a cancel from onStartCommand now
        // targets this write, while onDestroy leaves it alone because status is SAVING.
        store = new Playlist.PlaylistIo(playlist);
      if (store != null) {
        try {
          store.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }catch (IOException ex) {
          ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
      }
    }
  }
  /**
   * Sets the locally-saved status and sends it to
   * {@link #saveStatus(String, PlaylistStatus)}.
   *
   * @param status the status to save
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set before persisting, and every caller broadcasts only after this returns, so
    // broadcastError and the static readers both see the new value.
    this.status = status;
    saveStatus(PREFS_STATUS, this.status);
  }
  /**
   * Names the private preferences file that holds the status; getKeyPrefix builds its dotted
   * prefix from the same text.
   */
  private static final String PREFS_KEY =
      "com.obvavik.jokertingtones.Audioplayer_1591968302_cb3952435f.PlaylistManager";
  /** Subaction for indicating an error condition */
  private static final String BROADCAST_ERROR = "com.obvavik.jokertingtones.Audioplayer_1591968302_cb3952435f.PlaylistManager.broadcast.ERROR";
private static final String EXTRA_PLAYLIST_ID = "com.obvavik.jokertingtones.PlaylistManager.extra.PLAYLIST_ID";
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences settings = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a static status check from another component sees the
        // value as soon as setStatus returns.
        editor.commit();
      }
    }
  }
  /**
   * Broadcasts an error condition.
   *
   * @param filename if not <code>null</code>, the playlist file being
   * loaded
   * @param playlistId if not <code>null</code>, the playlist ID saved
   * in the intent extra {@link #EXTRA_PLAYLIST_ID}
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status last set, so each caller stores its error or cancel status before calling
    // this.
    intent.putExtra(Audioplayer_1591968302_cb3952435f_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
 /**
   * Determines if this class is expanding a playlist.
   *
   * @param contextWrapper a context instance
   *
   * @return <code>true</code> if this class is currently expanding a
   * playlist, <code>false</code> otherwise
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }
  /**
   * The playlist manager status; see {@link #broadcastError(String,
   * String)} for one use.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
   * Determines if this class is loading or expanding a playlist.
   *
   * @param contextWrapper a context wrapper instance
   *
   * @return <code>true</code> if this class is currently loading or
   * expanding a playlist, <code>false</code> otherwise
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING counts here too, so this returns true while an expand runs as well as during a
    // load.
    return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING)
            );
  }
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
  }
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing in this class clears it.
   */
  private volatile boolean cancelled;
  public Audioplayer_1591968302_cb3952435f_PlaylistManager() {
    super("Audioplayer_1591968302_cb3952435f_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled; every broadcast in this class goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  @Override
  public void onDestroy() {
    // A write in progress is left to finish so a save is not cut short; loads and expansions still
    // running are stopped.
    if (status != PlaylistStatus.SAVING) {
      if (store != null) {
        if (store.isStarting() || store.isRunning()) {
          store.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isStarting() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked so isLoading is true at once; every
        // path below replaces it.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the limit is one day; createLoadIntent passes 0, which loadPlaylist
        // treats as no limit.
        long maxStalenessMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxStalenessMillis);
          // Cancellation is checked before the result, so a cancel from the flag, the reader or
          // whatever expander the field still holds wins even when a playlist was read and FRESH
          // already stored.
          if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          }
          else if (playlist == null) {
            // EXTRA_STATUS tells receivers why nothing loaded. The value is NOT_FOUND, STALE or
            // ERROR_LOADING, which a store that failed without throwing also gives.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS,this.status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          else {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Made current before the broadcast so receivers calling getCurrentPlaylist get this
              // playlist.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else {
          String id = playlist.id;
          boolean saveAfterExpanding = false;
        // Each resource ID is 0 when absent; getStringArray below throws
        // Resources.NotFoundException for an ID with no resource and nothing here catches it, so
        // senders supply all four.
        int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, so with the flag set the later savePlaylist call
          // ends in ERROR_SAVING instead of the save being skipped.
          if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            saveAfterExpanding = true;
          }
        Playlist expanded = null;
        // A cancel seen before work starts is reported with the playlist ID and leaves expanded
        // null.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null,id);
        }
        else {
          Resources resources = getResources();
          if (resources != null) {
            // Held in the field so a cancel or onDestroy during addTracks or build can reach it.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expander != null) {
              String[] tracks = resources.getStringArray(filesId);
              String[] titles = resources.getStringArray(titlesId);
              String[] descriptions = resources.getStringArray(descriptionsId);
              String[] types = resources.getStringArray(trackTypesId);
                
                // The expander gets the current playlist's ID and name and is handed its metadata,
                // settings, attributes and extras; only the tracks come from the four arrays.
                expander.metadata = playlist.metadata;
                expander.settings = playlist.settings;
                expander.attributes = playlist.attributes;
                expander.extras = playlist.extras;
              expanded = expander.addTracks(tracks, titles, descriptions, types).build();
            }
          }
        }
          // Checked before the result, so a cancelled expansion is reported even if build returned
          // a playlist.
          if ((expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          }
          else if (expanded == null) {
            // A cancel seen before expanding was reported above.
            if (!cancelled) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, id);
            }
          }
          else {
            // EXPANDED is not the last status when saving follows: savePlaylist then sets SAVING
            // and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist, which becomes current only below.
            AudioService.onPlaylistExpanded(expanded);   
            if (expanded != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Made current before the broadcast so receivers reading getCurrentPlaylist get the
              // expanded playlist.
              setCurrentPlaylist(expanded);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          }
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist is current, so nothing loaded or expanded yet ends in
        // ERROR_SAVING; savePlaylist sets SAVING again or replaces it.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (Audioplayer_1591968302_cb3952435f_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
    // reaches the task the worker is running instead of waiting behind it.
    if (intent != null) {
      final String action = intent.getAction();
      if (Audioplayer_1591968302_cb3952435f_PlaylistManager.ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (store != null) {
          store.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The cancel intent still goes to super and is queued; onHandleIntent does nothing with
        // it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
        store = new Playlist.PlaylistIo();
    if (store != null) {
      try {
        // The clock is read before the file, so age is measured from the start of the read back to
        // the file's timestamp.
        long now = System.currentTimeMillis();
        store.read(this, filename);
        if (!(store.isCancelled() || store.hasFailed())){
          long age = now - store.fileTimestamp;
          // A limit of 0 or less accepts any age; otherwise age must lie in 0..maxAgeMillis. With
          // the one-day default of 86,400,000 ms, a file stamped two hours ago has age 7,200,000
          // and is FRESH, while one stamped in the future has negative age and is STALE.
          if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
            playlist = store.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
              // AudioService hears of the playlist here, before onHandleIntent makes it current
              // and broadcasts it.
              AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (store.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    // Null unless the read finished without cancel or failure and the file was within the age
    // limit.
    return playlist;
  }
   private LocalBroadcastManager broadcastManager;
  /** Extra for passing the file list resource ID */
  private static final String EXTRA_FILES_RES_ID = "com.obvavik.jokertingtones.PlaylistManager.extra.FILES_RES_ID";
  /** The default maximum staleness (24 hours, in milliseconds) */
  private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
  /**
   * Key of the status entry inside the PREFS_KEY preferences file.
   */
  private static final String PREFS_STATUS = "STATUS";
private static final String BROADCAST_PLAYLIST_LOADED = "com.obvavik.jokertingtones.Audioplayer_1591968302_cb3952435f.PlaylistManager.broadcast.PLAYLIST_LOADED";
private static final String ACTION_EXPAND = "com.obvavik.jokertingtones.Audioplayer_1591968302_cb3952435f.PlaylistManager.action.EXPAND";
private static final String ACTION_CANCEL = "com.obvavik.jokertingtones.Audioplayer_1591968302_cb3952435f.PlaylistManager.action.CANCEL";
private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvavik.jokertingtones.Audioplayer_1591968302_cb3952435f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
private static final String ACTION_SAVE = "com.obvavik.jokertingtones.Audioplayer_1591968302_cb3952435f.PlaylistManager.action.SAVE";
static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null,context, Audioplayer_1591968302_cb3952435f_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns the staleness check off, so a load from this intent accepts a file of
    // any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
 private static final String EXTRA_TITLES_RES_ID = "com.obvavik.jokertingtones.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.jokertingtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /** Extra for passing the track types resource ID */
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.jokertingtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.jokertingtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /** Extra for requesting that the expanded playlist be saved */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.jokertingtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Intent extra for the playlist manager status */
	private static final String EXTRA_STATUS = "com.obvavik.jokertingtones.PlaylistManager.extra.STATUS";
	
	/** Subaction for indicating the playlist is not loaded */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.obvavik.jokertingtones.Audioplayer_1591968302_cb3952435f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
}
