/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast that carries a filename, a
 * playlist id or a status name. Results pass between actions through the static currentPlaylist: a
 * successful load or expand replaces it, expand reads it as input, and save writes it out, so an
 * expand or save needs an earlier load or setCurrentPlaylist call. Every status change is also
 * written to shared preferences so other components can poll it through the static getStatus
 * helpers. A CANCEL intent is handled in onStartCommand on the main thread, which sets a flag and
 * cancels the running loader or expander; the worker checks these once its step returns.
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

/**
 * Service that loads, expands and saves playlists and broadcasts the results.
 * The current status is kept in the shared preferences.
 */
public class Audio260928_PlaylistManager extends IntentService
{
    /*
     * Public class constants
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.action.LOAD";
    public static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.action.EXPAND";
    public static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.action.SAVE";
    public static final String ACTION_PLAYLIST_MANAGER_CANCEL = "com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.action.CANCEL";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in an int, so the int arithmetic does not
     * overflow before it is widened to long.
     */
    public static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; // Expire after 24 hours

    /**
     * Name of the private preferences file. Its single key "STATUS" holds a PlaylistStatus
     * constant name that setStatus writes and getStatus reads.
     */
    private static final String PREFS_NAME = "com.mivorio.dev540217.app741831.Audio260928.PlaylistManager";

    
    /*
     * Key class variables
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The fields loader, expander and cancelled are volatile because onStartCommand and onDestroy
     * touch them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance within the process and is shared with
     * callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    /*
     * Public interface methods
     */
    /* getCurrentPlaylist()
     * 
     * Return a reference to the static object that holds the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* getStatus()
     * 
     * Returns the status of the service as stored in the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value rather than the instance field, so it works without a running
        // service. It returns UNKNOWN when the key is absent.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // Enum valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /* isExpanding()
     * 
     * Returns true if the service status indicates it is currently expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* isLoading()
     * 
     * Returns true if the service status indicates it is currently loading or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and as saving in isSaving, so a caller polling either
        // check sees an expand in progress.
        PlaylistStatus stat = getStatus(context);
        return (stat == PlaylistStatus.LOADING
                || stat == PlaylistStatus.EXPANDING);
    }

    /* isSaving()
     * 
     * Returns true if the service status indicates it is currently saving or expanding. 
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        return (stat == PlaylistStatus.SAVING
                || stat == PlaylistStatus.EXPANDING);
    }

    /* setCurrentPlaylist()
     * 
     * Sets the current playlist to be retrieved.
     */
    static void setCurrentPlaylist(Playlist _pl) {
        currentPlaylist = _pl;
    }


