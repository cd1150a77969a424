package com.mivorio.dev540217.app741831;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An intent service for downloading files.
 */
public class FileDownloader extends IntentService {

	/** An action to cancel an existing download using a given extra URI */
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app741831.FileDownloader.action.CANCEL";
	
	/** Name of an extra to identify the URI of the file to download */
	public static final String EXTRA_FROM_URI = "com.mivorio.dev540217.app741831.extra.FROM_URI";

	/** Name of an extra to identify the path where the file will be downloaded */
	public static final String EXTRA_TO_PATH = "com.mivorio.dev540217.app741831.extra.TO_PATH";

	/** Name of an extra to specify the accepted content types of the data downloaded*/
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev540217.app741831.extra.ACCEPT_HEADER";

	/** Name of an extra to specify the content types that are NOT accepted */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev540217.app741831.extra.UNACCEPTABLE_MIME_TYPES";
	
	/** Name of an extra (boolean) to specify if an existing file should be overwritten */
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev540217.app741831.extra.OVERWRITE";

	/** Name of an extra to pass along information and be sent back in the final broadcast */
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev540217.app741831.extra.AUTOPLAY";
	
	/** Name of an extra to report progress during download */
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev540217.app741831.extra.PROGRESS_BYTES";

	/** Name of an extra to report the total bytes to download */
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev540217.app741831.extra.TOTAL_BYTES";
	
	/** Name of an extra to report errors */
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE";
	
	/** The prefix of the broadcast actions sent by this service */
	public static final String BROADCAST_PREFIX = FileDownloader.class.getCanonicalName() + ".broadcast.";
	
	/** The action of the broadcast sent when a download starts */
	public static final String DOWNLOADING_BROADCAST = BROADCAST_PREFIX + "DOWNLOADING";
	
	/** The action of the broadcast sent when a download has completed */
	public static final String DOWNLOADED_BROADCAST = BROADCAST_PREFIX + "DOWNLOADED";

	/** The action of the broadcast sent to report download progress */
	public static final String PROGRESS_BROADCAST = BROADCAST_PREFIX + "PROGRESS";

	/** The action of the broadcast sent when a download was cancelled */
	public static final String CANCELLED_BROADCAST = BROADCAST_PREFIX + "CANCELLED";
	
	/** The action of the broadcast sent when a download failed */
	public static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Set by onDestroy or by a matching cancel request, and read after the download returns to
	 * choose CANCELLED over DOWNLOADED. It is volatile because onStartCommand runs on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	
	/** During a download operation, a listener for tracking progress */
	volatile DownloadProgressListener progressListener;
	
	/** The URI of the item being downloaded */
	private volatile String currentUri;
	
	/**
	 * Constructor
	 */
	public FileDownloader() {
		// The name labels the IntentService worker thread, which handles queued intents one at a
		// time.
		super("FileDownloader");
	}

    /**
     * Broadcast an ERROR.
     */
    private void broadcastError(String fromUri, String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
    }
    
    /**
     * Broadcast a CANCELLED message.
     */
    private void broadcastCancelled(String fromUri) {
		final Intent intent = new Intent();
		intent.setAction(CANCELLED_BROADCAST);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.sendBroadcast(intent);
    }
    
