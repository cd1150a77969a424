/*
 * Keeps per-URI audio download state in a CacheStore map and passes every CacheStore call through
 * to it, returning neutral defaults or dropping writes once the map is null. Downloading, saving
 * and loading the map are handed to other services started by intents. Their results come back as
 * broadcasts to three inner receivers registered in onCreate, which update the map and send
 * matching AudioCache broadcasts. Switching cache files runs save-then-load: queueFile records a
 * pending name and saves the loaded file, and the saver receiver loads the pending name on any
 * outcome. onDestroy unregisters the receivers, saves under the loaded name and drops the map.
 */
package com.mivorio.dev540217.app741831;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Persists the audio cache
 */
public class AudioCacheService extends Service implements CacheStore {

	private final Handler handler = new Handler();

	// download status
	private CacheStore cache = new AudioCacheMap();

	/**
	 * Name of the cache file whose contents are in cache; set only when the loader reports LOADED,
	 * and empty until the first load finishes.
	 */
	private String loadedFileName = "";
	/**
	 * Cache file to load once the current save finishes; empty means nothing is waiting.
	 */
	private String pendingFileName = "";

	/**
	 * Only one listener is held, so addListener replaces any earlier one and passing null removes
	 * it.
	 */
	private CacheStore.Listener listener;

	/**
	 * Skips empty names, a null map and a repeat request for the file already being saved;
	 * otherwise it parcels the whole map to AudioCacheSaver, and the saver receiver clears the
	 * saving state when a result for this name arrives.
	 */
	private void saveCache(String fileName) {
		if (fileName == null || fileName.length() <= 0 || cache == null) {
			return;
		}
		// savingFileName is null before onCreate, and equals(null) is false, so an early save is
		// not skipped here.
		if (fileName.equals(savingFileName)) {
			// already saving this file
			return;
		}
		Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		// The cast requires the current map to be an AudioCacheMap; any other CacheStore would
		// throw here.
		intent.putExtra("com.mivorio.dev540217.app741831.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		intent.putExtra("com.mivorio.dev540217.app741831.extra.FILENAME", fileName);
		saving = true;
		savingFileName = fileName;
		startService(intent);
	}

	@Override
	public final CacheItem getItem(String fromUri) {
		// The getters here and below fall back to an empty item, empty string, false or NONE when
		// the map is null, as it is after onDestroy.
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}

	@Override
	public final void addListener(CacheStore.Listener listener) {
		this.listener = listener;
	}

	/**
	 * The put methods silently drop writes while the map is null.
	 */
	@Override
	public final void putInt(String fromUri, int bytes) {
		if (cache != null) {
			cache.putInt(fromUri, bytes);
		}
	}

	@Override
	public final void putIntWithType(String fromUri, int bytes, CacheItem.CacheState type) {
		if (cache != null) {
			cache.putIntWithType(fromUri, bytes, type);
		}
	}

	@Override
	public final void putType(String fromUri, CacheItem.CacheState type) {
		if (cache != null) {
			cache.putType(fromUri, type);
		}
	}

	@Override
	public final void putString(String fromUri, String value) {
		if (cache != null) {
			cache.putString(fromUri, value);
		}
	}

	@Override
	public final void putBoolean(String fromUri, boolean value) {
		if (cache != null) {
			cache.putBoolean(fromUri, value);
		}
	}

	// returns TRUE if the file is already in the cache or was successfully queued
	public final boolean downloadFile(final String fromUri, boolean overwrite, boolean autoPlay) {
		// Returns false for a null map or an empty URI; otherwise it either reuses an existing
		// file or queues a new download.
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		// check to see if this file is already downloaded
		if (!overwrite && cache.isExpired(fromUri)) {
			// With overwrite off and isExpired reporting true, the entry's stored string is taken
			// as the local file path to reuse.
			String toPath = cache.getString(fromUri);
			// If that file no longer exists on disk, control falls through and the URI is
			// downloaded again.
			if (!new File(toPath).exists()) {
				// the cached file is gone, download it again
			} else {
				// An existing file is marked READY and announced with ALREADY_IN_CACHE, carrying
				// its path and the autoplay flag, and no download is started.
				cache.putType(fromUri, CacheItem.CacheState.READY);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev540217.app741831.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.mivorio.dev540217.app741831.extra.TO_PATH", toPath);
				broadcastIntent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", autoPlay);
				sendBroadcast(broadcastIntent);
				// return true because we consider this to be "in progress"
				return true;
			}
		}

		// Without available storage nothing is changed and false is returned.
		if (CacheSettings.isStorageAvailable()) {
			// The entry stays QUEUED until the downloader reports DOWNLOADING, and cancelDownload
			// leaves QUEUED entries alone.
			cache.putType(fromUri, CacheItem.CacheState.QUEUED);

			// Creates the cache directory if needed; the result is not checked, and an existing
			// directory is fine.
			new File(cache.getCachePath()).mkdirs();
			final String path = cache.getDownloadPath(fromUri);
			// The download path is stored as the entry's string and read back below, so the
			// downloader and later existence checks use the same path.
			cache.putString(fromUri, path);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev540217.app741831.extra.TO_PATH", cache.getString(fromUri));
			intent.putExtra("com.mivorio.dev540217.app741831.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", autoPlay);
			// The downloader is always told not to overwrite; the overwrite argument only decides
			// whether the reuse check above runs.
			intent.putExtra("com.mivorio.dev540217.app741831.extra.OVERWRITE", false);
			// Responses typed text/html are listed as unacceptable for the downloader.
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.mivorio.dev540217.app741831.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startService(intent);

			return true;
		}
		return false;
	}
	
	/**
	 * Generic error broadcast with an empty FILE extra, used when no message is available.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app741831.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540217.app741831.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * Reports a state change by its enum name; both cache listeners call this.
	 */
	final void broadcastStatus(final String fromUri, final CacheItem.CacheState state) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app741831.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540217.app741831.extra.STATUS", state.name());
		intent.putExtra("com.mivorio.dev540217.app741831.extra.FILE", fromUri);
		sendBroadcast(intent);
	}
	
