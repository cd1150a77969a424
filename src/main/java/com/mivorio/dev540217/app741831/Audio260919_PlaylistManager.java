/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a broadcast. The playlist lives in a static field,
 * so it outlasts each service instance; LOAD replaces it with a fresh copy read from a file,
 * EXPAND rebuilds it from four string-array resources and may then save it, and SAVE writes it
 * out. Every step records a PlaylistStatus in a volatile field and in private SharedPreferences,
 * so other components can poll it through readStatus and the is... helpers without binding. A
 * CANCEL intent is handled in onStartCommand on the main thread, before it is queued, so it can
 * reach the loader or expander that onHandleIntent is running.
 */
package com.mivorio.dev540217.app741831;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev540217.app741831.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app741831.Playlist.PlaylistLoader;
import com.mivorio.dev540217.app741831.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio260919_PlaylistManager extends IntentService {

	/**
	 * Written only through setStatus; volatile because onHandleIntent writes it on the worker
	 * thread while onDestroy reads it on the main thread; broadcastError copies it into the STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the expander of the latest EXPAND, so onStartCommand and onDestroy can cancel it from
	 * the main thread while expand runs.
	 */
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Replaced by each load and each save, so a cancel reaches only the most recent loader.
	 */
	private volatile PlaylistLoader playlistLoader;
	/**
	 * Set only by CANCEL in onStartCommand and never cleared here, so every later check in the
	 * same instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist survives the service stopping itself once its queue is empty; shared
	 * by LOAD, EXPAND, SAVE and the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	public Audio260919_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio260919_PlaylistManager");	
	}
	
	/**
	 * Null until a LOAD or EXPAND succeeds or setPlaylist is called.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	// Returns the loaded playlist; null if it is missing, stale or could not be read.
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
	
		playlistLoader = new PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Taken before the read, so the age is measured from when the request started.
				long millis = System.currentTimeMillis();
				playlistLoader.read(this, fileName);
				if( ! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
					long millisSinceModification = millis - playlistLoader.timestamp;
					// A non-positive maxAgeMillis turns the age check off, and a timestamp in the
					// future gives a negative age, which also counts as STALE. With maxAgeMillis
					// 86,400,000 (one day), a file 90,000,000 ms old is STALE and one 3,600,000 ms
					// old is FRESH.
					if(maxAgeMillis > 0 && (millisSinceModification < 0 || millisSinceModification > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// This is the only branch that builds a Playlist, so a non-null return
						// always means FRESH.
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else {
					// Cancellation is tested first, so a read that was cancelled and also failed
					// reports CANCELLED_LOADING.
					setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);		
			}
		}
		
		return playlist;
	}
	
	// Returns the last stored status; UNKNOWN if none was stored.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and the STATUS key must match the ones setStatus writes.
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null) {
			if(settings.contains("STATUS")) {
				// The stored string comes from name() in setStatus, and valueOf maps it back to
				// the same constant.
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * SAVE writes whatever this leaves in the shared field.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// Either null or empty input yields ERROR_SAVING; the ERROR broadcast leaves out FILENAME
		// when fileName is null.
		if( playlist == null || 
			fileName == null ||
			"".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// onDestroy reads SAVING and does not cancel the loader, so a write in progress is left
		// alone.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new PlaylistLoader(playlist);
		if(playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.write(this, fileName);
			// SAVED is stored before the broadcast, so a receiver that calls readStatus sees it.
			setStatus(PlaylistStatus.SAVED);
			Intent outgoing = new Intent();
			outgoing.setAction("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.broadcast.PLAYLIST_SAVED");
			outgoing.addCategory(Intent.CATEGORY_DEFAULT);
			outgoing.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(outgoing);			
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);			
		}
	}
	
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is read from the field, so every caller sets the status first; title goes
	 * under the PLAYLIST_ID key, and callers pass a playlist id.
	 */
	private void broadcastError(String fileName, String title) {
		Intent outgoing = new Intent();
		outgoing.setAction("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.broadcast.ERROR");
		outgoing.addCategory(Intent.CATEGORY_DEFAULT);
		outgoing.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) {
			outgoing.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", fileName);
		}
		if(title != null) {
			outgoing.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", title);
		}
		sendBroadcast(outgoing);
	}
	
	/**
	 * These helpers read the stored status rather than the field, so they work from any component
	 * with no service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ( status == PlaylistStatus.EXPANDING ); 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ( status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING ); 	
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ( status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING ); 	
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A running or pending loader is marked cancelled only when the status is not SAVING, so a
	 * write is not interrupted; an expander that is pending or running is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = LoadState.CANCELLED;
		}
		if(playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the file name is checked, so isLoadingOrExpanding
				// returns true right away.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
				
				// Default: max stale days == 1.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000L);

				// A null or empty name ends the LOAD with ERROR_LOADING; a null name also leaves
				// FILENAME out of the broadcast.
				if(fileName == null ||
					"".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				
				// Any of the three cancel signals wins over a loaded result, so a playlist read
				// before CANCEL arrived is dropped and currentPlaylist is kept.
				if( cancelled || 
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null &&  playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);				
				}
				else if( playlist != null) {
					if(playlist != null) {
						Intent outgoing = new Intent();
						outgoing.setAction("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.broadcast.PLAYLIST_LOADED");
						outgoing.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers
						// calling getPlaylist get the new one.
						currentPlaylist = playlist;
						outgoing.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(outgoing);			
					}
				}
				else {
					Intent outgoing = new Intent();
					outgoing.setAction("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					outgoing.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left it as: STALE, NOT_FOUND or
					// ERROR_LOADING. A loader that failed without an exception also leaves
					// ERROR_LOADING.
					outgoing.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
					outgoing.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(outgoing);					
				}
			} else if ("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND works on currentPlaylist, so a LOAD or setPlaylist has to come first;
				// otherwise it ends with ERROR_EXPANDING and no FILENAME or PLAYLIST_ID extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				if(playlist != null) {
					// Kept for the error broadcasts, which send it under PLAYLIST_ID.
					String title = playlist.id;
					boolean saveAfterExpanding = false;
					// All four ids have to be supplied; getStringArray throws
					// Resources.NotFoundException for an id it cannot find, and these default to
					// 0.
					int audioFilesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", 0);
					int audioTitlesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", 0);
					int audioDescriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int audioTrackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
					// A null name also passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if( ! "".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null) {
						Resources res = getResources();
						if(res != null) {
							// Stored in the field before expand runs, so CANCEL on the main thread
							// can reach it.
							playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
							if(playlistExpander != null) {
								String[] audioFiles = res.getStringArray(audioFilesResId);
								String[] audioTitles = res.getStringArray(audioTitlesResId);
								String[] audioDescriptions = res.getStringArray(audioDescriptionsResId);
								String[] audioTrackTypes = res.getStringArray(audioTrackTypesResId);
								
								PlaylistExpander doomed = playlistExpander;
								doomed.description = playlist.description;
								doomed.imageUrl = playlist.imageUrl;
								doomed.author = playlist.author;
								doomed.copyright = playlist.copyright;
								expanded = doomed.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
							}
						}
					}

					// A cancel during expand wins even when build returned a playlist.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, title);				
					}
					else if(expanded != null) {
						// If the save runs, the status then moves on to SAVING and then to SAVED
						// or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if(expanded != null) {
							Intent outgoing = new Intent();
							outgoing.setAction("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							outgoing.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							outgoing.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(outgoing);
							if(saveAfterExpanding) {
								savePlaylist(expanded, fileName);
							}
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, title);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.action.SAVE".equals(action)) {
				// A null currentPlaylist or a null or empty file name makes savePlaylist report
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect while the worker is
	 * still busy. The CANCEL intent is also passed to super, queued, and later ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
		    final String action = intent.getAction();
	        if ("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	        	if(playlistLoader != null) {
		    		playlistLoader.state = LoadState.CANCELLED;
	        	}
	        	if(playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
            	// Stopping leads to onDestroy, which cancels again any loader or expander still
            	// running or pending.
            	stopSelf();
	        }	
		}
	    // super queues the intent for onHandleIntent and returns the IntentService start mode.
	    return super.onStartCommand(intent, flags, startId);
	}

	
}