    /**
     * Main handler for handling actions.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		// Cancel requests are fully handled in onStartCommand.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Kept in a field so that a cancel request arriving through onStartCommand can compare its
		// URI with the download in progress.
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// Both URI and destination are required. A missing one is reported as an ERROR broadcast,
		// whose URI may be null.
		if (currentUri == null || toPath == null) {
    		broadcastError(currentUri, getString(R.string.error_invalid_parameters));
			return;
		}
		
		File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
		
		// Cancellation takes precedence, so even a completed file is reported as CANCELLED. On
		// failure downloadFile has already broadcast the ERROR, so nothing more is sent here.
		if (cancelled) {
			broadcastCancelled(currentUri);
		} 
		else if (downloadedFile != null) {
    		// Autoplay is only echoed back to receivers; this service does not act on it.
    		boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(DOWNLOADED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FROM_URI, currentUri);
			broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
			broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
			sendBroadcast(broadcastIntent);
		}
	}

    /**
     * Downloads the data identified by the given fromUri to the given toPath.
     * @param fromUri  the URI of the file to download
     * @param toPath  the destination to save the file
     * @param acceptHeader  the Accept header.
     * @param unacceptableMimeTypes the mime types not accepted.
     * @param overwrite  indicates whether an existing file should be overwritten
     * @return the file, or null if not downloaded
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		WifiManager.WifiLock wifiLock = null;
		if (fromUri == null || toPath == null) {
			return null;
		}
		
		File toFile = new File(toPath);
		// A directory destination gets a file name guessed from the URI, e.g. a URI ending in
		// /song.mp3 saves to that directory as song.mp3.
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, filename);
		}

		// Without overwrite, an existing file counts as already downloaded. It is returned with no
		// network access and no DOWNLOADING or PROGRESS broadcasts, and onHandleIntent then sends
		// DOWNLOADED for it.
		if (!overwrite) {
			if (toFile.exists()) {
				return toFile;
			}
		}
		
		try {
			// Enable Wifi locking during download.
			WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if (wifiLock != null) {
				// Not reference counted, so the single release in the finally block drops the
				// lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			final String toFilePath = toFile.getAbsolutePath();
			// Sent before connecting, so receivers learn the resolved file path even if the
			// connection later fails.
			broadcastDownloading(fromUri, toFilePath);
			
			// Kept in a field so that onDestroy and cancel requests can flag it from the main
			// thread while the download runs.
			progressListener = new DownloadProgressListener(fromUri);
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// Throwing an IOException subtype routes a rejected content type through the
				// handler below, so it is reported as an ERROR carrying this message.
				if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.download(connection, toFile, progressListener);
			}
		} catch (IOException e) {
			e.printStackTrace();
    		broadcastError(fromUri, e.getMessage());
			// A null result tells onHandleIntent not to send DOWNLOADED.
			toFile = null;
		}
		finally {
			// isHeld skips the release when the acquire failed.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		
		return toFile;
	}

	private void broadcastDownloading(final String fromUri, final String toFilePath) {
		final Intent intent = new Intent();
		intent.setAction(DOWNLOADING_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toFilePath);
		this.sendBroadcast(intent);
	}
	
	/**
	 * A handler for receiving progress from the HttpDownloader.
	 */
	private final class DownloadProgressListener implements HttpDownloader.ProgressCallback {
		/**
		 * Set by onDestroy or a cancel request; onProgress returns it to report the cancellation
		 * to the caller.
		 */
		volatile boolean cancelled;
		/**
		 * Starts at 0 and grows only through addBytes, so progress sent before the first addBytes
		 * call reports a total of 0.
		 */
		private long totalBytes;
		private String fromUri;

		DownloadProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final boolean onProgress(long downloadedBytes) {
			if (!cancelled) {
				// Progress is broadcast only until cancellation; after that, calls just return
				// true.
				FileDownloader.this.broadcastProgress(fromUri, downloadedBytes, totalBytes);
			}
			return cancelled;
		}
		
		@Override
		public final void addBytes(long bytes) {
			totalBytes += bytes;
		}
	};

	private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes) {
		final Intent intent = new Intent();
		intent.setAction(PROGRESS_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		this.sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// Flags both the service and the active listener, so the running download sees the
		// cancellation and onHandleIntent reports CANCELLED.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
	    		String uri = intent.getStringExtra(EXTRA_FROM_URI);
	    		// A cancel with no URI cancels whatever is downloading, an empty URI cancels
	    		// nothing, and any other URI must equal the current one. For example, cancelling
	    		// "a" while "b" downloads has no effect.
	    		if (uri == null || (uri.length() > 0 && uri.equals(currentUri))) {
		    		cancelled = true;
		    		if (progressListener != null)
		    			progressListener.cancelled = true;
					// Receivers may see CANCELLED twice, here and again from onHandleIntent once
					// the download returns.
					broadcastCancelled(currentUri);
					// Stopping the service also runs onDestroy, which sets the same flags.
					stopSelf();
	     		}
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

}
