/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls and a seek bar. Playback goes to a bound AudioService, and per-track cache
 * state goes to a bound AudioCacheService. The playlist is either built straight from resource
 * arrays in onCreate or, when it is expandable, loaded or expanded by the
 * Audio260930_PlaylistManager service. Those results come back through PlaylistManagerReceiver
 * broadcasts and the static getCurrentPlaylist handoff. onStart binds both services and registers
 * three receivers, and onStop undoes all of it, so service references and cached views are only
 * live between those two calls. Context menu groups lead to track info dialogs 2 and 3, the
 * ringtone permission flow that ends in SetRingtoneService, sharing, and cache actions.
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

public class Audio260930
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * KEY_LIST_INDEX, KEY_PLAYER_STATE and KEY_CURRENT_TRACK are written to getPreferences(0) by
     * savePlaybackState. Of the three, only KEY_LIST_INDEX is read back, by refreshList, to
     * restore the list's scroll position.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * These keys name saved-instance Bundle entries written in onSaveInstanceState and read back
     * in onCreate. KEY_GETTING_TRACK_INFO holds the Parcelable AudioItem whose info lookup was
     * under way, not a boolean.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String CURRENT_AUDIO_TRACK_KEY = "Audio";
    /**
     * These request codes are stored in pendingPermissionRequest and passed as the runtime
     * permission request code. onRequestPermissionsResult and setSoundWithPermission map them to
     * sound types 1, 2 and 4, so code 3 becomes type 4 (alarm) and not type 3.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Named preference file holding the shuffle and repeat modes as enum constant names.
     * getShuffleMode and getRepeatMode parse them with valueOf, so a stored string that is not a
     * constant name would throw IllegalArgumentException.
     */
    private static final String PREFS_NAME = "com.mivorio.dev540217.app741831.AudioActivity";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * The same key is given to both Playlist.Builder calls, the direct build in onCreate and the
     * one in expandPlaylist, so both lists carry one key. The file name is passed to the manager
     * for LOAD, SAVE and EXPAND.
     */
    private static final String PLAYLIST_KEY = "Audio260930/playlist_741831_540217_260930";
    private static final String PLAYLIST_FILENAME = "Audio260930_playlist.json";
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * with the "material" tag.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1 and is passed to ColorResolver.resolve to build the fallback share text when no
     * track text is available.
     */
    int themeIndex;
    private boolean shareAllowed;
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode;
    /**
     * Set true when the framework asks for a non-configuration instance during recreation, and
     * reset to false on the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and also null when that item is
     * removed. While it is null, showRefreshProgress only records the request in
     * progressStartPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides whether the refresh menu item is kept. progressStartPending
     * remembers a spinner request made before the menu existed. refreshPending, when set, makes
     * the next service connection or refreshList start track 0 once.
     */
    private boolean needRefreshAction;
    private boolean progressStartPending;
    private boolean refreshPending;
    private boolean playlistExpandable;
    /**
     * Request code (1 to 3) and track index of a sound-setting request that is waiting for a
     * permission answer. Both are -1 when nothing is pending. They carry the request across the
     * rationale dialog, the system permission prompt or the write-settings screen.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionExtra;
    private Playlist playlist;
    private int toolbarColor;
    private int activeColor;
    private int inactiveColor;
    private int displayRotation;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onServiceConnected and nulled in onDestroy. serviceBindPending is set as soon as
     * bindService is called, so onStart does not bind a second time before the connection callback
     * arrives.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBindPending;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private CacheStore cacheHelper;
    private boolean cacheServiceBound;
    /**
     * Started every time the cache service connects, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private BlinkController blinker;
    /**
     * Tells the blinker which visibility comes next for currentTimeView: true makes it visible,
     * false hides it.
     */
    private boolean showColon;
    /**
     * Last text given to setTrackTitle. It is saved in the Bundle so the title line can be
     * restored after recreation even before the service reconnects.
     */
    private String statusText;
    private boolean shareMenuShown;
    /**
     * Created in the constructor, so it posts to the thread that constructs the activity.
     * showTrackInfo and the dialog-3 paths rely on it to run UI work later on that thread.
     */
    private final Handler handler;
    private Runnable progressUpdater;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Reused so that a new message replaces the text of the toast already on screen instead of
     * stacking new toasts.
     */
    private Toast toast;
    /**
     * View inflated for dialog 2; onSaveInstanceState reads its scroll position and
     * onPrepareDialog fills its rows.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * Holds the text passed with the last ERROR_NOT_STATUS_PAGE or ERROR_UNREACHABLE error.
     * isDifferentFromLast compares an item's uri against it, and on a match dialog 3 shows empty
     * info instead of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * pendingTrackInfoItem is the item whose info dialog 3 must look up, and trackInfoTask is the
     * running lookup. Both are cleared when the lookup ends, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    BackgroundTask trackInfoTask;

    public Audio260930() {
        // The -1 values mean "none": no theme index, no pending permission and no known rotation.
        // activeColor and inactiveColor start equal and are replaced by applyThemeColor at the end
        // of onCreate.
        this.themeIndex = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionExtra = -1;
        this.streamMode = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBindPending = false;
        this.ringtoneAllowed = false;
        this.notificationSoundAllowed = false;
        this.alarmSoundAllowed = false;
        this.shareAllowed = true;
        this.shareMenuShown = true;
        this.showColon = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        // Takes the playlist that the service already holds when it matches ours, so the activity
        // and the service then share one Playlist object. If the service has no playlist, it is
        // given ours without autostart. If the service holds a different, non-matching list,
        // neither side is changed.
        this.playerConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder must be a ServiceBinder; the service is obtained by calling get() on
                // its serviceReference.
                Audio260930.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Audio260930.this.serviceBound = true;
                // The seek bar is refreshed first so it shows the service's current position. The
                // blinker starts only when the service reports Paused.
                Audio260930.this.updateSeekBar();
                if (Audio260930.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio260930.this.startBlinker();
                }
                if (Audio260930.this.playlist != null && Audio260930.this.audioService != null) {
                    Playlist servicePlaylist = Audio260930.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // On a match, the service's instance replaces ours and the adapter is
                        // pointed at it, so list highlighting follows the service's current index.
                        if (Audio260930.this.playlist.matches(servicePlaylist)) {
                            Audio260930.this.playlist = servicePlaylist;
                            Audio260930.this.audioService.startIndex = 0;
                            Audio260930.this.audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio260930.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // An empty or missing service playlist is treated like no playlist: ours
                        // is handed over, with start index 0 and autostart off, so nothing starts
                        // playing by itself.
                        Audio260930.this.audioService.setPlaylist(Audio260930.this.playlist);
                        Audio260930.this.audioService.startIndex = 0;
                        Audio260930.this.audioService.setAutoStart(false);
                    }
                    // A refresh asked for while the service was not yet bound is carried out here
                    // by starting track 0, then the flag is cleared so it runs only once.
                    if (Audio260930.this.refreshPending) {
                        Audio260930.this.playTrack(0);
                        Audio260930.this.refreshPending = false;
                    }
                }
                // Shuffle and repeat indicators are redrawn from the stored preferences, which
                // getShuffleMode and getRepeatMode read.
                Audio260930.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; the audioService reference stays set until onDestroy.
                Audio260930.this.serviceBound = false;
            }
        };
        // Gives the adapter the cache service so rows can show cache state, then starts a
        // CacheSyncTask to reconcile cache entries with the current playback.
        this.cacheConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio260930.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Audio260930.this.cacheServiceBound = true;
                Audio260930.this.audioCacheService.queueFile("Audio260930_cache.dat");
                // The adapter may not exist yet while an expandable playlist is still loading. In
                // that case refreshList passes audioCacheService when it creates the adapter.
                PlaylistAdapter adapter = (PlaylistAdapter) Audio260930.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache(Audio260930.this.audioCacheService);
                }
                // The activity field must be set before execute, because doInBackground reads the
                // playlist and both services through it.
                Audio260930.this.cacheSyncTask = new CacheSyncTask();
                Audio260930.this.cacheSyncTask.activity = Audio260930.this;
                Audio260930.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // All cache references are dropped, so later code, such as context menu groups 11
                // and 12, falls back to sending intents to AudioCacheService.
                Audio260930.this.cacheServiceBound = false;
                Audio260930.this.audioCacheService = null;
                Audio260930.this.cacheHelper = null;
            }
        };
        // Toggles the current time view on and off while playback is paused.
        this.blinker = new BlinkController(new Runnable(){

            // Toggling is skipped until currentTimeView has been looked up by setCurrentTimeText.
            @Override
            public final void run() {
                if (Audio260930.this.currentTimeView != null) {
                    if (Audio260930.this.showColon) {
                        Audio260930.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio260930.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio260930.this.showColon = !Audio260930.this.showColon;
                }
            }
        });
        // Copies the service's position into the seek bar and the current-time text, then reposts
        // itself every 1000 ms, but only while isPlaying is true; a pause or stop ends the loop
        // until updateSeekBar posts it again.
        this.progressUpdater = new Runnable(){

            @Override
            public final void run() {
                if (Audio260930.this.audioService != null) {
                    if (Audio260930.this.seekBar != null) {
                        int n = Audio260930.this.audioService.getPosition();
                        // A position of -1 means none is known; the text then reads 0:00, and the
                        // progress value -1 is clamped to 0 by ProgressBar.
                        if (n != -1) {
                            Audio260930.this.seekBar.setProgress(n);
                            Audio260930.this.setCurrentTimeText(TimeFormatter.format(n));
                        } else {
                            Audio260930.this.seekBar.setProgress(n);
                            Audio260930.this.setCurrentTimeText("0:00");
                        }
                        if (Audio260930.this.audioService.isPlaying()) {
                            Audio260930.this.seekBar.postDelayed(Audio260930.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Order matters here: the controls are inflated and their listeners set first, then the
        // Bundle is restored, then the playlist is built or requested, and the theme colors are
        // applied last, once every control view exists.
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio260930_activity_title);
        // The music controls live in a ViewStub; if inflation yields no view, the stub is hidden
        // so it takes no space.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout file instead of taking one from
            // the stub.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only when not already cached, and each listener is attached
        // only if the view exists in this layout.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not change its own size, so
        // adapter updates don't trigger a full re-layout of the parent.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean bl;
        // bl ends up true when a track info dialog was open or a lookup was pending at save time.
        // The playlist load below then passes a max age of 0 instead of one day.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
            bl = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString(KEY_LAST_BAD_7_HTML);
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable(KEY_GETTING_TRACK_INFO);
            if (this.pendingTrackInfoItem != null) {
                bl = true;
            }
            this.trackTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
            this.trackAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
            this.trackArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
            this.trackYear = bundle.getString(KEY_TRACK_INFO_YEAR);
            this.trackShoutcast = bundle.getString(KEY_TRACK_INFO_SHOUTCAST);
            this.trackDescription = bundle.getString(KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // A saved status text is put back on the title line at once, before the service
            // reconnects and sends new text.
            this.statusText = bundle.getString(KEY_STATUS_TEXT);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressStartPending = bundle.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = bundle.getBoolean(KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            bl = false;
        }
        this.refreshPending = false;
        // If the manager is neither loading nor expanding, the playlist is set up here. Otherwise,
        // after recreation, the manager's coming broadcast supplies it.
        if (!Audio260930_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio260930_track_types, R.array.Audio260930_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, sent as MAX_AGE_MILLISECS. Example:
                // a fresh start with no dialog gives 86400000; restoring an open info dialog gives
                // 0.
                this.startPlaylistLoad(!this.showingTrackInfo && !bl ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes and this class as owner. refreshList
                // then shows it.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = Audio260930.PLAYLIST_KEY;
                Playlist.Builder builder2 = builder.withResources(this, R.array.Audio260930_track_files, R.array.Audio260930_track_titles, R.array.Audio260930_track_descriptions, R.array.Audio260930_track_types);
                builder2.source = Playlist.PlaylistSource.AUTOMATIC;
                builder2.shuffleMode = this.getShuffleMode();
                builder2.repeatMode = this.getRepeatMode();
                builder2.ownerClassName = this.getClass().getName();
                this.playlist = builder2.build();
                this.refreshList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes whether the list is expandable.
            // A restore keeps the flags read from the Bundle. The spinner is shown only for an
            // expansion, not for a load.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio260930_track_types, R.array.Audio260930_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio260930_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume while
        // this activity is in front.
        this.setVolumeControlStream(3);
        AdManager.show(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to derive the control color from the toolbar theme instead of
        // using a given color.
        this.applyThemeColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is stored only when a lookup is under way, so onCreate's null check on
        // it tells whether a lookup must resume.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, this.pendingTrackInfoItem);
        }
        bundle.putString(KEY_LAST_BAD_7_HTML, this.lastBadHtml);
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows. Otherwise the last
        // stored trackInfoScrollY is not written, and onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        bundle.putString(KEY_TRACK_INFO_TITLE, this.trackTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, this.trackAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, this.trackArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, this.trackYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackDescription);
        bundle.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, this.progressStartPending);
        bundle.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT, this.statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share is pinned to the toolbar with the share
        // icon. When sharing is off, the item is removed altogether.
        if (this.shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed (progressStartPending) is shown now that the item can be found.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean bl;
        switch (menuItem.getItemId()) {
            // This item always reports that there is no current track and consumes the click.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bl = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position and playlist state are saved before the manager is asked to
                // rebuild the list.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                bl = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat choices return false when there is no playlist, so the click falls
                // through to the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.share: {
                // Share text comes from the service when it has a track, or else from this
                // playlist's current item. Example: title "Song" with showUri true and uri "u"
                // gives listening_to("Song") + " u". If both sources give nothing, the fallback
                // text uses ColorResolver.resolve with themeIndex.
                String string = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTrackTitle();
                    // A title equal to the no_track placeholder is not shared as a track title.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showUri()) {
                        if (string.length() > 0) {
                            string = string + " ";
                        }
                        string = string + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = string.length() == 0 ? this.getString(R.string.listening_to, ColorResolver.resolve(this, this.themeIndex)) : string;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                bl = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                bl = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                bl = false;
                break;
            }
            case R.id.stop: {
                // Stop goes to the service as an intent with its stop action, not as a direct
                // call.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                bl = true;
                break;
            }
            default: {
                bl = false;
            }
        }
        return bl || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the checked radio item in each submenu from the stored modes. A repeat mode not
        // listed in the switch checks "off".
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int n;
                switch (this.getRepeatMode()) {
                    case OFF: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        n = R.id.repeat_mode_off;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(n);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int n, int n2) {
        // -1 for the toolbar color means no swatch was found, and the controls' background is left
        // as it is. The second value always reaches applyThemeColor, where -1 again means "use the
        // toolbar theme".
        if (n != -1) {
            this.toolbarColor = n;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(n2);
    }

    @Override
    public void onRequestPermissionsResult(int n, String[] arrstring, int[] arrn) {
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED. Request codes 1, 2 and 3
        // become sound types 1, 2 and 4 for the track index kept in pendingPermissionExtra. Denial
        // does nothing, and the pending pair is cleared in every case, including for codes passed
        // to the superclass.
        switch (n) {
            case 1: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.setRingtone(this.pendingPermissionExtra, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.setRingtone(this.pendingPermissionExtra, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.setRingtone(this.pendingPermissionExtra, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, arrstring, arrn);
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionExtra = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isAllowed(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int n, int n2, Intent intent) {
        // 50 is the request code used by requestWriteSettingsPermission. The settings screen's
        // result code is ignored and canWriteSettings is asked again. If writing is now allowed,
        // the flow continues into setSoundWithPermission, which may still ask for storage
        // permission.
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionExtra != -1) {
                    this.setSoundWithPermission(this.pendingPermissionRequest, this.pendingPermissionExtra);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionExtra = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on each start, so a preference change made while stopped
        // takes effect.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // Binding happens at most once per start. serviceBindPending covers the gap between
        // bindService and onServiceConnected and is cleared only in onStop.
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev540217.app741831.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheServiceBound first takes bindService's return value, meaning that binding started,
        // and is set again once the connection arrives. onStop unbinds only when it is true.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so every start registers exactly one of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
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
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                AudioCacheService.registerAppReceiver(this, this.playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes or disables the seek bar. The player connection calls updateSeekBar again once
        // the service is available.
        this.updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the stopped state, an expandable list is refreshed to follow the
        // manager's status: EXPANDED starts a new expansion, and SAVED reloads the file with a
        // one-day max age.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio260930_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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
        // Scroll position and playlist state are written on every pause, because the process may
        // be killed at any later point.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writes of the playlist file do not overlap.
        if (this.playlistExpandable && !Audio260930_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Teardown order: the cache task is cancelled while its services are still bound, then
        // both services are unbound, then the receivers are removed so no broadcast reaches a
        // stopped activity.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindPending) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start. The blinker
        // is stopped with the time view left visible, and the refresh spinner is cleared.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlinker();
        this.hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the info lookup is cancelled here; the service references were already released in
        // onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int n = view.getId();
        if (n == R.id.play) {
            // Play gives the service our playlist and asks it to play the playlist's current
            // index, or 0 without a playlist. Nothing happens before the service is bound.
            if (this.audioService == null) return;
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            getEventName();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (n == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (n == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (n == R.id.prev) {
            // When the service plays our list, prev and next go to it as intents. Otherwise only
            // our own playlist's cursor moves and the rows are redrawn, with no playback started.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (n == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The shuffle button toggles between the two modes and shows the new state in a toast.
        if (n == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (n != R.id.indicator_repeat) return;
        // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each step.
        switch (this.getRepeatMode()) {
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio260930_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Dialog 2 is the track info sheet and dialog 3 the progress dialog shown while info is
     * fetched. Both are created once and then reused until removeDialog drops them.
     */
    @Override
    protected Dialog onCreateDialog(int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                // A new content view is inflated each time the dialog is created, and
                // trackInfoView always refers to the latest one. Both OK and cancel clear
                // showingTrackInfo, so the dialog is not restored after recreation.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        Audio260930.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio260930.this.showingTrackInfo = false;
                    }
                }).create();
            }
            // Id 3 falls through to build the indeterminate progress dialog below.
            case 3: 
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the wait stops the lookup and removes dialog 3, so the next showDialog(3)
        // creates it again and onPrepareDialog starts a new fetch.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                if (Audio260930.this.trackInfoTask != null) {
                    Audio260930.this.trackInfoTask.cancel(true);
                    Audio260930.this.trackInfoTask = null;
                    Audio260930.this.pendingTrackInfoItem = null;
                    Audio260930.this.removeDialog(3);
                }
            }
        });
        return progressDialog;
    }

    @Override
    protected void onPrepareDialog(int n, Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // The title row always shows, with track_has_no_title as a fallback. The artist, album,
        // year, shoutcast and description rows each show their heading, line and text only when
        // the value is non-empty; otherwise all three views are GONE.
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        textView.setText(this.trackTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View view = this.trackInfoView.findViewById(R.id.artist_heading);
                View view2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.album_heading);
                view2 = this.trackInfoView.findViewById(R.id.album_line);
                textView2 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.year_heading);
                view2 = this.trackInfoView.findViewById(R.id.year_line);
                textView2 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView2 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                View view3 = this.trackInfoView.findViewById(R.id.description_heading);
                view = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (view3 != null) {
                        view3.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll position is applied in a posted Runnable, after the
                        // dialog has laid out its new text; an immediate scrollTo would land
                        // before the content has a height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio260930.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view3 != null) {
                        view3.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (n == 3) {
            // Showing dialog 3 is what starts the lookup. Live streams use ShoutcastInfoTask,
            // assets are read through an AssetFileDescriptor and other items use
            // RemoteTrackInfoTask.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.stream.isLive()) {
                    // The fetch is skipped for a stream whose uri equals lastBadHtml or is null;
                    // the dialog then gets TrackInfo2.empty(), which shows only the item's title
                    // and description.
                    if (this.isDifferentFromLast(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.ErrorListener callback = new MetadataFetchTask.ErrorListener(){

                            @Override
                            public void onMetadata(TrackInfo2 trackInfo) {
                                Audio260930.this.showTrackInfo(audioItem, trackInfo);
                            }

                            // Codes -3 and -1 are remembered in lastBadHtml. Every error
                            // ends the fetch: TrackInfoFailureToast closes dialog 3 and says so.
                            @Override
                            public void onError(String text, int code) {
                                if (code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE
                                        || code == MetadataFetchTask.ERROR_UNREACHABLE) {
                                    Audio260930.this.lastBadHtml = text;
                                }
                                Audio260930.this.trackInfoTask = null;
                                Audio260930.this.pendingTrackInfoItem = null;
                                Audio260930.this.runOnUiThread(new TrackInfoFailureToast(Audio260930.this));
                            }
                        };
                        ShoutcastInfoTask fetchTask = new ShoutcastInfoTask(callback);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = audioItem;
                    TrackInfoListener callback = new TrackInfoListener(){

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // On success the progress dialog is removed and the fields are filled:
                            // the found title, or else the item's title; album, artist and year
                            // from the info; an empty shoutcast value, which hides that row; and
                            // the item's own description.
                            Audio260930.this.trackInfoTask = null;
                            Audio260930.this.pendingTrackInfoItem = null;
                            Audio260930.this.removeDialog(3);
                            Audio260930.this.trackTitle = info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                            Audio260930.this.trackAlbum = info.album;
                            Audio260930.this.trackArtist = info.artist;
                            Audio260930.this.trackYear = info.year;
                            Audio260930.this.trackShoutcast = "";
                            Audio260930.this.trackDescription = audioItem.description;
                            Audio260930.this.trackInfoScrollY = 0;
                            // showingTrackInfo must be true before showDialog(2), because
                            // onPrepareDialog fills the rows only when it is set.
                            Audio260930.this.showingTrackInfo = true;
                            Audio260930.this.showDialog(2);
                        }
                    };
                    if (audioItem.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(callback);
                        this.trackInfoTask = metadataLoader;
                        try {
                            String url = audioItem.uri;
                            // The asset path adds the playlist folder when one is set. Example:
                            // folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                            // folder gives "a.mp3".
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            metadataLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoFallbackTask(this, audioItem));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are looked up by their uri in
                        // RemoteTrackInfoTask.
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to look up, dialog 3 is removed in a posted Runnable, after the
                // current showDialog call has returned.
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio260930.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Builds the share text for one item. Example: title "T", artist "A", no album, year "Y" gives
     * "T (A, Y)", and showUri then adds " " plus the uri. An empty title falls back to the uri
     * alone. The result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String string;
        if (audioItem != null) {
            string = audioItem.title;
            if (string != null && string.length() > 0) {
                String string2 = audioItem.artist;
                String string3 = audioItem.album;
                String string4 = audioItem.year;
                boolean bl = string2 != null && string2.length() > 0;
                boolean bl2 = string3 != null && string3.length() > 0;
                boolean bl3 = string4 != null && string4.length() > 0;
                if (bl || bl2 || bl3) {
                    String s = string + " (";
                    if (bl) {
                        s = s + string2;
                        if (bl2) {
                            s = s + ", " + string3;
                        }
                        if (bl3) {
                            s = s + ", " + string4;
                        }
                    } else if (bl2) {
                        s = s + string3;
                        if (bl3) {
                            s = s + ", " + string4;
                        }
                    } else if (bl3) {
                        s = s + string4;
                    }
                    string = s + ")";
                }
                if (audioItem.showUri()) {
                    if (string.length() > 0) {
                        string = string + " ";
                    }
                    string = string + audioItem.uri;
                }
            } else {
                string = audioItem.uri != null && audioItem.uri.length() > 0 ? audioItem.uri : "";
            }
        } else {
            string = "";
        }
        // Non-empty text is wrapped in listening_to; empty text is returned as "".
        return string.length() > 0 ? this.getString(R.string.listening_to, string) : "";
    }

    @Override
    public void onTrackContextMenu(ContextMenu contextMenu, int n) {
        // Nothing is added for an invalid index or a missing playlist. Each menu item's id is the
        // track index n and its group id selects the action that onContextItemSelected runs.
        if (this.playlist == null || !this.playlist.isValidIndex(n)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(n);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a telephony radio. The constructor leaves the
        // ringtone, notification and alarm flags false, so with those values only the info and
        // share entries appear.
        if (this.ringtoneAllowed && this.hasPhone()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationSoundAllowed) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmSoundAllowed) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int n = menuItem.getItemId();
        // An id of -1 carries no track index, so the item goes straight to the superclass.
        if (n == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Groups 1 to 3 first check that this app may write system settings. Then they either
            // go on to the storage-permission step or send the user to the write-settings screen,
            // keeping the request code and track index for after the return.
            case 1: {
                if (!this.ringtoneAllowed) return true;
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(REQUEST_RINGTONE, n);
                    return true;
                }
                this.requestWriteSettingsPermission(REQUEST_RINGTONE, n);
                return true;
            }
            case 2: {
                if (!this.notificationSoundAllowed) return true;
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, n);
                    return true;
                }
                this.requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, n);
                return true;
            }
            case 3: {
                if (!this.alarmSoundAllowed) return true;
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(REQUEST_ALARM_SOUND, n);
                    return true;
                }
                this.requestWriteSettingsPermission(REQUEST_ALARM_SOUND, n);
                return true;
            }
            // Shares one row's text built by buildNowPlayingText, with the same themeIndex
            // fallback as the toolbar share action. A missing item or playlist shows a toast and
            // shares nothing.
            case 4: {
                if (!this.shareAllowed) return true;
                Intent intent;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem != null) {
                        String string = this.buildNowPlayingText(audioItem);
                        String text = string.length() == 0 ? this.getString(R.string.listening_to, ColorResolver.resolve(this, this.themeIndex)) : string;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    intent = null;
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                return true;
            }
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem == null) return true;
                    audioItem.stream.isLive();
                    // Dialog 3 reads pendingTrackInfoItem in onPrepareDialog, so the field must be
                    // set before showDialog.
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(3);
                    return true;
                }
                return true;
            }
            // Groups 11 and 12 download a non-live, downloadable item, with autoplay true and
            // false respectively. They use the bound cache service when available, or else start
            // AudioCacheService with a DOWNLOAD intent that carries the uri and the autoplay flag.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem == null) return true;
                    if (!audioItem.isDownloadable()) return true;
                    if (audioItem.stream.isLive()) return true;
                    if (this.audioCacheService != null) {
                        this.audioCacheService.downloadFile(audioItem.uri, false, true);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
                        this.startService(intent);
                    }
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem == null) return true;
                    if (!audioItem.isDownloadable()) return true;
                    if (audioItem.stream.isLive()) return true;
                    if (this.audioCacheService != null) {
                        this.audioCacheService.downloadFile(audioItem.uri, false, false);
                        return true;
                    }
                    Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
                    this.startService(intent);
                    return true;
                }
                return true;
            }
            // Cancelling a download needs the bound cache service; without it, nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem == null) return true;
                    this.audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
                return true;
            }
            case 14: {
                this.playTrack(n);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 15: {
                this.playTrack(n);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the service holds a playlist matching ours and track n
            // is playable. Autostart is turned off first so the service does not start again by
            // itself.
            case 16: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                boolean bl = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(n);
                if (!bl) return true;
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return true;
            }
            case 17: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                boolean bl = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(n);
                if (!bl) return true;
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return true;
            }
            // Resets track n's saved position. If the service plays our list and the track is
            // playable, it also seeks to 0. The stored position under the playlist's key is set to
            // 0 whenever the cache service is bound. Rows are redrawn only if something changed.
            case 18: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                boolean changed;
                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(n)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.putInt(this.playlist.getKey(n), 0);
                    }
                    changed = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.putInt(this.playlist.getKey(n), 0);
                    changed = true;
                } else {
                    changed = false;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Deletes the cached file through the bound service, or else through a DELETE intent
            // to AudioCacheService.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem == null) return true;
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCachedFile(audioItem.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                    return true;
                }
                return true;
            }
        }
    }

    private void expandPlaylist() {
        // Sends the manager an empty playlist built with the current modes and this class as
        // owner, through the static setCurrentPlaylist, plus the resource ids it expands from. The
        // spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio260930_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = Audio260930.PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio260930_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260930_track_files);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260930_track_titles);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260930_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260930_track_types);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.action.SAVE", null, this, Audio260930_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through the static setter before the service is started, so
        // the SAVE action finds it.
        Audio260930_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is created once, with the row layout and the current cache service.
            // Later calls only swap its playlist, which keeps the adapter's listeners and its
            // cache reference.
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio260930);
                adapter.setCache(this.audioCacheService);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                // Restores the scroll position stored by savePlaybackState; 0 when none was
                // stored.
                int n = sharedPreferences.getInt(KEY_LIST_INDEX, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(n);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean bl = this.playlist.matches(this.audioService.getPlaylist());
                // A pending refresh starts track 0 only when the service is stopped, or is paused
                // on a different playlist. A pause on our own list is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !bl) {
                    this.playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, and 0 is stored instead. commit writes the values
            // synchronously before returning.
            int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == -1) {
                n = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, n);
                    if (this.playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, this.playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and our playlist exist and the service's playlist matches
     * ours. Transport controls, broadcasts and the seek bar follow the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 on, writing system settings needs the user's separate grant, which
        // Settings.System.canWrite reports. Earlier versions grant it at install.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. 0 is
        // TelephonyManager.PHONE_TYPE_NONE, so a device with no radio returns false.
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != 0;
    }

    @Override
    public void onTrackPlay(int n) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (n >= 0) {
            this.playTrack(n);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    private boolean isDifferentFromLast(String string) {
        // A null uri returns false, which skips the fetch and shows empty info. Otherwise the
        // result is true unless the uri equals lastBadHtml.
        if (string != null) return !string.equals(this.lastBadHtml);
        return false;
    }

    private boolean isCachedFileAvailable(String string) {
        // The cache service maps the url to a local path string, and the file must exist there; an
        // empty or null url is never looked up.
        return this.audioCacheService != null && string != null && string.length() > 0 && new File(this.audioCacheService.getString(string)).exists();
    }

    private void playTrack(int n) {
        if (this.playlist != null) {
            // Moves our playlist's cursor first, so the adapter highlights the new row even if
            // playback cannot start.
            this.playlist.setCurrentIndex(n);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(n) : null;
        // Without an adapter item or a bound service nothing is sent, but the playlist's index has
        // already changed.
        if (audioItem == null) return;
        if (this.audioService == null) return;
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        this.audioService.setAutoStart(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", n);
        this.startService(intent);
        // The cached title view is dropped so the next setTrackTitle looks it up again. If the
        // service is not bound, the play intent is reused to bind it, and updateSeekBar then runs
        // from onServiceConnected.
        this.trackTitleView = null;
        if (!this.serviceBound) {
            this.serviceBindPending = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.updateSeekBar();
    }

    private String getSoundTypeName(int n) {
        // Maps a sound type to its display name: 4 alarm, 2 notification, 1 ringtone. case 1 falls
        // through to the ringtone return below, and any other value throws.
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 1: 
        }
        return this.getString(R.string.ringtone);
    }

    private void setRingtone(int n, int n2) {
        // Checks run in order, each ending with a toast: external storage mounted, playlist
        // present, valid index, item not a live stream, and for type 1 a telephony radio. Only
        // then is SetRingtoneService started with the item, the playlist folder and the type.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(n2)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist.isValidIndex(n)) {
            audioItem = this.playlist.getItem(n);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.stream.isLive()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(n2)), Toast.LENGTH_LONG).show();
            return;
        }
        // This reads as "no phone and the type is ringtone"; notification and alarm sounds may
        // still be set on devices without a radio.
        if (!(this.hasPhone() || n2 != 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE", n2);
        this.startService(intent);
    }

    private void setSoundWithPermission(int n, int n2) {
        this.pendingPermissionRequest = n;
        this.pendingPermissionExtra = n2;
        // 0 is PackageManager.PERMISSION_GRANTED. Without the storage grant, a rationale dialog
        // comes first if the system asks for one, and otherwise the prompt appears at once. Either
        // way the request code is reused so onRequestPermissionsResult maps it back.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        switch (n) {
                            default: {
                                Audio260930.this.pendingPermissionRequest = -1;
                                Audio260930.this.pendingPermissionExtra = -1;
                                return;
                            }
                            // -1 is DialogInterface.BUTTON_POSITIVE. The negative button reaches
                            // the default branch and drops the pending request.
                            case -1: 
                        }
                        ActivityCompat.requestPermissions(Audio260930.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio260930.this.pendingPermissionRequest);
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio260930.this.pendingPermissionRequest = -1;
                        Audio260930.this.pendingPermissionExtra = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, n);
            return;
        }
        // With storage access already granted, request codes 1, 2 and 3 become sound types 1, 2
        // and 4 immediately, and the pending pair is cleared.
        switch (n) {
            default: {
                break;
            }
            case 1: {
                this.setRingtone(n2, 1);
                break;
            }
            case 2: {
                this.setRingtone(n2, 2);
                break;
            }
            case 3: {
                this.setRingtone(n2, 4);
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionExtra = -1;
    }

    private void requestWriteSettingsPermission(int n, int n2) {
        this.pendingPermissionRequest = n;
        this.pendingPermissionExtra = n2;
        // The confirmation leads to the system's write-settings page for this package, started
        // with request code 50, which onActivityResult handles. Declining or cancelling clears the
        // pending pair.
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int n) {
                switch (n) {
                    default: {
                        Audio260930.this.pendingPermissionRequest = -1;
                        Audio260930.this.pendingPermissionExtra = -1;
                        return;
                    }
                    case -1: 
                }
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.dev540217.app741831"));
                Audio260930.this.startActivityForResult(intent, 50);
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio260930.this.pendingPermissionRequest = -1;
                Audio260930.this.pendingPermissionExtra = -1;
            }
        });
    }

    private void showConfirmDialog(String string, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons, so each caller's listener tells them apart by the
        // button value (-1 positive, -2 negative).
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void startPlaylistLoad(long l) {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.action.LOAD", null, this, Audio260930_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The max age is passed on unchanged; callers use 86400000 (one day) or 0.
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        this.startService(intent);
    }

    private void showRefreshProgress() {
        // When the refresh item isn't known yet, only the request is recorded; onCreateOptionsMenu
        // shows the spinner later.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressStartPending = false;
        } else {
            this.progressStartPending = true;
        }
    }

    private void hideRefreshProgress() {
        // The action view is removed and any deferred request is cancelled, so a later menu
        // rebuild does not show the spinner again.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressStartPending = false;
    }

    private void startBlinker() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinker() {
        // Stopping also forces the time view visible, so a blink cycle cannot leave it hidden.
        // Nothing happens before the time view has been looked up.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist, the
        // new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list is equal to ours, the index search is skipped. When it
                // is neither equal to ours nor matching the new list, the method returns and the
                // service keeps its own list.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index;
                    // The service's current item is searched for in the new list, first as an
                    // item, then by URL. The result is applied only if isValidIndex accepts it.
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        index = newPlaylist.indexOf(audioItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied in, so the new list shows playing or
                // paused the same way the old one did.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode playOrder, String string) {
        // Our list is reshuffled when SHUFFLE is chosen. The service's list is reshuffled only
        // when it is a different object from ours, so a shared instance is not shuffled twice.
        if (this.playlist != null) {
            this.playlist.shuffleMode = playOrder;
            if (playOrder == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playOrder;
            if (playOrder == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameAs(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(playOrder);
        // The mode is stored by enum name with commit, so getShuffleMode returns it immediately
        // afterwards.
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, playOrder.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            this.showToast(string);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playOrder) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only tints the icon with activeColor and keeps its drawable. SEQUENTIAL and
            // any other mode reset the icon and use inactiveColor.
            switch (playOrder) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playOrder = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The default SEQUENTIAL name covers a missing entry. The fallbacks below, to the
            // playlist, then the service, then SEQUENTIAL, apply only when no preferences object
            // is returned.
            playOrder = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (this.playlist != null) {
                playOrder = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playOrder = this.audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String string) {
        // The service and our playlist both get the new mode, then the icon is redrawn and the
        // mode is stored for getRepeatMode.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            this.showToast(string);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF and unknown modes use the plain icon in inactiveColor. ONE_TRACK switches to the
            // repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted with activeColor.
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Same scheme as getShuffleMode, with OFF as both the preference default and the last
            // fallback.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void updatePlayPauseButtons(boolean bl) {
        // Pause shows only while playing our own list. Otherwise play shows, even if the service
        // is busy with another list.
        boolean bl2 = bl && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (bl2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (bl2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call, because onStop nulls it.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is enabled only while the service plays our list. Its max is the service's
            // duration, and it shows the position, or 0:00 when that is -1. The progressUpdater
            // loop is started only when the service is playing.
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title is applied only when no title view is cached. playTrack
                    // and onStop clear the cache to force this refresh.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int n = this.audioService.getPosition();
                    if (n != -1) {
                        this.seekBar.setProgress(n);
                        this.setCurrentTimeText(TimeFormatter.format(n));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    n = this.audioService.getDuration();
                    if (n != -1) {
                        this.setTotalTimeText(TimeFormatter.format(n));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only user drags (fromUser) seek, and
                // only on our own list; otherwise the time text alone follows the thumb.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int n, boolean bl) {
                        if (bl && Audio260930.this.audioService != null) {
                            if (Audio260930.this.isPlayingCurrentPlaylist()) {
                                Audio260930.this.audioService.seekTo(n);
                            }
                            Audio260930.this.setCurrentTimeText(TimeFormatter.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            // The toast is created once with empty text; later calls only change its text and show
            // it again.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(string);
                this.toast.show();
            }
        }
    }

    private void setTrackTitle(String string) {
        // statusText is recorded even when the view cannot be found, so onSaveInstanceState still
        // saves the latest title.
        this.statusText = string;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(string);
        }
    }

    private void setCurrentTimeText(String string) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(string);
        }
    }

    private void setTotalTimeText(String string) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(string);
        }
    }

    private static String getEventName() {
        return Audio260930.CURRENT_AUDIO_TRACK_KEY.toLowerCase() + "_event";
    }

    private void applyThemeColor(int n) {
        // -1 derives activeColor from the toolbar theme's control color; if the theme attribute
        // doesn't resolve, the previous activeColor stays. inactiveColor starts equal to
        // activeColor and is then derived from it through the toolbar theme.
        if (n == -1) {
            int toolbarTheme = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeHelper.getControlColor(ThemeHelper.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = n;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeHelper.getIndicatorColor(ThemeHelper.createThemedContext(this, toolbarTheme), this.activeColor);
        }
        // Transport buttons and text get activeColor. Shuffle and repeat get inactiveColor here,
        // and updateShuffleIndicator and updateRepeatIndicator re-tint them when their mode is on.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        // With real info, a non-empty description is put under the title after two line
        // separators: title "T" and description "D" give "T", two separators, then "D". The
        // shoutcast block has five lines: online status, current and unique listeners, peak, max
        // and bitrate.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String string = System.getProperty("line.separator");
            if (trackInfo.getDescription().length() > 0) {
                this.trackTitle = audioItem.title + string + string + trackInfo.getDescription();
            } else {
                this.trackTitle = audioItem.title;
            }
            this.trackShoutcast = new StringBuilder()
                    .append(trackInfo.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
                    .append(string)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(string)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(string)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(string)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            // With no info or TrackInfo2.empty(), the title alone is shown and the empty shoutcast
            // text hides that row.
            this.trackTitle = audioItem.title;
            this.trackShoutcast = "";
        }
        // Stream info has no artist, album or year, so these rows are emptied and their rows hide;
        // the description always comes from the item.
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = audioItem.description;
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Task and pending item are cleared at once, while the dialog change is posted. This lets
        // it be called from the fetch callback, and it closes progress dialog 3 before dialog 2 is
        // filled and shown.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio260930.this.removeDialog(3);
                    Audio260930.this.fillTrackInfo(audioItem, trackInfo);
                    Audio260930.this.trackInfoScrollY = 0;
                    Audio260930.this.showingTrackInfo = true;
                    Audio260930.this.showDialog(2);
                    Audio260930.this.isDifferentFromLast(audioItem.uri);
                }
            });
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app741831.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // bl decides whether the new list is also pushed to the service. It is false when
            // there is no service, or when the service holds a list that doesn't match our
            // previous one, so another list being played is not replaced.
            boolean bl = true;
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio260930.this.audioService == null || Audio260930.this.audioService.getPlaylist() != null && !Audio260930.this.audioService.getPlaylist().matches(Audio260930.this.playlist)) {
                    bl = false;
                }
                // The manager's list takes the stored repeat and shuffle modes before it is synced
                // to the service, shown, and saved back through savePlaylist.
                Playlist.RepeatMode repeatMode = Audio260930.this.getRepeatMode();
                Playlist.ShuffleMode playOrder = Audio260930.this.getShuffleMode();
                Playlist loaded = Audio260930_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio260930.this.playlist = loaded;
                    Audio260930.this.playlist.repeatMode = repeatMode;
                    Audio260930.this.playlist.shuffleMode = playOrder;
                    Audio260930.this.syncServicePlaylist(Audio260930.this.playlist);
                    Audio260930.this.refreshList();
                    Audio260930.this.updateModeIndicators();
                    Audio260930.this.savePlaylist();
                    if (bl) {
                        Audio260930.this.audioService.setPlaylist(Audio260930.this.playlist);
                        Audio260930.this.audioService.startIndex = 0;
                    }
                    Audio260930.this.updateSeekBar();
                    // The blinker restarts after a load when the service is paused on our list,
                    // just as it does on connection.
                    if (Audio260930.this.audioService != null && Audio260930.this.isPlayingCurrentPlaylist() && Audio260930.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio260930.this.startBlinker();
                    }
                }
            } else if ("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list means the list is rebuilt by expansion; the
                // PLAYLIST_EXPANDED broadcast then delivers it.
                Audio260930.this.expandPlaylist();
            } else if ("com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as PLAYLIST_LOADED, but without savePlaylist; expandPlaylist
                // already asked the manager with SAVE_AFTER_EXPANDING set. The spinner is hidden
                // even when the manager returns no list.
                if (Audio260930.this.audioService == null || Audio260930.this.audioService.getPlaylist() != null && !Audio260930.this.audioService.getPlaylist().matches(Audio260930.this.playlist)) {
                    bl = false;
                }
                Playlist.RepeatMode repeatMode = Audio260930.this.getRepeatMode();
                Playlist.ShuffleMode playOrder = Audio260930.this.getShuffleMode();
                Playlist expanded = Audio260930_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio260930.this.playlist = expanded;
                    Audio260930.this.playlist.repeatMode = repeatMode;
                    Audio260930.this.playlist.shuffleMode = playOrder;
                    Audio260930.this.syncServicePlaylist(Audio260930.this.playlist);
                    Audio260930.this.refreshList();
                    Audio260930.this.updateModeIndicators();
                    if (bl) {
                        Audio260930.this.audioService.setPlaylist(Audio260930.this.playlist);
                        Audio260930.this.audioService.startIndex = 0;
                    }
                }
                Audio260930.this.hideRefreshProgress();
            } else if (!"com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app741831.Audio260930.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is matched by name through PlaylistStatus.forName.
                String status = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING hides the spinner; other error states leave it running.
                    // An unknown or absent status is ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.forName(status);
                    if (playlistStatus == null) {
                        return;
                    }
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio260930.this.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays our playlist, so another list's
            // playback does not change these controls.
            if (!Audio260930.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                // A STATE extra that is absent or no PlaybackState name is ignored.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.forName(state);
                if (playbackState == null) {
                    return;
                }
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, and resets the bar and
                    // time to zero. Stopped clears the bar and the title, but keeps the no_track
                    // placeholder. Playing restarts the seek bar sync. Paused starts the blinker.
                    case Preparing: {
                        if (Audio260930.this.audioService != null) {
                            Audio260930.this.setTrackTitle(Audio260930.this.audioService.getTrackTitle());
                        }
                        Audio260930.this.updatePlayPauseButtons(true);
                        Audio260930.this.stopBlinker();
                        if (Audio260930.this.seekBar != null) {
                            Audio260930.this.seekBar.setProgress(0);
                        }
                        Audio260930.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio260930.this.resetSeekBar();
                        Audio260930.this.updatePlayPauseButtons(false);
                        Audio260930.this.stopBlinker();
                        if (Audio260930.this.statusText != null && !Audio260930.this.statusText.equals(Audio260930.this.getString(R.string.no_track))) {
                            Audio260930.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio260930.this.updateSeekBar();
                        Audio260930.this.updatePlayPauseButtons(true);
                        Audio260930.this.stopBlinker();
                        break;
                    }
                    case Paused: {
                        Audio260930.this.updatePlayPauseButtons(false);
                        Audio260930.this.startBlinker();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any valid state change, rows are redrawn so the adapter can show each
                // row's playing state.
                RecyclerView.Adapter adapter = Audio260930.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio260930.this.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int n = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);
                    Audio260930.this.seekBar.setProgress(n);
                    Audio260930.this.setCurrentTimeText(TimeFormatter.format(n));
                }
            } else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text is blanked while the
                // service is stopped and a real title is shown, so a stopped player does not show
                // stale now-playing text.
                if (text != null && text.length() != 0) {
                    if (Audio260930.this.audioService != null && Audio260930.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio260930.this.statusText != null
                            && !Audio260930.this.statusText.equals(Audio260930.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio260930.this.getString(R.string.no_track);
                }
                Audio260930.this.setTrackTitle(text);
            } else if (!"com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast puts its message on the title line; a missing message leaves
                // the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio260930.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs off the UI thread and reconciles each playlist entry known to the cache with what the
     * service is doing now. It returns whether anything was written, and onPostExecute redraws the
     * rows only for a true result from a task that was not cancelled.
     */
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        Audio260930 activity;

        @Override
        protected final Boolean doInBackground(Void ... arrvoid) {
            boolean changed;
            Playlist playlist = this.activity.playlist;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean autoDelete = AudioCacheSettings.isPersistentCacheEnabled();
                boolean autoDownload = AudioCacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingThis = playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so onStop's cancel(true) ends the
                    // pass early.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // The persistent flag is kept only when isPersistentCacheEnabled
                                // is true and the cached file exists. Example: setting on and file
                                // present keeps it; file missing, or setting off, writes false.
                                if (cacheItem.persistent && !(autoDelete && this.activity.isCachedFileAvailable(url))) {
                                    this.activity.audioCacheService.putBoolean(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED downloadable non-live items start
                                // downloading without autoplay. Otherwise an entry marked PLAYING
                                // or STREAMING that is not the service's current track of this
                                // list is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.audioCacheService.putType(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of our list gets STREAMING or PLAYING while the
                            // service plays, depending on isStreaming, or PAUSED while it is
                            // paused.
                            if (playingThis && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.putType(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.putType(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.putType(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the persistent-flag pass runs, using the
                    // same rule as above.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.audioCacheService.contains(url) && this.activity.audioCacheService.getItem(url).persistent && !(autoDelete && this.activity.isCachedFileAvailable(url))) {
                                this.activity.audioCacheService.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
