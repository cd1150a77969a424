/*
 * Runs playlist jobs on a single background worker: loading a playlist file, expanding the current
 * playlist from string-array resources, and saving it. Each request arrives as an Intent, is
 * handled in turn by onHandleIntent, and reports its outcome by broadcast. Progress is written to
 * a private SharedPreferences file through setStatus, so the static getStatus, isLoading, isSaving
 * and isExpanding methods can read it from any context. The static current playlist links the
 * jobs: a load or an expansion replaces it, and expanding and saving read it. A cancel Intent is
 * caught in onStartCommand on the main thread, so it can stop a job while the worker is busy.
 */
package com.mivorio.dev540217.app741831;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev540217.app741831.PlaylistStatus.*;

/**
 * Utility tasks to handle playlists: load, expand and save.
 */
public class Audio260914_PlaylistManager extends IntentService {

    /**
     * Private preferences file holding only the last status name; setStatus writes it and
     * getStatus reads it.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev540217.app741831.Audio260914.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours, the maximum file age used when a load Intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy write these fields on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader storage;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast put its name
     * in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    //The playlist loaded or expanded most recently.
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return Audio260914_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; otherwise the stored text came from setStatus
     * via name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((sharedPrefs != null) && (sharedPrefs.contains(PREF_STATUS))) {
            savedStatus = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * Returns true if the playlist manager is expanding a playlist.
     *
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so callers outside the
        // service see the worker's progress.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is loading or expanding a playlist.
     *
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (currentStatus == LOADING) || (currentStatus == EXPANDING);
    }

    /**
     * Returns true if the playlist manager is saving or expanding a playlist.
     *
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == SAVING) || (currentStatus == EXPANDING);
    }

    /**
     * Names the worker thread after this class.
     */
    public Audio260914_PlaylistManager() {
        super(Audio260914_PlaylistManager.class.getSimpleName());
    } //end constructor

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is in progress, so a write is
        // left to finish; a running or pending expander is always cancelled.
        if ((status != SAVING)
                && (storage != null)
                && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when the file was read, not cancelled, not failed and fresh enough;
     * every other path returns null after setting STALE, ERROR_LOADING or NOT_FOUND. For example,
     * with the 86400000 ms default and a file stamped 100000000 ms ago, the age exceeds the limit,
     * so the status is STALE and null is returned. An age below zero is also stale, and an expiry
     * of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(final String inFile, final long inExpiryMillis) {
        Playlist result = null;
        // Kept in a field so onStartCommand and onDestroy can cancel this loader.
        this.storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Time is taken before the read, so the file's age does not include the time spent
                // reading it.
                long currentMillis = System.currentTimeMillis();
                storage.read(this, inFile);
                // A cancelled read that did not fail sets no status here; the caller then records
                // CANCELLED_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long fileAge = currentMillis - storage.timestamp;
                    // Use expiration if > 0.
                    if ((inExpiryMillis > 0) && ((fileAge < 0) ||  (fileAge > inExpiryMillis))) {
                        setStatus(STALE);
                    } else {
                        result = storage.toPlaylist(this);
                        setStatus(FRESH);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return result;
    } //end method

    /**
     * A null playlist or a null or empty key skips the write and ends as ERROR_SAVING with an
     * error broadcast; a successful write ends as SAVED and broadcasts the key.
     */
    private void savePlaylist(Playlist setToSave, String key) {
        if ((setToSave != null) && (key != null) && (!"".equals(key))) {
            setStatus(SAVING);
            this.storage = new Playlist.PlaylistLoader(setToSave);
            if (storage == null) {
                return;
            }
            try {
                storage.write(this, key);
                setStatus(SAVED);
                //Broadcast a notice.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, key);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //If we are here, there was a problem.
        setStatus(ERROR_SAVING);
        broadcastError(key, null);
    }

    /**
     * commit writes synchronously on the worker thread, so the new status is on disk before the
     * next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefEditor = sharedPrefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREF_STATUS, newStatus.name()).commit();
            }
        }
    }

    /**
     * Takes the status from the field, so setStatus must be called before this method for the
     * broadcast to carry the right status.
     */
    private void broadcastError(String key, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (key != null) {
            broadcast.putExtra(EXTRA_FILENAME, key);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null Intent carries no action, so there is nothing to do.
        if (intent == null) {
            return;
        }
        final String allActions = intent.getAction();
        if (ACTION_LOAD.equals(allActions)) {
            setStatus(LOADING);
            // Extract additional values from the Intent.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long expiry = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                    DEFAULT_MAX_AGE_MILLISECS);
            // Rejects a missing or empty filename before any loader is created.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                //Load the specified playlist from file.
                final Playlist result = loadPlaylist(filename, expiry);
                // Reports the load as cancelled if the cancel flag is set or either task was
                // cancelled, even when loadPlaylist returned a result.
                if (!(cancelled)
                        && ((storage == null) || (!storage.isCancelled()))
                        && ((expander == null) || (!expander.isCancelled()))) {
                    if (result != null) {
                        //Send notice.
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        //Broadcast a notification that the playlist was NOT loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason the load produced nothing, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } //end if result valid
                } else {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } //end if/else loading status
            } //end if/else check filename
        } else if (ACTION_EXPAND.equals(allActions)) {
            //Create and run a playlist expander.
            setStatus(EXPANDING);
            // Expansion works on the current playlist, so a successful load or earlier expansion
            // must come first; without one the branch ends as ERROR_EXPANDING with neither a key
            // nor an id.
            Playlist source = currentPlaylist;
            if (source != null) {
                String playlistId = source.id;
                // Each of the four extras must name a string-array resource; the default of 0 is
                // not a valid resource id, and getStringArray throws Resources.NotFoundException
                // for it.
                final int filesArray = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArray = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArray = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename still passes this test, but savePlaylist then rejects the
                // null key and reports ERROR_SAVING.
                boolean saveAfterExpanding = ((!"".equals(saveFilename))
                        && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                //Expand the source.
                final Playlist result;
                // A cancel that arrived earlier makes this Intent report CANCELLED_EXPANDING and
                // return before any expander is created.
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    result = null;
                    return;
                } else if (source != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Kept in a field so a cancel request can reach the expander while it
                        // runs.
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesArray);
                            final String[] titles = res.getStringArray(titlesArray);
                            final String[] descriptions = res.getStringArray(descriptionsArray);
                            final String[] types = res.getStringArray(trackTypesResId);
                            //Ensure the expanded playlist keeps the same information as the source.
                            expander.description = source.description;
                            expander.author = source.author;
                            expander.imageUrl = source.imageUrl;
                            expander.copyright = source.copyright;
                            result = expander.expand(files, titles, descriptions, types).build();
                        } else {
                            result = null;
                        }
                    } else {
                        result = null;
                    }
                } else {
                    result = null;
                }
                // Cancellation is checked before the result, so a playlist built by a cancelled
                // expander is discarded.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    setStatus(EXPANDED);
                    //Send broadcast.
                    if (result != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the current playlist, so a later SAVE Intent writes the
                        // expanded version.
                        currentPlaylist = result;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        sendBroadcast(broadcast);
                    } //end if valid
                    //Save the playlist.
                    if (saveAfterExpanding) {
                        // Runs only after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(result, saveFilename);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } //end if result created
            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
            } //end if source valid
        } else if (ACTION_SAVE.equals(allActions)) {
            setStatus(SAVING);
            //Extract additional values from the Intent.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(allActions)) { //Handled in onStartCommand.
        } //end if/else actions
    } //end method

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the Intent is queued, so it can reach a job already
        // running on the worker. The cancelled flag is never cleared in this instance, so later
        // LOAD and EXPAND Intents handled by it also report as cancelled.
        boolean cancel = ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())));
        if (cancel) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels any loader or expander still
            // running or pending.
            stopSelf();
        }
        // The cancel Intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    } //end method

} //end class
