/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file subject to an age
 * limit, expanding the in-memory playlist from four string-array resources, saving it to a file,
 * and cancelling. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static query helpers can read it from any ContextWrapper, even when no
 * instance is running. Outcomes are reported as broadcasts with CATEGORY_DEFAULT. The loaded or
 * expanded playlist sits in a static field, so EXPAND and SAVE act on whatever the last successful
 * LOAD or EXPAND left there. A CANCEL intent is acted on in onStartCommand on the main thread,
 * where it sets flags that the action running on the worker checks.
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

public class Audio260911_PlaylistManager extends IntentService
{
  	/**
  	 * Name of the preferences file that holds the persisted status; readStatus and updateStatus
  	 * must use the same name and the same STATUS key.
  	 */
  	public static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev540217.app741831.Audio260911.PlaylistManager";
  	public static final String STATUS = "STATUS";
  	
    private static final String EXTRA_BASE = "com.mivorio.dev540217.app741831.";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = EXTRA_BASE + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE + "PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RESOURCE_ID = EXTRA_BASE + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_BASE + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_BASE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_BASE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String BROADCAST_PLAYLIST_LOADED = EXTRA_BASE + "Audio260911.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = EXTRA_BASE + "Audio260911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = EXTRA_BASE + "Audio260911.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = EXTRA_BASE + "Audio260911.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = EXTRA_BASE + "Audio260911.PlaylistManager.broadcast.ERROR";
    
    public static final String ACTION_LOAD = EXTRA_BASE + "Audio260911.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = EXTRA_BASE + "Audio260911.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = EXTRA_BASE + "Audio260911.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = EXTRA_BASE + "Audio260911.PlaylistManager.action.CANCEL";
    
    /**
     * Last status set by this instance. broadcastError and the NOT_LOADED broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
     * thread while onHandleIntent uses them on the worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives a single service instance; getPlaylist and setPlaylist expose it to
     * other classes in the package.
     */
    private static Playlist currentPlaylist;
    
    public Audio260911_PlaylistManager()
    {
        super("Audio260911_PlaylistManager");
    }
    
    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Reads the persisted status rather than the field, so the answer reflects the last status
     * written by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when the key is absent. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS))
            return PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; the loader is cancelled only when the status is
        // not SAVING, while the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            // Attempt to cancel any long-running save or load operation.
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    { 
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A maxAge of zero or less turns off the age check in loadPlaylist; the default is
                // 24 × 60 × 60 × 1000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);    // Defaults to one day.

                // A null or empty filename skips the read and is reported as ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                
                    // The result is dropped if cancellation reached the flag, the loader, or an
                    // expander left over from an earlier EXPAND on this instance.
                    if ((!cancelled) && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio260911_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                currentPlaylist = playlist;    // Keep the active playlist in memory so it can be expanded later.
                                broadcastIntent.putExtra(Audio260911_PlaylistManager.EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // The status sent here is whatever loadPlaylist set, for example
                            // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when nothing was
                            // read.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio260911_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(Audio260911_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(Audio260911_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else 
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Status goes to EXPANDING before the null check, so the static helpers report
                // expanding even while a missing playlist is being rejected.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;    // The playlist to be expanded.
                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    // A missing extra yields id 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so senders must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it, so the
                    // sequence ends EXPANDED followed by ERROR_SAVING.
                    final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && (!"".equals(filename));
                    
                    Playlist expanded = null;
                    
                    // The flag is checked before any resources are read, so a cancel that has
                    // already arrived stops the expansion without doing that work.
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.copyright = playlist.copyright;
                                // expand consumes the four arrays, and build() on its result
                                // produces the new Playlist.
                                expanded = expander.expand(filenames, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel that arrives through onStartCommand during expand takes priority
                    // over any result that was built.
                    if ((expander != null) && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio260911_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Replacing the static playlist before saving means a later SAVE
                            // action also writes the expanded version.
                            currentPlaylist = expanded;    // Keep the expanded playlist in memory.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker after the EXPANDED broadcast, so
                        // receivers get EXPANDED first and then either SAVED or an error.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // A null currentPlaylist here ends in ERROR_SAVING, because savePlaylist rejects
                // null.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;    // The playlist to be saved.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread, so the cancel takes effect at once instead of
        // waiting behind the action being handled. super still queues the intent, and
        // onHandleIntent ignores it.
        if (((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))))
        {
            cancelled = true;
            
            // Attempt to cancel any long-running save or load operation.
            if ((loader != null))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also checks the loader and the
            // expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        // Read the requested playlist into memory.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the read, so time spent reading does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
    
                loader.read(this, filename);
    
                // If the loader is busy or already finished after prepare(), nothing is read: null
                // is returned and the status stays LOADING, or is ERROR_LOADING for a failed read.
                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    // For example, maxAge 86400000 with a timestamp two hours old gives age
                    // 7200000, which is within the limit, so the result is FRESH. A timestamp in
                    // the future gives a negative age, which counts as STALE unless maxAge is 0 or
                    // less.
                    final long age = now - loader.timestamp;
                    
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
                    {
                        playlist = loader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        // File found but is stale.
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                // File wasn't found so we can't update the playlist from disk.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                // Error occurred while reading from disk.
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, final String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (((playlist != null) && (filename != null) && (!"".equals(filename))))
        {
            updateStatus(PlaylistStatus.SAVING);
            // The loader field now refers to this save, so a cancel from onStartCommand targets
            // the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            
            
            try
            {
                loader.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio260911_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio260911_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // The early return keeps a successful save from falling through to the error
                // reporting below.
                return;
            }
            catch (IOException ex)
            {
                // Error occurred while saving to disk.
                ex.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this method
     * returns.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * EXTRA_STATUS is taken from the field, so updateStatus must be called before this method for
     * the broadcast to carry the right status.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(errorIntent);
    }
}
