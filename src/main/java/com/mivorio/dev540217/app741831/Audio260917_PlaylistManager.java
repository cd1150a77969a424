package com.mivorio.dev540217.app741831;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread. The current state
 * is kept in shared preferences and results are sent as broadcasts.
 */
public class Audio260917_PlaylistManager extends IntentService {

	/**
	 * Shared preferences file that holds the persisted status; setStatus writes it and readStatus
	 * reads it, so both must use this same name.
	 */
	private static final String PLAYLIST_MANAGER_SHARED_PREFS =
            "com.mivorio.dev540217.app741831.Audio260917.PlaylistManager";

    /** Constants related to intent actions and extras */

    /** Action to load a playlist.
     * Expects the playlist filename in extra.FILENAME and optionally a
     * maximum age in milliseconds in extra.MAX_AGE_MILLISECS. A file older
     * than the maximum age is reported as stale and not loaded.
     */
	private static final String PLAYLIST_MANAGER_ACTION_LOAD =
			"com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.action.LOAD";

    /** Action to expand the current playlist (as returned by
     * getPlaylist()) with the tracks described by string array
     * resources:
     * extra.FILES_RES_ID: the resource id of the track filenames.
     * extra.TITLES_RES_ID: the resource id of the track titles.
     * extra.DESCRIPTIONS_RES_ID: the resource id of the track descriptions.
     * extra.TRACK_TYPES_RES_ID: the resource id of the track types.
     * extra.SAVE_AFTER_EXPANDING: whether to save the expanded playlist
     * into the file given by extra.FILENAME.
     */
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND =
			"com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.action.EXPAND";
	
	private static final String PLAYLIST_MANAGER_ACTION_SAVE =
			"com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.action.SAVE";
		
	private static final String PLAYLIST_MANAGER_ACTION_CANCEL =
			"com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.action.CANCEL";
	
	/** Extras for intents with actions ACTION_LOAD and ACTION_SAVE */
	
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = 
			"com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME";
	
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Extras for intents with action ACTION_EXPAND */
	
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = 
			"com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Extra status of the playlist manager. */
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS =
			"com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS";

	/** Extra playlist ID. */
	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
			"com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID";

	/** Actions of intents broadcast by the service */
	
	private static final String PLAYLIST_MANAGER_ACTION_PLAYLIST_LOADED =
			"com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String PLAYLIST_MANAGER_ACTION_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String PLAYLIST_MANAGER_ACTION_PLAYLIST_SAVED =
			"com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String PLAYLIST_MANAGER_ACTION_ERROR =
			"com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.broadcast.ERROR";

