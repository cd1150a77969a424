/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL actions. Each step records its progress as a PlaylistStatus, both in a
 * field and in private shared preferences under "STATUS", so other components can poll it through
 * readStatus and the is... helpers. Outcomes go out as broadcasts (loaded, not loaded, expanded,
 * saved or error) carrying filename, status or playlist id extras. The static currentPlaylist
 * hands data between steps: a successful LOAD fills it, EXPAND reads and replaces it, and SAVE
 * writes it out, so EXPAND and SAVE need it set first by LOAD, EXPAND or setPlaylist. CANCEL is
 * caught in onStartCommand on the calling thread, where it flags the running loader or expander
 * and stops the service.
 */
package com.mivorio.dev540217.app741831;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio260912_PlaylistManager extends IntentService {

    /**
     * Set to true only in onStartCommand on the main thread and read by the worker in
     * onHandleIntent; volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy, which run on the main
     * thread, can cancel an expansion running in onHandleIntent.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds whichever loader was created last, for a load or for a save; onStartCommand and
     * onDestroy mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status;

    /**
     * Static, so it outlives each service instance and is shared with callers in the same process;
     * it is held only in memory and is not written to preferences.
     */
    private static Playlist currentPlaylist = null;

    public Audio260912_PlaylistManager() {
        super("Audio260912_PlaylistManager");
        
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null until a LOAD or EXPAND succeeds or setPlaylist is called.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null when the load is cancelled, fails, finds no file, hits an I/O error or the
     * saved copy is stale. On cancel the status set by the caller is left as it is; a failure
     * ends in ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the file's age is measured from when the
                // load began.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // a cancel is reported by the caller; a failure is an error
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {

                    // check the age of the saved playlist against the
                    // maximum age
                    final long expansionAge = now - loader.timestamp;
                    // A maxAge of zero or less turns the check off, and a negative age (saved
                    // timestamp later than now) counts as stale. Example: maxAge 86400000 and a
                    // file saved 90000000 ms ago give an age above the limit, so the status
                    // becomes STALE and null is returned.
                    if ((maxAgeMillisecs > 0) && ((expansionAge < 0) || (expansionAge > maxAgeMillisecs))) {
                        // if the expansion is stale, don't return it to the
                        // client
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // if the expansion is fresh, return it to the client
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, possibly in another instance, so callers can check
     * progress without a running service; it returns UNKNOWN when nothing was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctw) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = ctw.getSharedPreferences("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            final String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored text has to be a PlaylistStatus constant name, which is what setStatus
            // writes; Enum.valueOf throws IllegalArgumentException for any other text.
            status = PlaylistStatus.valueOf(statusText);
        }
        
        return status;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    } 
    
    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING; on
     * success the early return keeps the error tail below from running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this writer; it leaves the writer alone
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
                // Receivers get the filename back, so they can match the broadcast to the save
                // they asked for.
                sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                // An I/O error falls through to ERROR_SAVING and an error broadcast that carries
                // the filename.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first, then persists the name with commit, which writes synchronously, so a
     * readStatus call right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", stat.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so each caller calls setStatus with the
     * failing state before calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper ctw) {
        PlaylistStatus status = readStatus(ctw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Each helper reads the persisted status, not the field, so it reflects the most recent
     * setStatus call even from another instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctw) {
        PlaylistStatus status = readStatus(ctw);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctw) {
        PlaylistStatus status = readStatus(ctw);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    /**
     * While a save is in progress the loader is left alone so the write can finish; otherwise a
     * running or pending loader is marked CANCELLED. A running or pending expander is always
     * cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, which handles queued intents one at a time in
     * arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load action
            if ("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.action.LOAD".equals(action)) {
                // set the loading status
                setStatus(PlaylistStatus.LOADING);

                // get the filename from the intent
                String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");

                // Defaults to 86400000 ms, that is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                           86400000L);

                Playlist playlist = null;
                // A missing or empty filename skips loading and goes straight to ERROR_LOADING
                // with an error broadcast.
                if ((filename != null) && (!"".equals(filename))) {
                    // load the playlist
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // if the service was cancelled from the outside during
                    // loading, set the cancelled status
                    if (cancelled ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled()))
                       ) {
                        // A cancel takes priority over any result, whether it was flagged on the
                        // service or seen on the loader or expander, so even a successfully loaded
                        // playlist is discarded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent completed = new Intent();
                            completed.setAction("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            completed.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced only on success and before the
                            // broadcast, so receivers calling getPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            
                            completed.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(completed);
                        }
                    } else {
                        // STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent completed = new Intent();
                        completed.setAction("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        completed.addCategory(Intent.CATEGORY_DEFAULT);
                        completed.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS",
                                           status.name());
                        completed.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(completed);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.action.EXPAND".equals(action)) {
                // set the expanding status
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Works on whatever the last LOAD, EXPAND or setPlaylist left in the static field;
                // if that is null, EXPAND ends in ERROR_EXPANDING with no playlist id.
                Playlist unexpanded = currentPlaylist;
                if (unexpanded != null) {
                    String playlistId = unexpanded.id;
                    // get the Android resource IDs from the intent
                    int filesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                    
                    boolean saveAfterExpanding = false;
                    // A null filename still reads the flag, and savePlaylist then reports
                    // ERROR_SAVING; only an empty filename forces the flag to false.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // if the expansion has been cancelled from the outside
                    // while it was starting up, set the cancelled status
                    if (cancelled) {
                        // A cancel that arrived before the expander was created ends the intent
                        // here, with no expansion.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null) {

                        // get the app resources
                        Resources res = getResources();
                        if (res != null) {
                            // create the playlist expander and run it
                            expander = new Playlist.PlaylistExpander(unexpanded.id,
                                                                     unexpanded.title);
                            if (expander != null) {
                                // All four arrays are fetched before the metadata is copied and
                                // expand runs, so a bad resource id fails before any work is done.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                // the expander inherits the metadata of
                                // the unexpanded playlist
                                expander.description = unexpanded.description;
                                expander.author = unexpanded.author;
                                expander.imageUrl = unexpanded.imageUrl;
                                expander.copyright = unexpanded.copyright;
                                // synchronously expand the playlist and get the
                                // expanded version
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // if the service was cancelled from the outside during
                    // expansion, set the cancelled status
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is set and broadcast before any save, so receivers get
                        // PLAYLIST_EXPANDED before the status moves on to SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent completed = new Intent();
                            completed.setAction("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            completed.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            
                            completed.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(completed);
                        }
                        
                        // The save uses the freshly expanded playlist, which is also now
                        // currentPlaylist.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                        
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.action.SAVE".equals(action)) {
                // set the saving status
                setStatus(PlaylistStatus.SAVING);

                // get the filename from the intent
                String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                
                // Saves whatever currentPlaylist holds; if nothing has been loaded or set,
                // savePlaylist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if ("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        boolean cancel = false;
        if ((intent != null) && 
            ("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancel = true;
        }

        if (cancel) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            
            // stopSelf is called before the intent is handed to super, which still queues it;
            // onHandleIntent then takes no action for CANCEL.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
