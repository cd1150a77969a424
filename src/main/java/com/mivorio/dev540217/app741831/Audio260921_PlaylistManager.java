/*
 * An IntentService that loads a playlist from a file, expands the current playlist with
 * string-array resources, and saves it. Each outcome is reported by broadcast. Every status change
 * goes into a volatile field and also into private shared preferences, so the static readers can
 * query it from any ContextWrapper even when no service instance exists. The loaded or expanded
 * playlist is kept in a static field that getPlaylist returns. onStartCommand runs on the main
 * thread and can cancel the loader and expander while onHandleIntent is still working on the
 * worker thread; each action then checks those flags before choosing its broadcast.
 */
package com.mivorio.dev540217.app741831;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio260921_PlaylistManager extends IntentService {

	/**
	 * Last status this instance set. setStatus mirrors it to preferences, broadcastError and the
	 * not-loaded broadcast copy it into extras, and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance; the load and expand paths and setPlaylist
	 * replace it, and getPlaylist hands it to callers.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by every load and save. It is volatile so onStartCommand and onDestroy on the main
	 * thread see the loader that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and never cleared in this class. Within one instance, every
	 * later load reports CANCELLED_LOADING and every later expand with a current playlist stops
	 * early.
	 */
	private volatile boolean cancelled;
	
	public Audio260921_PlaylistManager() {
		super("Audio260921_PlaylistManager");
	}

	
	/**
	 * Null until a load or expand succeeds or setPlaylist is called.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Reads the persisted status rather than the instance field, so it answers correctly between
	 * service instances.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return  s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return  s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_PREF_NAME)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_NAME,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	
	/**
	 * Returns null unless the file reads and passes the age check. For example, with the default
	 * maxAge of 86,400,000 ms and a stored timestamp 90,000,000 ms old, the status becomes STALE
	 * and the result is null. A maxAge of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Assigned to the field before read starts, so a cancel arriving during the read can mark
		// this loader.
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// Taken before the read, so time spent reading does not add to the measured age.
				long now = System.currentTimeMillis();
				playlistStorage.read(this, filename);
				// A cancelled load leaves the status as the caller set it (LOADING) and a failed
				// load sets ERROR_LOADING. Both return null.
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
					if (!playlistStorage.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Validate age of stored playlist, if applicable
					long age = now - playlistStorage.timestamp;
					// A negative age means the stored timestamp is later than now; that case is
					// treated as stale too.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStorage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe ) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
	 * without touching storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the write so onDestroy leaves this loader running instead of
		// cancelling it.
		setStatus(PlaylistStatus.SAVING);
		// Create playlist storage helper object
		playlistStorage = new Playlist.PlaylistLoader(playlist);
		if (playlistStorage == null) return;
		try {
			playlistStorage.write(this, filename);
			// SAVED and the saved broadcast only happen when write returns without an IOException.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			// Broadcast results
			sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	/**
	 * The field is updated before preferences, and commit writes synchronously. A readStatus call
	 * right after this returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				// Save status in preferences so we can check it any time
				prefsEditor.putString(STATUS_PREF_NAME, status.name());
				prefsEditor.commit();
			}
		}
	}

	
	/**
	 * The status extra comes from the field, so callers set the status first. The filename and
	 * playlist-id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Return status back to caller
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}


    @Override
    public void onCreate() {
		super.onCreate();
    }
    

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. A pending or running load is stopped by setting the
		// loader state directly.
		if (status != PlaylistStatus.SAVING && playlistStorage != null
				&& (playlistStorage.isRunning() || playlistStorage.isPending())) {
			// Make sure storage operation stops
			playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			// Make sure expansion operation stops
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
		// reaches a load or expansion that onHandleIntent is busy with. super still queues the
		// cancel intent, and onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
    }

    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked; an empty or missing filename then
				// changes it to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the caller gives no maximum age.
				long age = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after loadPlaylist returns and overrides whatever status
				// it set. A cancelled expander left from an earlier expand in this instance also
				// makes the load report cancelled.
				Playlist pl = loadPlaylist(filename, age);
				// Cancelled?
				if (this.cancelled
						|| this.playlistStorage != null
								&& this.playlistStorage.isCancelled()
						|| this.playlistExpander != null
								&& this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (pl == null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						// Broadcast results
						sendBroadcast(i);
				} else {
					if (pl != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Save playlist and broadcast results
						currentPlaylist = pl;
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				Playlist pl2 = null;
				// Write most recent playlist, if requested
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// A null filename passes this check, so save can be true with no filename;
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					if (intent
							.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false)) {
						save = true;
					}
				}
				if (pl != null) {
					String playlistId = pl.id;
					// Get R. references from intent string array resources
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent
							.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID,
									0);
					// Expand additional info in the playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field before expand runs, so a cancel intent can call
							// cancel on it mid-expansion.
							playlistExpander = new Playlist.PlaylistExpander(
									pl.id, pl.title);
							if (playlistExpander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r
									.getStringArray(descriptionsResId);
								String[] trackTypes = r
									.getStringArray(trackTypesResId);
								// Copies metadata from the source playlist onto the expander so
								// the built playlist keeps it.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = pl.description;
								expander.author = pl.author;
								expander.imageUrl = pl.imageUrl;
								expander.copyright = pl.copyright;
								pl2 = expander.expand(files,
									titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins even if pl2 was built. The current playlist then
					// stays the unexpanded one.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl2 != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (pl2 != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Save playlist and broadcast results
							currentPlaylist = pl2;
							i.putExtra(EXTRA_PLAYLIST_ID, pl2.id);
							sendBroadcast(i);
						}
						// Save expanded playlist
						if (save)
							savePlaylist(pl2, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and a null current playlist ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = currentPlaylist;
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	

	/**
	 * Preferences file shared by setStatus and readStatus; both must use the same name for status
	 * queries to work.
	 */
	static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev540217.app741831.Audio260921.PlaylistManager";

	// Preferences
	private static final String STATUS_PREF_NAME = "STATUS";
	
	// Broadcasts we send out (status notifications)
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.broadcast.ERROR";

	// Intents we act upon
	private static final String ACTION_LOAD = "com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.action.CANCEL";

	// Parameters we expect
	private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Results we return
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID";
	
}