	/**
	 * Static so that getPlaylist works without a service instance. It is null until a load
	 * or expand succeeds, and only those two paths replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrored into shared preferences by setStatus, so the static isXxx helpers can read the
	 * state from outside the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** 
	 * Set when a CANCEL action arrives in onStartCommand; checked
	 * while handling the LOAD and EXPAND actions.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio260917_PlaylistManager() {
		super("Audio260917_PlaylistManager");
	}

	/**
	 * May return null if no playlist has been loaded or expanded yet.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the playlist file; returns null if it could not be loaded
	 * or is older than maxAge (when maxAge > 0).
	 */
	private Playlist loadPlaylistFile(String loadingPlaylistFilePath, long maxAge) {
	    
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from when loading started. For example, with the default maxAge
				// of 86,400,000 ms, a file last modified 90,000,000 ms earlier is STALE. A
				// negative age, from a modification time in the future, is also STALE.
				long now = System.currentTimeMillis();
				loader.read(this, loadingPlaylistFilePath);
				
				// If the loader stopped or failed without throwing, the status is left unchanged
				// and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// If maxAge > 0, then check the age of the file
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass and would otherwise never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, or a null or empty filename, skips writing and falls through to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				// The status is persisted before the broadcast, so receivers that call readStatus
				// already see SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastedIntent = new Intent();
				broadcastedIntent.setAction(PLAYLIST_MANAGER_ACTION_PLAYLIST_SAVED);
				broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastedIntent.putExtra(
						PLAYLIST_MANAGER_EXTRA_FILENAME,
						filename);
				sendBroadcast(broadcastedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The in-memory field is updated first. commit() is synchronous, so the new status is stored
	 * before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so callers set the specific error status before calling.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcastedIntent = new Intent();
		broadcastedIntent.setAction(PLAYLIST_MANAGER_ACTION_ERROR);
		broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastedIntent.putExtra(
				PLAYLIST_MANAGER_EXTRA_STATUS,
				status.name());
		
		if (filename != null) {
			broadcastedIntent.putExtra(
					PLAYLIST_MANAGER_EXTRA_FILENAME,
					filename);
		}
		
		if (playlistId != null) {
			broadcastedIntent.putExtra(
					PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
					playlistId);
		}
		sendBroadcast(broadcastedIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {

		// While saving, the loader is not marked cancelled, so a save in progress is not flagged
		// as cancelled.
		if (status != PlaylistStatus.SAVING
				&& (loader != null && (loader.isRunning() || loader.isPending()))) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD action
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				
            	setStatus(PlaylistStatus.LOADING);

                // Get the filename of the playlist file from extras
                final String loadingPlaylistFilePath = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // The default is 24 h = 86,400,000 ms, which fits in an int. An explicit value of
                // 0 or less disables the age check.
                final long maxAge = intent.getLongExtra(
                		PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                		24 * 3600 * 1000);

				// Load the playlist
                if (loadingPlaylistFilePath != null && !"".equals(loadingPlaylistFilePath)) {
                	Playlist loadedPlaylist = loadPlaylistFile(loadingPlaylistFilePath, maxAge);

	                // Broadcast appropriate message if not cancelled
	                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(loadingPlaylistFilePath, null);
	            	} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastedIntent = new Intent();
							broadcastedIntent.setAction(PLAYLIST_MANAGER_ACTION_PLAYLIST_LOADED);
							broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers calling
							// getPlaylist get the new playlist. The status stays FRESH, as
							// set in loadPlaylistFile.
							currentPlaylist = loadedPlaylist;
							broadcastedIntent.putExtra(
									PLAYLIST_MANAGER_EXTRA_FILENAME,
									loadingPlaylistFilePath);
							sendBroadcast(broadcastedIntent);				
						}
	            	} else { // loadedPlaylist == null
	                    // The status extra tells why the load did not happen: STALE, NOT_FOUND
	                    // or ERROR_LOADING.
	                    Intent broadcastedIntent = new Intent();
	                    broadcastedIntent.setAction(PLAYLIST_MANAGER_ACTION_PLAYLIST_NOT_LOADED);
	                    broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    broadcastedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
	                    broadcastedIntent.putExtra(
	                    		PLAYLIST_MANAGER_EXTRA_FILENAME,
	                    		loadingPlaylistFilePath);
	                    sendBroadcast(broadcastedIntent);
	                }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadingPlaylistFilePath, null);
                }
 			} 
            // EXPAND action
            else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the current playlist
				Playlist unexpandedPlaylist = getPlaylist();
				
				if (unexpandedPlaylist != null) {
					Playlist expandedPlaylist = null;
					// The id is captured up front so that error broadcasts can name the playlist
					// even when expansion yields nothing.
					final String unexpandedPlaylistId = unexpandedPlaylist.id;
					// Retrieve extras
					final int filelistResId = intent.getIntExtra(
							PLAYLIST_MANAGER_EXTRA_FILES_RES_ID,
							0);
					final int titleListResId = intent.getIntExtra(
							PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID,
							0);
					final int descriptionListResId = intent.getIntExtra(
							PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int trackTypeListResId = intent.getIntExtra(
							PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String filename = intent.getStringExtra(
							PLAYLIST_MANAGER_EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING,
									false);
					
					// Populate the playlist if not cancelled
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, unexpandedPlaylist.id);
	                    return;
	            	} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									unexpandedPlaylist.id,
									unexpandedPlaylist.folder);
							if (expander != null) {
								final String[] filenames = resources.getStringArray(filelistResId);
								final String[] titles = resources.getStringArray(titleListResId);
								final String[] descriptions = resources.getStringArray(descriptionListResId);
								final String[] trackTypeNames = resources.getStringArray(trackTypeListResId);
								
								// The expander is built from id and folder only, so these fields
								// are copied across to keep them in the expanded playlist.
								expander.description = unexpandedPlaylist.description;
								expander.author = unexpandedPlaylist.author;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								expander.copyright = unexpandedPlaylist.copyright;
								
								expandedPlaylist = expander.expand(
										filenames,
										titles,
										descriptions,
										trackTypeNames)
									.build();
							}
						}
					}
	                
	                // A stopped expander takes priority over a built playlist, so a cancelled
	                // expansion never replaces currentPlaylist.
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, unexpandedPlaylistId);
	            	} else if (expandedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastedIntent = new Intent();
							broadcastedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastedIntent.putExtra(
									PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							sendBroadcast(broadcastedIntent);				
						}					
	            		// Saving happens after the EXPANDED broadcast, so the status then moves on
	            		// to SAVING and ends as SAVED or ERROR_SAVING.
	            		if (saveAfterExpanding) {
	            			savePlaylist(expandedPlaylist, filename);
	            		}					
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			} else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getPlaylist();
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)){
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * This runs on the main thread when the intent arrives, so CANCEL takes effect during a
	 * running LOAD or EXPAND instead of waiting in the queue. cancelled is only ever set to true,
	 * so later loads and expands on this instance are reported as cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}		
		// CANCEL is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