	@Override
	public final boolean contains(String fromUri) {
		return cache != null ? cache.contains(fromUri) : false;
	}
	
	@Override
	public final boolean isExpired(String fromUri) {
		return cache != null ? cache.isExpired(fromUri) : false;
	}
	
	@Override
	public final CacheItem.CacheState getType(String fromUri) {
		return cache != null ? cache.getType(fromUri) : CacheItem.CacheState.NONE;
	}
	
	@Override
	public final String getString(String fromUri) {
		return cache != null ? cache.getString(fromUri) : "";
	}
	
	@Override
	public final String getPath(String fromUri) {
		return cache != null ? cache.getPath(fromUri) : "";
	}
	
	@Override
	public final String getDownloadPath(String fromUri) {
		return cache != null ? cache.getDownloadPath(fromUri) : "";
	}
	
	/**
	 * Turns FileDownloader broadcasts into cache states and AudioCache broadcasts, ignoring empty
	 * URIs and URIs that are not in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app741831.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					// nothing to process
					return;
				}
				// A download for a URI missing from the map, for example after a different map was
				// loaded, is dropped.
				if (!cache.contains(fromUri)) {
					return;
				}

				String toPath = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.TO_PATH");
				cache.putType(fromUri, CacheItem.CacheState.DOWNLOADING);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev540217.app741831.AudioCache.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.mivorio.dev540217.app741831.extra.TO_PATH", toPath);

				sendBroadcast(broadcastIntent);
			}
			if ("com.mivorio.dev540217.app741831.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					// nothing to process
					return;
				}
				if (!cache.contains(fromUri)) {
					return;
				}

				String toPath = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.TO_PATH");
				// The boolean marks the file as present on disk; deleteCachedFile sets it back to
				// false.
				cache.putBoolean(fromUri, true);
				cache.putType(fromUri, CacheItem.CacheState.DOWNLOADED);
				// The autoplay flag is echoed from the downloader's intent and defaults to false.
				boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
								
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev540217.app741831.AudioCache.broadcast.DOWNLOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.mivorio.dev540217.app741831.extra.TO_PATH", toPath);
				broadcastIntent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", autoPlay);

				sendBroadcast(broadcastIntent);
			} else if ("com.mivorio.dev540217.app741831.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					// nothing to process
					return;
				}
				if (!cache.contains(fromUri)) {
					return;
				}
				// A cancelled download only changes state; no AudioCache broadcast is sent for it.
				cache.putType(fromUri, CacheItem.CacheState.CANCELLED);
			} else if ("com.mivorio.dev540217.app741831.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					// nothing to process
					return;
				}
				if (!cache.contains(fromUri)) {
					return;
				}
				cache.putType(fromUri, CacheItem.CacheState.ERROR);

				// A non-empty downloader message is forwarded in the FILE extra of the ERROR
				// broadcast; otherwise the generic error with an empty FILE is sent.
				String message = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev540217.app741831.AudioCache.broadcast.ERROR");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev540217.app741831.extra.FILE", message);
					sendBroadcast(broadcastIntent);
				} else {
					broadcastError();
				}
			}
		}
	}

    /**
     * Starts AudioCacheLoader for the named file unless the name is empty, the map is null, or the
     * same file is already loading; the loader receiver installs the result.
     */
    final void loadCache(String fileName) {
    	if (fileName == null || fileName.length() <= 0 || cache == null) {
    		return;
    	}
    	if (fileName.equals(loadingFileName)) {
    		// already loading this file
    		return;
    	}
    	Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
    	intent.putExtra("com.mivorio.dev540217.app741831.extra.FILENAME", fileName);
    	loading = true;
    	loadingFileName = fileName;
    	startService(intent);
    	// clear pendingFilename if match
    	if (fileName.equals(pendingFileName)) {
    		pendingFileName = "";
    	}
    }

