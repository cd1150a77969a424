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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. The status
 * is mirrored into shared preferences so other components can read it without binding. Fields are
 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
 * on the worker.
 */
public class Audio260926_PlaylistManager extends IntentService {
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private static Playlist currentPlaylist;

  public Audio260926_PlaylistManager() {
    super("Audio260926_PlaylistManager");
  }

  /** Gets the current playlist file in memory, if any */
  static Playlist getPlaylist () {
    return currentPlaylist;
  }

  /** Sets the current playlist in memory */
  static void setPlaylist (Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  private Playlist loadPlaylist(String name, long maxAgeMillisecs) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.read(this, name);
        // A cancelled open leaves the caller's LOADING status unchanged and a failed one sets
        // ERROR_LOADING. Both return null.
        if (!loader.isCancelled()) {
          if (!loader.hasFailed()) {
            // A timestamp later than now gives a negative age and also counts as stale. For
            // example, with the default limit of 86,400,000 ms, a file saved 25 hours ago has an
            // age of 90,000,000 ms and is reported STALE with a null playlist. A max age of 0 or
            // less skips the check.
            long ageMillisecs = now - loader.timestamp;
            // Skip loading if the saved file is older than the allowed age, and max age is set
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
              setStatus(PlaylistStatus.STALE);
            else {
              // Load playlist data
              playlist = loader.toPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      } catch (FileNotFoundException fnf) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    // The result is null on stale, not found, error, failure or cancel. Callers tell these apart
    // by the status and the cancel flags.
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String name) {
    if (playlist == null || name == null || "".equals(name)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // Broadcast with filename but no playlist ID
      broadcastError(name, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader field lets onDestroy see the writer and skip cancelling it while
      // SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.write(this, name);
        // SAVED is set before the broadcast so receivers calling readStatus see the final state.
        setStatus(PlaylistStatus.SAVED);
        // Broadcast on success
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", name);
        sendBroadcast(broadcast_intent);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Broadcast with filename but no playlist ID
        broadcastError(name, null);
      }
    }
  
  }
  
  /**
   * The field is set first so broadcastError can report it. commit writes synchronously, so
   * readStatus sees the change at once.
   */
  private void setStatus (PlaylistStatus arg_status) {
    status = arg_status;
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /** Broadcasts error details, with the current status and the filename and/or playlist ID when given. */
  private void broadcastError (String filename, String playlist_id) {
    Intent broadcast_intent = new Intent();
    broadcast_intent.setAction("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.broadcast.ERROR");
    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast_intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      broadcast_intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
    if (playlist_id != null)
      broadcast_intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
    sendBroadcast(broadcast_intent);
  }
  
  /** Gets playlist manager status, regardless if this service is running or not */
  static PlaylistStatus readStatus (ContextWrapper context) {
    // Returns UNKNOWN when no status is stored. A stored name matching no constant makes valueOf
    // throw IllegalArgumentException.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS"))
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  /** Gets whether playlist manager is expanding */
  static boolean isExpanding (ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }
  
  /** Gets whether playlist manager is loading or expanding */
  static boolean isLoadingOrExpanding (ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts both as loading here and as saving in isSavingOrExpanding.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  /** Gets whether playlist manager is saving or expanding */
  static boolean isSavingOrExpanding (ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  /** From IntentService */
  @Override
  public void onCreate() {
    super.onCreate();
  }

  /** From IntentService */
  @Override
  public void onDestroy() {
    // If loading or expanding playlist, cancel
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    // The loader is left alone while the status is SAVING. The expander is cancelled whenever it
    // is pending or running.
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }
  
  /** From IntentService */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
        // The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
        final long max_age_ms = intent.getLongExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
        // If no filename passed, bail
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          // Broadcast with filename but no playlist ID
          broadcastError(filename, null);
        } else {
          // Go load playlist
          Playlist playlist = loadPlaylist(filename, max_age_ms);
          // If the load was cancelled
          if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // Broadcast with filename but no playlist ID
            broadcastError(filename, null);
          } else if (playlist == null) {
            // Broadcast failure
            Intent broadcast_intent = new Intent();
            broadcast_intent.setAction("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast_intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
            broadcast_intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast_intent);
          } else {
            // Keep the playlist in memory and broadcast success
            if (playlist != null) {
              Intent broadcast_intent = new Intent();
              broadcast_intent.setAction("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before the broadcast so receivers find it in place.
              currentPlaylist = playlist;
              broadcast_intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcast_intent);
            }
          }
        }
      }
      else if ("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = currentPlaylist;
        // The id is captured once so every error broadcast below names the playlist being
        // expanded.
        final String current_playlist_id = (playlist != null ? playlist.id : null);
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // Broadcast with no filename and no playlist ID
          broadcastError(null, null);
        }
        else {
          // Unpack and configure
          final int filesId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String savePath = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
          // An empty FILENAME forces save_after off. A missing one does not, and savePlaylist then
          // reports ERROR_SAVING.
          final boolean save_after = (!"".equals(savePath) ? intent.getBooleanExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
          // Clear expanded playlist
          Playlist expanded_playlist = null;
          // If we were cancelled before starting, save time
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // Broadcast with playlist ID but no filename
            broadcastError(null, playlist.id);
            return;
          }
          // Otherwise, get to work
          else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              // The expander is kept in a field so CANCEL or onDestroy on the main thread can stop
              // it mid-expand.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                String[] res_files = res.getStringArray(filesId);
                String[] res_titles = res.getStringArray(titlesId);
                String[] res_descriptions = res.getStringArray(descriptionsId);
                String[] res_track_types = res.getStringArray(trackTypesId);
                // Pass in the metadata
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.copyright = playlist.copyright;
                // Expand using the resource arrays
                expanded_playlist = expander.expand(res_files, res_titles, res_descriptions, res_track_types).build();
              }
            }
          }
          // Check error status
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // Broadcast with playlist ID but no filename
            broadcastError(null, current_playlist_id);
          }
          else if (expanded_playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            // Broadcast with playlist ID but no filename
            broadcastError(null, current_playlist_id);
          } else {
            // The PLAYLIST_EXPANDED broadcast goes out before any save, so the status may move on
            // to SAVING right after.
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded_playlist != null) {
              Intent broadcast_intent = new Intent();
              broadcast_intent.setAction("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded_playlist;
              broadcast_intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
              sendBroadcast(broadcast_intent);
            }
            // Optionally save the playlist
            if (save_after)
              savePlaylist(expanded_playlist, savePath);
          }
        }
      }
      else if ("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.action.SAVE".equals(action)) {
        // With no current playlist or no FILENAME, savePlaylist ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String savePath = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, savePath);
      }
      else if ("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand (Intent intent, int startMode, int startId) {
    // Cancel right away instead of waiting in the queue
    if (intent != null && "com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      // Cancel is handled here on the main thread because onHandleIntent takes intents one by one
      // and would reach CANCEL only after the running job finished.
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
    return super.onStartCommand(intent, startMode, startId);
  }
  
}
