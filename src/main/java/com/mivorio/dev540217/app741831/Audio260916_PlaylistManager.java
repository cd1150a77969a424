package com.mivorio.dev540217.app741831;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous loading, expanding and saving of a
 * {@link Playlist} on a background thread.
 */
public class Audio260916_PlaylistManager extends IntentService {
    /**
     * Broadcast actions initiated by this service.
     */
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED_BROADCAST =     "com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST =   "com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST =   "com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = "com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Actions to allow processes that only need part of the functionality performed by PlaylistManager:
     * • Load a local playlist into PlaylistManager.currentPlaylist (so that we can later on expand, if necessary)
     * • Save the current playlist in PlaylistManager.currentPlaylist
     * • Expand the current playlist in PlaylistManager.currentPlaylist
     * • Cancel the current operation.
     */
    public static final String LOAD_ACTION = "com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.action.LOAD";
    public static final String SAVE_ACTION = "com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.action.SAVE";
    public static final String EXPAND_ACTION = "com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.action.EXPAND";
    /**
     * Stop processing and return
     */
    public static final String CANCEL_ACTION = "com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.action.CANCEL";
    /**
     * If set and EXTRA_FILENAME is not empty, the expanded playlist is saved to EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFERENCES_FILENAME = "com.mivorio.dev540217.app741831.Audio260916.PlaylistManager";
    private static final String STATUS_TAG = "STATUS";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * A playlist that is loaded or expanded using PlaylistManager can be accessed until another playlist is loaded or
     * expanded.
     */
    private static Playlist currentPlaylist;
    /**
     * Resource ID of the string array of track files to be used by the expander.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Resource ID of the string array of track titles to be used by the expander.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Resource ID of the string array of track descriptions to be used by the expander.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Resource ID of the string array of track types to be used by the expander.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Current PlaylistManager processing status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is written by onStartCommand on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Class instance used for load and save operations.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio260916_PlaylistManager() {
        super("Audio260916_PlaylistManager");
    }

    /**
     * Gets a reference to the current playlist. Called by a client that has received the PLAYLIST_LOADED_BROADCAST or
     * PLAYLIST_EXPANDED_BROADCAST broadcasts.
     * @return A reference to the current playlist; null if none loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load a playlist from local storage.
     * @param filename The name of the file on local storage, containing the playlist.
     * @param maximumAge The maximum age of the file compared to the current time in milliseconds. If >0,
     *                   then the file must be newer than max_age or it is ignored.
     * @return A reference to the playlist loaded; null, if none loaded.
     */
    private Playlist loadPlaylist(String filename, long maximumAge /* milliseconds */) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent in readFile does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled or failed read sets no status here, so the status set by the caller
                // stays and the result is null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    // Worked example: with the default maximumAge of 86400000 ms, a file written 2
                    // hours earlier (fileAge 7200000) is loaded, and one 25 hours old is STALE. A
                    // negative fileAge means a timestamp in the future, which also counts as
                    // STALE. A maximumAge of 0 or less accepts any age.
                    boolean loadAnyway = (!(maximumAge > 0 && (fileAge < 0 || fileAge > maximumAge)));
                    if (loadAnyway) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the Shared Preferencs status for the specified ContextWrapper.
     * @param cw The ContextWrapper whose status is needed.
     * @return UNKNOWN, if the status is not available; Otherwise, one of the other status values.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The status lives in shared preferences, so the static helpers can query it without a
        // reference to a running service instance.
        SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_TAG)) {
            // Stored values are enum constant names, and valueOf throws on an unknown name.
            // Renaming a PlaylistStatus constant breaks reading values written before the rename.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Sets the current playlist to be used by PlaylistManager.
     * @param playlist The current reference to the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to local storage.
     * @param playlist The playlist to be saved.
     * @param filename The filename to write the playlist to, in app's private storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips writing and falls through to the error
        // path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast  notification.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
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

        // This is reached when the arguments were rejected or when writeFile threw an IOException.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current PlaylistManager status and stores it in the shared preferences.
     * @param newStatus The new status value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_TAG, newStatus.name());
                // commit writes synchronously, so the new status is persisted before any broadcast
                // that follows. Receivers calling readStatus then see it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Construct and send an error broadcast.
     * @param filename The name of the file involved in the error, or null if none.
     * @param playlistId The ID of the playlist involved in the error, or null if none.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the current status field, so callers must call setStatus before
        // broadcastError.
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
     * This reflects the last persisted status, not whether work is running at this moment.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop loading and expanding but don't stop saving.
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is started or running is marked cancelled, so a finished loader
            // keeps its final state.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Load a local playlist, ideally to PlaylistManager.currentPlaylist, so it can be expanded later on.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The maximum age is one day when the extra is absent. Pass 0 or a negative value
                // to accept a file of any age.
                final long maximumAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maximumAge);

                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success and before the
                            // broadcast, so receivers calling getCurrentPlaylist get this
                            // playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING here, and
                        // it tells receivers why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast error notification.
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the playlist in PlaylistManager.currentPlaylist. Save afterwards, optional.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String playlistId = source.id;
                    // All four resource IDs must be supplied. A missing one defaults to 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not empty.
                    // savePlaylist also rejects a null filename.
                    final boolean save = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A CANCEL that arrived while this intent was queued skips the expansion
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.title);

                            if (expander != null) {
                                final String tabFiles[] = resources.getStringArray(FILES_RES_ID);
                                final String tabTitles[] = resources.getStringArray(TITLES_RES_ID);
                                final String tabDescriptions[] = resources.getStringArray(DESCRIPTIONS_RES_ID);
                                final String tabTrackTypes[] = resources.getStringArray(TRACK_TYPES_RES_ID);
                                // The expander constructor takes only the id and title, so the
                                // remaining metadata is copied here.
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.imageUrl = source.imageUrl;
                                expander.copyright = source.copyright;
                                playlist = expander.expand(tabFiles, tabTitles, tabDescriptions, tabTrackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins over any result it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast  notification.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so receivers of
                            // PLAYLIST_EXPANDED_BROADCAST read the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, and its SAVING, SAVED or
                        // ERROR_SAVING status overwrites EXPANDED.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a playlist from an earlier LOAD_ACTION or from
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Save PlaylistManager.currentPlaylist to local storage.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, instead of queuing it behind the current work.
     * @param intent The intent that started the service.
     * @param flags Additional data about the start request.
     * @param startId A unique integer representing this start request.
     * @return The value returned by {@link IntentService#onStartCommand(Intent, int, int)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                // This method runs on the main thread while onHandleIntent runs on the worker
                // thread. The volatile fields carry the cancellation to work in progress.
                cancelled = true;
                // Allow loading and expanding to be stopped.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Terminate the service as we're no longer expanding or downloading the playlist.
                stopSelf();
            }
        }
        // The super call still queues the intent, so CANCEL_ACTION also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
