/*
 * Runs an audio playlist screen: a track list, a control bar with play, pause, previous, next,
 * shuffle and repeat, and per-track actions for track info, sharing, downloads and setting system
 * sounds. Playback runs in AudioService and cache state in AudioCacheService; both are bound in
 * onStart and unbound in onStop. Broadcasts from those services and from
 * Audio260916_PlaylistManager update the views. The playlist is either built at once from resource
 * arrays or, when expandable, loaded, expanded and saved by the manager service, which hands it
 * back through its static current playlist. Shuffle and repeat modes are stored in
 * SharedPreferences and copied into the local and service playlists on each change.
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
 * The activity passes itself three times to PlaylistAdapter, as click listener, track-play
 * listener and context-menu listener. Most handlers first check isPlayingPlaylist, because the
 * bound service may be playing a playlist other than the one shown here.
 */
public class Audio260916 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start
     * the fetch task for trackInfoItem. Its callback then leads to showTrackInfo, which swaps the
     * progress dialog for DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes; each maps to a ringtone type in setSound
    private static final int REQUEST_RINGTONE = 1;
    /**
     * The same values are stored in pendingType. applySound passes them to requestPermissions as
     * request codes, so onRequestPermissionsResult gets them back and maps each to its
     * RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    // Context menu group ids
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    /**
     * Each entry is added with the track position as its item id. onContextItemSelected reads the
     * action from getGroupId and the track index from getItemId.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_START = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Static, so every instance of the activity shares one checker. isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
    /**
     * True while the track-info dialog is on screen. The dialog's OK and cancel handlers clear it.
     * It survives recreation through the bundle, and when set it makes onCreate request the saved
     * playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Passed to ColorResolver.resolve, and the result goes into the share text only when no track
     * text could be built.
     */
    int fallbackColor = -1;
    /**
     * Last text given to setTrackTitle. It is saved and restored with the instance state, and the
     * Stopped handling compares it with R.string.no_track.
     */
    String statusText;
    /**
     * Sound request waiting on a permission dialog or on the system write-settings screen: a
     * REQUEST_ code and a list position. -1 in either means nothing is pending. Every outcome path
     * resets both to -1.
     */
    private int pendingType = -1, pendingIndex = -1;
    private int toolbarColor;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleView, currentTimeView, totalTimeView;
    private Toast toast = null;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    /**
     * Tints for the control bar, recomputed by applyColors. The shuffle and repeat indicators use
     * inactiveColor when their mode is off and activeColor when it is on.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * playbackBound is set by playbackConnection once the service connects. bindPending is set
     * just before bindService, so a second onStart before the connection arrives does not bind
     * again. onStop unbinds when either is set and clears both.
     */
    private boolean playbackBound = false;
    private boolean bindPending = false;
    /**
     * Gate both the context-menu entries and their handlers. An entry added while its flag is
     * false is ignored when selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The refresh action, or null when the menu has none or is not yet created.
     * startRefreshAnimation records a wish in startProgressWhenReady while this is null, and
     * onCreateOptionsMenu acts on it.
     */
    private MenuItem refreshItem;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Holds the return value of bindService and is set again on connection. A bind that returns
     * false leaves it false, so the next onStart tries again.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheStore cacheManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started each time the cache service connects, and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * startProgressWhenReady defers the refresh spinner until the menu exists. refreshWhenReady
     * decides whether onCreateOptionsMenu keeps the refresh item and is true when the playlist is
     * expandable. Both are saved with the instance state.
     */
    private boolean startProgressWhenReady, refreshWhenReady;
    /**
     * Content view of DIALOG_TRACK_INFO, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text shown by the track-info dialog, filled by fillTrackInfo and saved in
     * onSaveInstanceState so the dialog can be rebuilt after recreation. The scroll offset is
     * reapplied only when a description is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * because onPrepareDialog reads it. showTrackInfo, progress cancellation, load errors and
     * onDestroy clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. Cancelling the progress dialog and onDestroy cancel it.
     */
    BackgroundTask trackInfoTask;
    /**
     * Compared by isNewHtml. A live item whose uri equals this value gets an empty info dialog at
     * once instead of a new ShoutcastInfoTask. Saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * When true the playlist comes through Audio260916_PlaylistManager (load, expand, save). When
     * false onCreate builds it straight from the resource arrays and nothing is saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0. onCreate
     * resets it to false.
     */
    private boolean pendingStart;
    /**
     * Set when a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retaining;
    /**
     * Alternated by blinkController's runnable to show and hide the current-time label.
     */
    private boolean blinkState;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * Track-info results are marshalled through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds the share text from the item's tags. For example, title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)". A local item also has its path appended after a space.
     * Without a title only the path is used. Non-empty text passes through
     * R.string.listening_to; empty text is returned as it is.
     */
    private String getNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.showUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // An empty return lets callers supply their own fallback text, as onOptionsItemSelected
        // and the MENU_SHARE handler do.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * A null value never counts as new. Any non-null value counts unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Produces "audio_event" by lowercasing the literal and appending the suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * With real info, the title gains the description after two line separators, and the Shoutcast
     * block becomes five lines: online status, current and unique listeners, peak, maximum and
     * bitrate. For example online 0 picks the offline string. info is compared by reference with
     * TrackInfo2.empty(). Otherwise the Shoutcast text is empty, so onPrepareDialog hides that
     * section. Artist, album and year are always blanked here, so their sections are hidden too.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            final String lineSep = System.getProperty("line.separator");
            if (info.getDescription().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + info.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = "" +
                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                lineSep +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                lineSep +
                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                lineSep +
                getString(R.string.metadata_max_listeners, info.maxListeners) +
                lineSep +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Before API 23 (M) the WRITE_SETTINGS permission is granted at install, so older devices
     * always report true. Newer ones ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns true when there is no TelephonyManager, and otherwise true unless the phone type is
     * PHONE_TYPE_NONE. A false result hides the ringtone entry and makes setSound refuse
     * ringtones.
     */
    private boolean hasCellular() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Can be called from a task callback. The work is posted to the handler so dialog calls run on
     * the main thread. Inside the runnable, showingTrackInfo is set before showDialog, because
     * onPrepareDialog fills the view only when that flag is true. The scroll offset is reset so a
     * new dialog opens at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        final Runnable command;
        trackInfoItem = null;
        trackInfoTask = null;
        command = new Runnable() {
            public void run() {
                Audio260916.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                Audio260916.this.fillTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                Audio260916.this.showDialog(DIALOG_TRACK_INFO);
                Audio260916.this.isNewHtml(item.uri);
            }
        };
        if (handler != null) {
            handler.post(command);
        }
    }

    /**
     * Stores the request, then explains why the permission is needed. OK opens the system screen
     * that manages write-settings for this package with request code 50, and onActivityResult
     * resumes from there. Cancel, or dismissing the dialog, drops the pending request.
     */
    private void requestWriteSettings(int type, int position) {
        this.pendingType = type;
        this.pendingIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev540217.app741831"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            Audio260916.this.pendingType = -1;
                            Audio260916.this.pendingIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Audio260916.this.pendingType = -1;
                    Audio260916.this.pendingIndex = -1;
                }
            });
    }

    /**
     * Takes RingtoneManager type constants, not the REQUEST_ codes. Any other value throws
     * IllegalArgumentException, so callers must convert first as applySound does.
     */
    private String getTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid position, a non-live
     * stream, and cellular for ringtones. The first check that fails shows a toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type as extras, and the work
     * continues there. For example a position that isValidIndex rejects gives a null item and the
     * could-not-get-selected-item toast.
     */
    private void setSound(int position, int type) {
        String typeName;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        typeName = getTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            typeName = getTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * type is a REQUEST_ code. The pending fields are written first so the permission callbacks
     * can find the position. Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog or
     * asks directly, with the type as request code. With the permission it maps the code to a
     * RingtoneManager type, for example REQUEST_ALARM_SOUND to TYPE_ALARM, calls setSound and
     * clears the pending request.
     */
    private void applySound(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    // pendingType still holds the REQUEST_ code stored above, so
                                    // onRequestPermissionsResult can map the answer back to a
                                    // sound type.
                                    ActivityCompat.requestPermissions(Audio260916.this, permissions, pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Falls through to default, so refusing drops the pending
                                    // request like any other outcome.
                                    ;
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            switch (type) {
                case REQUEST_ALARM_SOUND:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_RINGTONE:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart through its which argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, action)
            .setNegativeButton(android.R.string.cancel, action)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * statusText is stored even when the view is missing, so the text can be saved and restored.
     * The view lookup is cached. Nulling titleView elsewhere forces a fresh lookup, and it is also
     * the signal updateSeekBar uses to refresh the title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle. A missing view silently skips the update.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The requested state is forced to false unless the service is playing this activity's
     * playlist, so another screen's playback never shows a pause button here. Play and pause are
     * always shown as opposites.
     */
    private void setPlayingState(boolean playing) {
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The item is read through the adapter, so the adapter must already exist. Without an item or
     * a bound service nothing happens beyond moving the current index. The service gets this
     * playlist with startIndex 0 and autoStart off, and the play action carries the position as
     * TRACK_INDEX. titleView is nulled so the next updateSeekBar pulls the new title. If not yet
     * bound, the same intent is used to bind, and the connection callback updates the seek bar.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!playbackBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Needs a bound cache service and a non-empty uri. The service's getString maps the uri to a
     * path, and the result is true only when that file exists.
     */
    private boolean isCached(String uriString) {
        return cacheService != null && uriString != null && uriString.length() > 0 && new File(cacheService.getString(uriString)).exists();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. If write access was granted, the
        // stored request is replayed through applySound, which then handles the storage
        // permission. Otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    applySound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On connection the service is taken from the binder's weak reference and the seek bar and
     * blink state are synced. Then the playlists are reconciled. An empty service list receives
     * this activity's list. A matching service list replaces the local one so both share one
     * instance, and the adapter is pointed at it. Any other list the service holds is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binding) {
            audioService = (AudioService) ((ServiceBinder) binding).serviceReference.get();
            playbackBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A start requested before the service connected is honoured now. The flag is
                // cleared so a reconnection does not start playback again.
                if (pendingStart) {
                    playTrack(0);
                    pendingStart = false;
                }
            }
            // Indicators are drawn from the stored preferences, not from the service's playlist.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            playbackBound = false;
        }
    };

    /**
     * On connection the service is told to queue "Audio260916_cache.dat", the adapter gets the
     * cache so rows can show cache state, and a new CacheSyncTask reconciles cache entries with
     * playback. Disconnection drops the service and cacheManager references.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binding) {
            cacheService = (AudioCacheService) ((ServiceBinder) binding).serviceReference.get();
            cacheBound = true;
            cacheService.queueFile("Audio260916_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio260916.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
            cacheManager = null;
        }
    };

    /**
     * The seek bar is looked up again each call. It is enabled only while the service plays this
     * playlist. With a track, max is the duration, and a position or duration of -1 shows "0:00".
     * While playing, progressUpdater is posted to run after 1000 ms. The listener seeks only for
     * user drags during this playlist's playback, but still updates the time label.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null only after playTrack or onStop cleared it, or before the
                    // first lookup. That is when the service's title is pulled in.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayingState(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Lazy lookup like setCurrentTime.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Previous and next go to the service only while it plays this playlist,
     * and otherwise just move the local index and redraw the list. Shuffle toggles between two
     * states. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, for example ONE_TRACK
     * becomes ALL_TRACKS with a repeating-all toast.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        // isPlayingPlaylist is true only with a bound service, so audioService is
                        // set here.
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                    break;
                case R.id.indicator_shuffle:
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = loadRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Reads the mode name stored under PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws
     * IllegalArgumentException if an unknown name was stored. The playlist, service and SEQUENTIAL
     * fallbacks run only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each when
     * turning shuffle on. The service's list is shuffled only when isSameAs reports it differs
     * from the local one, or there is no local list. The mode is then drawn, written with a
     * synchronous commit, and announced by toast only for a non-empty message. The menu handlers
     * pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.isSameAs(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable. SEQUENTIAL and any other value
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Mirrors loadShuffleMode, with the REPEAT_MODE key and OFF as default. An unknown stored name
     * throws in the same way.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * The service is updated through its own setter, while the local playlist's field is set
     * directly. Then the mode is drawn, saved with a synchronous commit and, with a non-empty
     * message, announced.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK has its own repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only in tint, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Reuses one Toast, so rapid shuffle or repeat taps replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio260916.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The first call creates the adapter and gives it the cache service, which may still be null
     * until cacheConnection sets it. Later calls only swap the playlist. The list then scrolls to
     * the "listIndex" position that savePreferences stored. A pending start plays track 0 when the
     * service is stopped, or paused on another playlist. The flag is cleared either way once a
     * playlist and service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260916);
                ((PlaylistAdapter) adapter).setCache(cacheService);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int savedIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }
            if (pendingStart && playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
                pendingStart = false;
            }
        }
    }

    /**
     * Called by the adapter when a row asks to play. Negative positions are ignored.
     */
    @Override
    public void onTrackPlay(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isAllowed(this, "material");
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260916_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the list position and playback info while the activity is leaving the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retaining = false;
    }

    /**
     * The request code is the REQUEST_ value applySound passed in, and pendingIndex still holds
     * the position. For example REQUEST_NOTIFICATION_SOUND granted sets a notification sound for
     * that track. A denial does nothing except drop the pending request, which happens on every
     * path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Only expandable playlists are reloaded. If the manager reports EXPANDED the playlist is
     * expanded again. If it reports SAVED it is loaded again with a maximum age of one day
     * (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio260916_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the dialog at save time, and only while the dialog is
     * showing. Otherwise the last stored value is not written. trackInfoItem is saved only while a
     * fetch is in progress, and onCreate uses its presence to detect recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("NeedRefreshAction", refreshWhenReady);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding uses the START action with PLAYER_TYPE 0 and BIND_AUTO_CREATE, so the service is
     * created if needed. Each receiver is created and registered only when its field is null, so
     * repeated onStart calls never register twice. onStop unregisters them and nulls the fields.
     * The seek bar is refreshed last, once any already-bound service is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter ift;
        playerType = PodcastPreferences.getPlayerType(this);
        if (!playbackBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev540217.app741831.audio.action.START", null, Audio260916.this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            ift = new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
            ift.addAction("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ift.addAction("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED");
            ift.addAction("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED");
            ift.addAction("com.mivorio.dev540217.app741831.broadcast.ERROR");
            ift.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, ift);
            }
        }
        if (ringtoneReceiver == null) {
            ift = new IntentFilter("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");
            ift.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");
            ift.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, ift);
            }
        }
        if (playlistReceiver == null) {
            ift = new IntentFilter("com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ift.addAction("com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ift.addAction("com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ift.addAction("com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ift.addAction("com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.broadcast.ERROR");
            ift.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, ift);
            }
        }
        updateSeekBar();
    }

    /**
     * Mirrors onStart. A playlist save is skipped while the manager is already saving or
     * expanding, and the sync task is cancelled. Both services are unbound and the three receivers
     * unregistered. The cached title and seek bar views are dropped so the next onStart looks them
     * up again, and the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopBlinking();
        if (playlistExpandable) {
            if (!Audio260916_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindPending also covers a bind whose connection never arrived, so that binding is
        // released too.
        if (playbackBound || bindPending) {
            unbindService(playbackConnection);
            playbackBound = false;
            bindPending = false;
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

    /**
     * A toolbar color of -1 leaves the control bar background unchanged. The title color, possibly
     * -1, goes to applyColors, which then falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(titleTextColor);
    }

    /**
     * Central check used by most controls: a bound service whose current playlist matches this
     * activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Empty body with no super call.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Hook through which the base class sets this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires buttons and the list, and restores dialog and status state
     * from the bundle. It then starts obtaining the playlist. If the manager is idle, an
     * expandable playlist is requested from it and a fixed one is built at once from four resource
     * arrays and shown. If the manager is busy, its result will arrive by broadcast, and the
     * spinner starts when it is expanding. Finally it sets the volume keys to the music stream,
     * shows the ad, records rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio260916_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id given in its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // True when the bundle shows a fetch in progress or the info dialog open. It then requests
        // the saved playlist with maximum age 0 instead of one day.
        boolean isRotating = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            isRotating = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshWhenReady = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        pendingStart = false;
        if (!Audio260916_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio260916_track_types, R.array.Audio260916_track_files);
            if (playlistExpandable) {
                refreshWhenReady = true;
                long maxAge;
                if (showingTrackInfo || isRotating) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.key = "Audio260916/playlist_741831_540217_260916";
                Playlist.Builder resourceExpander = expander.withResources(Audio260916.this, R.array.Audio260916_track_files, R.array.Audio260916_track_titles, R.array.Audio260916_track_descriptions, R.array.Audio260916_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = Audio260916.this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Without a bundle the expandable flag was never restored, so it is worked out here
            // even though the manager is busy.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio260916_track_types, R.array.Audio260916_track_files);
                refreshWhenReady = playlistExpandable;
            }
            if (Audio260916_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.show(this, contentAdLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyColors(-1);
    }

    /**
     * With -1 the active color comes from the control color of a context themed with the
     * toolbar_theme attribute, if that theme resolves. Otherwise it is the given title color. The
     * inactive color starts equal to the active one and is replaced with the theme's indicator
     * color when a theme exists. Shuffle and repeat get the inactive tint here, and the
     * update-indicator methods re-tint them by mode later.
     */
    private void applyColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int parentId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (parentId != 0) {
                Context context = ThemeHelper.createThemedContext(this, parentId);
                activeColor = ThemeHelper.getControlColor(context);
            }
        } else {
            activeColor = titleTextColor;
        }
        inactiveColor = activeColor;
        int parentId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (parentId != 0) {
            Context context = ThemeHelper.createThemedContext(this, parentId);
            inactiveColor = ThemeHelper.getIndicatorColor(context, activeColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Managed dialogs are created once per id and reused, with onPrepareDialog filling them on
     * each show. Both ways of closing the info dialog clear showingTrackInfo. Cancelling the
     * progress dialog cancels the task, forgets the item and removes the dialog, but only while a
     * task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        final ProgressDialog progress;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio260916.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio260916.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The task and item are dropped so a late callback finds nothing to show. audioService is
     * released here rather than in onServiceDisconnected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * For DIALOG_TRACK_INFO, each section (artist, album, year, Shoutcast, description) is shown
     * only when its text is non-empty. A missing title becomes the no-title string. For
     * DIALOG_GETTING_TRACK_INFO the fetch starts: ShoutcastInfoTask for new live uris,
     * MetadataLoader on an asset file descriptor for assets, RemoteTrackInfoTask otherwise. Errors
     * and a missing item post the dialog removal and a short toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String text;
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        title.setText(text);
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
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
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content. The offset is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.stream.isLive()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            ShoutcastInfoTask downloadTask = new ShoutcastInfoTask(new Audio260916$16(this, item));
                            trackInfoTask = downloadTask;
                            downloadTask.execute(item.uri);
                        } else {
                            // A live uri equal to lastBadHtml skips the download and shows the
                            // dialog with the empty info object, which fillTrackInfo treats as no
                            // info.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(new Audio260916$17(this, item));
                            trackInfoTask = task;
                            try {
                                AssetFileDescriptor descriptor;
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                descriptor = getAssets().openFd(path);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The removal is posted so it runs after showDialog has finished
                                // showing the dialog being prepared.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio260916.this, getString(R.string.error_getting_track_info_short), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio260916$17(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio260916.this, getString(R.string.error_getting_track_info_short), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * The share item is forced to always show as an action with its icon, or removed when sharing
     * is off. The refresh item is kept only for expandable playlists. A spinner requested before
     * the menu existed is started now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshWhenReady) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share builds its text from the service's track title, skipping the no-track text, plus the
     * uri when the item allows. Without a service track it uses the local current item, and with
     * no text at all the fallback string. The shuffle items leave handled false so the base class
     * also sees them. The repeat items do so only without a playlist. Refresh saves the list
     * position before asking the manager to expand.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.showUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorResolver.resolve(this, fallbackColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Checks the submenu entries that match the stored modes, so the radio state follows
     * preferences rather than the service.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem item = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                MenuItem item;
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
                }
                item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * id is the row position. An invalid position leaves the menu empty. Track info is offered
     * only when the item exists, and ringtone also needs a cellular phone. Each entry carries the
     * position as its item id for onContextItemSelected.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int id) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(id)) {
            item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellular()) {
                menu.add(MENU_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 goes to the base class. Otherwise the group id picks the action and the item id
     * is the track position. Pause and stop act only on a playable track of the playlist the
     * service is playing. Reset seeks to 0 when that is the case and zeroes the stored value for
     * the track's key either way, needing the cache service. The list redraws only after a
     * successful reset.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_PLAY:
            case MENU_START:
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    if (isCurrent && playlist.isPlayable(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    if (isCurrent && playlist.isPlayable(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_RESET:
                if (audioService != null && playlist != null) {
                    boolean resetSuccess = false;
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    if (isCurrent && playlist.isPlayable(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.putInt(playlist.getKey(id), 0);
                        }
                        resetSuccess = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.putInt(playlist.getKey(id), 0);
                            resetSuccess = true;
                        }
                    }
                    if (resetSuccess) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.stream.isLive();
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to choose and start the fetch task.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // A bound cache service is called directly. Otherwise an intent with the
                        // uri as FROM_URI reaches the service through startService.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                "com.mivorio.dev540217.app741831.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        // Live streams are skipped, so only finite files are queued. The AUTOPLAY
                        // extra is false here and true for download-and-play.
                        if (!audioItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                    "com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                    "com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case MENU_CANCEL:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // Write-settings access is checked first, and applySound then handles storage
                    // permission. Without access the request is parked until the system screen
                    // returns.
                    if (canWriteSettings()) {
                        applySound(REQUEST_RINGTONE, id);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE, id);
                    }
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySound(REQUEST_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySound(REQUEST_ALARM_SOUND, id);
                    } else {
                        requestWriteSettings(REQUEST_ALARM_SOUND, id);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            // Same text as the options-menu share when no service track exists,
                            // with the same fallback for an empty result.
                            String text = getNowPlayingText(item1);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorResolver.resolve(Audio260916.this, fallbackColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Clears progress and the current-time label, for example when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Stores the first fully visible row as "listIndex", using 0 when none is fully visible, plus
     * the playlist's playback state name and current index. refreshPlaylistView reads "listIndex"
     * back to restore the scroll.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static holder before the SAVE intent is
     * sent, since only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.action.SAVE", null, this, Audio260916_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260916_playlist.json");
        Audio260916_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A playlist with the fixed key, AUTOMATIC source and stored modes goes to the manager as the
     * target to fill. The intent carries the ids of the four resource arrays, the output file name
     * and a request to save when done. The result arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260916_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(Audio260916.this);
        expander.key = "Audio260916/playlist_741831_540217_260916";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio260916_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260916_track_files);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260916_track_titles);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260916_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260916_track_types);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260916_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved file no older than maxAge milliseconds. The answer
     * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.action.LOAD", null, Audio260916.this, Audio260916_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260916_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * With no menu item yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a spinner asked for before the menu existed will not
     * start later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reconciles the cache's per-track records with the current playback. The activity must be set
     * before execute, since doInBackground reads its playlist and services through it. The result
     * is a Boolean telling onPostExecute whether any record changed and the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio260916 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing is done without a playlist and a bound cache service, and the result is then
            // false. The loops check isCancelled before each track so onStop can end them early.
            if (playlist != null && activity.cacheService != null) {
                boolean shouldKeepCached = AudioCacheSettings.isPersistentCacheEnabled();
                boolean shouldContinueQueue = AudioCacheSettings.isAutoDownloadEnabled();
                boolean playingPlaylist = false;
                AudioItem currentItem;
                if (activity.audioService != null) {
                    playingPlaylist = playlist.matches(activity.audioService.getPlaylist());
                    if (playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int max = playlist.size();
                    for (int i = 0; i < max; i++) {
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                // Without this playlist playing, the current item is
                                // AudioItem.empty(), and nothing is marked as the current track.
                                boolean isCurrent = item.isSameTrack(currentItem);
                                if (activity.cacheService.contains(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    // The persistent flag is kept only when persistent caching is
                                    // enabled and the file exists. For example persistent true,
                                    // setting on, file missing: the flag is cleared and the list
                                    // marked changed.
                                    if (cacheItem.persistent && !(shouldKeepCached && activity.isCached(uri))) {
                                        activity.cacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                    CacheItem.CacheState cacheItemStatus = cacheItem.state;
                                    // Queued entries resume downloading only when auto-download is
                                    // on and the track is downloadable and not live. Otherwise a
                                    // PLAYING or STREAMING entry that is not the current track is
                                    // reset to STOPPED.
                                    if (shouldContinueQueue && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.stream.isLive()) {
                                            activity.cacheService.downloadFile(item.uri, false, false);
                                        }
                                    } else {
                                        if ((cacheItemStatus == CacheItem.CacheState.PLAYING || cacheItemStatus == CacheItem.CacheState.STREAMING)
                                            && !(playingPlaylist && isCurrent)) {
                                            activity.cacheService.putType(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. Any other state
                                // leaves it unchanged.
                                if (playingPlaylist && isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.putType(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.putType(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            activity.cacheService.putType(uri, CacheItem.CacheState.PAUSED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the persistent flags are reconciled.
                    int max = playlist.size();
                    for (int i = 0; i < max; i++) {
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.cacheService.contains(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    if (cacheItem.persistent && !(shouldKeepCached && activity.isCached(uri))) {
                                        activity.cacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            // A cancelled task never redraws, and the redraw happens only when something changed
            // and the list still exists.
            Boolean res = (Boolean) o;
            if (!isCancelled() && res.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Blinking the time label signals a paused track.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Nothing happens until the time label has been looked up. The label is made visible again so
     * it does not stay hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each run flips the label between visible and invisible and toggles blinkState, so two runs
     * give one full blink.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Runs once a second while the service plays. It reschedules itself only while isPlaying
     * holds, so pausing or stopping ends the chain. A position of -1 is passed to setProgress as
     * it is, which SeekBar clamps to 0, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist. State
     * changes update the buttons, seek bar and blinking, then redraw the list so rows show the new
     * state. Position changes move the seek bar, with a missing SEEK_POSITION treated as 0.
     * Now-playing text, and error messages when present, go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                String nowPlaying;
                if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                    // A STATE extra that is null or not a PlaybackState name is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.forName(stateName);
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing pulls the title from the service and shows the pause button.
                        // Progress resets to zero before the new track reports its position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            setPlayingState(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // updateSeekBar also sets max and duration and restarts the one-second
                            // progress updates.
                            updateSeekBar();
                            setPlayingState(true);
                            stopBlinking();
                            break;
                        case Paused:
                            setPlayingState(false);
                            startBlinking();
                            break;
                        case Stopped:
                            resetSeekBar();
                            setPlayingState(false);
                            stopBlinking();
                            // After a stop the title is blanked, except when it already shows the
                            // no-track text.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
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
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. While stopped, a new text replaces a
                    // non-no-track title with blank instead.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)) {
                    nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
                    if (nowPlaying != null) {
                        setTrackTitle(nowPlaying);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED pick up the manager's static current playlist, copy in the stored modes,
     * reconcile it with the service and redraw. LOADED also saves it again, re-syncs the seek bar
     * and restarts blinking if paused. NOT_LOADED falls back to expansion. EXPANDED always stops
     * the spinner, even when no playlist came back.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, since afterwards the
                // comparison would run against the new list. True when the service has no list or
                // its list matches the one shown until now.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio260916_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        boolean isCurrent = isPlayingPlaylist();
                        if (isCurrent) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from resources, and that result
                // is saved.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio260916_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app741831.Audio260916.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A STATUS extra that is not a PlaylistStatus name is ignored. Only
                    // ERROR_EXPANDING stops the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.forName(status);
                    if (playlistStatus == null) {
                        return;
                    }
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both callers assign the playlist field to newPlaylist first, so the first check compares the
     * service's list with the new one. A service list that is neither equal to nor matching the
     * new list is left in place, and the method returns without handing over. A matching list is a
     * reload: the service's current item is found in the new list and its playback state copied
     * over. When the service has no list, the new one is simply handed over with startIndex 0.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                boolean reloading = false;
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    reloading = true;
                }
                int index = -1;
                // When reloading, the service's current item is looked up in the new list, first
                // as an item and then by path. An index of -1 is never
                // applied, because hasItem rejects it.
                if (reloading) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // Lookup by item first, then by uri. For example an item re-created by the
                        // reload with the same path is still found by indexOfUri.
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list, so the adapter keeps
                // showing the right state after the list is replaced.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

}
