/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads an XML file through
 * Playlist.PlaylistIo and checks its age. A fresh playlist goes to AudioService and becomes the
 * static current playlist. Expand builds a new playlist from four string-array resources on top of
 * that current playlist and can save it afterwards; save writes the current playlist, so both need
 * an earlier load or setCurrentPlaylist. Every status change goes through setStatus, which also
 * stores it in shared preferences, so the static isLoading, isSaving and isExpanding checks work
 * from any context. A cancel intent is acted on in onStartCommand, before the queue, and flags the
 * running loader or expander.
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

public class Audioplayer_1591968301_924a798d58_PlaylistManager extends IntentService
{
    /** Action string for load playlist. */
    private static final String ACTION_LOAD =
    	getActionPrefix() + "action.LOAD";

    /** Extra data int key for playlist files xml file resource identifier. */
    private static final String EXTRA_FILES_RES_ID =
    	"com.obvavik.jokertingtones.PlaylistManager.extra.FILES_RES_ID";

    /** Extra data string key for playlist xml filename. */
    private static final String EXTRA_FILENAME =
    	"com.obvavik.jokertingtones.PlaylistManager.extra.FILENAME";

    /** Extra data long key for maximum age of playlist xml. */
    private static final String EXTRA_MAX_AGE_MILLISECS =
    	"com.obvavik.jokertingtones.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra string key carrying a PlaylistStatus name in not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS =
    	"com.obvavik.jokertingtones.PlaylistManager.extra.STATUS";

    /** Action string for expand playlist. */
    private static final String ACTION_EXPAND =
    	getActionPrefix() + "action.EXPAND";

    /** Extra data int key for playlist titles xml file resource identifier. */
    private static final String EXTRA_TITLES_RES_ID =
    	"com.obvavik.jokertingtones.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra data int key for playlist descriptions xml file resource identifier. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    	"com.obvavik.jokertingtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra data int key for playlist track types xml file resource identifier. */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    	"com.obvavik.jokertingtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Extra data boolean key for expand and save after expand. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    	"com.obvavik.jokertingtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Action string for cancel. */
    private static final String ACTION_CANCEL =
    	getActionPrefix() + "action.CANCEL";

    /** Action string for save playlist. */
    private static final String ACTION_SAVE =
    	getActionPrefix() + "action.SAVE";

    /**
     * Extra string key for the playlist id in loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID =
        "com.obvavik.jokertingtones.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent after an uncancelled load that produced a playlist, with the file name and playlist id;
     * it is the only public broadcast action, so other classes can register for it by name.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
    	getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load finished uncancelled but returned no playlist; carries the status and file
     * name.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent after an expand built a playlist; carries the new playlist id.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    	getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent once a write returned without an exception; carries the file name.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
    	getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent for bad input, failures and cancels; carries the status name plus, when known, the file
     * name or playlist id.
     */
    private static final String BROADCAST_ERROR =
    	getActionPrefix() + "broadcast.ERROR";

    /**
     * The prefix is cut right after "PlaylistManager": indexOf gives the start of that word and 15
     * is its length, so the name is the prefix without its trailing dot.
     */
    private static final String SHARED_PREF_NAME =
    	getActionPrefix().substring(0,
    		getActionPrefix().indexOf("PlaylistManager") + 15);

    /**
     * Key in that preferences file whose value is a PlaylistStatus constant name.
     */
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives each service instance; expand and save read it, while successful
	 * loads and expands and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;

	/** Current status of manager's actions. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Reader and writer for the last load or save action. */
	private volatile Playlist.PlaylistIo loader;

	/** Expander for last expand playlist action. */
	private volatile Playlist.PlaylistExpander expander;

	/** Boolean to indicate if cancel is requested. */
	private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1591968301_924a798d58_PlaylistManager()
    {
        super("Audioplayer_1591968301_924a798d58_PlaylistManager");
    }

