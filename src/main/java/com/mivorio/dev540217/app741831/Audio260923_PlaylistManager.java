/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast: loaded, not loaded, expanded, saved or error. The
 * resulting playlist is kept in the static currentPlaylist, which receivers read through
 * getPlaylist once a broadcast arrives. EXPAND and SAVE act on whatever currentPlaylist already
 * holds, so a load or setPlaylist has to come first. Every status change goes through setStatus,
 * which stores it both in the volatile field and in private SharedPreferences, so readStatus and
 * the isX helpers can see it from other components. CANCEL is intercepted in onStartCommand on the
 * main thread, which flags and cancels the live loader or expander; onHandleIntent checks those
 * flags once the work returns.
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

public class Audio260923_PlaylistManager extends IntentService {
    private static final String PREF_KEY_PLAYLIST_STATUS = "STATUS";
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand, and read by the LOAD and EXPAND handling.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Replaced by each load and each save, so onStartCommand and onDestroy always cancel whichever
     * loader is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the loaded or expanded playlist outlives this service instance and can be read
     * through getPlaylist.
     */
    private static Playlist currentPlaylist;


    public Audio260923_PlaylistManager() {
        super("Audio260923_PlaylistManager");
    }

    /**
     * Returns null until a load, an expand or setPlaylist has stored a playlist.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Stores a fresh loader in the loader field so a CANCEL can reach it. Returns a playlist only
     * when the read completes and is new enough; every other outcome returns null and leaves the
     * reason in status. A cancelled read sets no status here, so status stays LOADING until the
     * caller replaces it.
     */
    private Playlist loadFromFile(String filename, long maxage) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the age.
                long startTime = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = startTime - loader.timestamp;
                    // A maxage of zero or less turns off the age check; otherwise the age must lie
                    // between 0 and maxage. Example: with maxage 86400000 and a timestamp 3600000
                    // ms before startTime, age is 3600000 and the result is FRESH. A timestamp
                    // later than startTime gives a negative age and STALE.
                    if ((maxage <= 0) || (age >= 0 && age <= maxage)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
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

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load is marked cancelled only when status is not SAVING, because during a save the
        // loader field holds the writer of savePlaylist. The expander is cancelled whenever it is
        // running or pending.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns UNKNOWN when setStatus has never written the key; otherwise it parses the stored
     * enum name. The preferences file name must match the one used in setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_PLAYLIST_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked, so an empty filename still
                // goes from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms when the extra is absent.
                long maxage = intent.getLongExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Intent broadcastIntent;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadFromFile(filename, maxage);
                    // Cancellation is checked before the result, so a CANCEL that arrives during
                    // the read yields an ERROR broadcast with CANCELLED_LOADING even if a playlist
                    // was read.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Set before sending so receivers of PLAYLIST_LOADED get the new
                            // playlist from getPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Here the playlist is null, and the STATUS extra carries the reason set
                        // by loadFromFile: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once, so the playlist being expanded stays the same even if
                // setPlaylist is called meanwhile.
                Playlist currentPlaylist = Audio260923_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    // Captured so that error broadcasts name the playlist that was being expanded.
                    String playlistID = currentPlaylist.id;
                    // Each resource ID defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING to be true and a non-empty filename. A
                    // null filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Checked before any resource work; it returns early with the playlist ID in
                    // the error.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs, so onStartCommand or
                            // onDestroy can cancel it while it works.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander gets the current playlist's metadata along with the
                                // four string arrays read from the resource IDs in the intent.
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.copyright = currentPlaylist.copyright;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // As with LOAD, cancellation takes priority over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before sending, so receivers of PLAYLIST_EXPANDED read the
                            // expanded playlist from getPlaylist.
                            Audio260923_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first. Status then moves to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist, the error names neither a file nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // handled here rather than queued, so that running work can be stopped
            if ("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes through a new loader that wraps the playlist. On success it sets SAVED, broadcasts
     * PLAYLIST_SAVED and returns. A null playlist, a null or empty filename, or an IOException
     * falls through to ERROR_SAVING and an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy sees SAVING and leaves this write alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before the broadcast that follows
     * it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name, so callers set the error status first. The filename
     * and the ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING or EXPANDING, for example while the save that follows an expand is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Replaces the playlist that EXPAND and SAVE act on, and sends no broadcast.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
