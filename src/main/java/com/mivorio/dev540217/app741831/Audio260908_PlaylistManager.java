/*
 * IntentService that loads, expands and saves a process-wide playlist, one request at a time on
 * its worker thread, and reports each outcome by broadcast. LOAD reads a file and, if it is fresh
 * enough, makes it currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus four
 * string-array resources and can then save it, and SAVE writes currentPlaylist to a file. Each
 * step records a PlaylistStatus both in the status field and in private SharedPreferences, which
 * the static isExpanding, isLoadingOrExpanding and isSavingOrExpanding checks read. A CANCEL
 * intent is acted on in onStartCommand on the main thread, which flags the volatile fields the
 * worker checks.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio260908_PlaylistManager extends IntentService {
    /**
     * Request actions. CANCEL is acted on in onStartCommand, and in onHandleIntent it matches no
     * working branch.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.action.SAVE";

    /**
     * Outcome broadcasts, each an implicit intent with the DEFAULT category. ERROR carries
     * EXTRA_STATUS and whichever of filename or playlist id is known.
     */
    private static final String ACTION_ERROR = "com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a prefix that differs from the actions', so senders and receivers must use
     * these exact strings.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Shared with other components through getPlaylist and setPlaylist. LOAD and a successful
     * EXPAND replace it, and SAVE writes it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so after a CANCEL every later LOAD, and every later EXPAND with a
     * current playlist, in this service instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Mirror of the last value given to setStatus. The broadcasts read it, so setStatus must run
     * before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio260908_PlaylistManager() {
        super("Audio260908_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. For a cancelled
     * read the status is not changed here and stays LOADING; a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before reading so a CANCEL or onDestroy can mark this loader
        // cancelled while read runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Time is taken before the read, so a slow read does not add to the measured age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
                    // Example: with a max age of 86400000 ms (24 hours) and a timestamp 25 hours
                    // old, age is 90000000 ms, above the limit, so the status becomes STALE and
                    // null is returned. A timestamp in the future gives a negative age and also
                    // counts as stale. A maxAgeMillis of zero or less turns the check off.
                    long age = currentTimeMillis - playlistFile.timestamp;
                    if ((maxAgeMillis > 0
                    && (age < 0
                    || age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iOException) {
                iOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Uses the same file and key that setStatus writes. With no stored value the result is
        // UNKNOWN, and valueOf throws IllegalArgumentException if the stored string names no
        // PlaylistStatus.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev540217.app741831.Audio260908.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename fails at once with ERROR_SAVING and an ERROR broadcast
        // whose filename may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING also stops onDestroy from cancelling the loader during the write.
        setStatus(PlaylistStatus.SAVING);
        // The loader built from the playlist does the write and replaces any load loader in the
        // field.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.write(this, filename);
                // SAVED is recorded, and PLAYLIST_SAVED sent with the filename, only after write
                // returns without an exception.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            } catch (IOException iOException) {
                iOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // commit writes synchronously, so readStatus sees the new value once this returns. A null
        // preferences object or editor skips persisting, but the field is still updated.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app741831.Audio260908.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // The status field is read here, so each caller sets its failure status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * This and the two checks below read the persisted status rather than the field, so any
     * component holding a ContextWrapper can call them.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unless a save is running, a loader that is pending or running is marked cancelled, so a
        // read cut short by teardown ends as cancelled.
        if (!(status == PlaylistStatus.SAVING || playlistFile == null || (!playlistFile.isPending() && !playlistFile.isRunning()))) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // An expansion in progress is cancelled the same way.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            String filename;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is 86400000 ms, which is 24 hours.
                long longExtra = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends the request with ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, longExtra);
                // Cancellation takes precedence over a loaded playlist, and currentPlaylist then
                // stays unchanged. A cancelled expander left from an earlier EXPAND also counts.
                if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_LOADED);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intent2);
                    }
                } else {
                    // Carries the reason as a status: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // after a cancelled read.
                    Intent intent3 = new Intent();
                    intent3.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra(EXTRA_STATUS, status.name());
                    intent3.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent3);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId;
                // EXPANDING is persisted first, so isExpanding and both combined checks report it
                // for the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expanded;
                    playlistId = playlist.id;
                    // Each resource-id extra defaults to 0, so callers must supply all four
                    // arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is true and the filename is not empty. A
                    // null filename with the flag set still gives true, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? false : true;
                    // A CANCEL that arrived earlier stops the request before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                        return;
                    } else if (playlist != null) {
                        Playlist built;
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so CANCEL
                            // and onDestroy can call its cancel.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The metadata is copied so the expanded playlist keeps it. Id and
                                // title go through the constructor.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.copyright = playlist.copyright;
                                built = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                built = null;
                            }
                        } else {
                            built = null;
                        }
                        expanded = built;
                    } else {
                        expanded = null;
                    }
                    // A cancel during expansion takes precedence even when build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent intent4 = new Intent();
                            intent4.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent4.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before the broadcast, which carries the
                            // expanded playlist's id.
                            currentPlaylist = expanded;
                            intent4.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(intent4);
                        }
                        // With saving, the status moves through EXPANDED, SAVING, then SAVED or
                        // ERROR_SAVING, and PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Reached only when there is no current playlist, so the error broadcast has
                // neither a playlist id nor a filename.
                playlistId = null;
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE uses whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // CANCEL needs no step on the worker thread, because onStartCommand has already
                // acted on it.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // onStartCommand runs on the main thread when the intent arrives, before the worker
        // reaches it, so a CANCEL takes effect while an earlier request is still running.
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to super like any other.
        return super.onStartCommand(intent, i, i2);
    }
}