	/**
	 * fileName must be non-null. Example: with a.dat loaded, queueFile("b.dat") sets pending to
	 * b.dat and saves a.dat, and when the saver reports SAVED, CANCELLED or ERROR for a.dat, b.dat
	 * is loaded; queueFile("a.dat") instead just clears any pending name.
	 */
	public final void queueFile(String fileName) {
		// switch to the given cache file, saving the loaded one first
		if (fileName.length() <= 0) {
			return;
		}
		if (loadedFileName == null || loadedFileName.length() == 0) {
			// nothing loaded, load this
			loadCache(fileName);
			return;
		}
		if (fileName.equals(loadedFileName)) {
			// we already have this loaded
			pendingFileName = "";
			return;
		}
		// we are changing to a new file
		pendingFileName = fileName;
		saveCache(loadedFileName);
	}

	/**
	 * Only an entry in DOWNLOADING gets a CANCEL action sent to FileDownloader; the state changes
	 * later, when the downloader broadcasts CANCELLED, and every other state is a no-op.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}

		CacheItem.CacheState type = cache.getType(fromUri);
		if (type == CacheItem.CacheState.QUEUED) {
			// queued downloads are left alone
		} else if (type == CacheItem.CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.mivorio.dev540217.app741831.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", fromUri);
			startService(intent);
		}
	}
	
	/**
	 * Returns true when the file is deleted, already gone, has no path, or its deletion has
	 * started; returns false for bad input, no storage, or when isExpired reports false.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		if (!CacheSettings.isStorageAvailable() || !cache.isExpired(fromUri)) {
			return false;
		}
		final String path = cache.getString(fromUri);
		// An entry with no stored path counts as deleted without any state change.
		if (path == null || path.length() <= 0) {
			return true;
		}

		// A file already missing from disk is marked absent and READY immediately, with no
		// broadcast.
		if (!new File(path).exists()) {
			// tell it is deleted
			cache.putBoolean(fromUri, false);
			cache.putType(fromUri, CacheItem.CacheState.READY);
			return true;
		}

		// DeleteTask works asynchronously, so true is returned before this listener runs; the
		// listener then updates the entry and broadcasts DELETED, or ERROR on failure.
		DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteListener() {

			@Override
			public final void onDeleteResult(boolean result) {
				if (result) {
					// tell it is deleted
					cache.putBoolean(fromUri, false);
					cache.putType(fromUri, CacheItem.CacheState.READY);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev540217.app741831.AudioCache.broadcast.DELETED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.mivorio.dev540217.app741831.extra.TO_PATH", path);
					sendBroadcast(broadcastIntent);
				} else {
					// The failure message is built from a string resource with the path inserted;
					// this ERROR carries ERROR_MESSAGE and puts the URI in FILE.
					String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev540217.app741831.AudioCache.broadcast.ERROR");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE", message);
					broadcastIntent.putExtra("com.mivorio.dev540217.app741831.extra.FILE", fromUri);
					sendBroadcast(broadcastIntent);
				}
			}
		});
		deleteTask.execute(path);
		
		return true;
	}

	/**
	 * Name of the file being saved, empty when idle and null before onCreate; it filters saver
	 * results and blocks duplicate saves.
	 */
	private String savingFileName;
	private boolean saving;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Acts only on results for the file being saved; each of the three outcomes clears the saving
	 * state and then loads any pending file.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app741831.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) {
					// nothing to process
					return;
				}
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev540217.app741831.AudioCache.broadcast.SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev540217.app741831.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);

				saving = false;
				savingFileName = "";
				
				// The pending load runs after the save state is cleared; loadCache also clears
				// pending when the names match.
				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadCache(pendingFileName);
					pendingFileName = "";
				}
			} else if ("com.mivorio.dev540217.app741831.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) {
					// nothing to process
					return;
				}
				broadcastCancelled(fileName);

				saving = false;
				savingFileName = "";

				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadCache(pendingFileName);
					pendingFileName = "";
				}
			} else if ("com.mivorio.dev540217.app741831.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) {
					// nothing to process
					return;
				}
				broadcastError();

				saving = false;
				savingFileName = "";

				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadCache(pendingFileName);
					pendingFileName = "";
				}
			}
		}
	};

	/**
	 * Name of the file being loaded, empty when idle; only loader results carrying this name are
	 * handled.
	 */
	private String loadingFileName;
	private boolean loading;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * On LOADED it replaces the whole map and loaded name; on CANCELLED or ERROR the previous map
	 * and loadedFileName stay as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app741831.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.FILENAME");
				if (fileName == null || !fileName.equals(loadingFileName)) {
					// nothing to process
					return;
				}
				// store away loadedFile name
				loadedFileName = fileName;
				// store away loaded cache
				cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev540217.app741831.extra.AUDIO_CACHE");
				// A pending request for the file that just finished loading is satisfied, so it is
				// cleared.
				if (fileName.equals(pendingFileName)) {
					pendingFileName = "";
				}
				// The loaded map arrives without the listener attached in onCreate, so state
				// forwarding is attached again; a LOADED intent without a map extra would fail
				// here.
				cache.addListener(new CacheStore.Listener() {

					// broadcast status changes and pass them on to the listener of this service
					@Override
					public final void onItemChanged(String fromUri, CacheItem.CacheState newState) {
						broadcastStatus(fromUri, newState);
						if (listener != null) {
							listener.onItemChanged(fromUri, newState);
						}
					}
				});
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev540217.app741831.AudioCache.broadcast.LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev540217.app741831.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);

				loading = false;
				loadingFileName = "";
			} else if ("com.mivorio.dev540217.app741831.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.FILENAME");
				if (fileName == null || !fileName.equals(loadingFileName)) {
					// nothing to process
					return;
				}
				broadcastCancelled(fileName);

				loading = false;
				loadingFileName = "";
			} else if ("com.mivorio.dev540217.app741831.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.FILENAME");
				if (fileName == null || !fileName.equals(loadingFileName)) {
					// nothing to process
					return;
				}
				broadcastError();

				loading = false;
				loadingFileName = "";
			}
		}
	};

	/**
	 * Shared by the saver and loader receivers; the FILENAME extra tells which file was cancelled.
	 */
	final void broadcastCancelled(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app741831.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540217.app741831.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * On API 33 and later, receivers are registered with RECEIVER_NOT_EXPORTED so only this app's
	 * broadcasts reach them; earlier versions use the two-argument call.
	 */
	static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service, which clients use to call its
		// methods.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// have onRebind() called when clients bind again
		return true;
	}

	@Override
	public void onCreate() {
		// Replaces a null map or the EMPTY instance with a fresh map before a listener is
		// attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Each change in the map is broadcast as STATUS_CHANGE and passed to the external
		// listener, if one is set.
		cache.addListener(new CacheStore.Listener() {
			@Override
			public final void onItemChanged(String fromUri, CacheItem.CacheState newState) {
				broadcastStatus(fromUri, newState);
				if (listener != null) {
					listener.onItemChanged(fromUri, newState);
				}
			}
		});
		
		// The null checks keep each receiver from being registered twice; registering the saver or
		// loader receiver also resets its in-flight state.
		if (downloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app741831.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev540217.app741831.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(this, downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app741831.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(this, saverReceiver, intentFilter);
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app741831.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(this, loaderReceiver, intentFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;

			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loading = false;
			loadingFileName = "";
		}
		// Saves under the loaded name; if nothing was loaded, saveCache returns at once because
		// the name is empty.
		saveCache(loadedFileName);
		if (cache != null) {
			// Detaches the forwarding listener so the map no longer calls back into this service.
			cache.addListener((CacheStore.Listener) null);
		}
		// With the map null, later calls reach the null guards and get defaults.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The start intent and its action must be non-null, or this throws.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev540217.app741831.AudioCache.action.START")) {
			// START only starts the service and does nothing else.
			return START_NOT_STICKY;
		}
		if (action.equals("com.mivorio.dev540217.app741831.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				// A missing or empty file name falls back to the default cache file name; the
				// LOAD_CACHE branch below does the same.
				fileName = "com.mivorio.dev540217.app741831_cache.dat";
			}
			saveCache(fileName);
		} else if (action.equals("com.mivorio.dev540217.app741831.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.mivorio.dev540217.app741831_cache.dat";
			}
			loadCache(fileName);
		} else if (action.equals("com.mivorio.dev540217.app741831.AudioCache.action.SET_ITEM")) {
			// nothing to do for this action
		} else if (action.equals("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev540217.app741831.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
			downloadFile(fromUri, overwrite, autoPlay);
		} else if (action.equals("com.mivorio.dev540217.app741831.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		// No action asks to restart the service after it is killed.
		return START_NOT_STICKY;
	}
	
}