	/**
	 * Creates an intent that loads the playlist from the given file.
	 *
	 * @param from this of current context
	 */
	static Intent createLoadIntent(Context from, String fileName)
	{
		// Explicit intent, so it can only reach this service.
		Intent intent =
			new Intent(ACTION_LOAD, null, from,
    				Audioplayer_1591968301_924a798d58_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	// A max age of 0 turns off the age check in loadPlaylist, so any successfully read file
    	// counts as fresh; without this extra, onHandleIntent would apply a one-day limit.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}

	/**
	 * Load playlist from xml file.
	 *
	 * @param maxAge in milliseconds
	 * @return loaded and deserialized xml file as Playlist object
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it while read is still
        // running.
        loader = new Playlist.PlaylistIo();

        if (loader != null)
    	{
    		try
			{
    	        // Taken before the read, so time spent reading does not add to the file's age.
    	        long now = System.currentTimeMillis();
    	        loader.read(this, fileName);

    			// On cancel no status is set here, a failed read sets ERROR_LOADING, and null is
    			// returned.
    			if (!loader.isCancelled() &&
	    				!loader.hasFailed())
    			{
    				// Example: with maxAge 86400000, a file written 2 h ago gives age 7200000 and
    				// is FRESH, while one written 30 h ago is STALE and null is returned. A
    				// timestamp in the future gives a negative age and also counts as stale unless
    				// maxAge is 0 or less.
    				long age = now - loader.fileTimestamp;

	    			if (maxAge <= 0 || (age >= 0 && age <= maxAge))
	    			{
		    			// playlist loaded
		    			playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

	    				// AudioService gets the playlist before onHandleIntent broadcasts the
	    				// load.
	    				AudioService.onPlaylistLoaded(playlist);
	    			}
	    			else
	    			{
	    				setStatus(PlaylistStatus.STALE);
	    			}
    			}
    			else if (loader.hasFailed())
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
			}
    		catch (FileNotFoundException e)
			{
    			// FileNotFoundException is an IOException, so it must be caught first or NOT_FOUND
    			// would never be set.
    			setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

    	// Null for stale, missing, failed or cancelled reads; for a cancel the status is left as
    	// LOADING.
    	return playlist;
	}

	/**
	 * True if expanding is still in progress.
	 */
	static boolean isExpanding(ContextWrapper applicationContext)
	{
		// Reads the persisted status, not the field, so no service instance is needed.
		return readStatus(applicationContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

   		SharedPreferences pref =
    		contextWrapper.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);

        if (pref != null &&
        		pref.contains(SHARED_PREF_STATUS))
        {
        	status =
        		PlaylistStatus.valueOf(
        			pref.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

		return status;
	}

	/**
	 * True if loading or expanding playlist is still in progress.
	 */
	static boolean isLoading(ContextWrapper applicationContext)
	{
		PlaylistStatus status = readStatus(applicationContext);

		// EXPANDING counts as both loading and saving, because an expand can end in a save.
		return status == PlaylistStatus.LOADING ||
					status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True if saving or expanding playlist is still in progress.
	 */
	static boolean isSaving(ContextWrapper applicationContext)
	{
		PlaylistStatus status = readStatus(applicationContext);

		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The action and broadcast field initializers append to this, e.g. ACTION_LOAD is this prefix
	 * plus "action.LOAD".
	 */
	public static String getActionPrefix()
	{
		return "com.obvavik.jokertingtones.Audioplayer_1591968301_924a798d58.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audioplayer_1591968301_924a798d58_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Serialize and save playlist to xml file.
	 *
	 * @param playlist playlist to serialize and save
	 * @param fileName xml file filename to save
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// Stays false on bad arguments or a failed write, which both lead to ERROR_SAVING below.
		boolean saved = false;

        // A null playlist, null name or empty name skips writing and is reported as ERROR_SAVING.
        if (playlist != null &&
        		fileName != null &&
        			!"".equals(fileName))
        {
        	setStatus(PlaylistStatus.SAVING);

            // Stored in the shared loader field; onDestroy leaves it running while the status is
            // SAVING.
            loader = new Playlist.PlaylistIo(playlist);

            if (loader != null)
        	{
        		try
				{
					loader.write(this, fileName);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);

					saved = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
        	}
        }

        // The error broadcast includes the file name, which may be null here.
        if (!saved)
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
        }
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field feeds the broadcasts' status extra, and the preference feeds the static
		// checks.
		this.status = status;

		saveStatus(SHARED_PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcast);
	}

	private void saveStatus(String saveItem, PlaylistStatus status)
	{
		SharedPreferences pref =
    		getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);

        if (pref != null)
        {
        	SharedPreferences.Editor edit = pref.edit();

        	if (edit != null)
        	{
        		edit.putString(saveItem, status.name());
        		// commit writes synchronously, so the new status is stored before the caller
        		// broadcasts.
        		edit.commit();
        	}
        }
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
    	// Created here, so broadcasts can be sent from onHandleIntent, which runs after onCreate.
    	broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running load is flagged as cancelled unless a save is under way, so a write is not cut
		// off when the service is destroyed.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
					(loader.isStarting() ||
					loader.isRunning()))
		{
			// not saving, so cancel the running load
			loader.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
		}

		if (expander != null &&
				(expander.isStarting() ||
				expander.isRunning()))
		{
			expander.cancel();
		}

		// release resources
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
        {
            final String action = intent.getAction();
            Intent broadcast;

            if (ACTION_LOAD.equals(action))
            {
            	// Set first, so isLoading is true for the whole read.
            	setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of DAY_IN_MILLIS = 86400000 ms (24 h) applies only when the extra is
				// absent.
				long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist;

				// A null or empty file name is reported as ERROR_LOADING without reading.
				if (fileName != null &&
						!"".equals(fileName))
				{
					playlist = loadPlaylist(fileName, maxAge);

					// Any of three cancel signals counts: the service flag, the loader state or
					// the expander state.
					if (!cancelled &&
							(loader == null ||
							!loader.isCancelled()) &&
								(expander == null ||
								!expander.isCancelled()))
					{
						if (playlist != null)
						{
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						else
						{
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING; a cancelled read
							// takes the branch below.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	// Stays set until one of the outcomes below replaces it, so isLoading and isSaving
            	// are true meanwhile.
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist playlist = null;
            	// Works from a snapshot of the static playlist taken when this intent is handled.
            	Playlist source = currentPlaylist;
            	String sourcePlaylistId = "";

            	if (source != null)
            	{
	            	sourcePlaylistId = source.id;
					// Each of the four ids must name a string-array resource; a missing extra
					// leaves 0, which getStringArray cannot resolve.
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty check; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(fileName) &&
							intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources resources;

					// A cancel that arrived before this point skips building entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					}
					else if (source != null &&
							(resources = getResources()) != null)
					{
						expander =
							new Playlist.PlaylistExpander(source.id,
								source.name);

						if (expander != null)
						{
							String[] files;
							String[] titles;
							String[] descriptions;
							String[] trackTypes;

							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);

							// copy some original playlist properties.
							expander.metadata = source.metadata;
							expander.settings = source.settings;
							expander.attributes = source.attributes;
							expander.extras = source.extras;

							// The four arrays are handed over as parallel lists of track fields;
							// build returns the new playlist.
							playlist = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}

					// A cancel during building is reported instead of the result, even if a
					// playlist was built.
					if (expander != null &&
							expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					}
					else
					{
						if (playlist != null)
						{
							// Order is status, AudioService, broadcast, then save; with a save,
							// the stored status ends as SAVED or ERROR_SAVING rather than
							// EXPANDED.
							setStatus(PlaylistStatus.EXPANDED);

							// the expanded playlist replaces the old one
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null)
							{
								broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}

							if (saveAfterExpanding)
							{
								savePlaylist(playlist, fileName);
							}
						}
						// A cancel seen before expanding was reported above.
						else if (!cancelled)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
            	}
            	else
            	{
            		// No current playlist to expand, so the error carries no id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	// savePlaylist sets SAVING again only when its arguments are valid.
            	setStatus(PlaylistStatus.SAVING);

            	// Saves the static current playlist; the intent only supplies the file name.
            	Playlist playlist = currentPlaylist;
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);

            	savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// handled in onStartCommand
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// onStartCommand runs as each start arrives, while onHandleIntent waits behind the
			// running intent, so a cancel here reaches work already in progress.
			if (ACTION_CANCEL.equals(action))
			{
				// cancel right away instead of queueing the intent
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				// Asks the service to stop after flagging the running work.
				stopSelf();
			}
		}

		// The super call still queues this intent, including a cancel, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
