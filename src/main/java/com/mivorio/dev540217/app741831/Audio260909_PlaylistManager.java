/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A LOAD reads a file through a PlaylistLoader and keeps
 * the result only if it is recent enough. An EXPAND rebuilds the in-memory playlist from four
 * string-array resources and can chain into a save, and a SAVE writes the in-memory playlist.
 * Results go into the static currentPlaylist, and each status change is kept both in a field and
 * in private shared preferences, which the static readStatus helpers read. CANCEL is handled on
 * the main thread in onStartCommand, which flags the loader and expander that the worker thread is
 * using.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio260909_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by a CANCEL request and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so later LOAD and EXPAND requests on the same instance also
     * report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader created last, either for reading in loadPlaylist or for writing in
     * savePlaylist, so that onStartCommand and onDestroy can mark it cancelled from another
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it for their STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared with the rest of the process through the static accessors; it is replaced only by a
     * successful load or expansion, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio260909_PlaylistManager() {
        super("Audio260909_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the parsed playlist only when the read neither failed nor was cancelled and the data
     * is fresh enough. Otherwise it returns null and leaves the reason in status. The clock is
     * sampled before the read, so time spent reading does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if(playlistStore != null) {
            try {
                long currentTime = System.currentTimeMillis();
                playlistStore.read(this, filename);
                // A cancelled load leaves the status unchanged, still LOADING from the caller; a
                // failed one sets ERROR_LOADING.
                if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // With the default limit of 86,400,000 ms, a timestamp 2 hours old gives
                    // dataAge 7,200,000, which is within the limit, so FRESH. A timestamp later
                    // than now gives a negative age and STALE. A limit of 0 or less accepts any
                    // age.
                    long dataAge = currentTime - playlistStore.timestamp;
                    if(maxAgeMillisecs <= 0 || (dataAge >= 0 && dataAge <= maxAgeMillisecs)) {
                        loadedPlaylist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so any component can check progress without a
     * reference to the service, and gets UNKNOWN when nothing is stored. The preferences name must
     * match the one in setStatus. A stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            if(sharedPrefs.contains("STATUS")) {
                currentStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return currentStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the request the worker thread is running now instead of waiting behind it.
        if(intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(playlistStore != null) {
                    // The current loader may be reading or writing; either way it is marked
                    // cancelled here.
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is left alone, so a save in progress is not
        // marked cancelled; a pending or running read is.
        if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each LOAD sends exactly one broadcast: ERROR on cancellation or an empty filename,
            // PLAYLIST_LOADED on success, or PLAYLIST_NOT_LOADED with the status otherwise.
            if ("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the default limit is 86,400,000 ms, which is 24
                // hours.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so it wins even if a playlist was loaded.
                    if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(loadedPlaylist != null) {
                        if(loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before broadcasting, so receivers that call
                            // getCurrentPlaylist get the new one.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why loading failed: NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on the playlist held in memory, so a load must have succeeded,
                // or setCurrentPlaylist must have been called, beforehand. Without one, the result
                // is ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = getCurrentPlaylist();
                if(originalPlaylist != null) {
                    Playlist expandedPlaylist;
                    String originalPlaylistId = originalPlaylist.id;
                    // Each array id is 0 when its extra is missing, and getStringArray cannot
                    // resolve 0, so it throws Resources.NotFoundException. Callers must supply all
                    // four ids.
                    int filesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                    // Saving is skipped for an empty filename, and the save flag defaults to
                    // false.
                    boolean savePlaylist = !"".equals(playlistFilename) && intent.getBooleanExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before expansion began returns early with
                    // CANCELLED_EXPANDING.
                    if(cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if(originalPlaylist != null) {
                        Resources resources = getResources();
                        if(resources != null) {

                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if(playlistExpander != null) {
                                String[] entryFiles = resources.getStringArray(filesResId);
                                String[] entryTitles = resources.getStringArray(titlesResId);
                                String[] entryDescriptions = resources.getStringArray(descriptionsResId);
                                String[] entryTrackTypes = resources.getStringArray(trackTypesResId);
                                // The remaining metadata is copied from the original so the
                                // expanded playlist keeps it; id and title go through the
                                // constructor.
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.author = originalPlaylist.author;
                                playlistExpander.imageUrl = originalPlaylist.imageUrl;
                                playlistExpander.copyright = originalPlaylist.copyright;
                                expandedPlaylist = playlistExpander.expand(entryFiles, entryTitles, entryDescriptions, entryTrackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // A cancel during expansion takes precedence over any playlist that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, as in LOAD, so receivers see the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Chains straight into a save, so the status moves from EXPANDED to SAVING
                        // to SAVED or ERROR_SAVING, and receivers get PLAYLIST_EXPANDED before the
                        // save outcome.
                        if(savePlaylist) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is currently held; a null playlist or an empty filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Writes through a new loader built from the playlist and replaces playlistStore, so
     * onStartCommand and onDestroy see the writer. Success returns early after PLAYLIST_SAVED. A
     * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and
     * an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if(playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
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
     * The field is set first so broadcasts built right afterwards carry the new status. commit
     * writes synchronously on the calling thread, so a readStatus call made after this returns
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status. The filename is added for load and save errors and the playlist
     * id for expand errors; null values are left out.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            errorIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
        }
        if(currentPlaylistId != null) {
            errorIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These helpers read the persisted status, so they report the last recorded step, and nothing
     * here resets it when the service ends.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus currentStatus = readStatus(ctx);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus currentStatus = readStatus(ctx);
        // EXPANDING also counts as loading.
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus currentStatus = readStatus(ctx);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }
}
