/*
 * A background IntentService that handles load, expand, save and cancel requests for a playlist,
 * one request at a time on a worker thread. Each step's outcome is kept in a volatile field and in
 * a private SharedPreferences entry, so other components can query it through the static helpers.
 * Results go out as broadcasts carrying filename, status or playlist id extras. A successfully
 * loaded or expanded playlist is stored in a static field; expand uses it as its source and save
 * writes it out. A cancel request is caught in onStartCommand on the main thread, which sets a
 * flag and marks any in-flight loader or expander as cancelled.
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

public class Audio260930_PlaylistManager extends IntentService
{
	/**
	 * Process-wide playlist shared between requests and service instances. It is set after a
	 * successful load or expand and read as the source for expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Loader or expander of the current request. Volatile because onStartCommand and onDestroy
	 * read them on the main thread and mark them cancelled while onHandleIntent runs on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request, and nothing here clears it, so it holds for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status; broadcastError reads it for the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	
	/**
	 * Reads the persisted status, so callers without a reference to the running service can check
	 * it. Returns UNKNOWN if no status was ever written. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper host) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = host.getSharedPreferences("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper host) {
		PlaylistStatus status = getStatus(host);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper host) {
		PlaylistStatus status = getStatus(host);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper host) {
		PlaylistStatus status = getStatus(host);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio260930_PlaylistManager()
	{
		super("Audio260930_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * commit() writes synchronously, so a receiver of any broadcast sent afterwards already sees
	 * the new value through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
	 * IOException instead sets ERROR_SAVING and broadcasts ERROR with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) try {
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the field so onDestroy can see it; onDestroy skips cancelling it while the
			// status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) return;
			
			storage.write(this, filename);
			saved = true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns the playlist only when it was read and is fresh, otherwise null, with the status
	 * telling why. For example, with maxage_ms 86400000 and a file stamped 90000000 ms ago, age
	 * exceeds the limit, so the result is STALE and null. A negative age, meaning a timestamp in
	 * the future, also counts as stale. A maxage_ms of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxage_ms) {
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistLoader();
		if (storage != null) try {
			// Taken before read so the time spent reading does not add to the age.
			long now = System.currentTimeMillis();
			storage.read(this, filename);
			
			// A load that ends cancelled leaves the status as LOADING for the caller to replace;
			// one that fails without an exception sets ERROR_LOADING. Both return null.
			if (!storage.isCancelled() && !storage.hasFailed()) {
				long age = now - storage.timestamp;
				if (maxage_ms > 0 && (age < 0 || age > maxage_ms))
					setStatus(PlaylistStatus.STALE);
				else {
					playlist = storage.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (storage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException ex) {
			// the file doesn't exist
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			// the file exists but it wasn't possible to load it correctly
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null) intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		sendBroadcast(intent);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Marks any pending or running loader cancelled, unless a save is underway, and cancels a
		// running expander, so the worker thread sees the cancellation.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier request. The CANCEL intent is then queued
		// anyway and ignored by onHandleIntent.
		if (intent != null && "com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (storage != null)
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf() without a start id stops the service even if other requests remain
			// queued, which leads to onDestroy.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * {@link IntentService} API.
	 *
	 * This is invoked on a worker thread with a request to process. Only one
	 * Intent is processed at a time, but the processing happens on a worker
	 * thread that runs independently from other application logic. So, if this
	 * code takes a long time, it will hold up other requests to the same
	 * IntentService, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself, so you should not call
	 * {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
        
		final String action = intent.getAction();
		if ("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.action.LOAD".equals(action)) {
			// Set before the filename is validated, so isLoadingOrExpanding reports true at once.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
			// The default of 86400000 ms is 24 hours.
			final long maxage_ms = intent.getLongExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxage_ms);
				
				// A cancel flag, a cancelled loader or a cancelled expander turns the outcome into
				// CANCELLED_LOADING, even if a playlist was read, and the shared playlist is left
				// unchanged.
				if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent out_intent = new Intent();
							out_intent.setAction("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.broadcast.PLAYLIST_LOADED");
							out_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							out_intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(out_intent);
						}
					} else {
						// The STATUS extra carries the status left by loadPlaylist, such as STALE
						// or NOT_FOUND, so receivers can tell why nothing was loaded.
						Intent out_intent = new Intent();
						out_intent.setAction("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						out_intent.addCategory(Intent.CATEGORY_DEFAULT);
						out_intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
						out_intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(out_intent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		} else if ("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// Local copy, so a concurrent setCurrentPlaylist cannot swap the source mid-expansion.
			final Playlist source = currentPlaylist;
			
			if (source != null) {
				final String playlist_id = source.id;
				// The ids default to 0, and getStringArray(0) throws Resources.NotFoundException,
				// so callers must pass all four.
				final int in_files_id = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titles_id = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptions_id = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int types_id = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String out_filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
				// An absent filename passes the empty check; savePlaylist then rejects it and
				// reports ERROR_SAVING.
				final boolean save_expanded_playlist = !"".equals(out_filename)
						&& intent.getBooleanExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// A cancel received before this request started stops it before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
					final Resources res = getResources();
					
					if (res != null) {
						expander = new Playlist.PlaylistExpander(source.id, source.title);
						if (expander != null) {
							final String[] in_files = res.getStringArray(in_files_id);
							final String[] titles = res.getStringArray(titles_id);
							final String[] descriptions = res.getStringArray(descriptions_id);
							final String[] types = res.getStringArray(types_id);
							// Metadata is copied from the source so the expanded playlist keeps
							// it; the id and title go through the constructor.
							expander.description = source.description;
							expander.author = source.author;
							expander.imageUrl = source.imageUrl;
							expander.copyright = source.copyright;
							
							// Runs on this worker thread, while onStartCommand or onDestroy may
							// call expander.cancel(); the result is checked for that right after.
							playlist = expander
										.expand(in_files, titles, descriptions, types)
										.build();
						}
					}
				}
				
				// Cancellation is checked before the result, so a playlist built despite a cancel
				// is discarded and the shared playlist stays as it was.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (playlist != null) {
						Intent out_intent = new Intent();
						out_intent.setAction("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						out_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared source, so a later SAVE or
						// EXPAND works on it.
						currentPlaylist = playlist;
						out_intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(out_intent);
					}

					// Saving happens after the EXPANDED broadcast, within the same request, moving
					// the status on to SAVED or ERROR_SAVING.
					if (save_expanded_playlist)
						savePlaylist(playlist, out_filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, /* no playlist_id available */ null);
			}
		} else if ("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If no playlist has been loaded or expanded yet, savePlaylist receives null and
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.action.CANCEL".equals(action)) {
        	// cancellation is handled in onStartCommand()
        }
	}
}
