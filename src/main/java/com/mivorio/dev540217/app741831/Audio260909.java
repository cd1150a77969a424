/*
 * Shows a list of audio tracks with a control bar (play, pause, previous, next, shuffle, repeat).
 * Playback runs through a bound AudioService, and a bound AudioCacheService tracks the download
 * and play state of each row. The playlist is either built straight from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio260909_PlaylistManager, which reports
 * back through broadcasts handled by PlaylistManagerReceiver. Services are bound and receivers
 * registered in onStart and released in onStop, so service callbacks and broadcasts only reach the
 * activity between those two calls. Shuffle and repeat modes are stored in shared preferences and
 * read back by getShuffleMode and getRepeatMode, so the stored values win over the mode fields of
 * any playlist.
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
 * The click listener serves the control bar buttons and the two mode indicators, all wired in
 * onCreate. The PlaylistAdapter listeners deliver row taps to onTrackPlay and row long-press menus
 * to onTrackContextMenu.
 */
public class Audio260909 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean showHints;

    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker;

    /**
     * Holds the status bar color from onToolbarSwatchReady, which is also painted onto the music
     * controls background.
     */
    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle. It is saved and restored across recreation, and
     * AudioServiceReceiver compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy; it stays set after
     * onServiceDisconnected, so code checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Takes the return value of bindService in onStart, so a failed bind leaves it false and the
     * next onStart tries again; onServiceConnected also sets it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * A fresh task is started on every cache service connection and cancelled in onStop, so at
     * most one pass is tracked here at a time.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    /** Track info data for dialog */
    int trackInfoScrollY;
    /**
     * Title shown in the track info dialog; setTrackInfo appends the stream description after a
     * blank line when there is one.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line status and listener statistics for a live stream, or empty when there are none;
     * an empty value hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose details are being fetched. While it is non-null the waiting dialog is meant
     * to be up, and it is saved as a parcelable so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running fetch for the track info dialog; cancelled in onDestroy and when the user
     * cancels the waiting dialog.
     */
    BackgroundTask trackInfoTask;

    /**
     * Compared against an item's URI by isNewTrackInfo; when they are equal, a live stream skips
     * the network fetch and shows empty info. Volatile, so a write made from another thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list must be produced by the playlist manager rather than built
     * directly; it decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;

    /** Whether to start the first track once the service and the playlist are ready */
    private boolean refreshPending;

    /**
     * Set while the activity hands over a non-configuration instance, and reset in the next
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu runs, and kept null when the refresh action is removed;
     * showRefreshAction and hideRefreshAction check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can show the
     * spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Set only for expandable playlists; without it the refresh item is removed from the menu.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is up; cleared by the dialog's OK and cancel handlers and
     * restored from the saved state.
     */
    boolean showingTrackInfo;

    /** Playlist shown in the list; handed to the audio service when playback starts */
    private Playlist playlist;

    private CacheStore cacheObserver;

    /**
     * The seek bar and title view are found lazily. onStop nulls both, so they are looked up again
     * after the activity comes back.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to ColorResolver.resolve to build the share text when no track text is available.
     */
    int fallbackColorRes;

    /** To identify permission request received in onRequestPermissionsResult() */
    private int pendingPermissionType = -1;

    /** A list index that identifies an item to be set as a sound (ringtone) */
    private int pendingPermissionIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast is reused by showToast, so a new message replaces the one showing instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the main controls and the active state of the mode indicators; the constructor
     * value is replaced by applyThemeColors in onCreate.
     */
    private int primaryTint;
    /**
     * Tint for inactive mode indicators, derived from primaryTint in applyThemeColors.
     */
    private int secondaryTint;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * Set before bindService is called, so onStop unbinds a connection that was requested but not
     * yet delivered, and onStart does not bind twice.
     */
    private boolean serviceBindRequested;

    /**
     * Together with the flags below, these gate which context menu entries onTrackContextMenu adds
     * and which selections onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When true, the share item is forced onto the action bar with its own icon; when false it is
     * removed from the menu.
     */
    private boolean shareMenuEnabled;

    /**
     * Flipped on each blink step; it decides whether the next step shows or hides the current
     * time.
     */
    private boolean blinkVisible;
    private final Handler handler = new Handler();

    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;

    /**
     * These values serve as the sound type kept in pendingPermissionType and also as the runtime
     * permission request code. onRequestPermissionsResult can therefore switch on the request code
     * to know which sound to set.
     */
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult checks it before
     * resuming the pending sound request.
     */
    private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Ids for the legacy showDialog mechanism, handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_TRACK_INFO = 3;

    static {
        showHints = true;
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Field defaults are set here, before onCreate. The -1 values mean "not read yet" for the
     * rotation and "none" for the fallback color.
     */
    public Audio260909() {
        primaryTint = 0xdfffffff;
        secondaryTint = 0xdfffffff;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        displayRotation = -1;
        fallbackColorRes = -1;
    }

    /**
     * Bound in onStart and, when needed, in playTrack; connecting reconciles which playlist the
     * service and the activity use.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the ServiceBinder handed out by AudioService in this process; the
            // service instance is read from the reference the binder holds.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Brings the seek bar, times and buttons up to date now that the service can be
            // queried; before this, updateSeekBar left the seek bar disabled.
            updateSeekBar();
            isSeekLoggingEnabled();

            // The activity may reconnect while playback is paused, and the blinking time has to
            // resume for that state.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with a non-empty playlist keeps it unless it matches the activity's
                // list. If it holds a different list, neither side changes here.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy when it plays this playlist
                    if (playlist.matches(servicePlaylist)) {
                        // Taking the service's object means the rows and the service share one
                        // current index and playback state.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isCacheSyncEnabled());
                        isCacheSyncEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it takes the activity's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheSyncEnabled());
                }

                isCacheSyncEnabled();

                // Plays the first track once both the service and the playlist are present; the
                // flag is then cleared so this happens only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Bound in onStart. On connect it hands the cache service to the adapter and starts a cache
     * sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Passes the activity's cache file name to the cache service.
            cacheService.queueFile("Audio260909_cache.dat");
            // The adapter may not exist yet when the playlist is still loading; in that case
            // setupPlaylistAdapter hands over cacheService when it creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            // The activity reference has to be set before execute, because onPreExecute reads the
            // activity's playlist immediately.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio260909.this;
            cacheSyncTask.execute();
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
            cacheObserver = null;
            isCacheSyncEnabled();
        }
    };

    private static String getEventName() {
        // Lower-cases "Audio" and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isPlaybackLoggingEnabled() {
        return true;
    }

    private static boolean isSeekLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingLoggingEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // The same item is configured again, this time with its share icon as well.
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If a progress request came
        // before the menu existed, the spinner is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the current shuffle and repeat modes in their submenus
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();

            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item, so the submenu reflects the
                // stored preference.
                int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(shuffleId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId;

                // Maps the stored repeat mode to its submenu item; an unexpected value checks the
                // "off" item.
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(repeatId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's playlist to the service every time, replacing any
                // other list it was playing, then starts at the playlist's current index.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the track index is 0; player type 0 is sent with every play
                // request from this class.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                playIntent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", trackIndex);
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
            // When the service plays this list, the service itself skips. Otherwise only the local
            // selection moves and the rows are redrawn, and with no playlist a toast is shown.
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Mirrors prev: the service advances when it plays this list; otherwise the local
            // playlist advances with reason MANUAL.
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, showing a toast that names the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
            // the new state.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Registered in onStart for the playback broadcasts. Every broadcast is dropped unless the
     * service's playlist matches the activity's, so a player busy with another list leaves this
     * screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);

                // A STATE extra that is missing or not the name of a PlaybackState constant is
                // ignored.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.forName(value);
                if (playbackState == null) {
                    return;
                }
                switch (playbackState) {
                    // A new track is starting: show its title and the pause button, stop blinking,
                    // and reset the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // The title is blanked unless it already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar also re-reads the duration and restarts the once-a-second
                    // progress updates.
                    case Playing:
                        isPlaybackLoggingEnabled();
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows show per-track state, so each state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updateSeekBar sets from the service's duration.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    isSeekLoggingEnabled();
                }
            } else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLoggingEnabled();

                String trackText = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. While the service is stopped and the title shows
                // something else, the title is blanked instead of showing stale text.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackText = "";
                }

                setTrackTitle(trackText);
            } else if (!"com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Receives the results of load, expand, save and error requests sent to
     * Audio260909_PlaylistManager by loadPlaylist, requestPlaylistExpansion and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or is playing the activity's old one, so only then does the service
                // follow the new list.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Modes are read before the switch and copied onto the new list. Because they come
                // from preferences first, a stored mode wins over whatever the loaded list held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager exposes its result through a static field rather than through the
                // broadcast itself.
                Playlist newPlaylist = Audio260909_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded list is written back through the manager; the expanded branch below
                    // does not do this, since expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isPlaybackLoggingEnabled();
                    updateSeekBar();
                    isSeekLoggingEnabled();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    isCacheSyncEnabled();
                }
            } else if ("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved list could be loaded, the list is expanded from the resource
                // arrays instead.
                requestPlaylistExpansion();
            } else if ("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio260909_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCacheSyncEnabled();
                }

                // The refresh spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if (!"com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED takes no action. A STATUS extra that is no PlaylistStatus name is ignored, and of
                // the error statuses only ERROR_EXPANDING stops the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.forName(status);
                    if (playlistStatus == null) {
                        return;
                    }

                    switch (playlistStatus) {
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
     * Hands the new playlist to the service, keeping the service's current track selected
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service already plays the activity's current list, no index search is
                // needed. When it plays a list unrelated to the new one, the method returns and
                // the service keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's current track is searched in newPlaylist by item and then by
                    // URL, so an item rebuilt with the same URL is still found.
                    int servicePlaylistIndex;

                    AudioItem serviceItem = audioService.getCurrentItem();

                    if (serviceItem != null) {
                        servicePlaylistIndex = newPlaylist.indexOf(serviceItem);

                        if (servicePlaylistIndex == -1) {
                            servicePlaylistIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                    } else {
                        servicePlaylistIndex = -1;
                    }

                    // A service item not found in the new list gives -1, which fails the index
                    // check and leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                // Copying the state lets the rows show whether the selected track is playing or
                // paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, updates the
     * indicator, stores the mode and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when isSameAs says it is not the activity's
                // list, which was shuffled just above; with no local playlist it is always
                // shuffled.
                boolean needServiceShuffle = playlist != null ? !servicePlaylist.isSameAs(playlist) : true;

                if (needServiceShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // getShuffleMode reads this key back, so the stored value decides the mode for later
        // playlists. commit writes synchronously before the toast appears.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE only switches to the
        // active tint and keeps the current drawable.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the repeat mode to the service and the activity's playlist, updates the indicator and
     * stores the mode under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Brings the cache service's per-URL records in line with what the service is doing, then
     * redraws the list if any record changed. It reads activity fields from a background thread,
     * so the playlist is captured once on the main thread first.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio260909 activity;

        /** The playlist as it was on the main thread when the pass started */
        private Playlist source;

        @Override
        protected final void onPreExecute() {
            // Runs on the main thread, so the playlist reference is taken there before the
            // background pass starts.
            source = activity.playlist;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean needRefresh;

            // Without a playlist or a connected cache service, the pass only reports "no change".
            if (source != null && activity.cacheService != null) {
                boolean deleteExpired = AudioCacheSettings.isPersistentCacheEnabled();
                boolean autoDownload = AudioCacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // sameList says whether the service plays this list. When it does not, an
                    // empty item takes the place of the service's track, and rows are not matched
                    // to it.
                    boolean sameList = source.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = source.size();

                    needRefresh = false;

                    for (int playlistIndex = 0; playlistIndex < count && !isCancelled(); playlistIndex++) {
                        AudioItem item = source.getItem(playlistIndex);

                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.isSameTrack(serviceItem);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // The persistent flag is cleared unless deleteExpired is on and a
                                // cached file exists. For example, with deleteExpired off every
                                // persistent entry loses the flag.
                                if (cacheItem.persistent && !(deleteExpired && activity.hasCachedFile(url))) {
                                    activity.cacheService.putBoolean(url, false);
                                    needRefresh = true;
                                }

                                CacheItem.CacheState oldCacheState = cacheItem.state;

                                // In auto-download mode, queued entries start downloading, except
                                // live streams and items that are not downloadable.
                                if (autoDownload && oldCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        activity.cacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if ((oldCacheState == CacheItem.CacheState.PLAYING
                                        || oldCacheState == CacheItem.CacheState.STREAMING) && (!sameList || !sameTrack)) {
                                    activity.cacheService.putType(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The list shown is the one being played
                            if (sameList && sameTrack) {
                                // The service's current track is marked STREAMING, PLAYING or
                                // PAUSED from the service's state; a stopped service leaves its
                                // record alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putType(url, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        activity.cacheService.putType(url, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putType(url, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, the pass only updates persistent flags, since
                    // there is no playback to compare against.
                    int count = source.size();

                    needRefresh = false;

                    for (int playlistIndex = 0; playlistIndex < count && !isCancelled(); playlistIndex++) {
                        AudioItem item = source.getItem(playlistIndex);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).persistent
                                    && !(deleteExpired && activity.hasCachedFile(url))) {
                                activity.cacheService.putBoolean(url, false);
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }

                needRefresh = false;
            }

            // The result is boxed, matching the Object type parameters of the task.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;

            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean hasCachedFile(String url) {
        // True when the cache service is connected, the URL is non-empty and the path stored for
        // that URL names an existing file.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getString(url)).exists();
    }

    private void updatePlayPauseButtons(boolean pause) {
        // The pause button is shown only when asked for and when the service is playing this
        // activity's list; otherwise play is shown.
        boolean showPause = pause && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids: 1-4 and 6 come from onCreateTrackMenu, the others from the list rows
        switch (item.getGroupId()) {
            // Setting a sound needs the write-settings grant first; storage permission is checked
            // after that grant or right away if it is already held.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(SET_AS_RINGTONE, trackIndex);
                    } else {
                        showWriteSettingsPermission(SET_AS_RINGTONE, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(SET_AS_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        showWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(SET_AS_ALARM_SOUND, trackIndex);
                    } else {
                        showWriteSettingsPermission(SET_AS_ALARM_SOUND, trackIndex);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent shareIntent;

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);

                        if (item2 != null) {
                            // The share text is built from the selected row; when that gives
                            // nothing, a listening_to text with the resolved fallback is used.
                            String nowPlaying = buildNowPlayingText(item2);
                            String shareText = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, ColorResolver.resolve(this, fallbackColorRes))
                                    : nowPlaying;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);

                    if (item2 != null) {
                        // The track info dialog stores the item and shows the waiting dialog;
                        // onPrepareDialog then starts the fetch for that item.
                        item2.stream.isLive();
                        pendingTrackInfoItem = item2;
                        showDialog(DIALOG_WAITING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);

                    // Downloads with autoplay: through the connected cache service if there is
                    // one, or through a DOWNLOAD intent that starts AudioCacheService. Live
                    // streams and items that are not downloadable are skipped.
                    if (item2 != null && item2.isDownloadable() && !item2.stream.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item2.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // The same as the previous case, but with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);

                    if (item2 != null && item2.isDownloadable() && !item2.stream.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item2.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a connected cache service; there is no intent fallback for it.
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);

                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            case 14:
                // Groups 14 and 15 both play the chosen row.
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the service plays this list and isPlayable accepts
                // the row. Auto-start is turned off first so the service does not resume on its
                // own.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayable(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayable(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshList;

                    // Resets the stored position: it seeks the service to zero when it plays this
                    // row's list, and zeroes the cached position under the row's key when the
                    // cache is connected. The rows are redrawn if either happened.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.putInt(playlist.getKey(trackIndex), 0);
                        }

                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.putInt(playlist.getKey(trackIndex), 0);
                        refreshList = true;
                    } else {
                        refreshList = false;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);

                    // Deletes the cached file through the connected service, or through a DELETE
                    // intent when it is not bound.
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The fetch task is cancelled so it cannot call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePreferences.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio260909);
                adapter.setCache(cacheService);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean sameAudioList = playlist.matches(audioService.getPlaylist());

                // Parsed as isStopped, or paused on another list. The first track starts only
                // then, so a paused session of this same list is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !sameAudioList) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio260909_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpansion();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopBlinking();

        if (playlistExpandable && !Audio260909_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The bind flag is checked too, so a bind still waiting for its connection is also
        // released.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The request flag is set before binding so a second onStart before the connection arrives
        // does not bind twice.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent audioIntent = new Intent("com.mivorio.dev540217.app741831.audio.action.START", null, this,
                    AudioService.class);

            audioIntent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);

            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registration goes through AudioCacheService.registerAppReceiver; the same helper is used
        // for all three receivers, and onStop removes them with unregisterReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app741831.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
            }
        }

        // The service connection usually arrives later, so this typically leaves the seek bar
        // disabled until onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the track info dialog shows, so it can be
        // restored after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts; neither action changes
     * the activity's state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app741831.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // Saves the list position, then re-expands the playlist from resources with the
            // refresh spinner showing.
            case R.id.refresh:
                savePreferences();
                requestPlaylistExpansion();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String trackTitle = "";

                // Prefers what the service is playing: its title inside listening_to, plus the URI
                // when the item allows it. Otherwise the activity's current row is used, and then
                // the fallback text.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getTrackTitle();

                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.showUri()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }

                        trackTitle = trackTitle + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = trackTitle.length() == 0
                        ? getString(R.string.listening_to, ColorResolver.resolve(this, fallbackColorRes))
                        : trackTitle;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // Shuffle items change the mode but still report unhandled, so the base class also
            // sees them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_AS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    checkStoragePermissionAndSet(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK has its own drawable. ALL_TRACKS reuses the OFF drawable and differs only by
        // the active tint.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, so devices without a phone radio do not
            // offer it.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; otherwise the phone type must
        // not be NONE.
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
        if (statusBarColor != -1) {
            this.toolbarColor = statusBarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(toolbarColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260909_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio260909_activity_title);

        // The stub is inflated with NO_ID so the inflated layout keeps its own id; if inflation
        // gives nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; later code calls getAdapter on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringDialog;

        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A dialog is being restored when a fetch was pending or the info dialog was showing.
            restoringDialog = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringDialog = false;
        }

        refreshPending = false;

        // When the manager is not already loading, an expandable list is loaded and a fixed list
        // is built directly from the resource arrays. When a load is in progress, its result
        // arrives later through PlaylistManagerReceiver.
        if (!Audio260909_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio260909_track_types,
                    R.array.Audio260909_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist older than a day is expanded again, unless a dialog is being restored
                loadPlaylist(!showingTrackInfo && !restoringDialog ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);

                // The same key is used in requestPlaylistExpansion, so built and expanded lists
                // share an identity.
                builder.key = "Audio260909/playlist_741831_540217_260909";

                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio260909_track_files,
                        R.array.Audio260909_track_titles,
                        R.array.Audio260909_track_descriptions,
                        R.array.Audio260909_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistAdapter();
            }
        } else {
            // A fresh start during a running load still needs the expandable flag; a recreated
            // activity already restored it from the bundle.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio260909_track_types, R.array.Audio260909_track_files);
            }

            if (Audio260909_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors derive the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_WAITING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // The dialog is removed rather than dismissed, so the next showDialog
                        // creates it anew and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WAITING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    private boolean isNewTrackInfo(String url) {
        // False for a null URI or one equal to lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called when a fetch finishes. The task references are cleared at once, and the dialog work
     * is posted to the handler, which was created on the main thread with the activity.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        // Compared by identity with the shared empty value. With a title "Song" and a description
        // "Live set", the title becomes "Song", a blank line, then "Live set".
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineTerminator = System.getProperty("line.separator");

            if (trackInfo.getDescription().length() > 0) {
                trackInfoTitle = item.title
                        + lineTerminator
                        + lineTerminator
                        + trackInfo.getDescription();
            } else {
                trackInfoTitle = item.title;
            }

            // Online status first, then one line each for current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            trackInfoShoutcast = trackInfo.online != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = trackInfoShoutcast + lineTerminator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners),
                    Integer.valueOf(trackInfo.uniqueListeners));
            trackInfoShoutcast = trackInfoShoutcast + lineTerminator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners));
            trackInfoShoutcast = trackInfoShoutcast + lineTerminator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners));
            trackInfoShoutcast = trackInfoShoutcast + lineTerminator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared, so those dialog sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void checkStoragePermissionAndSet(int type, int index) {
        // The type and index are remembered so the permission callback or the rationale dialog can
        // finish the request later.
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog is shown first, and OK then
            // requests the permission using the remembered type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio260909.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case SET_AS_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_AS_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_AS_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    private void showWriteSettingsPermission(int type, int index) {
        // Remembers the request, then offers to open the system write-settings screen for this
        // package; the answer comes back in onActivityResult with
        // SETTINGS_PERMISSION_REQUEST_CODE.
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent explicitPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        explicitPermissionIntent.setData(Uri.parse("package:com.mivorio.dev540217.app741831"));
                        startActivityForResult(explicitPermissionIntent, SETTINGS_PERMISSION_REQUEST_CODE);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** Blinks the current time while playback is paused */
    private BlinkController blinkTask = new BlinkController(
            new Runnable() {
                // Each run flips the current time's visibility; when it runs is up to
                // BlinkController.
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
            }
    );

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        // The time is made visible again so blinking never leaves it hidden; nothing happens until
        // the time view has been looked up.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before Android M, the write-settings permission needs no runtime grant, so this is true.
        boolean writeSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        } else {
            writeSettings = true;
        }

        return writeSettings;
    }

    private void setAsSound(int trackIndex, int type) {
        // Setting a sound needs mounted external storage, a valid row and a non-live item, and a
        // ringtone also needs telephony. Otherwise a toast explains why. The work itself is done
        // by SetRingtoneService with the item, the playlist folder and the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types used in this class are accepted; any other value
        // throws IllegalArgumentException.
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private void setCurrentTimeText(String currentTime) {
        // The view is found on first use and cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void playTrack(int trackIndex) {
        // Selects the row, then asks the service to play it with this playlist and auto-start off.
        // Nothing is sent when the adapter has no item there or the service is not connected.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the view makes the next updateSeekBar set the title from the service, which
            // it only does while this reference is null.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same play intent, and the
            // connection callback updates the controls.
            if (!serviceBound) {
                serviceBindRequested = true;

                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    void savePlaylist() {
        // The playlist goes to the manager through its static setter before the SAVE intent is
        // sent; the intent carries only the file name.
        Intent persistIntent = new Intent("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.action.SAVE",
                null, this, Audio260909_PlaylistManager.class);

        persistIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260909_playlist.json");

        Audio260909_PlaylistManager.setCurrentPlaylist(playlist);
        startService(persistIntent);
    }

    private void requestPlaylistExpansion() {
        // Registers an unfilled playlist carrying the key, source, modes and owner, passes the
        // resource array ids, and asks the manager to save once expanding is done. The result
        // arrives as PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio260909_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);

        expander.key = "Audio260909/playlist_741831_540217_260909";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio260909_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio260909_track_files);
        expandIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio260909_track_titles);
        expandIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio260909_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio260909_track_types);
        expandIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260909_playlist.json");
        expandIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // A max age of 0 is passed from onCreate while a dialog is being restored; the one-day
        // value is used otherwise.
        Intent loadIntent = new Intent("com.mivorio.dev540217.app741831.Audio260909.PlaylistManager.action.LOAD", null,
                this, Audio260909_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260909_playlist.json");
        loadIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    private void showRefreshAction() {
        // The progress layout replaces the refresh icon while the manager is working.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The menu is not created yet; show progress once it is
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // The flag is cleared as well, so a menu created later does not start the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    @Override
    public final void onTrackPlay(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Details are "album, artist, year", skipping empty ones, in parentheses after the title.
     * Example: title "Intro", album "Live" and artist "Band" give "Intro (Live, Band)". Without a
     * title, the URL alone is used with no details; without either, the text is empty. Non-empty
     * text is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String trackText;

        if (currentItem != null) {
            trackText = currentItem.title;

            if (trackText != null && trackText.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With title "Intro" and only year "1999", the text becomes "Intro (1999)", and
                // the listening_to wrapper is applied at the end.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = trackText + " (";

                    if (hasAlbum) {
                        details = details + album;

                        if (hasArtist) {
                            details = details + ", " + artist;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    trackText = details + ")";
                }

                // The URI is appended after a space when the item asks for it to be shown.
                if (currentItem.showUri()) {
                    if (trackText.length() > 0) {
                        trackText = trackText + " ";
                    }

                    trackText = trackText + currentItem.uri;
                }
            } else {
                String url = currentItem.uri;

                if (url != null && url.length() > 0) {
                    trackText = currentItem.uri;
                } else {
                    trackText = "";
                }
            }
        } else {
            trackText = "";
        }

        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored PLAYLIST_MODE decides, with SEQUENTIAL when nothing is stored. The playlist
        // and service fallbacks apply only when no preferences object is available. valueOf throws
        // for a stored name that is not a ShuffleMode.
        Playlist.ShuffleMode preference = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            preference = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (preference == null) {
            if (playlist != null) {
                preference = playlist.shuffleMode;
            } else if (audioService != null) {
                preference = audioService.getShuffleMode();
            } else {
                preference = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return preference;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The same lookup as getShuffleMode, using REPEAT_MODE with OFF as the default.
        Playlist.RepeatMode preference = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            preference = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (preference == null) {
            if (playlist != null) {
                preference = playlist.repeatMode;
            } else if (audioService != null) {
                preference = audioService.getRepeatMode();
            } else {
                preference = Playlist.RepeatMode.OFF;
            }
        }

        return preference;
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a list matching the activity's, whether it is playing,
        // paused or stopped.
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private void savePreferences() {
        // Stores the first fully visible row, or 0 when there is none. When a playlist exists, its
        // playback state name and current index are stored too.
        if (layoutManager != null) {
            // Save for top item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView nameText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (nameText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        nameText.setText(trackInfoTitle);
                    } else {
                        nameText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View strategyHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View strategyLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView strategyText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (strategyHeading != null) {
                        strategyHeading.setVisibility(View.VISIBLE);
                    }

                    if (strategyLine != null) {
                        strategyLine.setVisibility(View.VISIBLE);
                    }

                    if (strategyText != null) {
                        strategyText.setText(trackInfoShoutcast);
                        strategyText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (strategyHeading != null) {
                        strategyHeading.setVisibility(View.GONE);
                    }

                    if (strategyLine != null) {
                        strategyLine.setVisibility(View.GONE);
                    }

                    if (strategyText != null) {
                        strategyText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restore the scroll position after layout
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAITING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // Live streams query the stream for status, unless the URI equals lastBadHtml, in
                // which case empty info is shown at once.
                if (item.stream.isLive()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackInfoItem = item;

                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio260909$16(this, item));

                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;


                    // Bundled assets are read locally by MetadataLoader; other items are fetched
                    // by RemoteTrackInfoTask.
                    if (item.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(new Audio260909$17(this, item));

                        trackInfoTask = loader;

                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when one is set;
                            // for example folder "audio" and URI "a.mp3" give "audio/a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio260909$18(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio260909$17(this, item));

                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so the waiting dialog is
                // removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_WAITING_TRACK_INFO);
                    }
                });
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 derives the main tint from the toolbar theme's control color, and any other value is
        // used as the tint. The indicator tint is then derived from it. Controls and times take
        // the main tint; the shuffle and repeat indicators take the indicator tint.
        if (color == -1) {
            int themeResId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                primaryTint = ThemeHelper.getControlColor(ThemeHelper.createThemedContext(this, themeResId));
            }
        } else {
            primaryTint = color;
        }

        secondaryTint = primaryTint;

        int themeResId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            secondaryTint = ThemeHelper.getIndicatorColor(ThemeHelper.createThemedContext(this, themeResId), primaryTint);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(primaryTint);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryTint);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(primaryTint);
        }
    }

    private void setTrackTitle(String trackText) {
        // The text is kept in statusText so it can be saved and restored even when the view is
        // absent.
        this.statusText = trackText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackText);
        }
    }

    private void resetSeekBar() {
        // Resets the bar and the current time to zero, finding the seek bar if it was cleared.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call. It is enabled only while the service plays this
        // activity's list, and its maximum is set from the track duration.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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

                    // While playing, progressUpdater is scheduled one second out and then reposts
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call. A user drag seeks the service only
                // while this list is playing, but the time text always follows the drag.
                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                };

                seekBar.setOnSeekBarChangeListener(seekListener);

                // The play and pause buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Updates the bar and the time once a second and reposts itself only while the service is
        // playing. Pausing, or onStop clearing seekBar, ends the loop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    isSeekLoggingEnabled();
                }
            }
        }
    };
}
