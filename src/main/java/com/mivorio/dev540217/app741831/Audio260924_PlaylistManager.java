/*
 * A background service that loads, expands and saves one playlist, which it keeps in a static
 * field shared with the rest of the process. onHandleIntent takes the queued intents one at a time
 * on a worker thread. LOAD reads a file through Playlist.PlaylistLoader and checks its age. EXPAND
 * builds a new playlist from the current one plus four string-array resources through
 * Playlist.PlaylistExpander, and can save it afterwards. SAVE writes the current playlist. Each
 * step records a status in a field and in private shared preferences, where the static helpers
 * read it; outcomes go out as broadcasts, and CANCEL arrives early through onStartCommand on the
 * main thread.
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

public class Audio260924_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns it while onDestroy and onStartCommand read it on
     * the main thread; it holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; checked after a load and before an expand starts.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. onDestroy reads it to leave a save alone, and
     * the broadcasts copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced only after a successful load or expand; EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads what setStatus wrote, so any component with a context in this app can poll progress.
     * It returns UNKNOWN until a status has been stored; a stored name that matches no constant
     * makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True while a load or an expand is recorded as in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        boolean result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * True while a save or an expand is recorded as in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        boolean result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        boolean result = (status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * The system needs a no-argument constructor to create the service; the name given to super
     * names its worker thread.
     */
    public Audio260924_PlaylistManager() {
        super("Audio260924_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // unless we are saving, signal a running loader to cancel
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Sets the loader's state field directly, which is the same signal the CANCEL path
            // uses.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // if we are expanding then signal it to cancel
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can reach a load or expand
     * that is already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if ("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.action.CANCEL".equals(action)) {
                    cancelled = true;
                    if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                    }
                    if (expander != null) {
                        expander.cancel();
                    }
                    // Stopping the service also triggers onDestroy, which sends the same cancel
                    // signals again.
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still queued by super, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. If the load
     * is cancelled, the status stays LOADING; a failed load sets ERROR_LOADING. A maxlife of zero or
     * less turns off the age check.
     */
    private Playlist loadPlaylist(String filename, long maxlife) {
        Playlist playlist = null;
        // Stored in the field before reading so that onDestroy or CANCEL can signal this loader
        // while read is still running.
        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                long curlife = maxlife;

                // The clock is read before the file, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if( !loader.isCancelled() && !loader.hasFailed() ) {
                    long age = now - loader.timestamp;
                    // With the default maxlife of 86400000 and a file written two hours ago, age
                    // is 7200000, which gives FRESH. A timestamp in the future makes age negative,
                    // which gives STALE unless maxlife is zero or less.
                    if( curlife <= 0 || (age >= 0 && age <= curlife)) {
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

    private void savePlaylist(Playlist playlist,String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is replaced, so an onDestroy arriving mid-write sees
            // SAVING and does not cancel it.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if( loader != null ) {
                try {
                    loader.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A null playlist, a null or empty filename, and an IOException all end here as
        // ERROR_SAVING plus an error broadcast carrying whatever filename was given.
        if (ok == true) {
            Intent broadcastPlaylistSaved = new Intent();
            broadcastPlaylistSaved.setAction("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastPlaylistSaved.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastPlaylistSaved);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // write it to preferences so other activities can consult it
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously; every caller runs on the worker thread, so the main
                // thread is not blocked.
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the kind of failure from the STATUS extra, so callers must set the status
     * before calling this. The filename and ID extras are added only when they are non-null.
     */
    private void broadcastError(String filename,String playlistID) {
        Intent broadcastError = new Intent();
        broadcastError.setAction("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.broadcast.ERROR");
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastError.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcastError.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcastError);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.action.LOAD".equals(action)) { // load
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long max_age = intent.getLongExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, max_age);
                    // Cancellation is checked before the result, because a cancelled load leaves
                    // the status at LOADING and returns null.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (playlist != null) {
                            Intent broadcastPlaylistLoaded = new Intent();
                            broadcastPlaylistLoaded.setAction("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so a
                            // receiver calling getPlaylist already gets the new one.
                            Audio260924_PlaylistManager.setPlaylist(playlist);
                            broadcastPlaylistLoaded.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastPlaylistLoaded);
                        }
                    } else {
                        Intent broadcastPlaylistNotLoaded = new Intent();
                        broadcastPlaylistNotLoaded.setAction("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastPlaylistNotLoaded.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
                        broadcastPlaylistNotLoaded.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastPlaylistNotLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.action.EXPAND".equals(action)) { // expand
                Playlist expanded = null;
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // these are the IDs of the apps resources array containing values for the playlist
                    final String playlistID = playlist.id;
                    // Each of the four IDs must name a string-array resource; the default of 0
                    // names none.
                    final int filesResID        = intent.getIntExtra( "com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID       = intent.getIntExtra( "com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra( "com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra( "com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // An empty filename never saves. A null filename still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) { // if filename is not empty then save after expanding when asked to
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // if cancel signaled before hitting this then don't expand
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the source's id and title; the metadata
                            // copied below carries over the remaining descriptive fields.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title); // use these values for the expanded playlist
                            if (expander != null) {
                                // flat values from resource IDs
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.copyright = playlist.copyright;

                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel signalled during expansion takes precedence over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcastPlaylistLoaded = new Intent();
                            broadcastPlaylistLoaded.setAction("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is updated before the broadcast, for the same
                            // reason as on load.
                            Audio260924_PlaylistManager.setPlaylist(expanded);
                            broadcastPlaylistLoaded.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcastPlaylistLoaded);
                        }

                        // Saving comes after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.action.SAVE".equals(action)) { // save
                // savePlaylist sets SAVING again only for valid input. A null current playlist or
                // a missing filename turns this status into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
