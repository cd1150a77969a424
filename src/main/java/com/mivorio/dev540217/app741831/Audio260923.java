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
 * The activity is its own click listener for the transport and mode buttons and its own
 * PlaylistAdapter callback target, so row taps arrive in onTrackPlay and row long-presses in
 * onTrackContextMenu.
 */
public class Audio260923 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text passed to setTrackTitle. Stopped-state handling compares it with the no_track
     * string to decide whether to blank the title, and it is saved and restored with the instance
     * state.
     */
    private String m_statusText;
    /**
     * Toolbar swatch color painted behind the music controls; it is only written when
     * onToolbarSwatchReady gets a primary color other than -1.
     */
    private int m_toolbarColor;
    /**
     * Set when the audio service connects and cleared in onDestroy; a disconnect only clears
     * m_bServiceBound and leaves this reference set, and most callers test the reference for null
     * before use.
     */
    private AudioService m_audioService;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so a start after a stop registers fresh ones and two starts in a row
     * do not register twice.
     */
    private AudioServiceReceiver m_localReceiverForAudioService;
    private SetRingtoneReceiver m_localReceiverForSetRingtoneService;
    private PlaylistManagerReceiver m_localReceiverForPlaylistManager;

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; with any
     * other phone type, or with no TelephonyManager at all, it returns true. The ringtone menu
     * entry and the ringtone branch of setAsSound both require true.
     */
    private boolean isNotGsmPhone() {
        boolean bIsPhone = true;
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            final int nPhoneType = telephonyManager.getPhoneType();
            bIsPhone = (nPhoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return bIsPhone;
    }

    /**
     * Maps a RingtoneManager type to its display string for the toasts in setAsSound. Any value
     * other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws IllegalArgumentException,
     * so callers must pass one of those three constants.
     */
    private String getSoundTypeName(final int soundType) {
        String s;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return s;
    }

    /**
     * Below API 23 this is always true, so the write-settings step is skipped; from API 23 on it
     * asks Settings.System.canWrite, and false sends the set-sound request through
     * ensureWriteSettings first.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }


    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queuing behind it. Null or empty text shows nothing and leaves the toast uncreated.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (m_oToast == null) {
                m_oToast = Toast.makeText(Audio260923.this, "", Toast.LENGTH_SHORT);
            }
            if (m_oToast != null) {
                m_oToast.setText(text);
                m_oToast.show();
            }
        }

    }

    /**
     * Both buttons get the same listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal by back press or an outside touch, where no button callback runs.
     */
    private void showPermissionDialog(final String text, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pending type and position are stored before anything else so the rationale dialog and
     * onRequestPermissionsResult can read them later. With storage permission already granted the
     * sound is set at once and the pending pair cleared; otherwise a permission request is made,
     * after a rationale dialog when the system asks for one. The request code is the
     * REQUEST_PERMISSION value itself: a notification request for row 4 stores 2 and 4, asks with
     * code 2, and a grant leads to setAsSound(4, TYPE_NOTIFICATION).
     */
    private void ensureStorageAndSetSound(final int soundtype, final int position) {
        m_pendingPermissionType = soundtype;
        m_pendingItemId = position;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Audio260923.this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true once the user has refused before
            // without choosing not to be asked again, so the explanation dialog is shown only
            // then.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio260923.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // explain reason for request
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the stored pending type, which
                                        // onRequestPermissionsResult switches on to pick the
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio260923.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},  m_pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // user declined, so forget the pending request
                                        m_pendingPermissionType = -1;
                                        m_pendingItemId = -1;
                                        break;
                                    }
                                    default: {
                                        // Any other button value is treated like a refusal, so no
                                        // stale request survives the dialog.
                                        m_pendingPermissionType = -1;
                                        m_pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // dialog cancelled, so forget the pending request
                        m_pendingPermissionType = -1;
                        m_pendingItemId = -1;
                  }
                });
            } else {
                // ask for permission
                ActivityCompat.requestPermissions(Audio260923.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},  soundtype);
            }
        } else {
            // we already have storage permission, so set the sound
            switch (soundtype) {
                // The REQUEST_PERMISSION values double as the sound selector here; an unknown
                // value sets nothing, but the pending pair below is still cleared.
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // reset the vars
            m_pendingPermissionType = -1;
            m_pendingItemId = -1;
        }
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen. This
     * path is only reached when canWriteSettings is false, which happens only from API 23 on,
     * where ACTION_MANAGE_WRITE_SETTINGS exists. The screen returns through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS, which rechecks the permission and continues with
     * ensureStorageAndSetSound using the stored type and position.
     */
    private void ensureWriteSettings(final int soundtype, final int position) {
        m_pendingPermissionType = soundtype;
        m_pendingItemId = position;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The uri names the package whose write-settings toggle the system
                                // screen opens.
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app741831"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // user declined, so forget the pending request
                                m_pendingPermissionType = -1;
                                m_pendingItemId = -1;
                                break;
                            }
                            default: {
                                m_pendingPermissionType = -1;
                                m_pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // dialog cancelled, so forget the pending request
                        m_pendingPermissionType = -1;
                        m_pendingItemId = -1;
                    }
                });
    }

    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * Shared by showToast so consecutive messages reuse one Toast.
     */
    private Toast m_oToast = null;

    private static boolean sUnused = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    /**
     * The list shown and handed to the service. It is built in onCreate for non-expandable
     * playlists, replaced by PlaylistManagerReceiver for expandable ones, and swapped for the
     * service's instance in onServiceConnected when the two match, so it can be null while a load
     * or expand is still running; most users check for null first.
     */
    private Playlist m_Playlist;
    private CacheStore m_CacheSession;
    /**
     * Started each time the cache service connects and cancelled in onStop; the cancel lets its
     * loop stop between items and suppresses onPostExecute.
     */
    private CacheSyncTask m_CacheCheckTask;

    /**
     * True when the playlist is loaded, expanded and saved through Audio260923_PlaylistManager
     * rather than built straight from resource arrays; it gates saving in onStop and reloading in
     * onRestart and survives recreation through the instance state.
     */
    private boolean m_bPlaylistExpandable;
    /**
     * When true, the next audio service connection, or a refreshList with the service available,
     * starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean m_bPendingTrackSync;
    private boolean m_bRetainingInstance;

    /**
     * The trackInfo fields hold what the track info dialog shows. showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation, including the description scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the track info dialog should be visible; its OK button or a cancel clears it.
     * onCreate uses it, together with a pending fetch, to choose a playlist max age of 0 instead
     * of a day.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched behind the progress dialog. It is set before showDialog,
     * read in onPrepareDialog, and cleared by showTrackInfo, by a cancel, by an asset open failure
     * and by onDestroy; it is parcelled into the instance state so a recreated activity can
     * restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch; cancelling the progress dialog and onDestroy cancel it with interruption
     * allowed.
     */
    BackgroundTask trackInfoTask;
    /**
     * hasNewHtml treats a uri equal to this value as not new, so a live stream with that uri skips
     * the stream info fetch and shows empty info. It is saved and restored under the LastBad7Html
     * key.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Context menu group ids select the action in onContextItemSelected, while the menu item id
     * carries the row position. They only need to be unique among themselves; the equal values in
     * the request and dialog constants below live in separate namespaces.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_BUTTON = 14;
    private static final int CONTEXT_MENU_GROUP_GO_TO_PLAYLIST_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_BUTTON = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_BUTTON = 17;
    private static final int CONTEXT_MENU_GROUP_REPLAY_CURRENT = 18;
    private static final int CONTEXT_MENU_GROUP_ADD_TO_AUDIO_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AUDIO = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;
    /**
     * Permission request codes. They also select the sound type in ensureStorageAndSetSound and
     * onRequestPermissionsResult, and are kept in m_pendingPermissionType between steps.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM = 3;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Both are -1 when no set-sound request is pending. They are set by ensureStorageAndSetSound
     * and ensureWriteSettings, and each outcome (grant, refusal, cancel, settings still denied)
     * resets them to -1.
     */
    private int m_pendingPermissionType = -1;
    private int m_pendingItemId = -1;

    /**
     * Set when the cache service connects and nulled on disconnect; while it is null the cache
     * actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService m_AudioCacheService;
    /**
     * Holds the bindService return value from onStart and is set again on connect; onStop unbinds
     * only when it is true.
     */
    private boolean m_bCacheServiceBound;

    private ServiceConnection m_ServiceConnectionAudioService = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The service's binder is a ServiceBinder whose serviceReference yields the service
            // instance, which is cast to AudioService.
            final ServiceBinder binder = (ServiceBinder) service;
            m_audioService = (AudioService) binder.serviceReference.get();
            // Marking the service bound stops playTrackAt from binding again and makes onStop
            // unbind.
            m_bServiceBound = true;
            updateSeekBar();
            final AudioService.PlaybackState state = m_audioService.getPlaybackState();
            // Reconnecting to a paused service restarts the blinking time text, since no
            // STATE_CHANGED broadcast arrives for a state that already holds.
            if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
            }


            if (m_Playlist != null && m_audioService != null) {
                // prefer the service's playlist when it is the same as ours
                final Playlist audioServicePlaylist = m_audioService.getPlaylist();
                // If the service holds a non-empty playlist that matches ours, the service's
                // instance replaces m_Playlist and the adapter's list, so both sides share one
                // object with one current index. If the service has no playlist or an empty one,
                // ours is handed over. A non-matching non-empty service playlist is left alone and
                // m_Playlist is kept.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (m_Playlist.matches(audioServicePlaylist)) {
                        m_Playlist = audioServicePlaylist;
                        // Adopting the playlist does not start playback: startIndex is reset and
                        // auto start turned off, as playTrackAt also does before its own play
                        // intent.
                        m_audioService.startIndex = 0;
                        m_audioService.setAutoStart(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // set service playlist to our new playlist
                    m_audioService.setPlaylist(m_Playlist);
                    m_audioService.startIndex = 0;
                    m_audioService.setAutoStart(false);
                }

                // A track start deferred until the service was available runs now, and the flag is
                // cleared so it runs once.
                if (m_bPendingTrackSync) {
                    playTrackAt(0);
                    m_bPendingTrackSync = false;
                }
            }

            // Indicators are drawn from the stored preferences, which take priority over the
            // service's modes in getShuffleMode and getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; m_audioService keeps its reference until onDestroy.
            m_bServiceBound = false;
        }
    };

    private ServiceConnection m_ServiceConnectionAudioCacheService = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // Same binder pattern as the audio service: serviceReference yields the cache service
            // instance.
            m_AudioCacheService = (AudioCacheService) binder.serviceReference.get();
            m_bCacheServiceBound = true;

            // The fixed name Audio260923_cache.dat is passed to queueFile before the adapter and
            // the sync task use the service.
            m_AudioCacheService.queueFile("Audio260923_cache.dat");
            // The adapter exists only after refreshList has run; if the playlist is still loading,
            // refreshList attaches the cache service when it creates the adapter later.
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(m_AudioCacheService);
            }
            // A new task per connection, since an AsyncTask runs only once. The activity field
            // must be set before execute because doInBackground dereferences it at once.
            m_CacheCheckTask = new CacheSyncTask();
            m_CacheCheckTask.activity = Audio260923.this;
            m_CacheCheckTask.execute();

        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Clearing the references makes the cache actions in onContextItemSelected fall back
            // to intents and makes CacheSyncTask skip its work.
            m_bCacheServiceBound = false;
            m_AudioCacheService = null;
            m_CacheSession = null;
        }
    };

    /**
     * Reacts to the audio service broadcasts. Every action is ignored unless the service is
     * playing a playlist that matches m_Playlist, so a different playlist in the service never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                    // A STATE extra that is missing or is not a PlaybackState constant name is
                    // ignored.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.forName(stateName);
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        // Stopped resets the bar to 0:00, shows play and stops blinking. The title
                        // is blanked unless it already reads no_track, so the placeholder stays.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (m_statusText != null && !m_statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the new track title at once, shows pause, and zeroes the
                        // bar and time before the service reports a position.
                        case Preparing:
                            if (m_audioService != null) {
                                setTrackTitle(m_audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (m_SeekBar != null) {
                                m_SeekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing runs the full seek bar refresh, which sets max and position
                            // and schedules the one-second progress updater while the service
                            // plays.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            // Paused shows play and starts the blinking current-time text.
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows so per-row playing state follows the
                    // service.
                    final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action)) {
                    if (m_SeekBar != null) {
                        // The SEEK_POSITION extra, 0 when missing, drives both the bar and the
                        // time text so they cannot drift apart.
                        final int seekPos = intent
                            .getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);
                        m_SeekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes the no_track placeholder. While the service is
                    // stopped and the title shows something other than no_track, the new text is
                    // replaced by an empty string, matching the blank title set on Stopped. For
                    // example, text "Song" arriving with the service stopped and the title reading
                    // "Song" gives "".
                    String newNowPlayingText = intent
                        .getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
                    if (newNowPlayingText == null || newNowPlayingText.length() == 0) {
                        newNowPlayingText = getString(R.string.no_track);
                    } else if (m_audioService != null
                            && m_audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && m_statusText != null
                            && !m_statusText.equals(getString(R.string.no_track))) {
                        newNowPlayingText = "";
                    }
                    setTrackTitle(newNowPlayingText);
                } else if ("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title unchanged; otherwise the error text replaces
                    // it.
                    final String err = intent
                        .getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
                    if (err != null) {
                        setTrackTitle(err);
                    }
                }
            }
        }
    }

    /**
     * Receives Audio260923_PlaylistManager results. Loaded and expanded results replace
     * m_Playlist, reapply the stored shuffle and repeat modes and sync with the service; a
     * not-loaded result starts an expand; an expand error only stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // hasSameSeedId is computed before m_Playlist is replaced, so it records whether the
            // service had no playlist or one matching the old list; only then is the new list
            // forced onto the service below.
            if ("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // load the playlist from the file
                final boolean hasSameSeedId = m_audioService != null
                    && (m_audioService.getPlaylist() == null || m_audioService
                    .getPlaylist().matches(m_Playlist));
                // The modes come from the stored preferences and overwrite whatever the loaded
                // file held, so a reload never changes the user's shuffle or repeat choice.
                final Playlist.RepeatMode mode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio260923_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    m_Playlist = loadedPlaylist;
                    m_Playlist.repeatMode = mode;
                    m_Playlist.shuffleMode = shuffleMode;
                    // Keeps the service's current track, and copies its player state into the new
                    // list, before the list is redrawn and saved.
                    syncServicePlaylist(m_Playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The just-loaded list is written back at once through savePlaylist.
                    savePlaylist();
                    // When the service had no playlist or the matching one, it is given the new
                    // instance so both sides share the same object.
                    if (hasSameSeedId) {
                        m_audioService.setPlaylist(m_Playlist);
                        m_audioService.startIndex = 0;
                    }
                    // The seek bar is refreshed and, if the service is paused on this playlist,
                    // blinking resumes, since the list swap happens without a state broadcast.
                    updateSeekBar();
                    if (m_audioService != null
                            && isPlayingCurrentPlaylist()) {
                        final AudioService.PlaybackState state = m_audioService
                            .getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // expand the playlist from the file
                expandPlaylist();

            } else if ("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // load the playlist from memory
                final boolean hasSameSeedId = m_audioService != null
                    && (m_audioService.getPlaylist() == null || m_audioService
                    .getPlaylist().matches(m_Playlist));
                // Same steps as the loaded case but with no save here, because the expand request
                // already asked the manager to save after expanding.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio260923_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    m_Playlist = loadedPlaylist;
                    m_Playlist.repeatMode = mode;
                    m_Playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(m_Playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (hasSameSeedId) {
                        m_audioService.setPlaylist(m_Playlist);
                        m_audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; a name that is no constant
                // makes valueOf throw. Only ERROR_EXPANDING stops the refresh animation.
                final String statusText = intent
                    .getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus
                        .valueOf(statusText);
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

    // hand the playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(final Playlist playlist) {
        // A null service or playlist makes this a no-op. When the service has no playlist, the new
        // one is set directly with no index lookup.
        if (m_audioService != null && playlist != null) {
            final Playlist servicePlaylist = m_audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers pass m_Playlist, so this compares the service list with the
                // argument itself. Equal contents mean the indexes already line up, so only the
                // player state is copied.
                if (!servicePlaylist.isEqualTo(m_Playlist)) {
                    // A different id means the service is playing another playlist, so neither its
                    // list nor its startIndex is touched.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int newCurrentTrackIndex;
                    // The item the service reports as current is looked up in the new list.
                    final AudioItem nowPlaying = m_audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        // When the object is not in the new list, indexOf gives -1 and the lookup
                        // by uri is tried; a null current item leaves -1.
                        newCurrentTrackIndex = playlist.indexOf(nowPlaying);
                        if (newCurrentTrackIndex == -1) {
                            newCurrentTrackIndex = playlist.indexOfUri(nowPlaying.uri);
                        }
                    } else {
                        newCurrentTrackIndex = -1;
                    }
                    // An index that is -1 or otherwise invalid leaves the list's current index as
                    // it was.
                    if (playlist.isValidIndex(newCurrentTrackIndex)) {
                        playlist.setCurrentIndex(newCurrentTrackIndex);
                    }
                }
                // Copying the service's state keeps the "playbackState" written by saveListState in
                // step with the service.
                playlist.playbackState = m_audioService.getPlaybackState();
            }
            // The service receives the argument in every path that reaches here, even when the two
            // lists were equal, and startIndex is reset to 0.
            m_audioService.setPlaylist(playlist);
            m_audioService.startIndex = 0;
        }
    }

    /**
     * Created in onCreate; many methods call getAdapter on it without a null check, so they rely
     * on onCreate having run.
     */
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu holds the refresh item; startRefreshAnimation and
     * stopRefreshAnimation act on it.
     */
    private MenuItem m_refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it; it is also carried through the instance state.
     */
    private boolean m_StartProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists.
     */
    private boolean m_bNeedRefreshAction;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION). It also stores
     * the playlist's player state name and current index, so playbackState must be non-null whenever
     * a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // save current scroll position
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully
            // visible, for instance on an empty list, and 0 is stored instead so refreshList gets
            // a valid position.
            if (topItem == RecyclerView.NO_POSITION) {
                topItem = 0;
            }
            // getPreferences is the file private to this activity; refreshList reads listIndex
            // back from it to restore scrolling.
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", topItem);
                    if (m_Playlist != null) {
                        ed.putString("playbackState", m_Playlist.playbackState.name());
                        ed.putInt("currentTrack", m_Playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, m_Playlist exists and the service's playlist matches it;
     * most UI updates and seeking depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (m_audioService != null && m_Playlist != null && m_Playlist
                .matches(m_audioService.getPlaylist()));
    }

    /**
     * The text is stored even when the view cannot be found. The view is looked up lazily; onStop
     * and playTrackAt null the reference, which also tells updateSeekBar to fetch the title from
     * the service again.
     */
    private void setTrackTitle(final String text) {
        m_statusText = text;
        if (m_tvTrackTitle == null) {
            m_tvTrackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (m_tvTrackTitle != null) {
            m_tvTrackTitle.setText(text);
        }
    }

    /**
     * Looks the view up only on first use and ignores the update when the layout has no such view.
     */
    private void setCurrentTimeText(final String text) {
        if (m_tvCurrentTime == null) {
            m_tvCurrentTime = (TextView) findViewById(R.id.time_current);
        }
        if (m_tvCurrentTime != null) {
            m_tvCurrentTime.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (m_tvTotalTime == null) {
            m_tvTotalTime = (TextView) findViewById(R.id.time_total);
        }
        if (m_tvTotalTime != null) {
            m_tvTotalTime.setText(text);
        }
    }

    /**
     * Starts the BlinkController held in m_blinker; stopBlinking undoes it. Nothing happens before
     * the controller exists.
     */
    private void startBlinking() {
        if (m_blinker != null) {
            m_blinker.start();
        }
    }

    /**
     * The time view is forced visible after stopping, because the blink may have stopped on its
     * invisible phase. Nothing happens while the view has not yet been looked up.
     */
    private void stopBlinking() {
        if (m_blinker != null && m_tvCurrentTime != null) {
            m_blinker.stop();
            m_tvCurrentTime.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (m_SeekBar == null) {
            m_SeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (m_SeekBar != null) {
            m_SeekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the bar and time text, then reschedules itself one second later through the seek
     * bar's message queue as long as the service reports playing, so it ends by itself after pause
     * or stop. A position of -1 shows 0:00 and is passed to setProgress, which clamps it to the
     * bar's minimum.
     */
    private Runnable m_ProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (m_audioService != null) {
                if (m_SeekBar != null) {
                    final int curTime = m_audioService.getPosition();
                    if (curTime != -1) {
                        m_SeekBar.setProgress(curTime);
                        setCurrentTimeText(TimeFormatter
                            .format(curTime));
                    } else {
                        m_SeekBar.setProgress(curTime);
                        setCurrentTimeText("0:00");
                    }

                    if (m_audioService.isPlaying()) {
                        m_SeekBar.postDelayed(m_ProgressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up again on every call. The bar is enabled only when the service plays
     * this playlist; then, with a track loaded, it takes the duration as max, the position as
     * progress and both times as text, and starts the progress updater while playing. A duration
     * or position of -1 shows as 0:00.
     */
    private void updateSeekBar() {
        m_SeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (m_SeekBar != null) {
            if (m_audioService != null && isPlayingCurrentPlaylist()) {
                m_SeekBar.setEnabled(true);
                if (m_audioService.hasTrack()) {
                    m_SeekBar.setMax(m_audioService.getDuration());

                    // The title is fetched from the service only when the title view is not
                    // cached, which is the case after onStop or playTrackAt cleared it.
                    if (m_tvTrackTitle == null) {
                        setTrackTitle(m_audioService.getTrackTitle());
                    }
                    int curTime = m_audioService.getPosition();
                    if (curTime != -1) {
                        m_SeekBar.setProgress(curTime);
                        setCurrentTimeText(TimeFormatter
                            .format(curTime));
                    } else {
                        m_SeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    curTime = m_audioService.getDuration();
                    if (curTime != -1) {
                        setTotalTime(TimeFormatter.format(curTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (m_audioService.isPlaying()) {
                        m_SeekBar.postDelayed(m_ProgressUpdater, 1000);
                    }
                } else {
                    m_SeekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags seek, and only while
                // this playlist plays; the time text follows the drag either way.
                m_SeekBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(
                            final SeekBar seekBar,
                            final int progress, final boolean fromUser) {
                            if (fromUser && m_audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    m_audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(final SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(final SeekBar seekBar) {
                        }
                    });

                // Play and pause buttons are synced with the service's actual state after the bar
                // is set up.
                updatePlayPauseButtons(m_audioService.isPlaying());
            } else {
                // A service playing another playlist, or no service, disables seeking here.
                m_SeekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sets the list's current index, hands the playlist to the service and starts the service's
     * play action with TRACK_INDEX. If the adapter has no item at that index, or the service is
     * not available, only the index changes. For example, tapping row 3 while bound sends
     * TRACK_INDEX 3 and refreshes the seek bar; while not bound it also binds with the same
     * intent.
     */
    private void playTrackAt(final int nSelected) {
        if (m_Playlist != null) {
            m_Playlist.setCurrentIndex(nSelected);
        }

        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        final AudioItem item = playlistAdapter != null? (AudioItem) playlistAdapter
            .getItem(nSelected) : null;
        if (item != null && m_audioService != null) {
            m_audioService
                .setPlaylist(m_Playlist);
            m_audioService.startIndex = 0;
            m_audioService.setAutoStart(false);
            final Intent audioServiceIntent = new Intent(m_audioService
                .getPlayAction(), null, Audio260923.this,
                m_audioService.getClass());
            audioServiceIntent
                .putExtra(
                    "com.mivorio.dev540217.app741831.extra.TRACK_INDEX",
                    nSelected);
            startService(audioServiceIntent);

            // reset track title so the next seek bar update shows the new track
            m_tvTrackTitle = null;
            // m_bServicePending stops onStart from binding a second time, and the seek bar is
            // updated later by onServiceConnected.
            if (!m_bServiceBound) {
                m_bServicePending = true;
                bindService(audioServiceIntent,
                    m_ServiceConnectionAudioService,
                    Context.BIND_AUTO_CREATE);
            } else {

                updateSeekBar();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onTrackPlay(final int i) {
        // Negative positions are ignored, so no track starts for them.
        if (i >= 0) {
            playTrackAt(i);

            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onTrackContextMenu(final ContextMenu menu, final int position) {
        // Each entry carries the row position as its item id, which onContextItemSelected reads
        // back. Only the info, ringtone, notification, alarm and share entries are added here,
        // each behind its feature flag, and the ringtone entry also needs isNotGsmPhone to be
        // true. An invalid position produces no entries.
        if (m_Playlist != null && m_Playlist.isValidIndex(position)) {
            final AudioItem item = m_Playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_SHOW_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (m_bRingtoneMenuEnabled && isNotGsmPhone()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (m_bNotificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (m_bAlarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (m_bShareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * SHUFFLE only recolors with the accent color and keeps the current drawable; SEQUENTIAL and
     * any other mode reset the drawable and use the icon color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(m_iIconColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(m_iAccentColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(m_iIconColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored PLAYLIST_MODE name, with SEQUENTIAL as the default, decides the mode; valueOf
     * throws on a stored name that is not a constant. The fallbacks to the playlist, the service
     * and SEQUENTIAL run only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (m_Playlist != null) {
                shuffleMode = m_Playlist.shuffleMode;
            } else {
                if (m_audioService != null) {
                    shuffleMode = m_audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to m_Playlist and to the service's playlist, shuffling each when switching
     * to SHUFFLE, then updates the icon, stores the mode and shows the optional toast. When the
     * two are the same playlist, the second shuffle is skipped so one list is not shuffled twice.
     * Switching to SEQUENTIAL only changes the mode fields here.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastMsg) {
        if (m_Playlist != null) {
            m_Playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                m_Playlist.shuffle();
            }
        }
        final Playlist currentPlaylist = (m_audioService != null) ? m_audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean bShuffle = true;
                if (m_Playlist != null) {
                    // the same playlist has already been shuffled above
                    if (currentPlaylist.isSameAs(m_Playlist)) {
                        bShuffle = false;
                    }
                }
                if (bShuffle) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        final SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit stores the mode synchronously, so getShuffleMode reads the new value at
                // once.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF shows the plain repeat icon in the icon color, ALL_TRACKS the same icon in the accent
     * color, and ONE_TRACK the repeat-one icon in the accent color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(m_iIconColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                    // tint the icon
                    repeatView
                        .setColorFilter(
                            ThemeHelper.resolveColor(
                                this, R.attr.colorPrimary));
                    repeatView.setColorFilter(m_iAccentColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));

                    repeatView.setColorFilter(m_iAccentColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(m_iIconColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Reads the stored REPEAT_MODE name, defaulting to OFF; valueOf throws on a stored name that
     * is not a constant. The fallback chain runs only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (m_Playlist != null) {
                repeatMode = m_Playlist.repeatMode;
            } else {
                if (m_audioService != null) {
                    repeatMode = m_audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * The service is told through its own setRepeatMode, while the local playlist only gets its
     * field set; the mode is then drawn and stored, and the optional toast shown.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMsg) {
        if (m_audioService != null) {
            m_audioService.setRepeatMode(repeatMode);
        }
        if (m_Playlist != null) {
            m_Playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        final SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Pause is shown only when playing and the service's playlist matches this one; after each
     * call exactly one of the two buttons is visible, and missing buttons are skipped.
     */
    private void updatePlayPauseButtons(final boolean bIsPlaying) {
        boolean bShowPause = (bIsPlaying && isPlayingCurrentPlaylist());

        if (m_ImageButtonPlay == null) {
            m_ImageButtonPlay = (ImageButton) findViewById(R.id.play);
        }
        if (m_ImageButtonPlay != null) {
            if (bShowPause) {
                m_ImageButtonPlay.setVisibility(View.GONE);
            } else {
                m_ImageButtonPlay.setVisibility(View.VISIBLE);
            }
        }
        if (m_ImageButtonPause == null) {
            m_ImageButtonPause = (ImageButton) findViewById(R.id.pause);
        }
        if (m_ImageButtonPause != null) {
            if (bShowPause) {
                m_ImageButtonPause.setVisibility(View.VISIBLE);
            } else {
                m_ImageButtonPause.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts from the list's current index, or
            // 0 without a playlist, with PLAYER_TYPE 0. Nothing happens until the service has
            // connected.
            if (id == R.id.play) {
                // play the playlist from its current track
                if (m_audioService != null) {
                    m_audioService
                        .setPlaylist(m_Playlist);
                    m_audioService.startIndex = 0;
                    final Intent serviceIntent = new Intent(m_audioService
                        .getPlayAction(), null, Audio260923.this, m_audioService
                        .getClass());
                    final int trackIndex = (m_Playlist != null) ? m_Playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX",
                            trackIndex);
                    serviceIntent.putExtra(
                            "com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service as intents with its own action strings, so the
                // service handles them whichever playlist it holds.
                if (m_audioService != null) {
                    startService(new Intent(m_audioService.getPauseAction(), null,
                        Audio260923.this, m_audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (m_audioService != null) {
                    startService(new Intent(m_audioService.getStopAction(), null,
                            Audio260923.this, m_audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // go to previous song in the playlist
                if (isPlayingCurrentPlaylist()) {
                    // With this playlist in the service, previous and next are left to the
                    // service. Otherwise only the local list's current index moves and the rows
                    // redraw, with no playback; without a playlist a toast reports it.
                    startService(new Intent(m_audioService.getPrevAction(), null,
                            Audio260923.this, m_audioService.getClass()));
                } else {
                    if (m_Playlist != null) {
                        m_Playlist.previous();

                        final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(Audio260923.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // go to next song in the playlist
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(m_audioService.getNextAction(), null,
                            Audio260923.this, m_audioService.getClass()));
                } else {
                    if (m_Playlist != null) {
                        m_Playlist
                            .advance(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(Audio260923.this,
                                R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode  = getShuffleMode();
                // The button toggles between the two modes based on the stored value and shows a
                // toast naming the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // shuffle the playlist
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    // reset the playlist order
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode  = getRepeatMode();
                switch (repeatMode) {
                    // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS, then
                    // back to OFF.
                    case OFF:
                        // repeat the current song, but not the playlist
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // repeat the playlist, but not current song
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // do not repeat either current song, or playlist
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio260923_activity_title);

        // The controls stub is inflated before the button lookups below so views from the
        // music_controls layout can be found. With setInflatedId(NO_ID) the inflated root keeps
        // its own id, which onToolbarSwatchReady looks up as R.id.music_controls.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (m_ImageButtonPlay == null) {
            m_ImageButtonPlay = (ImageButton) findViewById(R.id.play);
        }
        if (m_ImageButtonPlay != null) {
            m_ImageButtonPlay.setOnClickListener(this);
        }
        if (m_ImageButtonPause == null) {
            m_ImageButtonPause = (ImageButton) findViewById(R.id.pause);
        }
        if (m_ImageButtonPause != null) {
            m_ImageButtonPause.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        mRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        boolean bTrackInfoPending;
        // Restores the track info and refresh state saved by onSaveInstanceState. Track info
        // counts as pending when an item was still being fetched or the info dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            bTrackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            m_statusText = savedInstanceState.getString("StatusText");
            if (m_statusText != null) {
                setTrackTitle(m_statusText);
            }
            m_StartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            m_bNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            m_bPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            bTrackInfoPending = false;
        }

        m_bPendingTrackSync = false;
        // When the manager is idle, an expandable playlist is requested from it and a plain one is
        // built right away from the resource arrays. When the manager is still busy from an
        // earlier instance, no new request is made; its result arrives as a broadcast once onStart
        // has registered the receiver.
        if (!Audio260923_PlaylistManager.isLoadingOrExpanding(this)) {
            m_bPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio260923_track_types,
                    R.array.Audio260923_track_files);
            // The max age of 86400000 ms is 24 hours; a pending info fetch, not only a showing
            // dialog, also selects 0.
            if (m_bPlaylistExpandable) {
                m_bNeedRefreshAction = true;
                // reload a day-old playlist unless track info is being shown
                loadPlaylist(!showingTrackInfo && !bTrackInfoPending ? 86400000L : 0L);
            } else {
                // The key matches the one used by expandPlaylist, and the modes come from the
                // stored preferences.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio260923/playlist_741831_540217_260923";
                final Playlist.Builder trackBuilder = builder.withResources(this, R.array.Audio260923_track_files,
                        R.array.Audio260923_track_titles,
                        R.array.Audio260923_track_descriptions,
                        R.array.Audio260923_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                m_Playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed here since none were restored;
            // the refresh animation resumes if an expand is running.
            if (savedInstanceState == null) {
                m_bNeedRefreshAction = m_bPlaylistExpandable = Playlist.isExpandable(this,
                        R.array.Audio260923_track_types, R.array.Audio260923_track_files);
            }
            if (Audio260923_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time, kept in mLastRotation.
            mLastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                // Clearing the flag stops onPrepareDialog and onSaveInstanceState
                                // from treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and drops the pending
                        // item; removeDialog makes the next request build a fresh dialog. When no
                        // task is running nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * The track info dialog is filled on every show from the trackInfo fields; each section
     * appears only when its text is non-empty, and the title falls back to track_has_no_title.
     * Preparing the progress dialog starts the fetch whose result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tvTitle != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tvTitle.setText(trackInfoTitle);
                    } else {
                        tvTitle.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView tvArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tvArtist != null) {
                        tvArtist.setText(trackInfoArtist);
                        tvArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tvArtist != null) {
                        tvArtist.setVisibility(View.GONE);
                    }
                }

                // Since showTrackInfo sets artist, album and year to empty strings, those sections
                // stay hidden for the info it produces.
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView tvAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tvAlbum != null) {
                        tvAlbum.setText(trackInfoAlbum);
                        tvAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tvAlbum != null) {
                        tvAlbum.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView tvYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tvYear != null) {
                        tvYear.setText(trackInfoYear);
                        tvYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tvYear != null) {
                        tvYear.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView tvShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tvShoutcast != null) {
                        tvShoutcast.setText(trackInfoShoutcast);
                        tvShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tvShoutcast != null) {
                        tvShoutcast.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView tvDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tvDescription != null) {
                        tvDescription.setText(trackInfoDescription);
                        tvDescription.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the text's height
                            // is known and the saved offset can be reached.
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
                    if (tvDescription != null) {
                        tvDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch stream info only when hasNewHtml accepts the uri, otherwise
                // empty info is shown at once. Other items use a MetadataLoader on an asset file
                // descriptor when isAsset is true, or a RemoteTrackInfoTask on the uri otherwise.
                if (item.stream.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        final ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(new Audio260923$16(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    if (item.isAsset()) {
                        final MetadataLoader assetInfoTask = new MetadataLoader(new Audio260923$17(this, item));
                        trackInfoTask = assetInfoTask;
                        try {
                            final String fileName = item.uri;
                            final String folder = m_Playlist != null ? m_Playlist.folder : null;
                            // The asset path joins the playlist folder and the item uri: folder
                            // "tracks" and uri "a.mp3" give "tracks/a.mp3", while a null or empty
                            // folder leaves "a.mp3".
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (m_handler != null) {
                                m_handler.post(new Audio260923$18(this, item));
                            }
                        }
                    } else {
                        final RemoteTrackInfoTask remoteFileInfoTask = new RemoteTrackInfoTask(new Audio260923$17(this, item));
                        trackInfoTask = remoteFileInfoTask;
                        remoteFileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (m_handler != null) {
                // With no item to fetch, the progress dialog is removed on a later loop pass,
                // after this preparation has returned.
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action enabled the item is always shown in the toolbar with the share
        // icon; otherwise it is removed from the menu.
        if (m_bShareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only for expandable playlists; an animation requested before
        // the menu existed starts now.
        if (m_bNeedRefreshAction) {
            m_refreshMenuItem = menu.findItem(R.id.refresh);
            if (m_StartProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            m_refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result code is not consulted; the permission is checked again directly. With write
        // access now granted and a request pending, the flow continues to the storage check;
        // otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (m_pendingPermissionType != -1 && m_pendingItemId != -1) {
                    ensureStorageAndSetSound(m_pendingPermissionType, m_pendingItemId);
                }
            } else {
                m_pendingPermissionType = -1;
                m_pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // A grant calls setAsSound with the stored position and the type matching the request
        // code; a refusal does nothing visible. Unknown codes go to super. The pending pair is
        // cleared afterwards in every case.
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(m_pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(m_pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(m_pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        m_pendingPermissionType = -1;
        m_pendingItemId = -1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on each start.
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind from playTrackAt or an earlier start is still pending,
        // so the connection is not bound twice.
        if (!m_bServiceBound && !m_bServicePending) {
            m_bServicePending = true;
            final Intent audioServiceIntent = new Intent(
                    "com.mivorio.dev540217.app741831.audio.action.START", null, Audio260923.this,
                    AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, m_ServiceConnectionAudioService,
                    Context.BIND_AUTO_CREATE);
        }

        if (!m_bCacheServiceBound) {
            // The bindService result is kept as the bound flag so onStop unbinds only a binding
            // that actually started.
            m_bCacheServiceBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
                    AudioCacheService.class), m_ServiceConnectionAudioCacheService, Context.BIND_AUTO_CREATE);
        }
        if (m_localReceiverForAudioService == null) {
            final IntentFilter localFilter = new IntentFilter(
                    "com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
            localFilter.addAction("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.mivorio.dev540217.app741831.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            m_localReceiverForAudioService = new AudioServiceReceiver();
            if (m_localReceiverForAudioService != null) {
                // The receivers are registered through AudioCacheService.registerAppReceiver and
                // removed with unregisterReceiver in onStop.
                AudioCacheService.registerAppReceiver(this, m_localReceiverForAudioService,
                        localFilter);
            }
        }
        if (m_localReceiverForSetRingtoneService == null) {
            final IntentFilter localFilter = new IntentFilter(
                    "com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            m_localReceiverForSetRingtoneService = new SetRingtoneReceiver();
            if (m_localReceiverForSetRingtoneService != null) {
                AudioCacheService.registerAppReceiver(this, m_localReceiverForSetRingtoneService,
                        localFilter);
            }
        }
        if (m_localReceiverForPlaylistManager == null) {
            final IntentFilter localFilter = new IntentFilter(
                    "com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            m_localReceiverForPlaylistManager = new PlaylistManagerReceiver();
            if (m_localReceiverForPlaylistManager != null) {
                AudioCacheService.registerAppReceiver(this, m_localReceiverForPlaylistManager,
                        localFilter);
            }
        }
        // Until the service connects this call finds no service and disables the bar;
        // onServiceConnected runs it again.
        updateSeekBar();
    }


    @Override
    protected void onStop() {
        super.onStop();
        stopBlinking();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (m_bPlaylistExpandable && !Audio260923_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (m_CacheCheckTask != null) {
            m_CacheCheckTask.cancel(true);
            m_CacheCheckTask = null;
        }

        // A pending bind is unbound as well, since bindService was already called for it and the
        // connection is registered.
        if (m_bServiceBound || m_bServicePending) {
            unbindService(m_ServiceConnectionAudioService);
            m_bServiceBound = false;
            m_bServicePending = false;
        }

        if (m_bCacheServiceBound) {
            unbindService(m_ServiceConnectionAudioCacheService);
            m_bCacheServiceBound = false;
        }
        if (m_localReceiverForAudioService != null) {
            unregisterReceiver(m_localReceiverForAudioService);
            m_localReceiverForAudioService = null;
        }
        if (m_localReceiverForSetRingtoneService != null) {
            unregisterReceiver(m_localReceiverForSetRingtoneService);
            m_localReceiverForSetRingtoneService = null;
        }
        if (m_localReceiverForPlaylistManager != null) {
            unregisterReceiver(m_localReceiverForPlaylistManager);
            m_localReceiverForPlaylistManager = null;
        }
        // Clearing the cached views makes the next start look them up again and makes
        // updateSeekBar refetch the title.
        m_tvTrackTitle = null;
        m_SeekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning to an expandable playlist, the manager's stored status picks the next
        // step: EXPANDED expands again and SAVED loads with a 24 hour max age; other statuses do
        // nothing.
        if (m_bPlaylistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio260923_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The info task is cancelled and the service reference dropped so no later callback works
        // on this activity's state.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        m_audioService = null;
    }

    /**
     * The menu item id carries the list position, as added in onTrackContextMenu, and the
     * group id picks the action. An id of -1 goes to super. Every handled group returns true even
     * when its feature flag is off or no item is found, so the selection is always consumed.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean bRet = false;

        int position = item.getItemId();
        if (position != -1) {

            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                    // Each set-sound group goes straight to the storage permission step when
                    // settings can be written, and to the write-settings dialog first otherwise.
                    if (m_bNotificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetSound(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                        } else {
                            ensureWriteSettings(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                        }
                    }
                    bRet = true;
                    break;
                case CONTEXT_MENU_GROUP_SET_ALARM:
                    if (m_bAlarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetSound(REQUEST_PERMISSION_SET_ALARM, position);
                        } else {
                            ensureWriteSettings(REQUEST_PERMISSION_SET_ALARM, position);
                        }
                    }
                    bRet = true;
                    break;
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    if (m_bRingtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetSound(REQUEST_PERMISSION_SET_RINGTONE, position);
                        } else {
                            ensureWriteSettings(REQUEST_PERMISSION_SET_RINGTONE, position);
                        }
                    }
                    bRet = true;
                    break;

                case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO:
                    // The item becomes pending and the progress dialog is shown; its preparation
                    // in onPrepareDialog starts the fetch.
                    if (m_Playlist != null) {
                        final AudioItem item1 = m_Playlist.getItem(position);
                        if (item1 != null) {
                            item1.stream.isLive();
                            pendingTrackInfoItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    bRet = true;
                    break;

                case CONTEXT_MENU_GROUP_GO_TO_PLAYLIST_TRACK:
                    playTrackAt(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    bRet = true;
                    break;

                case CONTEXT_MENU_GROUP_PLAY_BUTTON:
                    playTrackAt(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    bRet = true;
                    break;

                case CONTEXT_MENU_GROUP_PAUSE_BUTTON:
                    // Pause and stop act only when the service plays this playlist and the row is
                    // playable; the service then gets its own pause or stop intent with auto start
                    // off.
                    if (m_audioService != null
                        && m_Playlist != null
                        && m_Playlist.matches(m_audioService.getPlaylist())
                        && m_Playlist.isPlayable(position)) {
                        m_audioService.startIndex = 0;
                        m_audioService.setAutoStart(false);
                        startService(new Intent(
                            m_audioService.getPauseAction(), null,
                            Audio260923.this,
                            m_audioService.getClass()));
                    }
                    bRet = true;
                    break;

                case CONTEXT_MENU_GROUP_STOP_BUTTON:
                    if (m_audioService != null
                        && m_Playlist != null
                        && m_Playlist.matches(m_audioService.getPlaylist())
                        && m_Playlist.isPlayable(position)) {
                        m_audioService.startIndex = 0;
                        m_audioService.setAutoStart(false);
                        startService(new Intent(
                            m_audioService.getStopAction(), null,
                            Audio260923.this,
                            m_audioService.getClass()));
                    }
                    bRet = true;
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (m_bShareMenuEnabled) {
                        Intent oShareIntent = null;
                        if (m_Playlist != null) {
                            final AudioItem item2 = m_Playlist.getItem(position);
                            if (item2 != null) {
                                // buildNowPlayingText already wraps the text in the listening_to
                                // string; an empty result falls back to listening_to formatted
                                // with ColorResolver.resolve(this, styleIndex).
                                String str = buildNowPlayingText(item2);
                                if (str.length() == 0) {
                                    str = getString(
                                            R.string.listening_to,
                                            ColorResolver.resolve(this,
                                                    styleIndex));
                                }
                                oShareIntent = new Intent(
                                        Intent.ACTION_SEND);
                                oShareIntent.setType("text/plain");
                                oShareIntent.putExtra(Intent.EXTRA_TEXT,
                                        str);
                            } else {
                                Toast.makeText(Audio260923.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio260923.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (oShareIntent != null) {
                            startActivity(oShareIntent);
                        }
                    }
                    bRet = true;
                    break;

                case CONTEXT_MENU_GROUP_ADD_TO_AUDIO_CACHE:
                    if (m_Playlist != null) {
                        final AudioItem item3 = m_Playlist
                            .getItem(position);
                        // Live streams and items that are not downloadable are skipped. With the
                        // cache service bound it downloads directly; otherwise AudioCacheService
                        // is started with a DOWNLOAD intent. This entry passes true for the last
                        // downloadFile argument and for AUTOPLAY, while the download entry below
                        // passes false for both.
                        if (item3 != null && item3.isDownloadable()
                                && !item3.stream.isLive()) {
                            if (m_AudioCacheService != null) {
                                m_AudioCacheService.downloadFile(item3.uri, false, true);
                            } else {
                                final Intent serviceIntent = new Intent(
                                    "com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(
                                    "com.mivorio.dev540217.app741831.extra.FROM_URI", item3.uri);
                                serviceIntent.putExtra(
                                    "com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }
                    bRet = true;
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_AUDIO:
                    if (m_Playlist != null) {
                        final AudioItem item3 = m_Playlist
                            .getItem(position);
                        if (item3 != null && item3.isDownloadable()
                                && !item3.stream.isLive()) {
                            if (m_AudioCacheService != null) {
                                m_AudioCacheService.downloadFile(item3.uri, false, false);
                            } else {
                                final Intent serviceIntent = new Intent(
                                    "com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(
                                    "com.mivorio.dev540217.app741831.extra.FROM_URI", item3.uri);
                                serviceIntent.putExtra(
                                    "com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    bRet = true;
                    break;

                case CONTEXT_MENU_GROUP_CANCEL_CACHE:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (m_Playlist != null && m_AudioCacheService != null) {
                        final AudioItem item4 = m_Playlist
                            .getItem(position);
                        if (item4 != null) {
                            m_AudioCacheService.cancelDownload(item4.uri);
                        }
                    }
                    bRet = true;
                    break;

                case CONTEXT_MENU_GROUP_REPLAY_CURRENT:
                    if (m_audioService != null
                        && m_Playlist != null) {
                        boolean bUpdated;
                        // With this playlist in the service and the row playable, playback seeks
                        // to 0 and the stored value under the row's key becomes 0. Otherwise only
                        // the stored value is reset, which needs the cache service. Rows redraw
                        // whenever something was reset.
                        if (m_Playlist.matches(m_audioService.getPlaylist())
                                && m_Playlist.isPlayable(position)) {
                            m_audioService.startIndex = 0;
                            m_audioService.setAutoStart(false);
                            m_audioService.seekTo(0);
                            if (m_AudioCacheService != null) {
                                m_AudioCacheService.putInt(
                                    m_Playlist.getKey(position), 0);
                            }
                            bUpdated = true;
                        } else if (m_AudioCacheService != null) {
                            m_AudioCacheService.putInt(
                                m_Playlist.getKey(position), 0);
                            bUpdated = true;
                        } else {
                            bUpdated = false;
                        }
                        if (bUpdated) {

                            final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        }
                    }
                    bRet = true;
                    break;

                case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
                    if (m_Playlist != null) {
                        final AudioItem item5 = m_Playlist
                            .getItem(position);
                        if (item5 != null) {
                            // With the cache service bound the file is deleted directly; otherwise
                            // AudioCacheService is started with a DELETE intent for the uri.
                            if (m_AudioCacheService != null) {
                                m_AudioCacheService.deleteCachedFile(item5.uri);
                            } else {
                                final Intent deleteIntent = new Intent(
                                    "com.mivorio.dev540217.app741831.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(
                                    "com.mivorio.dev540217.app741831.extra.FROM_URI", item5.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    bRet = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            bRet = super.onContextItemSelected(item);
        }
        return bRet;
    }


    /**
     * Both ringtone service actions are received but change nothing here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Each failed precondition shows a long toast: external storage not mounted, no playlist, an
     * invalid row, a live stream, or a ringtone request while isNotGsmPhone is false. Only when
     * all pass is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(final int nMenuItemIndex, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // external storage is available
            if (m_Playlist != null) {
                final AudioItem item = m_Playlist.isValidIndex(nMenuItemIndex) ? (AudioItem) m_Playlist
                        .getItem(nMenuItemIndex) : null;
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(Audio260923.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        if (!isNotGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio260923.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            final Intent serviceIntent = new Intent(
                                    Audio260923.this,
                                    SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            serviceIntent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER",
                                m_Playlist.folder);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audio260923.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio260923.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // external storage is not available
            Toast.makeText(
                Audio260923.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The first call creates the adapter with the current cache service, which may still be null
     * until it connects; later calls only swap in the new playlist. The saved top row is restored,
     * then a pending track sync plays track 0 when the service is stopped, or paused on another
     * playlist.
     */
    private void refreshList() {

        if (mRecyclerView != null) {
            if (mRecyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this, m_Playlist, R.layout.audio_list_row_audio260923);
                adapter.setCache(m_AudioCacheService);
                mRecyclerView.setAdapter(adapter);
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView
                    .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(m_Playlist);
                }
            }

            // restore list scroll position
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int topIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topIndex);
                }

            }

            if (m_bPendingTrackSync && m_Playlist != null && m_audioService != null) {
                boolean bHasSameSeedId = m_Playlist.matches(m_audioService.getPlaylist());
                // The condition reads as stopped, or else paused with a different playlist; a
                // service paused on this same playlist is left alone.
                if (m_audioService.isStopped()
                    || m_audioService.isPaused() && !bHasSameSeedId) {
                    playTrackAt(0);
                }
                m_bPendingTrackSync = false;
            }
        }
    }

    /**
     * Builds the shared "listening to" text. Example: title "Song", artist "Band", no album, date
     * "2001" gives "Song (Band, 2001)". A web link adds a space and the uri. With no title the uri
     * is used, or empty text when there is no uri. Non-empty text is passed through the
     * listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasDate = (date != null && date.length() > 0);

                // add track details (if any)
                if (hasArtist || hasAlbum || hasDate) {
                    // For title "Song" with album "LP" and date "1999" but no artist the text is
                    // "Song (LP, 1999)"; with only a title it is just "Song".
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasDate) {
                            nowPlayingText += ", " + date;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasDate) {
                            nowPlayingText += ", " + date;
                        }
                    } else if (hasDate) {
                        nowPlayingText += date;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                // append web page reference (if any)
                if (item.showUri()) {
                    // The uri is added after a space only when showUri says so.
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // a title wasn't found...so put something
                // appropriate in UI
                if (item.uri != null
                    && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    // blank
                    nowPlayingText = "";
                }
            }
        } else {
            // blank
            nowPlayingText = "";
        }

        // Non-empty text is wrapped by the listening_to format string; an empty result stays
        // empty, which callers test for their fallback.
        String message = nowPlayingText.length() > 0 ? getString(R.string.listening_to,
            nowPlayingText) : "";
        return message;
    }

    /**
     * Called with fetch results. The task state is cleared at once, then the dialog work is posted
     * to m_handler. A result other than TrackInfo2.empty() adds the stream description to the
     * title after two line separators and builds the status block from the online flag, listener
     * counts and bitrate; for title "Radio" and description "News" the title becomes "Radio", two
     * line breaks, then "News". Without info only the title is shown.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackInfo2 info) {
        // got the result, so cleanup the task object
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (m_handler != null) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    // remove the "Getting track info..." dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String newLineString = System
                        .getProperty("line.separator");
                    // TrackInfo2.empty() is compared by reference and means that no info was found.
                    if (info != null && (info != TrackInfo2.empty())) {
                        final String info2StreamTitle = info.getDescription();
                        if (info2StreamTitle.length() > 0) {
                            trackInfoTitle = item.title
                                + newLineString
                                + newLineString + info2StreamTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any nonzero online value reads as online.
                        trackInfoShoutcast = (info.online != 0 ? getString(
                            R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                            + newLineString
                            + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                            + newLineString
                            + getString(R.string.metadata_peak_listeners,
                            info.peakListeners)
                            + newLineString
                            + getString(R.string.metadata_max_listeners,
                            info.maxListeners)
                            + newLineString
                            + getString(R.string.metadata_bitrate,
                            info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(final String newHtml) {
        boolean bRet = false;
        if (newHtml != null
            && (newHtml.equals(lastBadHtml) == false)) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * The cache service maps the file name to a stored path with getString, and the file at that
     * path must exist; a missing service or an empty name gives false.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return m_AudioCacheService != null && fileName != null && fileName.length() > 0
                && new File(m_AudioCacheService.getString(fileName)).exists();
    }

    /**
     * Seeds the manager through its static setter with an empty playlist carrying the key, stored
     * modes and owner class, then starts the EXPAND action with the resource array ids and the
     * JSON file name, asking it to save after expanding. The result comes back as
     * PLAYLIST_EXPANDED or ERROR through PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio260923_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio260923/playlist_741831_540217_260923";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio260923_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio260923_track_files);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio260923_track_titles);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio260923_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio260923_track_types);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME",
                "Audio260923_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist is passed through the manager's static setter before startService, so it is in
     * place when the SAVE action runs; the PLAYLIST_SAVED broadcast that follows is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.action.SAVE",
                null, Audio260923.this,
                Audio260923_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME",
                                    "Audio260923_playlist.json");
        Audio260923_PlaylistManager.setPlaylist(m_Playlist);
        startService(intent);
    }

    /**
     * yieldMillis is sent as the maximum age of the saved file. The manager answers with
     * PLAYLIST_LOADED, which replaces the list, or PLAYLIST_NOT_LOADED, which starts an expand.
     */
    private void loadPlaylist(final long yieldMillis) {

        Intent oPlaylistManagerIntent = new Intent(
                "com.mivorio.dev540217.app741831.Audio260923.PlaylistManager.action.LOAD",
                null, Audio260923.this,
                Audio260923_PlaylistManager.class);
        oPlaylistManagerIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME",
                "Audio260923_playlist.json");
        oPlaylistManagerIntent.putExtra(
                "com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS",
                yieldMillis);
        startService(oPlaylistManagerIntent);
    }

    /**
     * With the item present its icon is replaced by the progress layout and any remembered request
     * is cleared.
     */
    private void startRefreshAnimation() {
        if (m_refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(m_refreshMenuItem, R.layout.refresh_progress);
            m_StartProgressWhenReady = false;
        } else {
            // the menu is not ready yet, so start once it is created
            m_StartProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view restores the normal refresh icon, and a remembered start request is
     * dropped.
     */
    private void stopRefreshAnimation() {
        if (m_refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(m_refreshMenuItem, (View) null);
        }
        m_StartProgressWhenReady = false;
    }

    /**
     * Returns true for handled items, otherwise defers to super. The shuffle items change the mode
     * but leave bHandled false, so super also sees them. Repeat items act only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean bHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio260923.this,
                  R.string.no_current_track,
                  Toast.LENGTH_LONG).show();
                bHandled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (m_Playlist != null) {
                    // do not repeat either current song, or playlist
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (m_Playlist != null) {
                    // repeat the current song, but not the playlist
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (m_Playlist != null) {
                    // repeat the playlist, but not the current song
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bHandled = true;
                }
                break;

            case R.id.refresh:
                // refresh the playlist

                // save scroll position before doing
                // the expand process since it is asynchronous
                saveListState();

                // refreshList reads the saved row back when the expanded list arrives.
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                bHandled = true;
                break;

            case R.id.stop:
                if (m_audioService != null) {
                    startService(new Intent(m_audioService.getStopAction(), null,
                        Audio260923.this, m_audioService.getClass()));
                }
                bHandled = true;
                break;

            case R.id.share:
                String sText = "";
                // The shared text comes from the service's title and optional uri when it has a
                // track, else from the playlist's current item; with neither it falls back to
                // listening_to formatted with ColorResolver.resolve(this, styleIndex). A title
                // equal to no_track is not shared.
                if (m_audioService != null
                        && m_audioService.hasTrack()) {
                    String titleText = m_audioService.getTrackTitle();
                    if (titleText != null && titleText.length() > 0
                        && !titleText.equals(getString(R.string.no_track))) {
                        sText = getString(R.string.listening_to,
                                    titleText);
                    }

                    final AudioItem item2 = m_audioService.getCurrentItem();
                    if (item2 != null && item2.showUri()) {
                        if (sText.length() > 0) {
                            sText += " ";
                        }
                        sText += item2.uri;
                    }
                } else {
                    if (m_Playlist != null
                        && m_Playlist.getCurrentIndex() != -1) {
                        sText = buildNowPlayingText(m_Playlist
                            .getCurrentItem());
                    }
                }
                if (sText.length() == 0) {
                    sText = getString(R.string.listening_to,
                            ColorResolver.resolve(this,
                                    styleIndex));
                }
                final Intent oSharePlayingNow = new Intent(
                        Intent.ACTION_SEND);
                oSharePlayingNow.setType("text/plain");
                oSharePlayingNow.putExtra(Intent.EXTRA_TEXT, sText);
                startActivity(oSharePlayingNow);
                bHandled = true;
                break;

            default:
                break;
        }

        return (bHandled || super.onOptionsItemSelected(item));
    }

    /**
     * The keys mirror those read in onCreate. The description scroll offset is read from the live
     * dialog view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle icicle) {
        super.onSaveInstanceState(icicle);
        if (pendingTrackInfoItem != null) {
            icicle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        final String savedHtml = lastBadHtml;
        icicle.putString("LastBad7Html", savedHtml);
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View trackInfoScrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);

        icicle.putBoolean("StartProgressWhenActionReady", m_StartProgressWhenReady);
        icicle.putBoolean("NeedRefreshAction", m_bNeedRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", m_bPlaylistExpandable);
        icicle.putString("StatusText", m_statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on each pause stores the top row and the playlist's player state and index even
        // when no stop follows.
        saveListState();

        m_bRetainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        m_bRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * View references cached by the lazy lookup helpers; onStop clears the title and seek bar
     * references.
     */
    private ImageButton m_ImageButtonPlay;
    private ImageButton m_ImageButtonPause;
    private SeekBar m_SeekBar;
    private TextView m_tvCurrentTime;
    private TextView m_tvTotalTime;
    private TextView m_tvTrackTitle;
    /**
     * m_bServiceBound turns true on connect; m_bServicePending turns true when bindService is
     * called, and both are cleared when onStop unbinds.
     */
    private boolean m_bServiceBound = false;
    private boolean m_bServicePending = false;

    /**
     * Phase of the blink: each tick shows the time when true and hides it when false, then flips.
     */
    private boolean m_bBlinkVisible = false;

    // toggles the current time text while playback is paused
    private BlinkController m_blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until the time view has been looked up.
            if (m_tvCurrentTime != null) {
                if (m_bBlinkVisible) {
                    m_tvCurrentTime.setVisibility(View.VISIBLE);
                } else {
                    m_tvCurrentTime.setVisibility(View.INVISIBLE);
                }
                m_bBlinkVisible = !m_bBlinkVisible;
            }
        }
    });

    /**
     * Feature flags for the context menu and toolbar entries; only the two share flags start
     * enabled.
     */
    private boolean m_bRingtoneMenuEnabled = false;
    private boolean m_bNotificationMenuEnabled = false;
    private boolean m_bAlarmMenuEnabled = false;
    private boolean m_bShareMenuEnabled = true;
    private boolean m_bShareActionEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260923_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Created during construction, so it posts to the thread that built the activity;
     * showTrackInfo and onPrepareDialog use it to run dialog changes later.
     */
    private final Handler m_handler = new Handler();

    /**
     * Default tint colors until applyThemeColors replaces them during onCreate and again when a
     * toolbar swatch arrives.
     */
    private int m_iAccentColor = 0xDFFFFFFF;
    private int m_iIconColor = 0xDFFFFFFF;

    int styleIndex = -1;

    /**
     * Reconciles the cache service's entries with the playlist on a background thread, reading the
     * activity's fields through the activity reference, and returns whether any entry changed so
     * onPostExecute can redraw the rows. The loop checks isCancelled before each item, so the
     * cancel in onStop ends it between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio260923 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.m_Playlist;
            boolean bContentModified;
            if (playlist != null
                    && activity.m_AudioCacheService != null) {
                // Persistent entries are reset with putBoolean false unless the persistent cache
                // setting is on and the cached file exists; a persistent entry whose file is gone
                // is reset even with the setting on.
                boolean bCleanupEnabled = AudioCacheSettings.isPersistentCacheEnabled();
                boolean bResetEnabled = AudioCacheSettings.isAutoDownloadEnabled();

                if (activity.m_audioService != null) {
                    boolean bPlayingCurrentPlaylist = playlist
                            .matches(activity.m_audioService.getPlaylist());
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty(), so isNowPlayingItem only matters for this list.
                    AudioItem currentNowPlaying = bPlayingCurrentPlaylist ? activity.m_audioService.getCurrentItem()
                            : AudioItem.empty();
                    int cnt = playlist.size();
                    bContentModified = false;
                    for (int index = 0; index < cnt; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isNowPlayingItem = item.isSameTrack(currentNowPlaying);

                            if (activity.m_AudioCacheService.contains(fileName)) {
                                CacheItem cacheItem = activity.m_AudioCacheService.getItem(
                                        fileName);

                                if (cacheItem.persistent
                                        && !(bCleanupEnabled && activity.isCachedFileAvailable(fileName))) {
                                    // forget the cached state of the file
                                    activity.m_AudioCacheService.putBoolean(fileName,
                                            false);
                                    bContentModified = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are sent to download again when auto download is
                                // on, skipping live streams and items that are not downloadable.
                                if (bResetEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // queue the download again
                                    if (item.isDownloadable()
                                            && !item.stream.isLive()) {
                                        activity.m_AudioCacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // files shown as "playing" or "streaming" need
                                    // to be changed to "stopped"
                                    if (!bPlayingCurrentPlaylist || !isNowPlayingItem) {
                                        // Entries still marked PLAYING or STREAMING that are not
                                        // the current item of this list are set to STOPPED.
                                        activity.m_AudioCacheService.putType(fileName,
                                                CacheItem.CacheState.STOPPED);

                                        bContentModified = true;
                                    }
                                }
                            }
                            // adjust current now playing item status
                            if (bPlayingCurrentPlaylist && isNowPlayingItem) {
                                // The current item's entry follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged when
                                // stopped. Each change counts as a modification.
                                if (activity.m_audioService.isPlaying()) {
                                    if (activity.m_audioService.isStreaming()) {
                                        activity.m_AudioCacheService.putType(fileName,
                                                CacheItem.CacheState.STREAMING);
                                        bContentModified = true;
                                    } else {
                                        activity.m_AudioCacheService.putType(fileName,
                                                CacheItem.CacheState.PLAYING);
                                        bContentModified = true;
                                    }
                                } else if (activity.m_audioService.isPaused()) {
                                    activity.m_AudioCacheService.putType(fileName,
                                            CacheItem.CacheState.PAUSED);
                                    bContentModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the persistent-entry check runs.
                    int cnt = playlist.size();
                    bContentModified = false;
                    for (int index = 0; index < cnt; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String fileName = item.uri;

                            if (activity.m_AudioCacheService.contains(fileName)
                                    && activity.m_AudioCacheService.getItem(fileName).persistent
                                    && !(bCleanupEnabled && activity.isCachedFileAvailable(fileName))) {
                                // forget the cached state of the file
                                activity.m_AudioCacheService.putBoolean(fileName,
                                        false);
                                bContentModified = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = activity.m_AudioCacheService;
                }
                // Without a playlist or a cache service nothing is checked and the result is
                // false.
                bContentModified = false;
            }

            // return whether the list needs updating
            return new Boolean(bContentModified);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // onPostExecute is not called for a cancelled task; the isCancelled test adds a guard,
            // and a missing recycler also skips the redraw.
            Boolean bContentModified = (Boolean) result;
            if (!isCancelled() && bContentModified
                    && activity.mRecyclerView != null) {

                final RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    protected int mLastRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A primary color of -1 leaves the controls background unchanged; a text color of -1 makes
     * applyThemeColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {

            m_toolbarColor = primaryColor;

            LinearLayout flControls = (LinearLayout) findViewById(R.id.music_controls);
            if (flControls != null) {
                flControls.setBackgroundColor(m_toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * The accent color comes from the given text color or, for -1, from the toolbar theme's
     * control color, keeping the previous value when no toolbar theme is set. The icon color
     * starts as the accent and is replaced by the theme's indicator color when a toolbar theme
     * exists. Transport buttons and the time and title texts get the accent, the shuffle and
     * repeat icons the icon color.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                m_iAccentColor = ThemeHelper.getControlColor(ThemeHelper.createThemedContext(this, toolbarTheme));
            }
        } else {
            m_iAccentColor = textColor;
        }

        m_iIconColor = m_iAccentColor;
        // shuffle and repeat icons use a color derived from the toolbar theme
        int toolbarTheme = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            m_iIconColor = ThemeHelper.getIndicatorColor(ThemeHelper.createThemedContext(this, toolbarTheme), m_iAccentColor);
        }

        final ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) {
            ivPlay.setColorFilter(m_iAccentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(m_iAccentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTitle = (TextView) findViewById(R.id.track_title);
        if (tvTitle != null) {
            tvTitle.setTextColor(m_iAccentColor);
        }

        TextView tvTime = (TextView) findViewById(R.id.time_current);
        if (tvTime != null) {
            tvTime.setTextColor(m_iAccentColor);
        }

        final ImageView ivPrev = (ImageView) findViewById(R.id.prev);
        if (ivPrev != null) {
            ivPrev.setColorFilter(m_iAccentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView ivNext = (ImageView) findViewById(R.id.next);
        if (ivNext != null) {
            ivNext.setColorFilter(m_iAccentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(m_iIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(m_iIconColor, PorterDuff.Mode.SRC_IN);
        }

        tvTime = (TextView) findViewById(R.id.time_total);
        if (tvTime != null) {
            tvTime.setTextColor(m_iAccentColor);
        }
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static parentResolver with the "material" key.
        return parentResolver.isAllowed(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

}
