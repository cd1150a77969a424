/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome by broadcast. The current playlist lives
 * in a static field shared with callers through getPlaylist and setPlaylist. A successful load or
 * expand replaces it, and a save writes it out. Every state change goes through setStatus, which
 * keeps it in a volatile field and also commits it to private shared preferences, so the static
 * query methods can read progress from any context. Cancel intents are caught in onStartCommand,
 * before queueing, and flag the running loader or expander; onHandleIntent checks those flags once
 * the work returns.
 */
package com.mivorio.dev540217.app741831;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio260922_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS";
	private static final String PREFERENCES_NAME = "com.mivorio.dev540217.app741831.Audio260922.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static, so it outlives this service instance and is visible to callers through getPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once set it stays true for the rest of this instance, so any later load or expand handled by
	 * it also reports cancelled.
	 */
	private volatile boolean cancelRequested = false;
	
	public Audio260922_PlaylistManager() {
		super("Audio260922_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the read succeeded and the saved timestamp is recent enough. Sets FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING along the way. The loader is stored in the field first so
	 * that a cancel can reach it mid-read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so time spent reading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// a non-positive max age accepts a saved playlist of any age
					long age = now - loader.timestamp;
					// With the default limit of 86,400,000 ms and a file saved 90,000,000 ms
					// earlier, the age exceeds the limit, so the status becomes STALE and null is
					// returned. A timestamp later than now gives a negative age and is also
					// treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loaded;
	}
	
	/**
	 * Returns the status last committed by setStatus, or UNKNOWN if none is stored. Any non-null
	 * context can use it, even when no service is running.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Any failure path ends in ERROR_SAVING plus an error broadcast: a null playlist, a null or
	 * empty filename, or an IOException. Success sets SAVED and broadcasts the filename. Replacing
	 * the loader field means onDestroy, seeing SAVING, leaves this write alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.write(this, filename);
						error = false;
						setStatus(PlaylistStatus.SAVED);
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit is synchronous, so the status is already stored when this returns and readStatus sees
	 * it from another context.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so receivers can tell which failure or cancellation
	 * happened. The filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These queries read the stored status, not the instance field, so they reflect the last state
	 * written even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		PlaylistStatus s = readStatus(contextWrapper);
		if (s == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loading = false;
		PlaylistStatus s = readStatus(contextWrapper);
		if (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean saving = false;
		PlaylistStatus s = readStatus(contextWrapper);
		if (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A loader is left running while saving, so the write is not cut off. A pending or running
	 * expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is set before the filename check, so isLoadingOrExpanding is true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in
				// long arithmetic.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after the load returns because onStartCommand can cancel during the
					// read. This overrides whatever status loadPlaylist set. An expander cancelled
					// earlier in this instance also counts.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {		
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast goes out, so receivers calling
								// getPlaylist see the new playlist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Working on a local snapshot means a concurrent setPlaylist cannot change the
				// playlist mid-expand.
				Playlist p = currentPlaylist;
				String playlistId = null;
				boolean save = false;
				String filename = null;
				
				if (p != null) {
					playlistId = p.id;
					// All four ids must be supplied. A missing one reads as 0, which is not a
					// valid resource id, so getStringArray below would throw.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this check, so save can be true with no filename;
					// savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename) == false) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist expandedPlaylist = null;
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander is stored in the field before expand runs, so
							// onStartCommand can cancel it during the expansion.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Metadata is copied from the source playlist; the tracks come
								// only from the four resource arrays.
								expander.description = p.description;
								expander.author = p.author;
								expander.imageUrl = p.imageUrl;
								expander.copyright = p.copyright;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							
						}
					}
					
					// Cancellation wins over any built result: the expanded playlist is discarded
					// and currentPlaylist stays unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment, which may be null.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the running request. The intent is still passed to super and
	 * queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {			
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					// Unlike onDestroy, this cancels the loader even while a save is in progress.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
