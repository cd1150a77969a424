/*
 * A screen that lists a playlist of audio tracks and drives two bound services, one for playback
 * (AudioService) and one for the download cache (AudioCacheService). onStart binds both services
 * and registers three broadcast receivers, and onStop undoes all of it, so the service references
 * and receivers live only between those two calls. The playlist is built directly from resource
 * arrays, or, when it is expandable, requested from Audio260915_PlaylistManager, whose broadcasts
 * replace the shared playlist field while keeping the shuffle and repeat modes stored in
 * preferences. That field is read by the list adapter, handed to the playback service, and scanned
 * by CacheSyncTask on a background thread. isPlayingCurrentPlaylist decides whether the controls
 * and seek bar follow the service. Context-menu actions set ringtones through a permission
 * sequence, share, manage cached files and open a track-info dialog that background tasks fill.
 */
package com.mivorio.dev540217.app741831;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshList passes this three times when it creates
 * the adapter, so row taps arrive in onTrackPlay and long presses in onTrackContextMenu.
 */
public class Audio260915 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the shared-preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate
     * from the activity's own getPreferences file, which savePreferences and refreshList use for
     * the list position and playback state.
     */
    private final static String prefsName = "com.mivorio.dev540217.app741831.AudioActivity";

    /**
     * Registered in onStart for five playlist-manager actions and unregistered in onStop, so any
     * answer the manager sends while the activity is stopped is lost; onRestart makes up for this
     * by reading the manager's saved status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it must compare the service's
                // list with the old playlist. It is true when the service has no list at all and
                // false when the service is not yet connected.
                boolean playingOldPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist newPlaylist;
                // The modes are captured before the swap. Both getters read preferences first, so
                // the new playlist always ends up with the user's stored shuffle and repeat modes
                // rather than whatever the loaded file carried.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                newPlaylist = Audio260915_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Runs after the field already holds the new list, so the isEqualTo comparison
                    // inside updateServicePlaylist is made against the new playlist, not the old
                    // one.
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is handed back to the manager for saving; the PLAYLIST_SAVED
                    // answer that follows is deliberately left without any branch in this
                    // receiver.
                    savePlaylist();
                    // When the service was on the old list or on none, it is switched to the new
                    // instance and told to start from index 0, which keeps later
                    // isPlayingCurrentPlaylist checks true.
                    if (playingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // onStop stops the blinking time label, so a list that loads while the service
                    // sits paused restarts the blink here, as onServiceConnected does.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                            blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved list, so an expansion from the resource arrays
                // is requested; its answer comes back later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, with three differences: no savePlaylist call,
                // because expandPlaylist already asked the manager to save after expanding; no
                // seek-bar or blink update; and the refresh progress is ended even when the
                // manager returned no playlist.
                boolean playingOldPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist newPlaylist;
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                newPlaylist = Audio260915_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; PLAYLIST_SAVED needs nothing. A
                // status extra that is not a PlaylistStatus name is ignored. Only a failed expansion changes
                // the screen, by ending the refresh progress.
                String e = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");
                if (e != null) {
                    PlaylistStatus status = PlaylistStatus.forName(e);
                    if (status == null) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Every broadcast is dropped unless the service is playing a list that matches this screen's
     * playlist, so events from another screen's list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                // A STATE extra that is missing or not an AudioService.PlaybackState name is
                // ignored.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.forName(state);
                if (playbackState == null) {
                    return;
                }
                switch (playbackState) {
                    // Stopped resets the seek bar and the time label to zero, stops the blink with
                    // the label left visible, and clears the title unless it is the no_track text,
                    // which is kept.
                    case Stopped:
                        // onStop sets seekBar to null, so a stop broadcast that arrives before the
                        // next updateSeekBar call has to look the view up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pause only starts the blink. progressUpdater stops rescheduling itself on
                    // its own, because isPlaying() turns false.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing shows the service's new title, shows the pause button so that a
                    // tap can pause the track being prepared, and rewinds the seek bar and time
                    // label to the start.
                    case Preparing:
                        // A new track is being prepared.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true); // Show the pause button.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0); // Start the new track at the beginning.
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so their per-track state follows the
                // service. recyclerView is assigned in onCreate and is assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are shown only while the seek bar view is cached. A missing
                // extra counts as position 0, which shows as the start of the track.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: the text "Song" arrives while the service is stopped and the title is
                // not no_track, so the title becomes ""; a null or empty text shows the no_track
                // string instead.
                String s = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
                if (s != null && s.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                } else {
                    s = getString(R.string.no_track);
                }
                setTrackTitle(s);
            } else if (!"com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)) {
                // An error has occurred in the service.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app741831.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static boolean firstRun = true;
    /**
     * A single static instance is shared by every instance of this activity and is consulted only
     * by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Passed, together with this activity, to ColorResolver.resolve to build the fallback share
     * text when no track title can be found.
     */
    int sourceId = -1;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle and restored in onCreate, and
     * the receivers compare it with the no_track string before clearing it.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean pendingRefresh;
    private boolean stateRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track arrays describe a list the manager has to load or expand; it decides
     * whether onStop saves the playlist and whether onRestart checks the manager's status.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the refresh menu item
     * existed; onCreateOptionsMenu applies it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from expandability and
     * kept across recreation in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. Its OK button and cancel listener reset it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is parcelled into the bundle so that a recreated
     * activity, on showing the progress dialog again, starts the fetch over. showTrackInfo and
     * onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    BackgroundTask trackInfoTask;
    /**
     * A url that isNewHtml compares against; a live stream with this url is shown without a stats
     * lookup. It is volatile, so the latest write is visible to any thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * The list shown on screen. Broadcasts replace it, onServiceConnected swaps it for the
     * service's matching instance, and CacheSyncTask reads it from its background thread.
     */
    private Playlist playlist;
    private CacheStore cacheRequest;
    private View trackInfoView;
    private Audio260915.CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * -1 means no pending request. Otherwise it holds one of the SETTINGS_*_PERMISSIONS_REQUEST
     * codes while the user passes through the settings or permission dialogs, and every denial,
     * cancel or result resets it.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track waiting to become a ringtone, notification or alarm sound; it
     * follows pendingPermissionRequest and is reset together with it.
     */
    private int pendingItemIndex = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioService audioService;
    /**
     * Set only when the connection reports success and cleared on disconnect or in onStop.
     * serviceBinding covers the time between bindService and the callback, so onStart never binds
     * twice.
     */
    private boolean serviceBound;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the one shown instead of queuing behind it.
     */
    private Toast toast = null;
    private boolean cacheServiceBound;
    private boolean serviceBinding = false;
    /**
     * Starting tint values only; applyToolbarTheme overwrites both during onCreate, and again
     * whenever a toolbar swatch arrives.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * These flags decide which context-menu entries onTrackContextMenu adds and which actions
     * onContextItemSelected performs; shareInOptions also decides whether the share item stays in
     * the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInOptions = true;

    /**
     * Runs on connection to AudioService: it stores the service, syncs the seek bar, the blink and
     * the indicators, and reconciles the two playlists so the screen and the service share one
     * instance when they describe the same list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service object is taken from the binder's serviceReference; the binder is cast
            // to ServiceBinder, so binding to any other kind of binder fails with a
            // ClassCastException.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no list or an empty list gets this screen's playlist, with auto
                // start turned off so that binding alone does not start playback.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are redrawn from the stored modes, which may have changed while the
            // activity was stopped.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so code
            // that checks it for null can still reach a service that has died.
            serviceBound = false;
        }

    };

    /**
     * Runs on connection to AudioCacheService: it queues the cache data file, gives the adapter
     * the cache so rows can show download state, and starts a CacheSyncTask to reconcile cache
     * entries with the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.queueFile("Audio260915_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            // A new task is made on each connection because an AsyncTask can run only once; onStop
            // cancels it and drops the reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio260915.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // All three cache references are dropped together, so code that checks cacheService
            // for null falls back to intents sent to the service.
            cacheServiceBound = false;
            cacheService = null;
            cacheRequest = null;
        }
    };

    /**
     * Created along with the activity, so it posts to the main thread's looper; showTrackInfo and
     * onPrepareDialog use it to change dialogs outside the current call.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the seek bar and time label to the service's position, then schedules itself again
     * 1000 ms later for as long as the service is playing. Example: a position of 30000 shows
     * TimeFormatter.format(30000); a paused service ends the loop until updateSeekBar posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each time BlinkController runs this, the current-time label flips between visible and
     * invisible. Example: with blinkVisible false the first run hides the label and sets the flag,
     * and the next run shows it again. Stopping the controller leaves the label as it is, which is
     * why the callers set it VISIBLE afterwards.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260915_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Dispatches the control-bar buttons by view id; a null view, or an id not listed here, is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play does nothing until the service is bound. Otherwise the service is handed
                // this playlist and sent its play action, with the playlist's current index as
                // TRACK_INDEX (0 when there is no playlist) and player type 0. Example: current
                // index 4 starts track 4.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves to the previous track; otherwise the
                // index is moved locally and the rows redrawn, so the next play starts from there.
                // With no playlist at all an error toast is shown.
                if (isPlayingCurrentPlaylist()) { // Let Playback service do it.
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) { // We're off-line so do it locally.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) { // Let Playback service do it.
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) { // We're off-line so do it locally.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode stored in
                // preferences, and confirms the new state with a toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves repeat one step along the cycle OFF, ONE_TRACK, ALL_TRACKS, then
                // back to OFF, with a toast for the new state. Example: from ONE_TRACK a tap
                // selects ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored; any other position is
     * played through playTrackAt.
     */
    @Override
    public void onTrackPlay(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id of each entry is the row position, so onContextItemSelected gets the index back
     * from getItemId. The group ids 1, 2, 3, 4 and 6 are the ITEM_CONTEXT_MENU_*_GROUP_ID values.
     * An invalid index or no playlist leaves the menu empty, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores saved dialog and title
     * state, then obtains the playlist: directly from resources for a static list, or through the
     * playlist manager, unless the manager is already busy and will report back by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio260915_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout rather than taking
            // the stub's id.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO_DIALOG);
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            // True when the saved state had a fetch in progress or an open info dialog; it forces
            // a maximum age of zero in the load request below.
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            // The saved title is shown again at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }
        pendingRefresh = false;
        // Only when the manager is neither loading nor expanding is a new request started;
        // otherwise its pending broadcast will deliver the list.
        if (!Audio260915_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio260915_track_types,
                    R.array.Audio260915_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long delay;
                // A plain start asks for a saved list no older than PLAYLIST_MAX_AGE_MILLIS,
                // 86400000 ms or 24 hours. When info state is being restored, 0 is sent as the
                // maximum age instead.
                if (!showingTrackInfo && !trackInfoPending) {
                    delay = PLAYLIST_MAX_AGE_MILLIS;
                } else {
                    delay = 0L;
                }
                loadPlaylistIfStale(delay);
            } else { // Static file.
                // A static list is built from the four resource arrays, with the same key and
                // owner that expandPlaylist uses and with the stored modes, and is shown at once
                // without involving the manager.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.key = "Audio260915/playlist_741831_540217_260915";
                Playlist.Builder loadedExpander = expander.
                        withResources(this,
                                R.array.Audio260915_track_files,
                                R.array.Audio260915_track_titles,
                                R.array.Audio260915_track_descriptions,
                                R.array.Audio260915_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshList();
            }
        } else {
            // After a recreation the restored flags are kept; only a fresh start recomputes
            // expandability while the manager is busy. Progress is shown if the manager is
            // expanding.
            if (savedInstanceState == null) { // First time?
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio260915_track_types,
                        R.array.Audio260915_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio260915_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Volume keys control music volume.
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // 0xFFFFFFFF tells applyToolbarTheme to take its tint from the toolbar theme rather than
        // from a given color.
        applyToolbarTheme(0xFFFFFFFF);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and the playlist's playback state and index in the
        // activity's preferences; refreshList reads the position back.
        savePreferences();
        stateRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A static list needs no resync. For an expandable one the manager's stored status decides
        // the step: EXPANDED expands again, SAVED loads the saved file if it is no older than the
        // maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus pm = Audio260915_PlaylistManager.readStatus(this);
            if (pm == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pm == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService so a second onStart cannot bind again while the
        // first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.mivorio.dev540217.app741831.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The flag takes bindService's return value at once, so it is true once the bind
            // request is accepted, before the connection arrives, and onStop unbinds in either
            // case.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop clears the
        // fields, so every start registers exactly one instance of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, intentFilter);
            }
        }
        // While audioService is still null this only disables the seek bar; onServiceConnected
        // calls it again once the service arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // The teardown mirrors onStart: stop the blink, save an expandable list unless the manager
        // is already saving or expanding, cancel the cache sync, unbind both services, unregister
        // the three receivers and forget the cached views.
        super.onStop();
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (playlistExpandable && !Audio260915_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, so a connection that had not yet called
        // back is released.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling these makes setTrackTitle and updateSeekBar look the views up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The share item is pinned to the action bar when shareInOptions is set and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and any progress requested
     * before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInOptions) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys mirror those read in onCreate. The scroll position is stored only while the
        // info dialog is open and its scroll view exists, so otherwise onCreate restores 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(BUNDLE_KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO_DIALOG, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the SETTINGS_*_PERMISSIONS_REQUEST values passed to
        // requestPermissions. A grant sets the matching sound type for pendingItemIndex; a denial,
        // or an empty result array, sets nothing.
        switch (requestCode) {
            case SETTINGS_RINGTONE_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SETTINGS_NOTIFICATION_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SETTINGS_ALARM_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, including codes passed on to super.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        int itemId = item.getItemId();
        // This item only shows the no_current_track toast, whatever is playing.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            returnValue = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved first, so refreshList can restore it once the expanded
            // list arrives.
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            returnValue = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            returnValue = true;
        } else if (itemId == R.id.share) {
            // Example: the service holds a track titled "Song" whose uri is a web page, giving
            // listening_to formatted with "Song", then a space and the uri. Without a service
            // track the local current item is used through buildNowPlayingText, and an empty
            // result falls back to the sourceId text.
            String shareSubject = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareSubject = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showUri()) { // Is URL a web page?
                    if (shareSubject.length() > 0) {
                        shareSubject += " ";
                    }
                    shareSubject += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                shareSubject = buildNowPlayingText(currentItem);
            }
            if (shareSubject.length() == 0) {
                shareSubject = getString(R.string.listening_to, ColorResolver.resolve(this, sourceId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
            startActivity(shareIntent);
            returnValue = true;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                returnValue = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                returnValue = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                returnValue = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        return returnValue || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue = false;
        // The item id is the row position set by onTrackContextMenu; -1 sends the item straight to
        // super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // When the app may already write system settings, the storage-permission step
                // follows at once; otherwise the user is first asked to grant write-settings
                // access, and the request and index are kept for onActivityResult.
                case ITEM_CONTEXT_MENU_SET_AS_RINGTONE_GROUP_ID:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(SETTINGS_RINGTONE_PERMISSIONS_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(SETTINGS_RINGTONE_PERMISSIONS_REQUEST, index);
                        }
                        returnValue = true;
                    }
                    break;
                case ITEM_CONTEXT_MENU_SET_AS_NOTIFICATION_GROUP_ID:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(SETTINGS_NOTIFICATION_PERMISSIONS_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(SETTINGS_NOTIFICATION_PERMISSIONS_REQUEST, index);
                        }
                        returnValue = true;
                    }
                    break;
                case ITEM_CONTEXT_MENU_SET_AS_ALARM_GROUP_ID:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(SETTINGS_ALARM_PERMISSIONS_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(SETTINGS_ALARM_PERMISSIONS_REQUEST, index);
                        }
                        returnValue = true;
                    }
                    break;
                // Shares the chosen row's text. Missing playlists or items produce an error toast
                // and no share intent.
                case ITEM_CONTEXT_MENU_SHARE_GROUP_ID:
                    if (shareAllowed) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String shareSubject = buildNowPlayingText(shareItem);
                                if (shareSubject.length() == 0) {
                                    shareSubject = getString(R.string.listening_to, ColorResolver.resolve(this, sourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case ITEM_CONTEXT_MENU_TRACK_INFO_GROUP_ID:
                    // The item is only recorded and the progress dialog shown; onPrepareDialog
                    // reads pendingTrackInfoItem and starts the matching fetch.
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            infoItem.stream.isLive();
                            pendingTrackInfoItem = infoItem;
                            showDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case ITEM_CONTEXT_MENU_CACHE_START:
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams are cached. A bound
                        // cache service is called directly; otherwise a DOWNLOAD intent starts it.
                        // The last argument, true here, matches the AUTOPLAY extra of the fallback
                        // intent.
                        if (playItem != null && playItem.isDownloadable() && !playItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(playItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", playItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case ITEM_CONTEXT_MENU_CACHE_QUEUE:
                    if (playlist != null) {
                        AudioItem queueItem = playlist.getItem(index);
                        // Queues the download the same way as the start action, but with the
                        // autoplay argument and extra set to false.
                        if (queueItem != null && queueItem.isDownloadable() && !queueItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(queueItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", queueItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case ITEM_CONTEXT_MENU_CACHE_CANCEL:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem queueItem = playlist.getItem(index);
                            if (queueItem != null) {
                                cacheService.cancelDownload(queueItem.uri);
                            }
                        }
                    }
                    break;
                case ITEM_CONTEXT_MENU_PLAY:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case ITEM_CONTEXT_MENU_RESUME:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case ITEM_CONTEXT_MENU_PAUSE:
                    // Pause and stop act only when the service plays this list and the row's index
                    // is playable; otherwise the menu item is still reported as handled.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(index)) { // We're using the current playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case ITEM_CONTEXT_MENU_STOP:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(index)) { // We're using the current playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case ITEM_CONTEXT_MENU_CLEAR_BOOKMARK:
                    if (audioService != null &&
                            playlist != null) {
                        // When the service plays this list, the position is reset by seeking to 0
                        // and the stored value for the row's key is zeroed; otherwise only the
                        // stored value is zeroed, which needs the cache service. Rows are redrawn
                        // only if one of these happened.
                        boolean serviceNotified = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isPlayable(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            serviceNotified = true;
                            audioService.seekTo(0); // Tell the service.
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getKey(index), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.getKey(index), 0);
                            serviceNotified = true;
                        }
                        if (serviceNotified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case ITEM_CONTEXT_MENU_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                // A bound cache service deletes the file directly; otherwise a
                                // DELETE intent with the item's uri starts the service to do it.
                                cacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                Intent deleteFileIntent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteFileIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", deleteItem.uri);
                                startService(deleteFileIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return super's answer directly, skipping the shared
                    // returnValue assignment below.
                    return super.onContextItemSelected(item);
            }
            returnValue = true;
        } else {
            returnValue = super.onContextItemSelected(item);
        }
        return returnValue;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The info task is cancelled and the service reference dropped so that nothing outlives
        // the destroyed activity through these fields.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Chooses a primary tint (from the toolbar theme's control color when the argument is
     * 0xFFFFFFFF, otherwise the argument) and a secondary tint derived from it, then tints the
     * controls: primary for the transport buttons and time and title texts, secondary for the
     * shuffle and repeat indicators.
     */
    private void applyToolbarTheme(int colorToApply) {
        if (colorToApply == 0xffffffff) {
            int themeId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeHelper.getControlColor(ThemeHelper.createThemedContext(this, themeId));
            }
        } else {
            primaryColor = colorToApply;
        }
        // Secondary starts equal to primary and changes only when the theme attribute resolves;
        // the mode indicators later replace it with primary when a mode is on.
        secondaryColor = primaryColor;
        int themeId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeHelper.getIndicatorColor(ThemeHelper.createThemedContext(this, themeId), primaryColor);
        }
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color, which leaves the control bar's color unchanged. The text
        // color is passed through unchanged, so a text color of -1, which is 0xFFFFFFFF, also
        // falls back to the theme tint.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set play order.
        MenuItem menuItem;
        // The checked entries in the shuffle and repeat submenus are taken from the stored modes,
        // so the menu matches the indicators each time it opens.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        Playlist.RepeatMode repeatMode;
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether up-navigation to a parent screen is allowed is decided by the shared
        // ParentChecker with the "material" key.
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Example: title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)"; a
     * web-page item then gets a space and its url. Without a title, the url alone is used. A
     * non-empty result is passed through R.string.listening_to; otherwise "" is returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) { // Have something reasonable?
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    // Example: title "Song" with only album "Live" gives "Song (Live)"; with
                    // artist "Band" and year "1999" but no album it gives "Song (Band, 1999)".
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.showUri()) { // Is URL a web page?
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called once info for an item is ready. It clears the task and the pending item at once,
     * then, on the handler's thread, removes the progress dialog, fills the track-info fields and
     * shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 exp) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    // Stream stats are shown only for a non-null result that is not the
                    // TrackInfo2.empty() instance; otherwise the dialog has only the title and the
                    // description.
                    if (exp != null && exp != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (exp.getDescription().length() > 0) {
                            // Example: title "Live" and description "Jazz" give "Live", two line
                            // separators, then "Jazz"; an empty description leaves just the title.
                            trackInfoTitle = item.title + newline + newline + exp.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        // A non-zero online value picks the online label. Listener counts, peak,
                        // maximum and bitrate follow, each on its own line, formatted through
                        // string resources.
                        trackInfoShoutcast += (exp.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast +=
                                getString(
                                        R.string.metadata_current_listeners,
                                        exp.currentListeners,
                                        exp.uniqueListeners);
                        trackInfoShoutcast += newline +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        exp.peakListeners);
                        trackInfoShoutcast += newline +
                                getString(
                                        R.string.metadata_max_listeners,
                                        exp.maxListeners);
                        trackInfoShoutcast += newline +
                                getString(
                                        R.string.metadata_bitrate,
                                        exp.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for every item shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog opens at the top; only a recreated one restores a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset; OK and cancel both clear
            // showingTrackInfo.
            case ID_DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            // An indeterminate progress dialog. Cancelling it aborts the running fetch and
            // discards the dialog, but only while an info task exists.
            case ID_DIALOG_GETTING_TRACK_INFO:
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) { // Is an info task active?
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream stats, description) shows its heading, rule
        // and text only when its value is non-empty; otherwise all three are GONE. A missing title
        // shows track_has_no_title.
        if (id == ID_DIALOG_TRACK_INFO) { // It's track info
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the view has laid out its new
                            // text; trackInfoScrollY is 0 for a fresh dialog and the saved offset
                            // after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == ID_DIALOG_GETTING_TRACK_INFO) { // It's loading track info dialog.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                // A live stream gets a ShoutcastInfoTask unless its url equals lastBadHtml, in
                // which case the dialog opens at once with empty stats.
                if (item.stream.isLive()) { // Shoutcast stream?
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        ShoutcastInfoTask enquirer = new ShoutcastInfoTask(new Audio260915$16(this, item));
                        trackInfoTask = enquirer;
                        enquirer.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // An asset is read through a file descriptor opened from the app's assets.
                    // Example: playlist folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                    // or empty folder uses the uri alone.
                    if (item.isAsset()) { // Audio asset?
                        MetadataLoader task = new MetadataLoader(new Audio260915$17(this, item));
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            AssetFileDescriptor descriptor;
                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }
                            descriptor = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio260915$18(this, item));
                            }
                        }
                    } else {
                        // Any other item is looked up remotely by its uri.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio260915$17(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else { // No pending item.
                // With nothing to fetch, the progress dialog removes itself in a posted runnable
                // rather than during its own prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }

                    });
                }
            }
        }
    }

    /**
     * Example: with lastBadHtml null any non-null url counts as new; a null url is never new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private int lastRotation = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The system write-settings screen has returned. If access is now granted and a request is
        // still pending, it continues to the storage-permission step; otherwise the pending state
        // is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    saveRingtoneWithPermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives the manager a new empty playlist with this screen's key, modes and owner through the
     * static setPlaylist, starts an EXPAND with the four resource-array ids and the file name, and
     * asks for a save afterwards; refresh progress stays up until PLAYLIST_EXPANDED or ERROR
     * arrives.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260915_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.key = "Audio260915/playlist_741831_540217_260915";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio260915_PlaylistManager.setPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260915_track_files);
        playlistIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260915_track_titles);
        playlistIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260915_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260915_track_types);
        playlistIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260915_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as the largest age
     * accepted; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent playlistIntent = new Intent("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.action.LOAD", null, this, Audio260915_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260915_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Returns "audio_event": "Audio" lower-cased with "_event" appended.
     */
    private static String getEventName() {
        String eventName;
        eventName = "Audio";
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * True only when the service is bound, a playlist exists and matches the service's list. It
     * gates the receivers, the seek bar, the play/pause buttons and the previous and next buttons.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean returnValue = false;
        if (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist())) {
            returnValue = true;
        }
        return returnValue;
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev540217.app741831.Audio260915.PlaylistManager.action.SAVE", null, this, Audio260915_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260915_playlist.json");
        // The playlist reaches the manager through its static setPlaylist rather than through the
        // intent, so it has to be set before the service is started.
        Audio260915_PlaylistManager.setPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Stores in the activity's preferences the first fully visible row (0 when none is fully
     * visible), the playlist's playback state name and its current index.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // Save first visible pos.
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The first call creates the adapter with this activity as its three listeners and with the
     * current cache service, which can still be null until cacheConnection provides one; later
     * calls only swap in the playlist. Either way the list scrolls to the saved row.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) { // Create
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260915);
                adapter.setCache(cacheService);
                recyclerView.setAdapter(adapter);
            } else { // Refresh
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playingOldPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || // The player had been stopped.
                        (audioService.isPaused() && // it had been paused and
                                !playingOldPlaylist)) { // a different playlist is loading
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Selects the index in the playlist, then, if the adapter has an item there and the service
     * exists, hands the service the list and sends play with that TRACK_INDEX. Without a service
     * only the selection changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index); // Chosen directly.
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            AudioItem item = (AudioItem) adapter.getItem(index);
            if (item != null) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", index);
                    startService(playIntent);
                    // Nulling the cached title view makes the next updateSeekBar set the title
                    // from the service again.
                    trackTitleView = null;
                    // Bind to Service
                    if (!serviceBound) { // It's not bound so bind it.
                        serviceBinding = true;
                        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        updateSeekBar();
                    }
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause only when the caller reports playing
        // and the service is on this list, play in every other case.
        boolean showing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * From API 23 the write-settings grant is checked at run time through
     * Settings.System.canWrite; earlier versions always return true.
     */
    private boolean canWriteSettings() {
        boolean returnValue;
        if (Build.VERSION.SDK_INT >= 23) {
            returnValue = Settings.System.canWrite(this);
        } else {
            returnValue = true; // Granted through the manifest.
        }
        return returnValue;
    }

    /**
     * Records the request and the index, then asks for confirmation. OK opens the system
     * write-settings screen for this package with WRITE_SETTINGS_REQUEST_CODE, so the flow
     * continues in onActivityResult; Cancel, or dismissing the dialog, clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = index;
        String message1 = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message1,
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i2 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i2.setData(Uri.parse("package:com.mivorio.dev540217.app741831"));
                                startActivityForResult(i2, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by the button id
     * they receive.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when shuffle turns on. The service's
     * list gets the same mode, and is shuffled as well unless isSameAs reports it as the local
     * list that was just shuffled. The mode is then stored and an optional toast shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playOrder, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playOrder;
            if (playOrder == Playlist.ShuffleMode.SHUFFLE) { // We're starting the shuffle
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = playOrder;
            if (playOrder == Playlist.ShuffleMode.SHUFFLE) { // We're starting the shuffle
                boolean needsShuffle = playlist != null ?
                        !p.isSameAs(playlist) :
                        true;
                if (needsShuffle) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(playOrder);
        SharedPreferences settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name is read with SEQUENTIAL as the default, so the playlist and service
     * fallbacks are used only when no preferences object is returned. A stored name that is not a
     * ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator, stores the
     * mode and shows the optional toast. The repeat items in the options menu pass a null message,
     * so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like getPlaylistMode: the stored name is read with OFF as the default, and the later
     * fallbacks apply only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode returnValue = null;
        SharedPreferences settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (settings != null) {
            returnValue = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (returnValue == null) {
            if (playlist != null) {
                returnValue = playlist.repeatMode;
            } else if (audioService != null) {
                returnValue = audioService.getRepeatMode();
            } else {
                returnValue = Playlist.RepeatMode.OFF;
            }
        }
        return returnValue;
    }

    /**
     * OFF shows the plain repeat icon with the secondary tint, ONE_TRACK the repeat-one icon with
     * the primary tint, and ALL_TRACKS the plain icon, finally tinted primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the secondary tint; SHUFFLE keeps the current icon and
     * only switches it to the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playOrder) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Records the request, then checks storage permission. Without it, either a rationale dialog
     * leads to the system request or the request is made at once, and the answer arrives in
     * onRequestPermissionsResult. With it, the sound is set immediately and the pending state
     * cleared.
     */
    private void saveRingtoneWithPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String strRequest = getString(R.string.file_save_permission_request);
                showConfirmDialog(strRequest,
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // tapped, not captured, so it is the code recorded when
                                        // this method was called unless something has reset it
                                        // since.
                                        ActivityCompat.requestPermissions(Audio260915.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case SETTINGS_RINGTONE_PERMISSIONS_REQUEST:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SETTINGS_NOTIFICATION_PERMISSIONS_REQUEST:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SETTINGS_ALARM_PERMISSIONS_REQUEST:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Setting a sound requires mounted external storage, a playlist, a valid index and a track
     * that is not a live stream; a ringtone also requires telephony. Each failed check shows its
     * own toast; otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int index, int type) {
        final String externalStorage = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorage)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.stream.isLive()) { // Live stream, not actual file.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException. Every caller here passes one of those three types.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * When no TelephonyManager is returned the device counts as having telephony; only
     * PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message); // Reuse the toast so message changes take effect straightaway.
                toast.show();
            }
        }
    }

    /**
     * When the menu item exists, its action view becomes the refresh-progress layout; otherwise
     * the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the progress view and any deferred request, so a menu built later does not show
     * progress that has already ended.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState keeps the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The seek bar is looked up on every call. It is enabled only while the service plays this
     * list; then its maximum is the track duration and its progress is the current position.
     * Example: a position of -1 shows 0 and "0:00", and a duration of -1 shows "0:00" as the
     * total.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) { // It's using the current playlist.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view is not cached,
                    // which is the case after onStop or playTrackAt has cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The progress loop starts one second later and keeps running only while the
                    // service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only drags by the user seek the service, and only while it still plays
                        // this list; the time label follows the drag in either case.
                        if (fromTouch && audioService != null) { // Change position.
                            if (isPlayingCurrentPlaylist()) { // Playing the current playlist.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else { // Not using current playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the track it is playing.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // When the service is on a list that differs from the old one and does not match the new
        // one, it is left alone. Otherwise its current track is found in the new list: the playing
        // item is looked up, then its url. Example: a playing item found at position 3 of the new list
        // makes 3 the new current index.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index;
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        index = newPlaylist.indexOf(nowPlaying);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(nowPlaying.uri);
                        }
                    } else {
                        index = -1;
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service whenever the service has a list,
                // including the case where that list equals the screen's playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service ends up on the new list even when it had no list before, and always
            // restarts from index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The cache maps a uri to a local path through getString; the result is true only when that
     * file exists. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getString(uri)).exists();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing one breaks restoring that
     * value.
     */
    private static final String BUNDLE_KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO_DIALOG = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int ID_DIALOG_TRACK_INFO = 2;
    private static final int ID_DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the write-settings screen; onActivityResult tells it from other results by
     * this value.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * 86400000 ms, which is 24 hours, used as the maximum age sent with load requests.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Group ids 1, 2, 3, 4 and 6 match the literals passed to ContextMenu.add in
     * onTrackContextMenu; 11 to 19 are handled in onContextItemSelected.
     */
    private static final int ITEM_CONTEXT_MENU_SET_AS_RINGTONE_GROUP_ID = 1;
    private static final int ITEM_CONTEXT_MENU_SET_AS_NOTIFICATION_GROUP_ID = 2;
    private static final int ITEM_CONTEXT_MENU_SET_AS_ALARM_GROUP_ID = 3;
    private static final int ITEM_CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int ITEM_CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
    private static final int ITEM_CONTEXT_MENU_CACHE_START = 11;
    private static final int ITEM_CONTEXT_MENU_CACHE_QUEUE = 12;
    private static final int ITEM_CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int ITEM_CONTEXT_MENU_PLAY = 14;
    private static final int ITEM_CONTEXT_MENU_RESUME = 15;
    private static final int ITEM_CONTEXT_MENU_PAUSE = 16;
    private static final int ITEM_CONTEXT_MENU_STOP = 17;
    private static final int ITEM_CONTEXT_MENU_CLEAR_BOOKMARK = 18;
    private static final int ITEM_CONTEXT_MENU_CACHE_DELETE = 19;
    /**
     * Request codes passed to requestPermissions and recorded in pendingPermissionRequest;
     * onRequestPermissionsResult and saveRingtoneWithPermission switch on these values.
     */
    private static final int SETTINGS_RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int SETTINGS_NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int SETTINGS_ALARM_PERMISSIONS_REQUEST = 3;

    /**
     * Reconciles cache entries with the playlist on a background thread. Persistent flags are
     * cleared when keeping is off or the file is gone, queued items start downloading when auto
     * download is on, and the playing, streaming and paused states are matched to the service. It
     * returns whether anything changed, so that onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; the task reads the playlist, services and
         * recyclerView through it.
         */
        Audio260915 activity;

        @Override
        protected final Object doInBackground(Object[] files) {
            boolean dirty = false;
            // The fields are read once at the start, so a playlist swapped in while the task runs
            // is not seen until the next sync.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            if (playlist != null && cacheService != null) {
                boolean keepWanted = AudioCacheSettings.isPersistentCacheEnabled();
                boolean downloadWanted = AudioCacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean servicePlaying = playlist.matches(audioService.getPlaylist());
                    AudioItem serviceItem;
                    // When the service is on another list, an empty item stands in for its track,
                    // so no row counts as the same track.
                    if (servicePlaying) {
                        serviceItem = audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each item, so onStop's cancel(true) ends
                        // the loop after the current item at the latest.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean sameItem = item.isSameTrack(serviceItem);
                            if (cacheService.contains(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                // A persistent entry loses its flag when persistent caching is off
                                // or its file no longer exists.
                                if (cacheItem.persistent) { // It's saved.
                                    boolean shouldKeep = keepWanted && activity.isCachedFileAvailable(fromUri);
                                    if (!shouldKeep) {
                                        cacheService.putBoolean(fromUri, false);
                                        dirty = true;
                                    }
                                }
                                CacheItem.CacheState type = cacheItem.state;
                                if (downloadWanted && type == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.stream.isLive()) {
                                            cacheService.downloadFile(item.uri, false, false);
                                        }
                                    }
                                } else if (type == CacheItem.CacheState.PLAYING || type == CacheItem.CacheState.STREAMING) {
                                    if (!servicePlaying || !sameItem) {
                                        cacheService.putType(fromUri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while it is paused. Example: service playing track
                            // 2 from a local file gives track 2 the PLAYING state and sets dirty.
                            if (servicePlaying && sameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.putType(fromUri, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        cacheService.putType(fromUri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.putType(fromUri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else { // No audio service, so there is no playing item to track.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.persistent) { // It's saved.
                                    boolean shouldKeep = keepWanted && activity.isCachedFileAvailable(uri);
                                    if (!shouldKeep) {
                                        cacheService.putBoolean(uri, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else { // There is no playlist or service.
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the sync changed something and was not cancelled, and only
         * while the list view exists.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean dirty = (Boolean) object;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
