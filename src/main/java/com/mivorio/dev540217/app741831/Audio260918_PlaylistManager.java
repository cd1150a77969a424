/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome as a broadcast. onHandleIntent dispatches on the action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from four string-array resources, and SAVE (or a save
 * after expanding) goes through savePlaylist. setStatus records each PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static readStatus helpers can check
 * progress from other components. The loaded or expanded playlist lives in a static field reached
 * through getPlaylist and setPlaylist. CANCEL is acted on in onStartCommand, on the calling
 * thread, so it can mark a loader or expander that is already running.
 */
package com.mivorio.dev540217.app741831;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio260918_PlaylistManager  extends IntentService {

    // Actions
    public static final String ACTION_LOAD = "com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.action.CANCEL";

    // Extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.broadcast.ERROR";


    /**
     * Holds the loader of the latest load or save, since both loadPlaylist and savePlaylist
     * replace it. It is volatile because onStartCommand and onDestroy read it on the main thread
     * while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Set only while EXPAND builds a playlist, so that CANCEL or onDestroy can reach the expansion
     * that is running.
     */
    private volatile Playlist.PlaylistExpander expansion;
    /**
     * Set by CANCEL and never cleared in this class, so every later LOAD or EXPAND handled by this
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcasts take their EXTRA_STATUS from it, so
     * the status must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; LOAD and EXPAND write it, and SAVE reads it.
     */
    private static Playlist currentPlaylist;

    public Audio260918_PlaylistManager() {
        super("Audio260918_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; // initial value
        // getSharedPreferences will never return null, it will create a new file if it doesn't exist
        SharedPreferences sp =
                context.getSharedPreferences("com.mivorio.dev540217.app741831.Audio260918.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // fileStore also holds the loader of a save, so the status is the only way to tell a
        // running save from a load here.
        if (status != PlaylistStatus.SAVING &&
                fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
            // cancelling a load but not a save
            fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expansion != null && (expansion.isPending() || expansion.isRunning())) {
            // cancelling an expansion
            expansion.cancel();
        }
        super.onDestroy();
    }

    /* returns:
           the playlist read from the file if it is no more than maxAgeMilliSecs old
           (any age is accepted if maxAgeMilliSecs is not positive)
        OR
           null if the file could not be found, could not be read, was too old or the load was cancelled or failed.
        Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING where applicable.
    */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // Taken before the read, so the time spent reading is not counted toward the
                // file's age.
                long now = System.currentTimeMillis();
                fileStore.read(this, filename);
                // A cancelled load without an exception sets no status here. The status
                // stays LOADING unless the caller changes it.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long millisecsSinceLastModified = now - fileStore.timestamp;
                    // Example: with the default of 86400000 ms (one day), a file modified 90000000
                    // ms ago is STALE and null is returned. A negative age, meaning the timestamp
                    // is in the future, also counts as stale, and a limit of zero or below skips
                    // the check.
                    if (maxAgeMilliSecs > 0 && (millisecsSinceLastModified < 0 || millisecsSinceLastModified > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // fresh load - just return whatever you get
                        playlist = fileStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename ends in ERROR_SAVING with an error broadcast; broadcastError
        // leaves out a null filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            // no playlist or no filename available
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileStore with a writer lets onDestroy see that a save is running and
            // leave it to finish.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            // on success, broadcast success and return
            try {
                fileStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // create and send a broadcast
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                // Returning here skips the error path below, which runs only after an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // fall through to error handling code
            }
            // saving failed - broadcast an error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev540217.app741831.Audio260918.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * Sends the status that is current at the time of the call, so each caller sets the failure
     * status just before calling this.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The maximum age defaults to 86400000 ms, which is 24 hours, when the extra is
                // absent.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist loadedPlaylist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the null result, so a load stopped by
                    // onStartCommand or onDestroy reports CANCELLED_LOADING rather than
                    // NOT_LOADED, even though loadPlaylist left the status at LOADING.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expansion != null && expansion.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        // broadcast that no playlist could be loaded, with the status set while loading
                        Intent broadcast = new Intent();
                        // EXTRA_STATUS here carries the STALE, NOT_FOUND or ERROR_LOADING value
                        // that loadPlaylist set.
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else {
                        // playlist was loaded - broadcast its loading
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers can read
                            // it through getPlaylist.
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the current playlist, so a LOAD or setPlaylist must come
                // first. If neither has happened, it reports ERROR_EXPANDING.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String oldUniqueID = unexpandedPlaylist.id;
                    // A missing extra gives ID 0, and getStringArray throws
                    // Resources.NotFoundException for an ID that names no array; it is not caught
                    // in this method.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save, but a null one passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldUniqueID);
                        return;
                    } else if (unexpandedPlaylist == null) {
                        // not reached - checked above
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the old id and title; storing the expander in
                            // the field lets CANCEL stop it while expand runs.
                            expansion = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expansion != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // carry the playlist's own details over to the expanded playlist
                                expansion.description = unexpandedPlaylist.description;
                                expansion.imageUrl = unexpandedPlaylist.imageUrl;
                                expansion.author = unexpandedPlaylist.author;
                                expansion.copyright = unexpandedPlaylist.copyright;
                                expandedPlaylist = expansion.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand takes priority over any result it produced.
                    if (expansion != null && expansion.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldUniqueID);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldUniqueID);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // broadcast expansion
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers of the EXPANDED broadcast can read the new playlist
                            // through getPlaylist. Error broadcasts carry oldUniqueID instead,
                            // because no new playlist exists.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and receivers hear
                        // of the expansion first.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no playlist loaded or expanded yet, savePlaylist sets ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy on the
        // worker thread, so only this path can mark the job already under way. The CANCEL intent
        // is still queued by super, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (this.fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expansion != null) {
                expansion.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startID);
    }

}
