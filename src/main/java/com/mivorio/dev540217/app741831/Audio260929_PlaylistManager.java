/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and handles CANCEL at once on the main thread in onStartCommand. Each step records its
 * PlaylistStatus both in a field and in SharedPreferences, so the static getStatus helpers can
 * read progress from any Context. The static sharedPlaylist is the hand-off between steps: a fresh
 * LOAD or a finished EXPAND stores into it, and EXPAND and SAVE read from it. Outcomes go out as
 * broadcasts in the default category, with ERROR broadcasts carrying the status name.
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

public class Audio260929_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance. It is replaced on a fresh load, after an
   * expansion and by setSharedPlaylist, and it is the input that EXPAND and SAVE use.
   */
  private static Playlist sharedPlaylist;
  
  /**
   * Volatile because the worker thread assigns it in onHandleIntent, while onStartCommand and
   * onDestroy read it on the main thread to cancel work.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Set only by a CANCEL in onStartCommand. Nothing in this class clears it, so later LOAD or
   * EXPAND requests on the same instance report a cancellation.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  
  public Audio260929_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audio260929_PlaylistManager");
  }

  /**
   * The filename and playlist id extras are added only when non-null, so receivers must allow
   * either one to be missing. The status extra is always present and holds the status current at
   * the time of sending.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
    {
      intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null)
    {
      intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }
  
  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  /**
   * Returns a playlist only when the saved copy is fresh; every other outcome returns null and
   * leaves the reason in status. If the open is cancelled, status stays LOADING; if it fails, ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // The time is taken before the read, so age runs from the start of the read. With the
        // default max age of 86,400,000 ms, a copy stamped 90,000,000 ms earlier is STALE and null
        // is returned. A copy stamped later than now gives a negative age and is also STALE.
        long now = System.currentTimeMillis();
        loader.read(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // A non-positive max age accepts a saved copy of any age
          long age = now - loader.timestamp;
          if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis))
          {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted value rather than the field, so it works when no service instance exists.
   * It returns UNKNOWN when nothing has been stored, and Enum.valueOf throws
   * IllegalArgumentException if the stored name matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains("STATUS"))
      {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts here as well, because an EXPAND request may end by saving the result.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, reports ERROR_SAVING without writing anything.
   * Otherwise the loader field is replaced by a writer, so a CANCEL that arrives during the write
   * reaches this writer.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.write(this, filename);
        // SAVED is set and the PLAYLIST_SAVED broadcast, carrying the filename, is sent only after
        // write returns without an IOException.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * commit() writes synchronously, so a getStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // While SAVING, the loader is not cancelled, so a write already underway is left to finish. A
    // pending or running load or expansion is cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
    {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted before the filename is checked, so observers see the request has
        // started even if it fails at once.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
        // The default max age is 1000*60*60*24 = 86,400,000 ms.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // One day
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation wins over whatever loadPlaylist returned. The expander check also covers
          // an expander left cancelled by an earlier EXPAND on this instance.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent intent1 = new Intent();
                intent1.setAction("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                // The static is assigned before the broadcast is sent, so receivers calling
                // getSharedPlaylist get the new playlist.
                sharedPlaylist = playlist;
                intent1.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent1);
              }
            }
            else
            {
              // The status extra tells receivers why nothing was loaded, for example STALE when
              // the saved copy was older than the max age.
              Intent intent2 = new Intent();
              intent2.setAction("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              intent2.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
              intent2.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(intent2);
            }
          }
        }
      }
      else if ("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Reads the static once into a local, so later reassignments do not affect this expansion.
        Playlist playlist = sharedPlaylist;
        if (playlist != null)
        {
          final String playlistId = playlist.id;
          Playlist expandedPlaylist = null;
          // Each of the four resource ids defaults to 0, which names no resource, so callers must
          // supply all four.
          int filesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
          // Saving requires the flag and a filename other than "". A missing (null) filename
          // passes this test, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename)
              && intent.getBooleanExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // A CANCEL received before this point stops the request before any resources are read.
          // The return skips the result handling below.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else
          {
            if (playlist != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null)
                {
                  String[] audioFiles = resources.getStringArray(filesResId);
                  String[] trackTitles = resources.getStringArray(titlesResId);
                  String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                  // The source playlist's metadata is copied onto the expander so that the built
                  // playlist keeps it.
                  expander.description = playlist.description;
                  expander.author = playlist.author;
                  expander.imageUrl = playlist.imageUrl;
                  expander.copyright = playlist.copyright;
                  Playlist.Builder expansion = expander.expand(audioFiles, trackTitles, trackDescriptions, trackTypeStrings);
                  expandedPlaylist = expansion.build();
                }
              }
            }
          }
          // A cancel during expand takes priority over any built result, and the static is left
          // unchanged.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent intent1 = new Intent();
              intent1.setAction("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              intent1.addCategory(Intent.CATEGORY_DEFAULT);
              sharedPlaylist = expandedPlaylist;
              intent1.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(intent1);
            }
            // The save runs after the EXPANDED broadcast, so status moves from EXPANDED to SAVING,
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
        // Saves whatever sharedPlaylist holds when this request reaches the worker thread.
        savePlaylist(sharedPlaylist, filename);
      }
      else if ("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while earlier
   * work is still running. super.onStartCommand still queues the CANCEL intent, which
   * onHandleIntent then ignores.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
