/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a playlist from four string-array resources and can save it afterwards,
 * and SAVE writes the current playlist to a file. Each step records its PlaylistStatus in the
 * instance field and in private shared preferences, so other components can poll progress through
 * the static getStatus helpers. Results go out as broadcasts, and a loaded or expanded playlist is
 * kept in a static field shared across the process. CANCEL is handled in onStartCommand on the
 * main thread, so it can reach a loader or expander that onHandleIntent is still running.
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

public class Audio260913_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; it is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reassigned by both loadPlaylist and savePlaylist, so after a save it holds the writer rather
     * than the reader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by the CANCEL action and never reset, so within this instance a later LOAD ends as
     * CANCELLED_LOADING and a later EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance; written by a successful LOAD or
     * EXPAND and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an IntentService.
     */
    public Audio260913_PlaylistManager() {
        super("Audio260913_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it works without a running service; it returns
     * UNKNOWN when nothing has been stored yet. The stored text must be a PlaylistStatus constant
     * name, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev540217.app741831.Audio260913.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPAND can call savePlaylist itself, so SAVING and EXPANDING may both occur during one
     * EXPAND request.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While status is SAVING the loader is a writer and is left to finish; otherwise a pending or
     * running loader is marked CANCELLED through its state field. A pending or running expander is
     * cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The CANCEL intent is still passed to super.onStartCommand and queued, but onHandleIntent
     * ignores it because none of its action branches match.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.Audio260913.PlaylistManager.action.CANCEL".equals(action)) {
                    cancelled = true;
                    if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                    }
                    if (expander != null) {
                        expander.cancel();
                    }
                    // stopSelf leads to onDestroy, which again cancels whichever loader or
                    // expander is still pending or running.
                    stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.Audio260913.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before reading, so isLoadingOrExpanding reports it during
                // the read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                // The default limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a value of 0
                // or less accepts any age in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before
                    // CANCEL arrived is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev540217.app741831.Audio260913.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // loadPlaylist has already set the reason (STALE, NOT_FOUND or
                        // ERROR_LOADING), or left LOADING when the loader was cancelled.
                        // That status travels in the extra.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev540217.app741831.Audio260913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev540217.app741831.Audio260913.PlaylistManager.action.EXPAND".equals(action)) {
                // The static playlist is read once into pl, so a later setCurrentPlaylist does not
                // change which playlist this request expands.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                String filename = "";

                if (pl != null) {
                    playlistId = pl.id;
                    // Each id defaults to 0 when the extra is absent; all four must name
                    // string-array resources, because getStringArray is called on each of them.
                    filesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename passes this test when the flag
                    // is set; savePlaylist then rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                                            && intent.getBooleanExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this point stops the request before any
                    // resources are read, reporting the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.author = pl.author;
                                expander.imageUrl = pl.imageUrl;
                                expander.copyright = pl.copyright;
                                expander.description = pl.description;
                                playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Cancellation during expand takes precedence over any playlist the expander
                    // built.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    } else if (playlist != null) {
                        // EXPANDED is set and broadcast before the optional save, so receivers get
                        // the new playlist even if the save then fails; the save moves status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev540217.app741831.Audio260913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expandedIntent);
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app741831.Audio260913.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                // Saves whatever the static playlist holds; savePlaylist reports ERROR_SAVING when
                // it is null or the filename is null or empty.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the data is fresh
     * enough; every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the time the read starts, so a slow read does not make the
                // file look older.
                long startTime = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed: no playlist
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long creationTime = loader.timestamp;
                    long age = startTime - creationTime;
                    // Example: with the one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms
                    // before startTime is STALE; a timestamp after startTime gives a negative age
                    // and is also STALE; a limit of 0 or less skips the check.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader and writes it; success sets SAVED and broadcasts the
     * filename, while an IOException or a null or empty argument sets ERROR_SAVING and broadcasts
     * an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Set again here because EXPAND reaches this method without passing through the SAVE
            // branch.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev540217.app741831.Audio260913.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then persists the name with commit(), which writes synchronously,
     * so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev540217.app741831.Audio260913.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name as the reason; the filename and playlist id are added
     * only when non-null, so LOAD and SAVE errors carry the filename and EXPAND errors the id.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev540217.app741831.Audio260913.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
