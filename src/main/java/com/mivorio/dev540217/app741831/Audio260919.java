/*
 * Runs an audio playlist screen: a list of tracks, transport buttons, a seek bar with elapsed and
 * total time, and shuffle and repeat indicators, all driven by a bound playback service and a
 * bound cache service. The playlist is built straight from resource arrays, or, when it is
 * expandable, it comes from a playlist-manager service that loads a saved JSON file or expands the
 * resources and reports back by broadcast. Shuffle and repeat choices are kept in named shared
 * preferences and pushed into both the local playlist and the service's playlist. Receivers
 * registered in onStart and removed in onStop keep the controls in step with playback, but only
 * while the service plays this activity's playlist. Row context menus lead to a track-info dialog
 * filled by background metadata fetches, to setting a track as a system sound after settings and
 * storage permission steps, to sharing, and to cache actions.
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
 * Acts as the click listener for every transport button and as the adapter's row-click and
 * context-menu callback, so all user actions on rows and controls arrive in this class.
 */
public class Audio260919 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    // File names
    private static final String PLAYLIST_FILENAME = "Audio260919_playlist.json";
    /**
     * Handed to the cache service's queueFile as soon as the cache connection is established.
     */
    private static final String CACHE_FILENAME = "Audio260919_cache.dat";

    // Preference parameters
    private static final String PREFERENCES_DEFAULT = "com.mivorio.dev540217.app741831.AudioActivity";
    /**
     * These three keys are written through getPreferences, the activity-private file, not the
     * PREFERENCES_DEFAULT file; of them only the list index is read back, in refreshTrackList.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Both modes are stored as the enum name() and parsed back with valueOf in getShuffleMode and
     * getRepeatMode, so renaming an enum constant makes old stored values fail to parse.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Context menu parameters
    private static final int RINGTONE_CONTEXT = 1;
    /**
     * Groups 1 to 3 also serve as runtime-permission request codes in handleStoragePermission and
     * are mapped to sound types 1, 2 and 4 before setAsSound, since group 3 is not itself a valid
     * sound type.
     */
    private static final int NOTIFICATION_CONTEXT = 2;
    private static final int ALARM_CONTEXT = 3;
    private static final int SHARE_CONTEXT = 4;
    private static final int INFO_CONTEXT = 6;
    /**
     * These groups are handled in onContextItemSelected like the ones above, with the menu item id
     * carrying the track index.
     */
    private static final int START_PLAYBACK_CONTEXT = 11;
    private static final int ADDTOCACHE_CONTEXT = 12;
    private static final int STOPDOWNLOAD_CONTEXT = 13;
    private static final int PLAYTRACK_CONTEXT = 14;
    private static final int RESUMETRACK_CONTEXT = 15;
    private static final int PAUSETRACK_CONTEXT = 16;
    private static final int STOPTRACK_CONTEXT = 17;
    private static final int RESETTRACK_CONTEXT = 18;
    private static final int DELETEFROMCACHE_CONTEXT = 19;

    // Dialog parameters
    private static final int TRACK_DIALOG = 2;
    /**
     * Ids for the managed-dialog calls: onCreateDialog builds each dialog, onPrepareDialog fills
     * the track dialog or starts the metadata fetch, and removeDialog discards the instance.
     */
    private static final int METADATA_PROGRESS_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    private static boolean shouldAutoPlay = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Inflated once when TRACK_DIALOG is first created and reused by onPrepareDialog and by
     * onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track dialog, saved across recreation and reset to 0 whenever fresh
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * Filled by applyTrackInfoFields, saved and restored with the instance state, and rendered by
     * onPrepareDialog, which hides any section whose text is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; it must be set before showDialog(METADATA_PROGRESS_DIALOG)
     * because onPrepareDialog reads it, and it is cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch in flight, kept so a cancelled progress dialog or onDestroy can cancel it.
     */
    BackgroundTask metadataTask;
    /**
     * Written from a fetch error callback; holds the uri of the last live stream whose metadata
     * fetch failed so the next request for that uri skips the network and shows empty info.
     */
    volatile String lastBadHtml;
    /**
     * True while the track dialog is on screen; the OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Mirrors the text last given to setTrackTitle, even when the view was absent, and is compared
     * against the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Set when the player connection arrives and cleared in onDestroy; most callers test it for
     * null since it is absent until binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    /**
     * Passed to ColorResolver.resolve to build fallback share text when no track text is
     * available.
     */
    int lastSelectedIndex = -1;
    /**
     * Track and request type remembered across the permission dialogs and the settings screen; -1
     * in either means nothing is pending, and each completion or refusal path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Default ARGB colours used until applyThemeColors derives real ones from the toolbar theme or
     * swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;
    /**
     * serviceBinding turns true as soon as bindService is called, so onStart does not bind twice
     * and onStop still unbinds when the connection callback has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both adding the context-menu entries and acting on them; with the initial
     * values only share is enabled, so the sound entries stay hidden.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Created during construction on the main thread, so runnables posted from background
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; startRefreshAnimation sets
     * startProgressPending when it is missing so the spinner starts once the menu exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    /**
     * Whether the refresh action stays in the options menu; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist must come from the playlist manager rather than straight from
     * resources; it decides the loading path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList or player connection starts track 0; onCreate clears
     * it.
     */
    private boolean pendingPlaylistRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    /**
     * The list shown by the adapter; it may be replaced by the service's own instance when the two
     * match, after which both sides share one object.
     */
    private Playlist playlist;
    /**
     * Flipped on each blink tick to alternate the current-time view between shown and hidden.
     */
    private boolean blinkVisible = false;
    private CacheStore cacheTracker;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * View references looked up lazily through findViewById; onStop drops titleView and seekBar,
     * and playTrack drops titleView so the next seek-bar update reloads the title from the
     * service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * May be called from a fetch callback off the main thread, so the field clears happen at once
     * and the dialog swap is posted: remove the progress dialog, fill the fields, reset the
     * scroll, then show. applyTrackInfoFields must run before showDialog because onPrepareDialog
     * renders from those fields.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) handler.post(new Runnable() {
            public final void run() {
                Audio260919.this.removeDialog(METADATA_PROGRESS_DIALOG);
                Audio260919.this.applyTrackInfoFields(item, info);
                Audio260919.this.trackInfoScrollY = 0;
                Audio260919.this.showingTrackInfo = true;
                Audio260919.this.showDialog(TRACK_DIALOG);
                Audio260919.this.hasNewHtml(item.uri);
            }
        });
    }

    /**
     * True for a non-null uri that differs from the last failing one; with lastBadHtml "a", "a"
     * gives false, "b" gives true and null gives false.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Fills the dialog fields from the item and the fetched info; artist, album and year are
     * always blanked, so onPrepareDialog hides those three sections and only title, status and
     * description can show.
     */
    private void applyTrackInfoFields(AudioItem item, TrackInfo2 info) {
        // A reference comparison with the shared empty instance, which error paths pass in, so a
        // failed fetch shows only the item title.
        if (info == null || info == TrackInfo2.empty()) {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        } else {
            String nl = System.getProperty("line.separator");
            if (info.getDescription().length() > 0) {
                // With description "Live set", the title becomes the item title, two line
                // separators, then "Live set".
                this.trackInfoTitle = item.title + nl + nl + info.getDescription();
            } else {
                this.trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline, current and unique listeners, peak, maximum
            // and bitrate; the last line has no trailing separator.
            StringBuilder shoutcastInfo = new StringBuilder();
            if (info.online != 0) {
                shoutcastInfo.append(getString(R.string.metadata_status_online)).append(nl);
            } else {
                shoutcastInfo.append(getString(R.string.metadata_status_offline)).append(nl);
            }
            shoutcastInfo.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(nl);
            shoutcastInfo.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(nl);
            shoutcastInfo.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(nl);
            shoutcastInfo.append(getString(R.string.metadata_bitrate, info.bitrate));
            this.trackInfoShoutcast = shoutcastInfo.toString();
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }


    /**
     * SEQUENTIAL and unknown modes reset the drawable and use the dimmer iconTint; SHUFFLE keeps
     * the drawable and tints it with textColor, so the active state stands out.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then updates the
     * icon, persists the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When both references are one shared object it was already shuffled above, so
            // isSameAs skips a second shuffle of the same list.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameAs(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_DEFAULT, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        // Menu selections pass null and stay silent; only indicator taps pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK use textColor as the
     * active tint, OFF and unknown use iconTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then the local playlist, the icon and the saved preference;
     * unlike shuffle, no service-playlist object is touched directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_DEFAULT, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Second step of setting a system sound: the request is remembered, and without the storage
     * grant it either explains and then asks or asks directly, using the context group id as
     * request code so onRequestPermissionsResult can resume; the method returns and the rest waits
     * for that callback.
     */
    private void handleStoragePermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still holds the type passed in, so the
                                // request code matches the direct branch below.
                                ActivityCompat.requestPermissions(Audio260919.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                            	break;
                            default:
                                // The same listener serves both buttons, so Cancel arrives here
                                // and abandons the request.
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            	break;
                        }
                    }
                } , new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }
        // Group ids map to sound types: 1 to 1, 2 to 2, 3 to 4; an ALARM_CONTEXT request therefore
        // calls setAsSound with 4.
        switch (type) {
            case 1:
                setAsSound(index, 1);
            	break;
            case 2:
                setAsSound(index, 2);
            	break;
            case 3:
                setAsSound(index, 4);
            	break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(((android.content.Context)this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause is shown only when playback is reported and the service plays this playlist; in every
     * other case the play button shows.
     */
    private void updatePlayControls(boolean playing) {
        boolean isPlaying = playing && isServicePlayingPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Bridges the player service binding into the activity's state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; once it is read, the seek
            // bar and blink state are brought in line with the service's current playback.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no list gets this playlist without autostart; a service
                // already on a matching list is adopted, and the adapter is repointed so taps and
                // service updates act on one object.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh requested before the service was available is carried out now that it
                // exists.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // Icons are read from preferences last so they reflect the stored modes regardless of
            // which playlist was adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
    };
    /**
     * On connect the cache file is queued, the adapter is given the cache so rows can show cache
     * state, and a reconciliation pass starts; on disconnect all cache references are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
            cacheTracker = null;
        }

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueFile(CACHE_FILENAME);
            // recyclerView is assigned in onCreate, which always precedes the binding in onStart.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            cacheCheckTask = new CacheCheckTask();
            cacheCheckTask.activity = Audio260919.this;
            cacheCheckTask.execute();
        }
    };

    // Toggles the current time view while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick shows the view if blinkVisible is set and hides it otherwise, then flips the
        // flag, so successive ticks alternate.
        @Override
        public final void run() {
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

    /**
     * Forces the view visible after stopping so it is not left hidden mid-cycle; nothing happens
     * before the view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Guards most playback UI: broadcasts, seek input and prev/next all depend on the service
     * playing a list that matches this one.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The seek bar is looked up again on each call; if the service plays this playlist it is
     * enabled and given duration, position and times, with -1 treated as unknown and shown as
     * 0:00; otherwise it is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Runs only after titleView was dropped by playTrack or onStop, so the title
                    // is refilled from the service on the first update after those.
                    if (titleView == null) setTrackTitle(audioService.getTrackTitle());
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Posts the first progress tick one second out; progressUpdater reposts itself
                    // while playback continues.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The fromUser check stops programmatic setProgress calls from the updater
                        // and broadcasts from being sent back to the service as seeks.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reads the service position each second, for example 65000 ms shown through TimeFormatter,
     * and stops reposting once the service is no longer playing; updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", with " "
     * and the uri appended when showUri is set; an item with no title but a uri yields the uri
     * alone, and a null item yields empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if ((hasArtist || hasAlbum || hasYear)) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) nowPlayingText += ", " + album;
                        if (hasYear) nowPlayingText += ", " + year;
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) nowPlayingText += ", " + year;
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.showUri()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        // Non-empty text is wrapped in listening_to. Callers check the returned text's length,
        // not whether the item had a title.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing an age limit in
     * milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.action.LOAD", null,
                Audio260919.this, Audio260919_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded list replaces the activity's playlist
     * and is passed to the service, a missing file triggers expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before playlist is replaced; it is true when the service has no
                // list or still holds the old one, the case in which the new list may be handed
                // over.
                boolean currentSet = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Modes come from preferences rather than from the loaded file, so the user's
                // stored choice overrides whatever the file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serviceList = Audio260919_PlaylistManager.getPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The activity field already points at the new list here, so the sync compares
                    // the service's list against the new one.
                    syncPlaylistFromService(Audio260919.this, playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded list back through the manager.
                    savePlaylistFile();
                    if (currentSet) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    Audio260919.this.updateSeekBar();
                    if (Audio260919.this.audioService != null && Audio260919.this.isServicePlayingPlaylist()
                            && Audio260919.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio260919.this.blinker != null) Audio260919.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from resources, which also
                // starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, without the save, since the expand
                // request asks the manager to save after expanding.
                boolean currentSet = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serviceList = Audio260919_PlaylistManager.getPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(Audio260919.this, playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (currentSet) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager returned a list.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Unknown status names end handling without touching the UI.
                    PlaylistStatus status = PlaylistStatus.forName(statusString);
                    if (status == null) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    /**
     * Every service broadcast is ignored unless the service is playing this activity's playlist,
     * so another screen's playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.forName(stateString);
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        case Preparing:
                            // Preparing counts as playing for the buttons, so pause is available
                            // while buffering, and time resets to 0:00.
                            if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                            updatePlayControls(true);
                            stopBlinking();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayControls(false);
                            stopBlinking();
                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar restarts the one-second progress loop for the new
                            // playback.
                            updateSeekBar();
                            updatePlayControls(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayControls(false);
                            if (blinker != null) blinker.start();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so each one can show its current
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; otherwise, while stopped with a title that is
                    // not no_track, the text is blanked, so a stale now-playing line is not shown
                    // after stopping.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
                    // A null message leaves the title unchanged.
                    if (errorMessage != null) setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist entry's cache record with the player and the cache settings. It
     * runs off the main thread on copies of the activity's fields taken at start. The result is Boolean
     * true when any record was written, and only then is the list redrawn.
     */
    final class CacheCheckTask extends AsyncTask {
        /**
         * activity is set by the creator before execute; the other three are copied from it in
         * onPreExecute.
         */
        Audio260919 activity;
        Playlist playlist;
        AudioCacheService cacheService;
        AudioService audioService;

        /**
         * Runs on the UI thread, so the snapshot is taken there and the background loop never
         * reads the activity's fields directly.
         */
        @Override
        protected final void onPreExecute() {
            playlist = activity.playlist;
            cacheService = activity.cacheService;
            audioService = activity.audioService;
        }

        /**
         * For each playlist item with a cache record, pinned state is checked, queued items may be
         * downloaded, and PLAYING or STREAMING records on non-current tracks become STOPPED; the
         * current track is then marked STREAMING, PLAYING or PAUSED. Without a service only the
         * pin check runs. isCancelled is tested each iteration so a cancel from onStop ends the
         * loop early.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            AudioItem currentItem;
            AudioItem playlistItem;
            boolean changed;
            if (playlist != null && cacheService != null) {
                boolean autoDelete = AudioCacheSettings.isPersistentCacheEnabled();
                boolean autoDownload = AudioCacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                    currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = playlist.size();
                    changed = false;
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistUri = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.isSameTrack(currentItem);
                            if (cacheService.contains(playlistUri)) {
                                CacheItem cacheItem = cacheService.getItem(playlistUri);
                                // Unpin entries unless auto delete is on and the cached file is present
                                if (cacheItem.persistent && !(autoDelete &&
                                        (cacheService != null && playlistUri != null &&
                                                playlistUri.length() > 0 && new File(cacheService.getString(playlistUri)).exists()))) {
                                    cacheService.putBoolean(playlistUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Downloads start without autoplay and only for downloadable,
                                // non-live items; because this is an else-if chain, a QUEUED
                                // record is never reset to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.stream.isLive()) {
                                        cacheService.downloadFile(playlistItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isCurrentTrack)) {
                                    cacheService.putType(playlistUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs even when the uri had no cache record; a current track that is
                            // neither playing nor paused gets no write.
                            if (isPlaylistPlaying && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.putType(playlistUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.putType(playlistUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.putType(playlistUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service nothing is current, so only the pin check is
                    // repeated.
                    int numTracks = playlist.size();
                    changed = false;
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistUri = playlistItem.uri;
                            if (cacheService.contains(playlistUri) && cacheService.getItem(playlistUri).persistent
                                    && !(autoDelete &&
                                    (cacheService != null && playlistUri != null &&
                                            playlistUri.length() > 0 && new File(cacheService.getString(playlistUri)).exists()))) {
                                cacheService.putBoolean(playlistUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = this.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A null or false result skips the redraw; only a true Boolean triggers
            // notifyDataSetChanged.
            boolean changed = (result != null && ((Boolean)result).booleanValue());
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    /**
     * Stores the first fully visible row, with -1 (none) stored as 0, plus the playlist's playback
     * state name and current index; called from onPause and before a manual refresh so
     * refreshTrackList can scroll back.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPos == -1) firstItemPos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstItemPos);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The local current index moves first even when nothing else can happen; with an item and a
     * bound service, the playlist is handed over without autostart and a play intent carries the
     * index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Relies on recyclerView from onCreate; the adapter lookup makes an index with no row a
        // no-op.
        PlaylistAdapter adapterToUpdate = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapterToUpdate != null ? (AudioItem) adapterToUpdate.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping titleView makes the next updateSeekBar reload the title from the service.
            titleView = null;
            // An unbound service is bound with the same intent; once bound, the seek bar is
            // updated immediately instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The first call creates the adapter, with a cache that may still be null before the cache
     * binding; later calls only swap in the current playlist.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio260919);
                adapter.setCache(cacheService);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapterToUpdate = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapterToUpdate != null) adapterToUpdate.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                // Restores the row saved by savePlaylistState, defaulting to the top.
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = (playlist.matches(audioService.getPlaylist()));
                // Reads as isStopped() || (isPaused() && !isSamePlaylist): a stopped service, or
                // one paused on another list, starts track 0, while a pause on this list is left
                // alone.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * The list goes into the manager's static slot before the SAVE action starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.action.SAVE", null,
                Audio260919.this, Audio260919_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio260919_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Places a playlist shell with key, source, modes and owner in the manager's static slot, then
     * sends the four resource array ids to expand from, with saving after expansion; the result
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio260919_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio260919/playlist_741831_540217_260919";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio260919_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260919_track_files);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260919_track_titles);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260919_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260919_track_types);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The stored name is parsed with valueOf, defaulting to SEQUENTIAL when unset; since valueOf
     * never returns null, the playlist, service and SEQUENTIAL fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_DEFAULT, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same lookup as getShuffleMode for repeat, defaulting to OFF; the fallbacks are reached only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_DEFAULT, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Accepts sound types 1, 2 and 4, not context group ids; passing 3 throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        String soundTypeLabel;
        switch (soundType) {
            case 1:
                soundTypeLabel = getString(R.string.ringtone);
            break;
            case 2:
                soundTypeLabel = getString(R.string.notification_sound);
            break;
            case 4:
                soundTypeLabel = getString(R.string.alarm_sound);
            break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeLabel;
    }

    /**
     * Before API 23 the settings permission needs no runtime grant, so the check reports true.
     */
    private boolean canWriteSettings() {
        boolean canWriteOk = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteOk = Settings.System.canWrite(this);
        }
        return canWriteOk;
    }

    /**
     * First step of setting a system sound when settings cannot be written: the request is
     * remembered, and on OK the system settings screen for this package opens with a request code
     * matched in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int requestTrack) {
        pendingRequestType = requestType;
        pendingRequestTrack = requestTrack;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Navigate user to the new activity where they can grant the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app741831"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                    	break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    	break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        );
    }

    /**
     * Returning from the settings screen continues to the storage step only if the grant now holds
     * and a request is pending; a refusal drops the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    handleStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the context group ids used in handleStoragePermission; a grant runs
     * setAsSound with sound type 1, 2 or 4, a denial does nothing, and the pending request is
     * cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported phone type of
        // NONE gives false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
    }

    /**
     * Without a menu item yet, the request is deferred through startProgressPending and picked up
     * in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clearing the pending flag also cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * A colour of -1 means take the control colour from the toolbar theme, leaving textColor
     * unchanged when no theme is set; iconTint then comes from that theme's indicator colour
     * seeded with textColor, or equals textColor without a theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.textColor = ThemeHelper.getControlColor(ThemeHelper.createThemedContext(this, themeId));
            }
        } else {
            this.textColor = color;
        }
        this.iconTint = this.textColor;
        int themeId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.iconTint = ThemeHelper.getIndicatorColor(ThemeHelper.createThemedContext(this, themeId), this.textColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        // The two mode indicators take iconTint, matching the inactive tint the icon updaters use.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones only, telephony; each failure shows a toast, and success hands item, folder
     * and sound type to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty or null messages are dropped; the shared toast is created once and its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * When the service holds another list that still matches the new one, the service's current
     * item is located in the new list so the position carries over; a non-matching list returns
     * early and is not replaced. The service's playback state is copied in, and the new list is
     * handed to the service, which also happens when the service has no list.
     */
    private static void syncPlaylistFromService(Audio260919 activity, Playlist expandedList) {
        if (activity.audioService != null && expandedList != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(activity.playlist)) {
                    if (!servicePlaylist.matches(expandedList)) {
                        return;
                    }
                    // The item the service reports as current is looked up in the new list, first
                    // as an item and then by its uri.
                    AudioItem currentItem = activity.audioService.getCurrentItem();
                    // The item is searched first as an object, then by uri; an index of -1 fails
                    // isValidIndex and leaves the current index unchanged.
                    int currentIndex = currentItem != null ? expandedList.indexOf(currentItem) : -1;
                    if (currentIndex == -1 && currentItem != null) {
                        currentIndex = expandedList.indexOfUri(currentItem.uri);
                    }
                    if (expandedList.isValidIndex(currentIndex)) {
                        expandedList.setCurrentIndex(currentIndex);
                    }
                }
                expandedList.playbackState = activity.audioService.getPlaybackState();
            }
            activity.audioService.setPlaylist(expandedList);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Builds the controls and list, restores saved dialog and title state, then chooses the
     * playlist source: wait for a manager already busy, load the saved file when expandable, or
     * build directly from resource arrays. Theme colours are applied last, once all controls
     * exist.
     */
    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        setToolbarTitle(R.string.Audio260919_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // A failed inflate hides the stub so no empty control area remains.
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (instanceState != null) {
            showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = instanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) instanceState.getParcelable("GettingTrackInfo");
            // True when the previous instance was fetching info or showing the track dialog.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = instanceState.getString("TrackInfoTitle");
            trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            trackInfoArtist = instanceState.getString("TrackInfoArtist");
            trackInfoYear = instanceState.getString("TrackInfoYear");
            trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceState.getString("TrackInfoDescription");
            trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);

            statusText = instanceState.getString("StatusText");
            // Restores the title before any service broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);
            startProgressPending = instanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        pendingPlaylistRefresh = false;
        // A load or expansion from a previous instance is still running, so none is started; its
        // broadcast reaches the receiver registered in onStart.
        if (Audio260919_PlaylistManager.isLoadingOrExpanding(this)) {
            if (instanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio260919_track_types,
                        R.array.Audio260919_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio260919_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio260919_track_types,
                    R.array.Audio260919_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 86400000 ms (24 hours) on a normal start and 0 when track info
                // is being restored; since restoringTrackInfo already includes showingTrackInfo,
                // the test is effectively !restoringTrackInfo.
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio260919/playlist_741831_540217_260919";
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio260919_track_files,
                        R.array.Audio260919_track_titles, R.array.Audio260919_track_descriptions,
                        R.array.Audio260919_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                // The list exists at once, so the adapter is created now; the service adopts it
                // when the connection arrives.
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.show(this, container);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Rotation at creation is recorded when a display is available.
        if (display != null) lastRotation = display.getRotation();

        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; unknown
     * repeat modes check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                MenuItem shuffleSubmenu = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSubmenu != null) shuffleSubmenu.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMenu = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatMenu = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatMenu = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatMenu = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatMenu != null) repeatMenu.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned as a toolbar action when visible and removed otherwise.
        if (shareMenuVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner deferred before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle cases leave retval false, so those items are also passed to the superclass; the
     * repeat cases are consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                retval = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before rebuilding so refreshTrackList can return to
                // it.
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                retval = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                retval = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            // Share text comes from the service's title and uri when it has a track, otherwise
            // from the playlist's current item; if both yield nothing, ColorResolver.resolve
            // supplies the text.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playerTitle = audioService.getTrackTitle();
                    if (playerTitle != null && playerTitle.length() > 0 &&
                            !playerTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, playerTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUri()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ColorResolver.resolve(this, lastSelectedIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                retval = true;
                break;
        }
        if (!retval) {
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    /**
     * On return to the screen, the manager's last status decides: EXPANDED expands again, SAVED
     * reloads the file with the 86400000 ms limit, any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio260919_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each dialog is built once and then reused until removeDialog; closing the track dialog by OK
     * or cancel clears showingTrackInfo, and cancelling the progress dialog stops and forgets the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog builtDialog;
        switch (id) {
            case TRACK_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builtDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            	break;
            case METADATA_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                builtDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(METADATA_PROGRESS_DIALOG);
                        }
                    }
                });
            	break;
            default:
                builtDialog = super.onCreateDialog(id);
        }
        return builtDialog;
    }

    /**
     * Runs on every showDialog: for TRACK_DIALOG it renders the fields, and for
     * METADATA_PROGRESS_DIALOG it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_DIALOG) {
            if (showingTrackInfo && this.trackInfoView != null) {
                TextView trackinfo = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (trackinfo != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackinfo.setText(this.trackInfoTitle);
                    } else {
                        trackinfo.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View trackinfoHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View trackinfoLine = this.trackInfoView.findViewById(R.id.artist_line);
                trackinfo = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each section follows one rule: non-empty text shows its heading, divider line
                // and text, and empty text hides all three.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (trackinfoHeading != null) trackinfoHeading.setVisibility(View.VISIBLE);
                    if (trackinfoLine != null) trackinfoLine.setVisibility(View.VISIBLE);
                    if (trackinfo != null) {
                        trackinfo.setText(this.trackInfoArtist);
                        trackinfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackinfoHeading != null) trackinfoHeading.setVisibility(View.GONE);
                    if (trackinfoLine != null) trackinfoLine.setVisibility(View.GONE);
                    if (trackinfo != null) trackinfo.setVisibility(View.GONE);
                }
                trackinfoHeading = this.trackInfoView.findViewById(R.id.album_heading);
                trackinfoLine = this.trackInfoView.findViewById(R.id.album_line);
                trackinfo = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (trackinfoHeading != null) trackinfoHeading.setVisibility(View.VISIBLE);
                    if (trackinfoLine != null) trackinfoLine.setVisibility(View.VISIBLE);
                    if (trackinfo != null) {
                        trackinfo.setText(this.trackInfoAlbum);
                        trackinfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackinfoHeading != null) trackinfoHeading.setVisibility(View.GONE);
                    if (trackinfoLine != null) trackinfoLine.setVisibility(View.GONE);
                    if (trackinfo != null) trackinfo.setVisibility(View.GONE);
                }
                trackinfoHeading = this.trackInfoView.findViewById(R.id.year_heading);
                trackinfoLine = this.trackInfoView.findViewById(R.id.year_line);
                trackinfo = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (trackinfoHeading != null) trackinfoHeading.setVisibility(View.VISIBLE);
                    if (trackinfoLine != null) trackinfoLine.setVisibility(View.VISIBLE);
                    if (trackinfo != null) {
                        trackinfo.setText(this.trackInfoYear);
                        trackinfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackinfoHeading != null) trackinfoHeading.setVisibility(View.GONE);
                    if (trackinfoLine != null) trackinfoLine.setVisibility(View.GONE);
                    if (trackinfo != null) trackinfo.setVisibility(View.GONE);
                }
                trackinfoHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                trackinfoLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                trackinfo = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (trackinfoHeading != null) trackinfoHeading.setVisibility(View.VISIBLE);
                    if (trackinfoLine != null) trackinfoLine.setVisibility(View.VISIBLE);
                    if (trackinfo != null) {
                        trackinfo.setText(this.trackInfoShoutcast);
                        trackinfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackinfoHeading != null) trackinfoHeading.setVisibility(View.GONE);
                    if (trackinfoLine != null) trackinfoLine.setVisibility(View.GONE);
                    if (trackinfo != null) trackinfo.setVisibility(View.GONE);
                }
                trackinfoHeading = this.trackInfoView.findViewById(R.id.description_heading);
                trackinfoLine = this.trackInfoView.findViewById(R.id.description_line);
                trackinfo = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (trackinfoHeading != null) trackinfoHeading.setVisibility(View.VISIBLE);
                    if (trackinfoLine != null) trackinfoLine.setVisibility(View.VISIBLE);
                    if (trackinfo != null) {
                        trackinfo.setText(this.trackInfoDescription);
                        trackinfo.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posted so the scroll runs after the description has been laid out
                            // and the view has its height.
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, Audio260919.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackinfoHeading != null) trackinfoHeading.setVisibility(View.GONE);
                    if (trackinfoLine != null) trackinfoLine.setVisibility(View.GONE);
                    if (trackinfo != null) trackinfo.setVisibility(View.GONE);
                }
            }
        } else if (id == METADATA_PROGRESS_DIALOG) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams use the stream-info task unless their uri failed last time, in
                // which case empty info is shown at once; non-live items are read from assets or
                // fetched remotely.
                if (item.stream.isLive()) {
                    if (this.hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new MetadataFetchTask.ErrorListener() {
                            public final void onMetadata(TrackInfo2 trackInfo) {
                                showTrackInfoDialog(item, trackInfo);
                            }

                            public final void onError(String text, int code) {
                                // Remembering the failing uri stops a repeat request from
                                // triggering the same network fetch.
                                Audio260919.this.lastBadHtml = item.uri;
                                showTrackInfoDialog(item, TrackInfo2.empty());
                            }

                            public final void onMetadataCancelled() {
                                Audio260919.this.pendingTrackItem = null;
                                Audio260919.this.metadataTask = null;
                                removeDialog(METADATA_PROGRESS_DIALOG);
                            }
                        });
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfoDialog(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    if (item.isAsset()) {
                        MetadataLoader task = new MetadataLoader(new Audio260919$17(this, item));
                        metadataTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // With folder "music" and uri "a.mp3", the asset opened is
                            // "music/a.mp3"; an empty or null folder leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) filename = folder + "/" + filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and pending item are
                            // cleared before posting the follow-up, so no stale fetch remains.
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) handler.post(new Audio260919$18(this, item));
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio260919$17(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With nothing to fetch, the progress dialog is removed through the handler, after
                // this prepare call has returned.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(METADATA_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Uses the same keys that onCreate reads; the scroll offset is taken from the live view only
     * while the track dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is retaining the instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bgSwatch, int textSwatch) {
        // A background of -1 leaves the control bar colour unchanged; the text swatch is always
        // passed on, and -1 there makes applyThemeColors use the theme.
        if (bgSwatch != -1) {
            toolbarColor = bgSwatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textSwatch);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260919_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The id is the track index and each entry's group id names the action; invalid indexes get no
     * menu, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int id) {
        if ((playlist != null && playlist.isValidIndex(id))) {
            AudioItem contextItem = playlist.getItem(id);
            if (contextItem != null) {
                menu.setHeaderTitle(contextItem.title);
                menu.add(INFO_CONTEXT, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(RINGTONE_CONTEXT, id, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(NOTIFICATION_CONTEXT, id, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(ALARM_CONTEXT, id, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(SHARE_CONTEXT, id, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The group id selects the action and the item id is the track index; -1 goes to the
     * superclass, and every handled group reports true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retval = false;
        int context = item.getItemId();
        if (context != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_CONTEXT:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            // Write-settings permission is obtained first, then the storage
                            // permission step continues from onActivityResult.
                            handleStoragePermission(RINGTONE_CONTEXT, context);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_CONTEXT, context);
                        }
                    }
                    retval = true;
                    break;
                case NOTIFICATION_CONTEXT:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(NOTIFICATION_CONTEXT, context);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_CONTEXT, context);
                        }
                    }
                    retval = true;
                    break;
                case ALARM_CONTEXT:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(ALARM_CONTEXT, context);
                        } else {
                            requestWriteSettingsPermission(ALARM_CONTEXT, context);
                        }
                    }
                    retval = true;
                    break;
                case SHARE_CONTEXT:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(context);
                            if (sharedItem != null) {
                                String nowPlayingText = buildNowPlayingText(sharedItem);
                                // An item that yields no text falls back to the ColorResolver
                                // text, as in the options-menu share.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ColorResolver.resolve(this, lastSelectedIndex));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) startActivity(sendIntent);
                    }
                    retval = true;
                    break;
                case INFO_CONTEXT:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(context);
                        if (item2 != null) {
                            item2.stream.isLive();
                            // Set before showDialog because onPrepareDialog reads it to start the
                            // fetch.
                            pendingTrackItem = item2;
                            showDialog(METADATA_PROGRESS_DIALOG);
                        }
                    }
                    retval = true;
                    break;
                case START_PLAYBACK_CONTEXT:
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(context);
                        if (item3 != null && item3.isDownloadable() && !item3.stream.isLive()) {
                            if (cacheService != null) {
                                // Autoplay is true here and false under ADDTOCACHE, and the intent
                                // fallback sends the same choice when the cache service is not
                                // bound.
                                cacheService.downloadFile(item3.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", item3.uri);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    retval = true;
                    break;
                case ADDTOCACHE_CONTEXT:
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(context);
                        if (item3 != null && item3.isDownloadable() && !item3.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item3.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", item3.uri);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    retval = true;
                    break;
                case DELETEFROMCACHE_CONTEXT:
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(context);
                        if (item3 != null) {
                            if (cacheService != null) {
                                // Without a bound cache service, deletion is requested by intent
                                // instead.
                                cacheService.deleteCachedFile(item3.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", item3.uri);
                                startService(intent);
                            }
                        }
                    }
                    retval = true;
                    break;
                case STOPDOWNLOAD_CONTEXT:
                    if (playlist != null && cacheService != null) {
                        AudioItem item3 = playlist.getItem(context);
                        if (item3 != null) {
                            // Cancelling needs the bound cache service; otherwise the action does
                            // nothing.
                            cacheService.cancelDownload(item3.uri);
                        }
                    }
                    retval = true;
                    break;
                case PLAYTRACK_CONTEXT:
                    playTrack(context);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    retval = true;
                    break;
                case RESUMETRACK_CONTEXT:
                    playTrack(context);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    retval = true;
                    break;
                case PAUSETRACK_CONTEXT:
                    // Pause and stop act only when the service plays this list and the index is
                    // playable.
                    if ((audioService != null && playlist != null &&
                            (playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isPlayable(context)))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    retval = true;
                    break;
                case STOPTRACK_CONTEXT:
                    if ((audioService != null && playlist != null &&
                            (playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isPlayable(context)))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    retval = true;
                    break;
                case RESETTRACK_CONTEXT:
                    // Seeks to 0 when the track is playable on the service's current list, and in
                    // either case stores 0 under the track's key in the cache; with no cache and
                    // no active playback nothing changes and no redraw happens.
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isPlayable(context));
                        boolean canContinue = true;
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getKey(context), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.getKey(context), 0);
                        } else {
                            canContinue = false;
                        }
                        if (canContinue) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    retval = true;
                    break;
                default:
                    retval = super.onContextItemSelected(item);
            }
        } else {
            retval = super.onContextItemSelected(item);
        }
        return retval;
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist; prev and next go to the service only while it plays this list, otherwise they move
     * the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                	break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                	break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                	break;
                case R.id.prev:
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                	break;
                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                	break;
                case R.id.indicator_shuffle:
                    // Tapping toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                	break;
                case R.id.indicator_repeat:
                    // Taps cycle OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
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
                	break;
            }
        }
    }

    @Override
    public final void onTrackPlay(int id) {
        // Negative ids are ignored.
        if (id >= 0) {
            playTrack(id);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Undoes onStart: an expandable playlist is saved unless the manager is busy, the cache check
     * is cancelled, both services are unbound, all three receivers are removed, and cached views
     * are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopBlinking();
        if (playlistExpandable && ! Audio260919_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled so its callbacks do not act on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback index whenever the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the player with a START intent without starting it, binds the cache service, and
     * registers the three receivers through AudioCacheService.registerAppReceiver; updateSeekBar
     * then runs, and if no service is connected yet the seek bar stays disabled until the
     * connection updates it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev540217.app741831.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Storing the bind result means a failed bind is not unbound in onStop.
            cacheBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) AudioCacheService.registerAppReceiver(this, audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) AudioCacheService.registerAppReceiver(this, ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) AudioCacheService.registerAppReceiver(this, playlistReceiver, intentFilter);
        }
        updateSeekBar();
    }
}