    /*
     * Public constructor
     */
    public Audio260928_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audio260928_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel a running loader unless saving, and any running expander
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isPending()
                            || loader.isRunning())) {
                // A pending or running read is cancelled by setting its state field directly.
                // loadPlaylist then sees isCancelled() and returns null.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isRunning()
                        || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Inherited method from IntentService class
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so load, expand
        // and save never overlap each other.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                Playlist pl = null;
                // A null filename produces an error broadcast with no filename extra. An empty
                // filename is sent back as "".
                if (filename == null || "".equals(filename) == true) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    pl = loadPlaylist(filename, maxAgeMillisecs);
                    // Check if we were asked to cancel before broadcasting results
                    if (cancelled == true
                            || (loader != null
                            && loader.isCancelled()) == true
                            || (expander != null
                            && expander.isCancelled() == true)) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            // If we have a playlist, broadcast that it has been loaded
                            if (pl != null) {
                                Intent plLoadedIntent = new Intent();
                                plLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                plLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so a receiver
                                // that calls getCurrentPlaylist sees the new playlist. The intent
                                // itself carries only the filename.
                                currentPlaylist = pl;
                                plLoadedIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                                sendBroadcast(plLoadedIntent);
                             }
                        } else {
                            // If no playlist, broadcast that this did not occur and return status
                            Intent plNotLoadedIntent = new Intent();
                            plNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            plNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            plNotLoadedIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
                            plNotLoadedIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                            sendBroadcast(plNotLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand takes its input from the static playlist. When that is null, status
                // becomes ERROR_EXPANDING and the error broadcast has no playlist id, because
                // _unexpandedId is still null.
                Playlist _unexpandedPl = currentPlaylist;
                Playlist _expandedPl = null;
                String _unexpandedId = null;
                if (_unexpandedPl != null) {
                    _unexpandedId = _unexpandedPl.id;
                    // Each resource id defaults to 0, which is not a valid resource id.
                    // getStringArray would then throw Resources.NotFoundException, so callers must
                    // supply all four ids.
                    final int files_id = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
                    final int titles_id = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
                    final int desc_id = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
                    final int types_id = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                    // An empty filename turns saving off here. A null filename gets past this
                    // check, and savePlaylist then rejects it with ERROR_SAVING and an error
                    // broadcast that has neither filename nor id.
                    final boolean saveAfterExpanding = "".equals(filename) == false
                            && intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);
                    // The flag is checked only before expansion starts. A cancel that arrives
                    // during expand is caught through expander.isCancelled() below.
                    if (cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        _expandedPl = null;
                        broadcastError(null, _unexpandedPl.id);
                        return;
                    } else if (_unexpandedPl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(_unexpandedPl.id, _unexpandedPl.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(files_id);
                                final String[] titles = res.getStringArray(titles_id);
                                final String[] descriptions = res.getStringArray(desc_id);
                                final String[] trackTypes = res.getStringArray(types_id);
                                expander.description = _unexpandedPl.description;
                                expander.author = _unexpandedPl.author;
                                expander.imageUrl = _unexpandedPl.imageUrl;
                                expander.copyright = _unexpandedPl.copyright;
                                // The four resource arrays are passed side by side to expand, and
                                // build() produces the new Playlist.
                                _expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over a playlist that was already built, and that
                    // built playlist is thrown away.
                    if (expander != null
                            && expander.isCancelled() == true) {
                        // Cancelled playlist expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, _unexpandedPl.id);
                    } else {
                        if (_expandedPl != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notify that expanding was successful
                            if (_expandedPl != null) {
                                Intent plExpandedIntent = new Intent();
                                plExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                plExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the unexpanded one before the
                                // broadcast, which carries only the playlist id.
                                currentPlaylist = _expandedPl;
                                plExpandedIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, _expandedPl.id);
                                sendBroadcast(plExpandedIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so the status moves on
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with
                            // its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(_expandedPl, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, _unexpandedPl.id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, _unexpandedId);
                }
            } else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. When currentPlaylist is null or the
                // filename is empty, it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /*
     * Inherited method from Service class
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once while the worker may still be busy. stopSelf also leads to onDestroy,
        // which repeats the cancellation.
        if (intent != null
                && ACTION_PLAYLIST_MANAGER_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The super call queues the intent for onHandleIntent, which IntentService needs for every
        // action, including CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }


    /*
     * Private methods
     */
    /* loadPlaylist()
     * Loads a playlist from the filename provided. Returns the playlist object that was loaded.
     * maxage is the time in milliseconds since the updated timestamp, after which time the
     * playlist is considered stale. Returns null if the playlist has not been loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxage) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so a slow read cannot push the computed age
                // past maxage.
                Long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled read returns null and leaves the status at LOADING. The caller sees
                // loader.isCancelled() and sets CANCELLED_LOADING itself.
                if ((loader.isCancelled() == true)
                        || (loader.hasFailed() == true)) {
                    // Deal with any cancelled or error during loading
                    pl = null;
                    if (loader.hasFailed() == true) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    Long loaded = loader.timestamp;
                    Long age = now - loaded;
                    // A maxage of 0 or less turns off both the stale and the future-timestamp
                    // checks. For example, with the default maxage of 86,400,000 and a timestamp
                    // 90,000,000 ms before now, age exceeds maxage and the status is STALE. A
                    // timestamp 5,000 ms in the future gives age -5,000, which is also STALE.
                    if (maxage > 0
                            && (age < 0
                                    || age > maxage)) {
                        // Consider the playlist a stale or in the future and return null
                        pl = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Otherwise attempt to return the playlist
                        pl = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException _fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException _ioe) {
                _ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /* savePlaylist()
     * Saves the given playlist to filename provided. Sets a status and broadcasts result 
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        if (pl != null && filename != null && "".equals(filename) == false) {
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces the loader field. Together with the SAVING status this makes
            // onDestroy leave it alone.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Notify that playlist has been saved
                Intent plSavedIntent = new Intent();
                plSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                plSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                plSavedIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                sendBroadcast(plSavedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /* setStatus()
     * Sets the current status of the playlist manager service
     */
    private void setStatus(final PlaylistStatus s) {
        // The instance field feeds the status extra in broadcasts, while the preference feeds the
        // static getStatus queries from other components.
        status = s;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", s.name());
                // commit writes synchronously on the worker thread, so getStatus already returns
                // the new value when the broadcast that follows is received.
                edit.commit();
            }
        }
    }

    /* broadcastError()
     * Broadcast an error status together with filename and playlist id of the playlist.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent plManErrorIntent = new Intent();
        plManErrorIntent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
        plManErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers call setStatus before broadcastError, as
        // every call in this class does.
        plManErrorIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
        // A null filename or id is left out of the intent instead of being sent as a null extra.
        if (filename != null) {
            plManErrorIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        }
        if (playlistId != null) {
            plManErrorIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(plManErrorIntent);
    }
}
