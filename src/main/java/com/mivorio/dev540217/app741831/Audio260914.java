/*
 * Runs an Android screen that lists a playlist of audio tracks and controls playback through a
 * bound AudioService, with an AudioCacheService tracking downloaded copies and a playlist manager
 * service that loads, expands and saves the list in a JSON file. onStart binds both services and
 * registers three broadcast receivers, and onStop unbinds and unregisters them, so service
 * references and receiver callbacks are live only between those two calls. The playlist field is
 * this screen's copy of the list; whenever it matches the service's list, the controls send
 * intents to the service, and otherwise they only move the local cursor. Shuffle and repeat modes
 * are stored in shared preferences and read back from there first, ahead of the playlist's or
 * service's own values. Track details are fetched by background tasks and shown through two
 * managed dialogs, id 3 for progress and id 2 for the result.
 */
package com.mivorio.dev540217.app741831;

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
 * The click listener serves the transport and mode buttons, and the two adapter callbacks serve
 * row taps and row context menus. All three lead into playTrack, onClick or onContextItemSelected
 * below.
 */
public class Audio260914 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent screen may be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Created with the activity on its main thread, so runnables posted here from task callbacks
     * run on the UI thread, where dialogs and toasts can be touched.
     */
    private final Handler handler;
    /**
     * Passed to ColorResolver.resolve when a share text would be empty; the string it returns
     * fills the listening_to format instead. This class leaves it at -1.
     */
    int listeningTypeCode = -1;
    /**
     * Vertical scroll of the description in the info dialog. onSaveInstanceState stores it,
     * onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from showTrackInfo until dialog 2 is closed with OK or cancelled. onPrepareDialog fills
     * dialog 2 only while it is set, and onCreate loads the saved playlist with a zero age limit
     * when it comes back true from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details the progress dialog 3 is fetching. It is cleared on success, error and
     * cancel, and is parcelled into the saved state so a recreated screen can prepare dialog 3 for
     * it again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch, kept so that cancelling dialog 3 and onDestroy can cancel it; showTrackInfo
     * and the error paths set it back to null.
     */
    BackgroundTask trackInfoTask;
    /**
     * The trackInfo strings are the text shown in dialog 2. showTrackInfo builds them,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog can be refilled
     * after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener and bitrate summary for live streams; it is empty for other tracks,
     * which hides its section in dialog 2.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    private ImageButton pauseButton;
    /**
     * Sound type 1, 2 or 3 of the set-as-sound request that is waiting on a permission prompt, or
     * -1 when none is. The same number is the request code given to requestPermissions, which is
     * how onRequestPermissionsResult knows which sound to set.
     */
    private int pendingPermissionRequest;
    /**
     * Playlist position for the pending request, or -1. Every outcome of a prompt (grant, deny,
     * cancel, result) resets both pending fields together.
     */
    private int pendingPermissionExtra;
    /**
     * Starts as STREAM and is refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType podcastPreferences;
    /**
     * This screen's copy of the track list. Loads and expansions replace it, and matches() against
     * the service's list decides whether the buttons act on the service or only on this copy.
     */
    private Playlist playlist;
    private CacheStore cacheService2;
    /**
     * Set when the binding connects and cleared in onDestroy. Binding is asynchronous, so every
     * use checks for null first.
     */
    private AudioService audioService;
    /**
     * Cache service from its binding, null before it connects and after it disconnects. While it
     * is null, downloads and deletes are sent as start intents to AudioCacheService instead of
     * direct calls.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started on each cache service connection and cancelled in onStop.
     */
    private CacheStateUpdateTask cacheStateTask;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can show it once the item is there. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It follows playlistExpandable on a fresh
     * start and comes from the bundle on recreation.
     */
    private boolean refreshActionNeeded;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It chooses between
     * loading through the manager service and building the list in place in onCreate, and it gates
     * the save in onStop and the resync in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first service connection or the next refreshTrackList starts track 0 and then
     * clears the flag, so playback starts at most once.
     */
    private boolean playOnConnect;
    /**
     * Set when the framework asks for a retained non-configuration instance, cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * The options menu's refresh item, or null when the menu is not built or the item was removed.
     * showRefreshAction and hideRefreshAction swap a progress view in and out on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Tint for the transport buttons, the title and the time labels. It starts at 0xDFFFFFFF until
     * applyColorTheme replaces it from the toolbar theme or the swatch title colour.
     */
    private int defaultColor;
    /**
     * Tint of the shuffle and repeat indicators in their idle state. applyColorTheme derives it
     * from defaultColor through ThemeHelper.getIndicatorColor when a toolbar theme is set.
     */
    private int accentColor;
    /**
     * Last primary swatch colour, used as the background of the music control bar.
     */
    private int toolbarColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * True once bindService has been called for the audio service and not yet undone. Together
     * with serviceBound it stops onStart and playTrack from binding twice, and it lets onStop
     * unbind a bind that has not connected yet.
     */
    private boolean serviceBindRequested;
    /**
     * Holds the return value of bindService for the cache service, so it turns true when the bind
     * is accepted, before the connection arrives. onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    /**
     * These four flags gate both the context menu entries and their handlers. Ringtone,
     * notification sound and alarm sound start false; sharing starts true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed;
    /**
     * Keeps the share action in the options menu when true; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean shareMenuItemVisible;
    /**
     * Phase of the paused-time blink. When it is true the next tick shows the time label, when
     * false the tick hides it, and each tick flips it.
     */
    private boolean blinkOn;
    private View trackInfoView;
    /**
     * updateSeekBar looks it up again each time and onStop clears it. The seekUpdater loop ends
     * once it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitleText, saved across recreation. The Stopped and now-playing
     * handlers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, so a new message updates the one toast rather than
     * creating another.
     */
    private Toast toast;
    private ImageButton playButton;
    /**
     * Display rotation read at the end of onCreate, -1 before that.
     */
    private int lastRotation;
    private BlinkController progressBlinker;
    /**
     * Value reported by the last failed live-stream info fetch. isNewHtml compares a stream URI
     * with it, and only a different URI starts a new fetch. It is volatile so a write from the
     * fetch callback is seen by later reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * Binding callbacks for AudioService. On connect it keeps the service, syncs the seek bar,
     * starts the blink if playback is paused, and reconciles playlists. An empty service list
     * takes this screen's list, while a matching one replaces this screen's copy, so both refer to
     * the same object and the adapter shows it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the cast relies on this connection
            // being used only for AudioService bindings.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the screen connects starts the time blink at
            // once, as a Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // Only a missing or empty service list is overwritten; a service holding some
                // other non-empty list that does not match keeps it.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(currentPlaylist);
                    }
                }
                // Cleared after one use, so a later reconnection does not start track 0 again.
                if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
            // The indicators show the modes stored in preferences, not the ones held by the
            // service.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Binding callbacks for the cache service. On connect it queues the cache data file, gives the
     * service to the adapter so rows can show cache state, and starts a new CacheStateUpdateTask.
     * On disconnect both cache references are dropped and the bound flag is cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.queueFile("Audio260914_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            // The task reaches this screen only through its audio field, so the field must be set
            // before execute(); otherwise doInBackground has nothing to read.
            cacheStateTask = new CacheStateUpdateTask();
            cacheStateTask.audio = Audio260914.this;
            cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheService2 = null;
            cacheService = null;
        }
    };

    /**
     * Sets defaults that need no Context. Views and services are looked up later, in onCreate and
     * onStart.
     */
    public Audio260914() {
        handler = new Handler();
        podcastPreferences = PlayerType.STREAM;
        toast = null;
        defaultColor = 0xDFFFFFFF;
        accentColor = 0xDFFFFFFF;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneAllowed = false;
        notificationSoundAllowed = false;
        alarmSoundAllowed = false;
        shareAllowed = true;
        shareMenuItemVisible = true;
        blinkOn = false;
        lastRotation = -1;
        // Toggles the current time display while playback is paused
        progressBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Before the time label has been looked up, the tick does nothing and the phase
                // does not flip.
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
        // -1 in both fields means no permission request is pending.
        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
    }

    /**
     * Builds the share text for one item. With a title, whichever of artist, album and year are
     * non-empty follow in parentheses, comma separated, and then the URI if showUri() allows it.
     * Without a title the URI alone is used. For example, title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)", which is then put into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String fullText = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            fullText = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses are added only when at least one detail is present, so a bare title
            // stays bare.
            if (hasArtist || hasAlbum || hasYear) {
                fullText += " (";
                if (hasArtist) {
                    fullText += artist;
                    if (hasAlbum) {
                        fullText += ", " + album;
                    }
                    if (hasYear) {
                        fullText += ", " + year;
                    }
                } else if (hasAlbum) {
                    fullText += album;
                    if (hasYear) {
                        fullText += ", " + year;
                    }
                } else if (hasYear) {
                    fullText += year;
                }
                fullText += ")";
            }
            // The URI is added even when no details were, with a single space before it.
            if (audioItem.showUri()) {
                if (fullText.length() > 0) {
                    fullText += " ";
                }
                fullText += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            fullText = audioItem.uri;
        }
        // An item with neither title nor URI yields "", which callers test with length() == 0 and
        // replace with a generic text.
        return fullText.length() > 0 ? getString(R.string.listening_to, fullText) : "";
    }

    /**
     * Sets a sound of the given type for the track at a position, once storage write permission is
     * held. The type 1, 2 or 3 doubles as the permission request code, so
     * onRequestPermissionsResult can finish the job after the prompt. If the permission is already
     * granted, the sound is set straight away and the pending state is cleared.
     */
    private void requestStoragePermissionAndSet(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingPermissionExtra = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the user first sees an OK/Cancel explanation; only
            // OK goes on to the system prompt, with the stored type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final DialogInterface.OnClickListener tempOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // One listener serves both buttons of the dialog, so it tells them apart
                        // by the which argument. Cancel and any other value drop the pending
                        // request.
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio260914.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                                return;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        tempOnClickListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt opens directly. The pending fields
                // stay set for the result callback.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Maps the menu type to the ringtone type used by setRingtoneOfType and
            // getRingtoneTypeName: 1 to 1, 2 to 2, 3 to 4. Any other type sets nothing and only
            // clears the pending state.
            switch (type) {
                case 1:
                    setRingtoneOfType(position, 1);
                    break;
                case 2:
                    setRingtoneOfType(position, 2);
                    break;
                case 3:
                    setRingtoneOfType(position, 4);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionExtra = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit as
     * an extra. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.action.LOAD");
        intent.setClass(this, Audio260914_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260914_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Common end of the live-stream info fetches. It clears the task and pending item at once,
     * then on the handler thread closes progress dialog 3, fills the trackInfo fields and opens
     * dialog 2. With real metadata, the description goes below the title after a blank line and
     * the listener block is built; with null or the empty marker, only the title is kept and the
     * listener section is hidden.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, rather than dismiss, drops dialog 3 entirely, so
                    // onCreateDialog builds a new one the next time it is shown.
                    removeDialog(3);
                    String lineSep = System.getProperty("line.separator");
                    // Compared by identity with TrackInfo2.empty(), the value passed in when a
                    // stream's last fetch failed.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        if (trackInfo.getDescription().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + trackInfo.getDescription();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        String status = "";
                        // Treated as a flag: any non-zero value shows the online text.
                        if (trackInfo.online != 0) {
                            status += getString(R.string.metadata_status_online);
                        } else {
                            status += getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = status + lineSep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // This path always blanks artist, album and year, so dialog 2 hides those
                    // three sections for results that come through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE keeps the current icon and takes defaultColor; SEQUENTIAL
     * and any other mode reset the shuffle icon and take accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, then updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the optional toast. getPlaylistMode
     * reads that stored value, so this is what makes the mode persist across restarts.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist aService = null;
        if (audioService != null) {
            aService = audioService.getPlaylist();
        }
        if (aService != null) {
            aService.shuffleMode = shuffleMode;
            // When isSameAs reports the service's list to be this screen's list, it was already
            // shuffled just above; only a separate list is shuffled here.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist == null || !aService.isSameAs(playlist))) {
                aService.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so a getPlaylistMode call straight afterwards
                // sees the new mode.
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses the icon and tint for a repeat mode. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain repeat icon, both tinted defaultColor; OFF and any other mode show the
     * plain icon tinted accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    // This second setColorFilter call replaces the one just above, so defaultColor
                    // is the tint that shows for ALL_TRACKS.
                    imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setPlaylistMode, for repeat: the service is updated first, then the local
     * list, the indicator, the REPEAT_MODE preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows an OK/Cancel dialog in which both buttons share one click listener. Back or an outside
     * touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause in place of play only when asked to and the service is on this screen's
     * playlist; in every other case play is shown. Both buttons are looked up the first time and
     * then kept.
     */
    private void updatePlayControls(boolean doShowPause) {
        boolean show = (doShowPause && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml, so a stream whose last fetch failed
     * is not fetched again. Null is never treated as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Used when the app may not write system settings. It records the pending type and position,
     * explains the need, and on OK opens the system write-settings page for this package with
     * request code 50. onActivityResult then continues with the storage permission step if the
     * permission was given.
     */
    private void requestSettingsPermission(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingPermissionExtra = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app741831"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
            }
        });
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
     * Recomputes defaultColor and accentColor and tints the controls. accentColor starts equal to
     * defaultColor and is replaced by the theme's indicator colour when a toolbar theme is set.
     */
    private void applyColorTheme(int fallbackColor) {
        // -1 means no swatch title colour. The toolbar theme's control colour is then used if a
        // theme is set, otherwise the previous defaultColor stays. Opaque white is also -1 as an
        // int, so a white title colour takes this branch too.
        if (fallbackColor == -1) {
            int toolbarTheme = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeHelper.createThemedContext(this, toolbarTheme);
                defaultColor = ThemeHelper.getControlColor(themedContext);
            }
        } else {
            defaultColor = fallbackColor;
        }
        accentColor = defaultColor;
        int toolbarTheme = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeHelper.createThemedContext(this, toolbarTheme);
            accentColor = ThemeHelper.getIndicatorColor(themedContext, defaultColor);
        }
        // Transport buttons and text take defaultColor, while shuffle and repeat take accentColor.
        // updateShuffleIndicator and updateRepeatIndicator may later retint those two for the
        // active mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
    }

    /**
     * Checks a track and hands it to SetRingtoneService. The checks run in order: external storage
     * is mounted, a playlist exists, the position holds an item, the item is not a live stream,
     * and for type 1 the device has phone service. Each failure shows its own toast. The service
     * receives the item, the playlist folder and the type, and reports back through broadcasts
     * that SetRingtoneReceiver listens for.
     */
    private void setRingtoneOfType(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        AudioItem currentItem;
        String extraFolder;
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(state)) {
            if (playlist != null) {
                currentItem = null;
                if (playlist.isValidIndex(position)) {
                    currentItem = playlist.getItem(position);
                }
                if (currentItem != null) {
                    if (currentItem.stream.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{typeName}), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM", currentItem);
                        extraFolder = playlist.folder;
                        intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER", extraFolder);
                        intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{typeName}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label used in the failure toasts. Types other than 1, 2 and 4 throw, so callers must pass
     * the mapped ringtone type, not the menu code 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String type;
        switch (ringtoneType) {
            case 1:
                type = getString(R.string.ringtone);
                break;
            case 2:
                type = getString(R.string.notification_sound);
                break;
            case 4:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    /**
     * Starts playback at a position. It sets the local cursor, gives the service this playlist and
     * sends the play action with TRACK_INDEX through startService. Nothing happens when the
     * adapter has no item at that position or the service is not yet bound. Clearing
     * trackTitleView makes the next updateSeekBar fetch the new title.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (listAdapter != null) {
            audioItem = (AudioItem) listAdapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                // The action string comes from the bound service and the class from its runtime
                // type, so the intent reaches that same service.
                Intent intent = new Intent(audioService.getPlayAction());
                intent.setClass(this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                // If the service reference exists but the binding is not marked connected, this
                // binds again with the same intent; otherwise the seek bar is synced at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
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

    /**
     * Returns "audio_event".
     */
    private static String getAudioEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * The text goes into statusText before the view is touched, so it is saved across recreation
     * even when the view is absent.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and to save it
     * afterwards. Before the request, the manager's current playlist is set to one built with the
     * key, the stored modes and this class name, without resources. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.action.EXPAND");
        intent.setClass(getApplicationContext(), Audio260914_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.key = "Audio260914/playlist_741831_540217_260914";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager is given this playlist through its static slot; the intent itself carries
        // only resource ids and flags.
        Audio260914_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260914_track_files);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260914_track_titles);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260914_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260914_track_types);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260914_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Pushes the current playlist into the list. On first use it creates the adapter with the
     * cache service and the row layout, otherwise it swaps the adapter's playlist. It then scrolls
     * to the row saved by savePlayerState, and if playOnConnect is set it starts track 0 when the
     * service is stopped, or paused on another playlist.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio260914);
                adapter.setCache(cacheService);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter tmpAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (tmpAdapter != null) {
                    tmpAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            int adapterPos = 0;
            if (sharedPreferences != null) {
                // listIndex is the first fully visible row stored by savePlayerState, so the list
                // reopens where it was left; 0 when nothing is stored.
                adapterPos = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(adapterPos);
                }
            }
            if (playOnConnect && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // A service paused on this same playlist is left for the user to resume.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                playOnConnect = false;
            }
        }
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. valueOf throws on a stored name
     * that is not a RepeatMode constant. mode stays null only when getSharedPreferences returns
     * null, and only then is the playlist, then the service, then OFF consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            String name = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL, with the
     * same fallbacks when no preferences object is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves, in this activity's own preferences, the first fully visible row and, when a playlist
     * exists, its playback state name and current index. Nothing is saved without a layout
     * manager.
     */
    private void savePlayerState() {
        int index;
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list, is stored as row 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    int currentIndex = 0;
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this screen's. It does not check whether audio is
     * actually playing; pause and stop leave it true.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the permission is granted at install time, so true; from 6.0 on
     * Settings.System.canWrite reflects the user's choice.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? (true) : (Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh item with a progress view. If the menu is not built yet,
     * progressPending records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh item's normal look and drops any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Syncs the seek bar with the service. The bar is enabled only when the service is on this
     * playlist. With a loaded track, max becomes the duration, progress and both time labels are
     * set (-1 from the service shows "0:00"), the title is fetched if its view was reset, and the
     * one-second seekUpdater starts while playing. A new change listener is set each time, and the
     * play/pause buttons follow isPlaying().
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                int position;
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The loop reposts itself only while isPlaying() holds, so it ends by
                        // itself after pause or stop.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        // fromUser filters out the changes made by setProgress in code, so only a
                        // drag seeks the player. The label follows the drag even when the service
                        // is on another playlist.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Refreshes the seek bar once a second while playing
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop ends when the service is gone, the seek bar has been cleared by onStop, or
            // playback is no longer running.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Puts the current playlist in the manager's static slot and asks the manager service to write
     * it to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.action.SAVE");
        intent.setClass(this, Audio260914_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260914_playlist.json");
        Audio260914_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs a freshly loaded list in the service. If the service's old list differs from this
     * screen's list (isEqualTo) and does not match the new list either, nothing changes.
     * Otherwise, where the lists differ, the new list's cursor moves to the item the service is
     * playing; the new list then takes the service's playback state and is set on the service with
     * start index 0. With no old list it is installed directly.
     */
    private void mergePlaylist(Playlist currentList) {
        if (audioService != null && currentList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                if (!oldList.isEqualTo(this.playlist)) {
                    if (!oldList.matches(currentList)) {
                        return;
                    }
                    int currentIndex;
                    // The playing item is looked up in currentList, first as an item and then by
                    // its URL. If the service has no current item the index stays -1.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        currentIndex = currentList.indexOf(audioItem);
                        if (currentIndex == -1) {
                            currentIndex = currentList.indexOfUri(audioItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                    // -1, or an index past the new list's end, is rejected by isValidIndex, which
                    // leaves the cursor where the load put it.
                    if (currentList.isValidIndex(currentIndex)) {
                        currentList.setCurrentIndex(currentIndex);
                    }
                }

                // Copying the state lets rows and controls show the new list as playing or paused,
                // like the list it replaces.
                currentList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(currentList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Row tap from the adapter; negative positions are ignored.
     */
    @Override
    public final void onTrackPlay(int position) {
        if (position >= 0) {
            playTrack(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Each entry's group id is the action code that
     * onContextItemSelected switches on, and its item id is the row position. The info entry
     * (group 6) appears only when the row has an item, and the ringtone entry also needs phone
     * service.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260914_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings page, request 50. If writing settings is now allowed and a
     * request is pending, it moves on to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionExtra != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionExtra);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop always go to the service. Prev and next go
     * through the service only when it is on this playlist, and otherwise move the local cursor
     * and redraw the rows. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each saved with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first installs this playlist in the service, so that the index refers
                    // to it; without a playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction());
                    intent.setClass(this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Another playlist in the service is left untouched; only this screen's cursor
                // moves.
                if (isCurrentPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPrevAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffled here, so one tap always
                // returns it to SEQUENTIAL.
                Playlist.ShuffleMode currentMode = getPlaylistMode();
                Playlist.ShuffleMode newMode;
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context menu picks by group id, with the item id as the playlist position. Groups
     * 1 to 3 set sounds through the settings and storage permission chain, 4 shares, 6 opens track
     * info, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16 to 18 pause, stop or
     * rewind, and 19 deletes the cached copy. Unknown groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = null;
        boolean handled = false;
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Write-settings permission is checked first; its activity result
                        // continues with the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // Falls back to a generic listening text when the item has neither
                                // a title nor a URI.
                                if (text.length() == 0) {
                                    String typeName = ColorResolver.resolve(this, listeningTypeCode);
                                    text = getString(R.string.listening_to, new Object[]{typeName});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.stream.isLive();
                            // Stores the item for onPrepareDialog, which starts the fetch when
                            // dialog 3 is prepared.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            // With a bound cache service the download is a direct call; otherwise
                            // a DOWNLOAD intent starts the service. Group 11 passes true both as
                            // the third argument and as AUTOPLAY, and group 12 passes false in
                            // both places.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD");
                                downloadIntent.setClass(getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD");
                                downloadIntent.setClass(getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and rewind act on the service only when it is on this
                        // playlist and the position is playable.
                        handled = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
                        if (handled) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getPauseAction());
                            intent.setClass(this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        handled = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
                        if (handled) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getStopAction());
                            intent.setClass(this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        handled = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
                        if (handled) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String key = playlist.getKey(position);
                                int playPos = 0;
                                cacheService.putInt(key, playPos);
                            }
                        } else if (cacheService != null) {
                            String key = playlist.getKey(position);
                            int playPos = 0;
                            cacheService.putInt(key, playPos);
                            handled = true;
                        } else {
                            handled = false;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DELETE");
                                intent.setClass(getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group reaches this line, so each reports the item as handled whatever
            // its checks decided.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the control bar into its stub, wires the buttons, sets up the list and restores
     * saved fields. The playlist is then obtained in one of three ways. If the manager is already
     * loading, the screen waits for its broadcast, showing the spinner during an expansion. If the
     * list is expandable, a saved copy is requested. Otherwise the list is built from the resource
     * arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio260914_activity_title);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must stay the same as in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        playOnConnect = false;
        if (Audio260914_PlaylistManager.isLoading(this)) {
            // On a fresh start the expandable flags are computed here; on recreation they already
            // came from the bundle.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio260914_track_types, R.array.Audio260914_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Audio260914_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio260914_track_types, R.array.Audio260914_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // The age limit is 0 when the info dialog was open or being fetched before
                // recreation, and 86400000 ms otherwise, which is 24 hours.
                final long maxAgeMillisecs = (showingTrackInfo || pendingTrackInfoItem != null) ? 0 : 86400000;
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.key = "Audio260914/playlist_741831_540217_260914";
                expander = expander.withResources(this, R.array.Audio260914_track_files, R.array.Audio260914_track_titles, R.array.Audio260914_track_descriptions, R.array.Audio260914_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        setVolumeControlStream(3);
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
        // -1 means no swatch colour has arrived yet, so the toolbar theme supplies the colours
        // until onToolbarSwatchReady runs.
        applyColorTheme(-1);
    }

    /**
     * Builds the two managed dialogs: 2 is the track info view with an OK button, 3 an
     * indeterminate progress dialog. Either way of closing dialog 2 clears showingTrackInfo, so it
     * is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling dialog 3 stops the running fetch, forgets its item and
                        // removes the dialog, so its next use gets a new one. With no task
                        // running, nothing is cleared here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    /**
     * Inflates the menu, keeps or removes the share and refresh items, and replays a spinner
     * request that arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuItemVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set only here, so spinner calls made before the menu is built are
        // deferred through progressPending.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the list position and then re-expands the playlist,
     * and the repeat items need a playlist to count as handled. The shuffle items leave handled
     * false, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    // The no_track placeholder is never shared as a title, though the item's URI
                    // may still be appended.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem tmpItem = audioService.getCurrentItem();
                    if (tmpItem != null && tmpItem.showUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += tmpItem.uri;
                    }
                } else if (playlist != null) {
                    // Without service playback, the local current item is shared; a cursor of -1
                    // leaves the text empty for the generic fallback.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem itemToShare = playlist.getCurrentItem();
                        text = buildNowPlayingText(itemToShare);
                    }
                }
                if (text.length() == 0) {
                    String typeName = ColorResolver.resolve(this, listeningTypeCode);
                    text = getString(R.string.listening_to, new Object[]{typeName});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction());
                    stopIntent.setClass(this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list position and playback cursor each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlayerState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For dialog 2 it copies the trackInfo fields
     * into the view, hiding the heading, rule and text of each empty section, and restores the
     * description's scroll. For dialog 3 it starts the fetch for pendingTrackInfoItem:
     * ShoutcastInfoTask for live streams whose last fetch did not fail, MetadataLoader on the APK
     * asset for asset items, and RemoteTrackInfoTask for other URIs.
     */
    @Override
    protected void onPrepareDialog(int dialog_id, Dialog dialog) {
        String description;
        super.onPrepareDialog(dialog_id, dialog);
        TextView textView;
        View heading;
        View line;
        if (dialog_id == 2) {
            // After the user closes dialog 2, showingTrackInfo is false and a later prepare leaves
            // the view as it was.
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        description = getString(R.string.track_has_no_title);
                        textView.setText(description);
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the new text is laid out; scrolling at once
                            // could be clamped to the previous content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio260914.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialog_id == 3) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.stream.isLive()) {
                    // A stream whose last fetch failed skips the fetch and opens dialog 2 with
                    // empty metadata.
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.ErrorListener trackInfoCallback = new MetadataFetchTask.ErrorListener() {
                            @Override
                            public final void onError(final String badHtml, final int errorCode) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // Recording the reported value makes isNewHtml reject the same
                                // stream next time. The dialog removal and toast are posted to the
                                // handler.
                                lastBadHtml = badHtml;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            String text = getString(R.string.error_getting_track_info);
                                            Toast.makeText(Audio260914.this, text, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onMetadata(TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };
                        ShoutcastInfoTask remoteTask = new ShoutcastInfoTask(trackInfoCallback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    if (audioItem.isAsset()) {
                        final MetadataLoader assetTrackInfoTask = new MetadataLoader(new TrackInfoDialogListener(this, audioItem));
                        trackInfoTask = assetTrackInfoTask;
                        try {
                            String url = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder, and the bare uri otherwise; for example folder "audio" and
                            // uri "a.mp3" open "audio/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio260914.this, getString(R.string.error_getting_track_info), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteTrackInfoTask remoteMetadataTask = new RemoteTrackInfoTask(new TrackInfoDialogListener(this, audioItem));
                        trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // Dialog 3 shown with no pending item closes again with an error toast.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio260914.this, getString(R.string.error_getting_track_info), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                int itemId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItemToCheck = subMenu.findItem(itemId);
                if (menuItemToCheck != null) {
                    menuItemToCheck.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItemToCheck = subMenu.findItem(itemId);
                if (menuItemToCheck != null) {
                    menuItemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. Codes 1 to 3 are the sound types from
     * requestStoragePermissionAndSet, mapped to ringtone types 1, 2 and 4 as there, and act only
     * on a grant. The pending state is cleared afterwards in every case, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionExtra, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionExtra, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionExtra, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
    }

    /**
     * Back from a stopped state with an expandable playlist, this calls AdManager.resume and
     * resyncs the list by the manager's status: an EXPANDED list is expanded again and a SAVED one
     * reloaded with a 24-hour limit. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio260914_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets retainingInstance and returns the superclass's object unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fields onCreate reads back: the pending fetch item, the failed value, the dialog
     * text and scroll, the spinner and refresh flags and the title text. The scroll is read from
     * the view only while dialog 2 is showing; otherwise none is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Reading the live scroll here keeps the value current even though nothing updates
        // trackInfoScrollY while the user scrolls.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshActionNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers receivers for player broadcasts, ringtone
     * results and playlist manager results, each only when not already done. It ends by syncing
     * the seek bar with a service that is already bound; a new binding syncs again when it
     * connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        podcastPreferences = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested keeps a second onStart, or playTrack, from binding again while the
        // first bind is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev540217.app741831.audio.action.START");
            intent.setClass(this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // The result of bindService is stored directly, so a refused bind leaves the flag false
        // and is tried again at the next start.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, this.audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, this.ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter2.addAction("com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter2.addAction("com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter2.addAction("com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter2.addAction("com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, intentFilter2);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart. It stops the blink with the time visible, saves an expandable playlist
     * unless a save is already under way, cancels the cache task, unbinds both services,
     * unregisters the three receivers, and forgets the title view, seek bar and spinner, which are
     * looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (playlistExpandable && !Audio260914_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // serviceBindRequested also covers a bind still waiting for its connection callback, which
        // must be unbound as well.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Receives the toolbar swatch colours, with -1 meaning none. A real primary colour becomes the
     * control bar background, and the title colour, or -1, goes to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int primarySwatchTitleColor) {
        if (primarySwatchColor != -1) {
            toolbarColor = primarySwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(primarySwatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces this screen's
     * copy, takes the stored modes, is merged into the service and shown; if the service held no
     * list, or one matching the old copy, it switches to the new list. PLAYLIST_NOT_LOADED starts
     * an expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before playlist is replaced, since afterwards matches() would compare the
                // service against the new list.
                boolean oldSynced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Audio260914_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded case writes the list back here; the expanded case does not
                    // call savePlaylist.
                    savePlaylist();
                    if (oldSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service found paused on this list after the reload starts the time blink
                    // again.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean oldSynced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Audio260914_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (oldSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app741831.Audio260914.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra is ignored as well.
                String textId = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");
                if (textId != null) {
                    // A status extra that names no PlaylistStatus constant is ignored.
                    // Only ERROR_EXPANDING changes the UI, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.forName(textId);
                    if (status == null) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    /**
     * Matches the two SetRingtoneService actions without acting on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors player broadcasts into the screen, only while the service is on this screen's
     * playlist. State changes drive the buttons, seek bar, time label and blink and then redraw
     * the rows; position changes move the seek bar; now-playing text updates the title; and errors
     * replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            // Broadcasts from a service playing another playlist leave this screen untouched.
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                    // A state extra that is null or names no PlaybackState constant is ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.forName(stateText);
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        // Preparing resets progress to 0:00 and already shows pause, before audio
                        // starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getTrackTitle());
                            }
                            updatePlayControls(true);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused leaves the position where it is and blinks the time until
                        // playback resumes or stops.
                        case Paused:
                            updatePlayControls(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        // Stopped resets progress and blanks the title unless it shows no_track;
                        // control then passes on to default, which only breaks.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayControls(false);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. A non-empty text arriving while the service is
                    // stopped becomes "", unless the title already shows no_track or has never
                    // been set.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitleText(text);
                } else if ("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the player and the cached files
    final class CacheStateUpdateTask extends AsyncTask {
        /**
         * Screen whose playlist and services are read; must be set before execute().
         */
        Audio260914 audio;

        /**
         * Redraws the rows only when a record changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean did = (Boolean) result;
            if (!isCancelled() && did.booleanValue() && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist, stopping early on cancel, and returns whether any cache record
         * changed. For each cached item it clears the persistent flag when persistence is off or
         * the file is gone, downloads queued downloadable non-live items when auto-download is on,
         * and marks PLAYING or STREAMING records STOPPED unless they belong to the service's
         * current track. The current track is then marked STREAMING, PLAYING or PAUSED from the
         * player's state. Without a bound audio service only the persistent check runs.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = audio.playlist;
            boolean shouldUpdate = false;
            if (playlist != null && audio.cacheService != null) {
                boolean cleanupEnabled = AudioCacheSettings.isPersistentCacheEnabled();
                boolean downloadAll = AudioCacheSettings.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    boolean currentPlaylist = playlist.matches(audio.audioService.getPlaylist());
                    // sameTrack is acted on only together with currentPlaylist, so the empty item
                    // used for another playlist never causes a state change.
                    AudioItem t = currentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    int i = 0;
                    while (i < n && !isCancelled()) {
                        AudioItem tmpItem = playlist.getItem(i);
                        if (tmpItem != null) {
                            String url = tmpItem.uri;
                            boolean sameTrack = tmpItem.isSameTrack(t);
                            if (audio.cacheService.contains(url)) {
                                CacheItem cacheItem = audio.cacheService.getItem(url);
                                if (cacheItem.persistent) {
                                    // delete is true when persistence is disabled, the URL is
                                    // empty, or the stored path no longer exists on disk. For
                                    // example, a persistent entry whose file was removed is marked
                                    // non-persistent and the rows are redrawn.
                                    boolean delete = !cleanupEnabled || audio.cacheService == null || url == null || url.length() <= 0 || !new File(audio.cacheService.getString(url)).exists();
                                    if (delete) {
                                        audio.cacheService.putBoolean(url, false);
                                        shouldUpdate = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAll && state == CacheItem.CacheState.QUEUED) {
                                    if (tmpItem.isDownloadable()) {
                                        if (!tmpItem.stream.isLive()) {
                                            audio.cacheService.downloadFile(tmpItem.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A stale PLAYING or STREAMING mark on any other track is
                                    // reset to STOPPED.
                                    if (!(currentPlaylist && sameTrack)) {
                                        audio.cacheService.putType(url, CacheItem.CacheState.STOPPED);
                                        shouldUpdate = true;
                                    }
                                }
                            }
                            // This runs whether or not the item has a cache entry.
                            if (currentPlaylist && sameTrack) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.putType(url, CacheItem.CacheState.STREAMING);
                                        shouldUpdate = true;
                                    } else {
                                        audio.cacheService.putType(url, CacheItem.CacheState.PLAYING);
                                        shouldUpdate = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.putType(url, CacheItem.CacheState.PAUSED);
                                    shouldUpdate = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    int n = playlist.size();
                    int i = 0;
                    while (i < n && !isCancelled()) {
                        AudioItem tmpItem = playlist.getItem(i);
                        if (tmpItem != null) {
                            String currUrl = tmpItem.uri;
                            if (audio.cacheService.contains(currUrl)) {
                                if (audio.cacheService.getItem(currUrl).persistent) {
                                    boolean delete = !cleanupEnabled || audio.cacheService == null || currUrl == null || currUrl.length() <= 0 || !new File(audio.cacheService.getString(currUrl)).exists();
                                    if (delete) {
                                        audio.cacheService.putBoolean(currUrl, false);
                                        shouldUpdate = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return new Boolean(shouldUpdate);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
