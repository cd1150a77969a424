package com.mivorio.dev540217.app741831;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Handles the loading and expanding of playlists as well as
// saving the current one into a file.
// Results are posted to broadcast receivers.
public class Audio260915_PlaylistManager 
     extends IntentService
{
    //------- Field Declarations -----------------------------------------------
    private volatile PlaylistStatus   status           = PlaylistStatus.UNKNOWN;
    /**
     * volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader   loader   = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent in onStartCommand; nothing here clears it, so it stays set for
     * the rest of this service instance.
     */
    private volatile boolean          cancelled        = false;
    /**
     * Static, so the loaded playlist outlives this service instance and can be read through
     * getCurrentPlaylist without a service reference.
     */
    private static Playlist currentPlaylist = null;
  
    //------- Constructor ------------------------------------------------------
    public Audio260915_PlaylistManager()
    { super ( "Audio260915_PlaylistManager" ); }
    
    //------- Static Getters ---------------------------------------------------
    // Returns the current playlist 
    static Playlist getPlaylist()
    { return currentPlaylist; }
    
    //------- Private Methods --------------------------------------------------
    // Loads the specified playlist file - a playlist older than maxAge
    // (when maxAge > 0) is reported as STALE and not built
    private Playlist loadPlaylist(String filename, long maxAge)
    {
      Playlist playlist = null;
      // A new loader on every call; the field always holds the one that onStartCommand and
      // onDestroy will cancel.
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      { // Attempt to load file and map into unexpanded playlist instance
        try {
             // Load data into memory - will throw FileNotFoundException if 
             // file doesn't exist, allowing code to broadcast a more informative
             // status, UNKNOWN isn't very helpful!
             long nowMillis = System.currentTimeMillis();
             loader.read(this, filename);
             // A done or failed loader builds nothing and the method returns null. A failed one
             // sets ERROR_LOADING; otherwise the status is left unchanged, normally still LOADING.
             if (loader.isCancelled() || loader.hasFailed())
             { // Nothing to build
               if (loader.hasFailed())
               { setStatus(PlaylistStatus.ERROR_LOADING);
               }
             } else
             { // Check the age of the loaded data
               // nowMillis is taken before reading, so time spent in read() does not add to the
               // age. With the 24 h default (86,400,000), a file last modified 25 h ago has an age
               // of 90,000,000 and is STALE.
               long ageMillis = nowMillis - loader.timestamp;
               // maxAge <= 0 turns off the age check. A negative age (modified time in the future)
               // counts as STALE.
               if ( (maxAge <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAge)) )
               { playlist = loader.toPlaylist(this);
                 // FRESH is set only after build() returns.
                 setStatus(PlaylistStatus.FRESH);
               } else {
                      setStatus(PlaylistStatus.STALE);
               }
             } 
           } catch (FileNotFoundException fnfe)
             {
               // Returns null, so the caller broadcasts PLAYLIST_NOT_LOADED carrying NOT_FOUND.
               setStatus(PlaylistStatus.NOT_FOUND);
             } catch (IOException ioe)
               {
                 ioe.printStackTrace();
                 setStatus(PlaylistStatus.ERROR_LOADING);
               }
      }
      // null when the file is missing, unreadable, stale, or the loader ended done or in error.
      return playlist;
    }
    
    // Saves the playlist to the given file
    private void savePlaylist(Playlist playlist, String filename)
    { // Quick validation
      // A null or empty filename or a null playlist gives ERROR_SAVING and an ERROR broadcast; the
      // filename extra is left out when it is null.
      if ( (playlist == null) || (filename == null) || "".equals(filename) )
      { setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
      } // ACK! Bail from method if validation fails!
      // Set before the loader field is replaced, so onDestroy sees SAVING and does not cancel this
      // write.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      { try {
              loader.write(this, filename); // throws IOException on error
              // SAVED is committed before the broadcast, so a receiver that calls readStatus sees
              // it.
              setStatus(PlaylistStatus.SAVED);
              Intent i = new Intent();
              i.setAction("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.broadcast.PLAYLIST_SAVED");
              i.addCategory("android.intent.category.DEFAULT");
              i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(i);
            } catch (IOException ioe)
              { ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
              }
      }
    }
    
    // Sets current status code
    private void setStatus(PlaylistStatus newStatus)
    { status = newStatus; // For quick access / checks
      // The prefs file name must match the one in readStatus, or other components will read stale
      // statuses.
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager", MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor e = prefs.edit();
        if (e != null)
        { // Update SharedPreferences
          e.putString("STATUS", newStatus.name());
          // commit() writes synchronously, so the status is stored before any broadcast that
          // follows it.
          e.commit();
        }
      }
    }
    
    // Broadcasts an error condition
    private void broadcastError(String filename, String playlistId)
    {
      Intent i = new Intent();
      i.setAction("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.broadcast.ERROR");
      i.addCategory("android.intent.category.DEFAULT");
      // Sends the current status, so callers must call setStatus before this.
      i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
      { i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename); }
      if (playlistId != null)
      { i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
      sendBroadcast(i);
    }
    
    //------- Static Status Getters --------------------------------------------
    // Returns the last status stored in SharedPreferences
    static PlaylistStatus readStatus(ContextWrapper ctx)
    { PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // Use a request (accessing an activity or service context) to get the prefs file
      SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager", MODE_PRIVATE);
      // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
      // constant, so renaming a constant breaks statuses that are already saved.
      if (prefs != null)
      { if (prefs.contains("STATUS"))
        { status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); }
      }
      return status;
    }
    
    // Returns true if the last status read from SharedPreferences state 
    // indicates that the PlaylistManager is currently expanding the current
    // playlist
    static boolean isExpanding(ContextWrapper ctx)
    { return (readStatus(ctx) == PlaylistStatus.EXPANDING); }
    
    // Returns true if the last status read from SharedPreferences state 
    // indicates that the PlaylistManager is currently loading a playlist
    // or expanding (shuffling) a playlist into a form suitable for playback
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    { PlaylistStatus status = readStatus(ctx);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    // Returns true if the last status read from SharedPreferences state 
    // indicates that the PlaylistManager is currently saving a playlist
    // or expanding a playlist
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    { PlaylistStatus status = readStatus(ctx);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    //------- Static Setters ------------------------------------------------------
    static void setPlaylist(Playlist playlist)
    { currentPlaylist = playlist; }
        
    //------- Overrides --------------------------------------------------------
    @Override
    public void onCreate() 
    { super.onCreate(); }

    @Override
    public void onDestroy() 
    { // Cancel load or expand operations (if neccessary)
      // A loader is cancelled only by setting its state; a save in progress is left to finish.
      if (status != PlaylistStatus.SAVING)
      { if (loader != null)
        { if (loader.isRunning() || loader.isPending()) 
          { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
        }
      } // Don't halt a save in progress
      if (expander != null)
      { if (expander.isPending() || expander.isRunning())
        { expander.cancel(); }
      }
      super.onDestroy(); 
    };
    
    /**
     * Runs on the IntentService worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    { if (intent != null) 
      { final String ACTION = intent.getAction();
        if ("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.action.LOAD".equals(ACTION))
        { setStatus(PlaylistStatus.LOADING);
          String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
          // The default maximum age is 86,400,000 ms, which is 24 hours.
          long maxAge = intent.getLongExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
          // A missing or empty filename is reported as ERROR_LOADING before any load is attempted.
          if ( (filename == null) || "".equals(filename) )
          { setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
          } else
            { // Attempt to load and map playlist asset file
              // The CANCELLED_LOADING check comes first, so a cancel overrides a playlist that was
              // built.
              Playlist playlist = loadPlaylist(filename, maxAge);
              // Loading was cancelled
              if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled())
              { setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
              } else if (playlist != null)
                     { // Got a valid playlist - need to broadcast result
                       if (playlist != null)
                       { Intent i = new Intent();
                         i.setAction("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.broadcast.PLAYLIST_LOADED");
                         i.addCategory("android.intent.category.DEFAULT");
                         // The playlist is stored before the broadcast so receivers can fetch it
                         // at once with getCurrentPlaylist.
                         currentPlaylist = playlist;
                         i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
                         sendBroadcast(i);
                       }
                     } else { // Playlist could not be loaded
                              Intent i = new Intent();
                              i.setAction("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                              i.addCategory("android.intent.category.DEFAULT");
                              // STATUS tells receivers why nothing loaded: NOT_FOUND, STALE,
                              // ERROR_LOADING, or LOADING when the loader ended without building.
                              i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS", status.name() );
                              i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", filename);
                              sendBroadcast(i);
                            }
            }
        } else if ("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.action.EXPAND".equals(ACTION))
               { setStatus(PlaylistStatus.EXPANDING);
                 // Expand the previously loaded playlist - requires the
                 // playlist be loaded
                 if (currentPlaylist != null)
                 { Playlist playlist = null;
                   // The id is kept before currentPlaylist can be replaced, so cancel and error
                   // broadcasts name the playlist that was being expanded.
                   String expandId     = currentPlaylist.id;
                   final int  filesId  = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", 0),
                              titlesId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", 0),
                              descriptionsId = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                              trackTypesId   = intent.getIntExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                   String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                   // An empty filename turns off saving. A null filename still reads the flag, and
                   // savePlaylist then reports ERROR_SAVING.
                   boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                   if (cancelled)
                   { // Reported once by the cancel check below
                   } else if (currentPlaylist != null)
                          { Resources r = getResources();
                            if (r != null)
                            { expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                              if (expander != null)
                              { // Read string arrays by their resource IDs
                                // A missing resource ID extra gives 0, and getStringArray throws
                                // Resources.NotFoundException for an ID that does not exist.
                                String[] files        = r.getStringArray(filesId),
                                         titles       = r.getStringArray(titlesId),
                                         descriptions = r.getStringArray(descriptionsId),
                                         trackTypes   = r.getStringArray(trackTypesId);
                                // These fields are copied so the expanded playlist keeps the tag,
                                // label, category and flags of the loaded one.
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.copyright = currentPlaylist.copyright;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                              }
                            }
                          }
                   if ( cancelled || (expander != null) && expander.isCancelled() )
                   { setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, expandId);
                   } else if (playlist != null)
                          { setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null)
                            { Intent i = new Intent();
                              i.setAction("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                              i.addCategory("android.intent.category.DEFAULT");
                              // currentPlaylist is replaced before the broadcast so receivers get
                              // the expanded version.
                              currentPlaylist = playlist;
                              i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                              sendBroadcast(i);
                            }
                            // Save the expanded playlist (if requested to do so, 
                            // otherwise do nothing)
                            if (saveAfterExpanding)
                            { savePlaylist(playlist, filename); }
                          } else { setStatus(PlaylistStatus.ERROR_EXPANDING);
                                   broadcastError(null, expandId);
                                 }
                 } else { setStatus(PlaylistStatus.ERROR_EXPANDING);
                          // No playlist is loaded, so the ERROR broadcast carries no id.
                          broadcastError(null, null);
                        }
               } else if ("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.action.SAVE".equals(ACTION))
                      { setStatus(PlaylistStatus.SAVING);
                        // Save current playlist to a file sytem file
                        String filename = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME");
                        // savePlaylist itself rejects a null current playlist or a missing
                        // filename.
                        savePlaylist(currentPlaylist, filename);
                      } else if ("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.action.CANCEL".equals(ACTION))
                             { // Handled in onStartCommand()
                               
                             }
      } // else NOP - Not started from Intent
    }
    
    /**
     * Runs on the main thread when the intent arrives, so a CANCEL reaches a load or expand that
     * is already running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    { if (intent != null)
      { String action = intent.getAction();
        if ("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.action.CANCEL".equals(action))
        { cancelled = true;
          if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
          if (expander != null) expander.cancel();
          // Stopping the service leads to onDestroy, which also cancels the expander.
          stopSelf();
        }
      }
      return super.onStartCommand(intent, flags, startId); 
    }
}
