/*
 * Runs playlist work as an IntentService, which handles LOAD, EXPAND and SAVE intents one at a
 * time on a worker thread and reports each outcome by broadcast. The loaded or expanded playlist
 * is kept in a static field, so it outlives each service instance, and EXPAND and SAVE act on
 * whatever LOAD or setPlaylist last stored there. Every step writes its status to
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers.
 * CANCEL is handled in onStartCommand on the main thread, which is why the fields it touches are
 * volatile.
 */
package com.mivorio.dev540217.app741831;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio260920_PlaylistManager extends IntentService {
	/**
	 * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
	 * this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist survives the service stopping and is shared with callers of
	 * getPlaylist and setPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Holds the reader during a load and the writer during a save; onDestroy and onStartCommand
	 * read it from the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Mirrors the last value passed to setStatus and is what error broadcasts put in the status
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio260920_PlaylistManager() {
		super("Audio260920_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file reads fully and is fresh; otherwise it returns null
	 * and leaves the reason in status. Example: with maxStaleAge 86400000 and a file written
	 * 90000000 ms ago, staleAge exceeds the limit, so status becomes STALE and null is returned. A
	 * maxStaleAge of 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxStaleAge) {
		Playlist returnVal = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before the read, so the age is measured from when loading
				// started.
				long currTime = System.currentTimeMillis();
				playlistStore.read(Audio260920_PlaylistManager.this, filename);
				// If the reader was cancelled but has not failed, neither branch sets a status, so
				// status stays LOADING and the method returns null.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long staleAge = currTime - playlistStore.timestamp;
					// The playlist is stale if it is older than the maximum age, or if its age is negative (timestamp must be wrong)
					if (maxStaleAge <= 0 || (staleAge >= 0 && staleAge <= maxStaleAge)) {
						returnVal = playlistStore.toPlaylist(Audio260920_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Stale playlist
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnVal;
	}

	/**
	 * Works from any context, not only the service. It returns UNKNOWN when no status has been
	 * stored yet. valueOf throws if the stored string is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			returnVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnVal;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Only the success path returns early. A null or empty filename, or an IOException from the
	 * write, falls through to ERROR_SAVING and an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Check for a playlist and a filename
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(Audio260920_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist has been saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit, which writes synchronously, so a readStatus call made right after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edtr = prefs.edit();
			if (edtr != null) {
				edtr.putString("STATUS", status.name());
				edtr.commit();
			}
		}
	}

	/**
	 * Always includes the current status name, so one action can report several failure kinds; the
	 * filename and id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String 
			playlistId) {
		Intent errBroadcast = new Intent();
		errBroadcast.setAction("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.broadcast.ERROR");
		errBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errBroadcast.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) 
			errBroadcast.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errBroadcast.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errBroadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel the loader and the expander if they are still running
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxStaleAge = intent.getLongExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename!= null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxStaleAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before a CANCEL is discarded and not made current.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
				            // Broadcast that the playlist has been loaded
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.broadcast.PLAYLIST_LOADED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The current playlist is set before the broadcast, so receivers
		                    // calling getPlaylist see the new one.
		                    setPlaylist(loadedPlaylist);
				            broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
				            sendBroadcast(broadcastIntent);
				        }
					} else {
						// Broadcast that the playlist could not be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist from an earlier LOAD or setPlaylist.
				Playlist playlist = getPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// The four resource ids default to 0, which names no resource, so
					// getStringArray below only succeeds if the intent supplies each id.
					int filesResourceId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResourceId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so saving can still be requested;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;

			        // Expand the items, if any, and save the playlist if required
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist.id);
	                    return;
					} else if (playlist != null) { 
				        Resources resources = getResources(); 
				        if (resources != null) {
				            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				            if (playlistExpander != null) {
				            	String[] files = resources.getStringArray(filesResourceId);
				            	String[] titles = resources.getStringArray(titlesResourceId);
				            	String[] descriptions = resources.getStringArray(descsResourceId);
				            	String[] trackTypes = resources.getStringArray(trackTypesResourceId);
				            	Playlist.PlaylistExpander expander = playlistExpander;
				            	// The playlist's metadata is copied onto the expander so the built
				            	// playlist keeps it; only the track lists come from the resources.
				            	expander.description = playlist.description;
				            	expander.author = playlist.author;
				            	expander.imageUrl = playlist.imageUrl;
				            	expander.copyright = playlist.copyright;
				            	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				            }
				        }
					}
					// The expander's own cancel flag is checked before its result, so cancelling
					// during expand wins over a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
				            // Broadcast that the playlist has been expanded
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    setPlaylist(expandedPlaylist);
				            broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				            sendBroadcast(broadcastIntent);
				        }
	                    // The save runs after the expanded broadcast, so receivers get
	                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
	                    if (saveAfterExpanding) 
	                        savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                // Saves the static current playlist; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand, which sets the internal flag
				// and stops the loader and expander if they are running.
			}
		} 
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) 
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null) 
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
