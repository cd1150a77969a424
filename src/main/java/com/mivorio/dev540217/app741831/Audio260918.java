/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar and per-track context menus for setting sounds, sharing, downloading and
 * track info. Playback goes through AudioService and cached files through AudioCacheService. Both
 * are bound in onStart and unbound in onStop, and three receivers registered there turn service
 * and playlist-manager broadcasts into UI updates. The playlist is either built directly from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio260918_PlaylistManager
 * through service intents whose results come back as broadcasts and are merged into the service's
 * playlist. Shuffle and repeat modes persist in SharedPreferences and are read back whenever a
 * mode is needed.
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

import com.mivorio.dev540217.app741831.AudioService.PlaybackState;
import com.mivorio.dev540217.app741831.Playlist.ShuffleMode;
import com.mivorio.dev540217.app741831.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and indicator buttons, and the
 * PlaylistAdapter calls back into it through onTrackPlay and onTrackContextMenu. Most UI state
 * lives in fields, so callers must treat audioService, audioCacheService and playlist as possibly
 * null at any time.
 */
public class Audio260918 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the preferences file that holds the shuffle and repeat modes as enum names.
     * savePlaybackState and setupAdapter use the activity's own getPreferences file instead, so
     * the scroll index and playback keys live in a different file from these two.
     */
    private static final String PREFS_NAME="com.mivorio.dev540217.app741831.AudioActivity";
    private static final String PREFS_PLAYLIST_MODE="PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE="REPEAT_MODE";
    /**
     * Sentinel meaning no colour was supplied, checked in applyToolbarColors and
     * onToolbarSwatchReady. As an int, -1 has the same bits as opaque white 0xFFFFFFFF, so that
     * exact colour cannot be passed through these methods as a real value.
     */
    private static final int INVALID_COLOR=-1;
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The wait
     * dialog's prepare step is where a metadata fetch starts, and the info dialog shows the
     * collected trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO=2;
    private static final int DIALOG_TRACK_INFO_WAIT=3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int PERMISSION_SETTINGS_PROMPT_REQUEST_CODE=50;
    /**
     * Request codes for the storage permission prompt. onRequestPermissionsResult maps each back
     * to a RingtoneManager type, and handleStoragePermission switches on the same three values
     * when the permission is already granted.
     */
    private static final int STORAGE_PERMISSION_FOR_RINGTONE=1;
    private static final int STORAGE_PERMISSION_FOR_NOTIFICATION=2;
    private static final int STORAGE_PERMISSION_FOR_ALARM=3;
    // Context menu groups
    private static final int SET_RINGTONE=1;
    private static final int SET_NOTIFICATION=2;
    private static final int SET_ALARM=3;
    private static final int SHARE=4;
    private static final int SHOW_TRACK_INFO=6;
    /**
     * Groups from here on are handled in onContextItemSelected. onTrackContextMenu adds only
     * SET_RINGTONE, SET_NOTIFICATION, SET_ALARM, SHARE and SHOW_TRACK_INFO. These values share
     * numbers with the STORAGE_PERMISSION_* codes, but the two sets are never compared with each
     * other.
     */
    private static final int BEGIN_DOWNLOAD=11;
    private static final int BEGIN_BG_DOWNLOAD=12;
    private static final int CANCEL_DOWNLOAD=13;
    private static final int CANCEL_PLAYBACK_PAUSE=16;
    private static final int CANCEL_PLAYBACK_STOP=17;
    private static final int RESET_AUTO_DOWNLOAD=18;
    private static final int SERVICE_DELETE_PINNED_ACTION=19;

    private static boolean firstLaunch=true;
    /**
     * Static, so one checker serves every instance of this activity. isParentReachable asks it
     * with the key material.
     */
    private static MivorioActivity.ParentChecker sharedActivityHelper = new MivorioActivity.ParentChecker();
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle. It is stored even when the title view is missing, saved as
     * StatusText, and compared with the no_track string to decide whether a stop or a new label
     * blanks the title.
     */
    private String statusText;
    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured only while the dialog shows
     * and is reapplied by a posted scrollTo in onPrepareDialog, so the scroll happens after the
     * description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text shown in DIALOG_TRACK_INFO. onPrepareDialog hides the heading, separator and text view
     * of any field that is null or empty, and every field round-trips through the saved instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null between the track-info menu action and the
     * end of the fetch, and it is parcelled into the saved state, so onCreate can tell that track
     * info was pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, kept so the wait dialog's cancel listener and onDestroy can
     * cancel it. Each completion path sets it back to null.
     */
    BackgroundTask trackInfoTask;
    /**
     * Last URL whose status fetch ended with ERROR_NOT_STATUS_PAGE or ERROR_UNREACHABLE.
     * hasNewHtml compares against it, so that URL is not fetched again. It is volatile, so a write
     * from the fetch listener is visible to other threads.
     */
    volatile String lastBadHtml;
    // Rotation persistent
    private boolean playlistExpandable;
    /**
     * When set, setupAdapter and onServiceConnected start track 0 once both a playlist and the
     * service exist, then clear it. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    // Various types and fields
    int listeningLanguageId=-1;
    /**
     * Pending permission request: the STORAGE_PERMISSION_* action and the playlist index it
     * applies to. Both are -1 when nothing is pending and are reset together on grant results, on
     * negative buttons, on cancels and when the settings page returns without permission.
     */
    private int pendingRequestCode=-1;
    private int pendingPermissionGroup=-1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. onCreate sets it only for an
     * expandable playlist, and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private PlayerType podcastPreferences=PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick mode changes replace the shown text instead of
     * queuing several toasts.
     */
    private Toast toast=null;
    /**
     * Control tints, starting as white with 0xDF alpha until applyToolbarColors sets theme
     * colours. primaryColor marks active indicators and buttons, and secondaryColor marks inactive
     * shuffle and repeat states.
     */
    private int primaryColor=0xDFFFFFFF;
    private int secondaryColor=0xDFFFFFFF;
    /**
     * True while DIALOG_TRACK_INFO is meant to be visible. Its OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    // Service binding
    private boolean serviceBinding=false;
    private boolean serviceStartRequested=false;
    /**
     * Taken from the binder's serviceReference on connect. It stays null before the connection and
     * is cleared in onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Cache state
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheStateTask cacheStateTask;
    // Playlist
    private Playlist playlist;
    private CacheStore cacheService;
    // Enabled menus
    private boolean ringtoneMenuEnabled=false;
    private boolean notificationMenuEnabled=false;
    private boolean alarmMenuEnabled=false;
    private boolean shareMenuEnabled=true;
    private boolean shareActionEnabled=true;
    // Seekbar & times
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped by blinkRunner on each run, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn=false;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to that
     * thread's Looper. Fetch callbacks post dialog changes through it.
     */
    private final Handler uiHandler=new Handler();
    /**
     * Rotation of the default display, read once in onCreate. It stays -1 if no display is
     * returned.
     */
    private int displayRotation =-1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio260918_activity_title);

        // The controls bar comes from a ViewStub. With the inflated id set to NO_ID, the inflated
        // root keeps whatever id the music_controls layout gives it. The stub is hidden only if
        // inflate returns null.
        final ViewStub infoStub= (ViewStub) findViewById(R.id.music_controls);
        if(infoStub!=null){
            infoStub.setLayoutResource(R.layout.music_controls);
            infoStub.setInflatedId(View.NO_ID);
            if(infoStub.inflate()==null){
                infoStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields and looked up only while still null.
        // updatePlayPauseButtons repeats the same lazy lookup, because the fields can be reached
        // before this point.
        if(playButton==null){
            playButton=(ImageButton)findViewById(R.id.play);
        }
        if(playButton!=null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton==null){
            pauseButton=(ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton!=null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton=(ImageButton)findViewById(R.id.prev);
        if(prevButton!=null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton=(ImageButton)findViewById(R.id.next);
        if(nextButton!=null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton=(ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton!=null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton=(ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton!=null)
        {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that changes to the adapter never alter the view's
        // own size, so item updates skip a relayout of the list itself.
        recyclerView=(RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Recreate state
        boolean trackInfoPending;
        // Restores the info dialog text, the title, the menu flags and the expandable flag.
        // trackInfoPending becomes true if a fetch was running or the dialog was open, and that
        // later picks the max age passed to loadPlaylist.
        if(savedInstanceState !=null){
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem!=null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText!=null){
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }else{
            trackInfoPending = false;
        }
        refreshPending=false;

        // When the manager is idle, the playlist source is decided now. When it is busy, a load or
        // expand is already in flight and its result will arrive through PlaylistManagerReceiver,
        // so only the flags and the spinner are set up here.
        if(!Audio260918_PlaylistManager.isLoadingOrExpanding(this)){
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio260918_track_types, R.array.Audio260918_track_files);
            if(playlistExpandable){
                needRefreshAction = true;
                // Passes 0 instead of 86400000 ms when track info was showing or pending before
                // recreation. The value goes to the manager as its MAX_AGE_MILLISECS extra.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);// 24 hours
            }else{
                // A non-expandable playlist is built synchronously from the four resource arrays
                // under a fixed key. It uses the persisted shuffle and repeat modes, and the
                // adapter is attached straight away, so no manager broadcast is involved.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.key = "Audio260918/playlist_741831_540217_260918";
                Playlist.Builder resourceExpander = expander.withResources(this, R.array.Audio260918_track_files, R.array.Audio260918_track_titles, R.array.Audio260918_track_descriptions, R.array.Audio260918_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupAdapter();
            }
        }else{
            // Only a fresh start recomputes these flags. After recreation the saved
            // PlaylistIsExpandable and NeedRefreshAction values are kept.
            if(savedInstanceState==null){
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio260918_track_types, R.array.Audio260918_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running, for example one started before a rotation, gets its
            // spinner back. If the menu does not exist yet, startRefreshAnimation only records the
            // request.
            if(Audio260918_PlaylistManager.isExpanding(this)){
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.show(this, layout);

        WindowManager wm= (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display=wm.getDefaultDisplay();
        if(display!=null){
            displayRotation =display.getRotation();
        }

        // The first colours come from the toolbar theme. onToolbarSwatchReady may call
        // applyToolbarColors again later with a concrete action colour.
        applyToolbarColors(INVALID_COLOR);
    }
    @Override
    protected boolean isParentReachable(){
        return sharedActivityHelper.isAllowed(this,"material");
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareActionEnabled set, the share item is pinned to the toolbar with its icon.
        // Otherwise it is removed from the menu.
        if(shareActionEnabled){
            MenuItem shareItem=menu.findItem(R.id.share);
            if(shareItem!=null){
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem!=null){
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
         }else{
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be looked up again each time the menu is built. A spinner recorded
        // earlier through startProgressWhenReady starts here. Without a refresh action the field
        // is nulled, so later startRefreshAnimation calls only record the request.
        if(needRefreshAction){
            refreshMenuItem=menu.findItem(R.id.refresh);
            if(startProgressWhenReady){
                startRefreshAnimation();
            }
        }else{
            refreshMenuItem=null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,menu,false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Checks the submenu entry that matches the persisted shuffle mode. Any mode other than
        // SEQUENTIAL checks the shuffle-on item.
        MenuItem shuffleMenu=menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu!=null){
            SubMenu shuffleSubmenu=shuffleMenu.getSubMenu();
            if(shuffleSubmenu!=null){
                ShuffleMode playlistMode=getPlaylistMode();
                MenuItem shuffleItem=shuffleSubmenu.findItem(playlistMode== ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleItem!=null){
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu=menu.findItem(R.id.repeat_mode);
        if(repeatMenu!=null){
            SubMenu repeatSubmenu=repeatMenu.getSubMenu();
            if(repeatSubmenu!=null){
                // Maps the persisted repeat mode to its radio item. The default branch falls back
                // to the off item for any value not listed.
                RepeatMode repeatMode=getRepeatMode();
                int menuId=R.id.repeat_mode_off;
                switch(repeatMode){
                    case OFF:{
                        menuId=R.id.repeat_mode_off;
                    }
                    break;
                    case ONE_TRACK:{
                        menuId=R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS:{
                        menuId=R.id.repeat_mode_all;
                    }
                    break;
                    default:{
                        menuId=R.id.repeat_mode_off;
                    }
                }
                MenuItem repeatItem=repeatSubmenu.findItem(menuId);
                if(repeatItem!=null){
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled=false;
        switch (item.getItemId()) {
            // Stop is sent as a service intent to the bound service's class, not as a direct call.
            // Without a bound service nothing is sent, but the item still counts as handled.
            case R.id.stop:{
                if(audioService!=null){
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled=true;
            }
            break;
            case R.id.goto_current_track:{
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled=true;
            }
            break;
            // Share text is chosen in order. If the service has a track, it is listening_to with
            // the title, skipped when the title is the no_track text, plus the URI when showUri
            // allows. Otherwise it is describeTrack of the playlist's current item, and if still
            // empty the generic listening_to text. Example: service title Song with showUri false
            // gives listening_to(Song).
            case R.id.share:{
                String msg="";
                if(audioService!=null && audioService.hasTrack()){
                    String title=audioService.getTrackTitle();
                    if(title!=null && title.length()>0 && !title.equals(getString(R.string.no_track))){
                        msg=getString(R.string.listening_to,title);
                    }

                    AudioItem currentItem=audioService.getCurrentItem();
                    if(currentItem!=null && currentItem.showUri()){
                        if(msg.length()>0){
                            msg+=" ";
                        }
                        msg+=currentItem.uri;
                    }
                }else if(playlist!=null && playlist.getCurrentIndex()!=-1){
                    msg=describeTrack(playlist.getCurrentItem());
                }

                if(msg.length()==0){
                    msg=getString(R.string.listening_to,ColorResolver.resolve(this,listeningLanguageId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(share);

                handled=true;
            }
            break;
            // The shuffle items leave handled false, so after the mode changes the item is also
            // passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:{
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off:{
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            }
            break;
            // The repeat items count as handled only when a playlist exists. Otherwise the mode is
            // left unchanged and super sees the item.
            case R.id.repeat_mode_off:{
                if(playlist!=null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled=true;
                }
            }
            break;
            case R.id.repeat_mode_single:{
                if(playlist!=null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled=true;
                }
            }
            break;
            case R.id.repeat_mode_all:{
                if(playlist!=null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled=true;
                }
            }
            break;
            // Saves the scroll position and playback state first, then gives the manager an empty
            // playlist to expand from the resource arrays and starts the spinner. The result
            // returns as PLAYLIST_EXPANDED.
            case R.id.refresh:{
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled=true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the STORAGE_PERMISSION_* action, and pendingPermissionGroup holds
        // the playlist index saved before the prompt. An empty grantResults, as when the request
        // is interrupted, counts as denied. The pending pair is cleared whatever the outcome,
        // including for codes passed to super.
        switch (requestCode) {
            case STORAGE_PERMISSION_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionGroup, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case STORAGE_PERMISSION_FOR_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionGroup, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case STORAGE_PERMISSION_FOR_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionGroup, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingRequestCode = -1;
        pendingPermissionGroup = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistIndex = -1;
        int itemId = item.getItemId();
        int groupId = item.getGroupId();
        boolean handled=true;
        // The item id carries the playlist index (see onTrackContextMenu), and the group id
        // selects the action. An id of -1 has no index and is passed to super.
        if(itemId != -1){
            playlistIndex = itemId;
            switch (groupId) {
                // Setting a sound needs two grants in order. First comes system write-settings,
                // which handleSettingsPermission obtains through the settings screen and
                // onActivityResult. Then comes external storage through handleStoragePermission,
                // which finally calls setAsSound.
                case SET_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(STORAGE_PERMISSION_FOR_RINGTONE, playlistIndex);
                        } else {
                            handleSettingsPermission(STORAGE_PERMISSION_FOR_RINGTONE, playlistIndex);
                        }
                    }
                }
                break;
                case SET_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(STORAGE_PERMISSION_FOR_NOTIFICATION, playlistIndex);
                        } else {
                            handleSettingsPermission(STORAGE_PERMISSION_FOR_NOTIFICATION, playlistIndex);
                        }
                    }
                }
                break;
                case SET_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(STORAGE_PERMISSION_FOR_ALARM, playlistIndex);
                        } else {
                            handleSettingsPermission(STORAGE_PERMISSION_FOR_ALARM, playlistIndex);
                        }
                    }
                }
                break;
                // Shares describeTrack of the chosen row. An item with neither title nor URI gives
                // an empty description, which is replaced by the generic listening_to text.
                case SHARE: {
                    if (shareMenuEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(playlistIndex);
                            if (item1 != null) {
                                String description = describeTrack(item1);
                                String msg = description.length() == 0
                                        ? getString(R.string.listening_to, ColorResolver.resolve(this, listeningLanguageId))
                                        : description;
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                }
                break;
                // Only stores the item and opens the wait dialog. The fetch itself starts in
                // onPrepareDialog for DIALOG_TRACK_INFO_WAIT, which runs when that dialog is
                // shown.
                case SHOW_TRACK_INFO:{
                    if(playlist!=null){
                        AudioItem item1=playlist.getItem(playlistIndex);
                        if(item1!=null){
                            item1.stream.isLive();
                            pendingTrackInfoItem=item1;
                            showDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                }
                break;
                // Only downloadable, non-live items are fetched. With the cache service bound the
                // call is direct; without it, a DOWNLOAD intent carrying the URI and AUTOPLAY true
                // starts the service. BEGIN_BG_DOWNLOAD below does the same with false in the
                // third argument and AUTOPLAY false.
                case BEGIN_DOWNLOAD:{
                    if(playlist!=null){
                        AudioItem item1=playlist.getItem(playlistIndex);
                        if(item1!=null && item1.isDownloadable() && !item1.stream.isLive()){
                            if(audioCacheService!=null){
                                audioCacheService.downloadFile(item1.uri,false,true);
                            }else{
                                Intent intent=new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
                case BEGIN_BG_DOWNLOAD:{
                    if(playlist!=null){
                        AudioItem item1=playlist.getItem(playlistIndex);
                        if(item1!=null && item1.isDownloadable()){
                            if(!item1.stream.isLive()){
                                if(audioCacheService!=null){
                                    audioCacheService.downloadFile(item1.uri,false,false);
                                }else{
                                    Intent intent=new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
                case CANCEL_DOWNLOAD:{
                    if(playlist!=null && audioCacheService!=null){
                        AudioItem item1=playlist.getItem(playlistIndex);
                        if(item1!=null){
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                break;
                // Both of these group values start playback of the selected index and touch the
                // analytics name and title getters.
                case 14:{
                    playTrack(playlistIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 15:{
                    playTrack(playlistIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                // Acts only when the service plays this playlist and the index is playable.
                // startIndex and autostart are reset before the pause or stop intent, so the
                // service does not start again by itself.
                case CANCEL_PLAYBACK_PAUSE:{
                    if(audioService!=null && playlist!=null){
                        boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(playlistIndex);
                        if(currentTrack){
                            audioService.startIndex=0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
                case CANCEL_PLAYBACK_STOP:{
                    if(audioService!=null && playlist!=null){
                        boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(playlistIndex);
                        if(currentTrack){
                            audioService.startIndex=0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
                // Writes 0 under the track's key in the cache service. For the track that is
                // currently playing it also seeks the player to 0. The list is redrawn when the
                // track was current or the cache service was bound, so the rows show the reset.
                case RESET_AUTO_DOWNLOAD:{
                    if(audioService!=null && playlist!=null){
                        boolean autoCacheStateChanged;
                        boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(playlistIndex);

                        if(currentTrack){
                            // Rewind the current track
                            audioService.startIndex=0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(audioCacheService!=null){
                                audioCacheService.putInt(playlist.getKey(playlistIndex),0);
                            }
                            autoCacheStateChanged=true;
                        }else if(audioCacheService!=null){
                            audioCacheService.putInt(playlist.getKey(playlistIndex),0);
                            autoCacheStateChanged=true;
                        }else{
                            autoCacheStateChanged=false;
                        }
                        if(autoCacheStateChanged){
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter!=null){
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached file for the row's URI, either directly or through a DELETE
                // intent to AudioCacheService when it is not bound.
                case SERVICE_DELETE_PINNED_ACTION:{
                    if(playlist!=null){
                        AudioItem currentItem=playlist.getItem(playlistIndex);
                        if(currentItem!=null)
                        {
                            if(audioCacheService!=null){
                                audioCacheService.deleteCachedFile(currentItem.uri);
                            }else{
                                Intent intent=new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            default:{
                    handled=false;
                }
                break;
            }
        }else{
            handled=false;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Builds title (artist, album, year) from whichever parts are non-empty and then may append
     * the URI. With no title, the URI alone is used, without the showUri check. Example: title A,
     * empty artist, album B, year 1999 gives A (B, 1999). An item that has neither title nor URI,
     * or a null item, returns an empty string.
     */
    private String describeTrack(AudioItem item){
        String track = "";
        if(item!=null){
            String title = item.title;
            if(title!=null && title.length()>0){
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist!=null && artist.length()>0;
                boolean hasAlbum = album!=null && album.length()>0;
                boolean hasYear = year!=null && year.length()>0;
                if(hasArtist || hasAlbum || hasYear){
                    title += " (";
                    if(hasArtist){
                        title += artist;
                        if(hasAlbum){
                            title += ", "+album;
                        }
                        if(hasYear){
                            title += ", "+year;
                        }
                    }else if(hasAlbum){
                        title += album;
                        if(hasYear){
                            title += ", "+year;
                        }
                    }else if(hasYear){
                        title += year;
                    }
                    title += ")";
                }
                if(item.showUri()){
                    if(title.length()>0){
                        title+=" ";
                    }
                    title+=item.uri;
                }
            }else{
                String url = item.uri;
                if(url!=null && url.length()>0){
                    title = item.uri;
                }else{
                    title = "";
                }
            }

            track = title;
        }
        // Non-empty text is wrapped in the listening_to format.
        return track.length() > 0 ? getString(R.string.listening_to, track) : "";
    }

    /**
     * Stores the action and index before asking, because a grant arrives later in
     * onRequestPermissionsResult. If storage is already granted, the sound is applied now and the
     * pending pair cleared. If not, a rationale dialog is shown when the platform wants one, and
     * otherwise the permission is requested directly with the action as request code.
     */
    private void handleStoragePermission(int action, int playlistIndex) {
        pendingRequestCode = action;
        pendingPermissionGroup = playlistIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // Uses pendingRequestCode, not the action argument, as the request
                                // code. A second request made before this button is pressed
                                // therefore decides which sound type the grant applies to.
                                ActivityCompat.requestPermissions(
                                        Audio260918.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                            }
                            break;
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionGroup = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionGroup = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            switch (action) {
                case STORAGE_PERMISSION_FOR_RINGTONE: {
                    setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case STORAGE_PERMISSION_FOR_NOTIFICATION: {
                    setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case STORAGE_PERMISSION_FOR_ALARM: {
                    setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            pendingRequestCode = -1;
            pendingPermissionGroup = -1;
        }
    }

    /**
     * True only when the service's playlist matches this activity's. Buttons, the seek bar and
     * service broadcasts check it, so events from a different playlist do not change this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService!=null && playlist!=null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23, write-settings access is granted at install time, so the result is true. From
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite=true;
        if(Build.VERSION.SDK_INT>=23){
            canWrite=Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The cache service maps a URL to a local path through getString, and that file must exist on
     * disk. No bound cache service or a null or empty URL gives false.
     */
    private boolean isCachedFilePresent(String url) {
        return audioCacheService!=null && url!=null && url.length()>0 && new File(audioCacheService.getString(url)).exists();
    }

    private static String formatSeekTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when playing is true and the
     * service plays this playlist. Example: playing true while the service holds another playlist
     * leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean isPlaying=playing && isPlayingCurrentPlaylist();
        if(playButton==null){
            playButton=(ImageButton)findViewById(R.id.play);
        }
        if(playButton!=null){
            if(isPlaying){
                playButton.setVisibility(View.GONE);
            }else{
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton==null){
            pauseButton=(ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton!=null){
            if(isPlaying){
                pauseButton.setVisibility(View.VISIBLE);
            }else{
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * SHUFFLE keeps the current drawable and only tints it with primaryColor. SEQUENTIAL and any
     * other value reset the shuffle icon and use secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button=(ImageButton)findViewById(R.id.indicator_shuffle);
        if(button!=null){
            switch(mode){
                case SEQUENTIAL:{
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SHUFFLE:{
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default:{
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and
     * differ only in tint. In ALL_TRACKS the second setColorFilter replaces the first, so
     * primaryColor is what shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode){
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if(view!=null){
            switch(mode){
                case OFF:{
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK:{
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ALL_TRACKS:{
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeHelper.resolveColor(this,R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default:{
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist. The service list is not
     * shuffled again when isSameAs reports it as this playlist, which was already shuffled above.
     * Then the indicator is updated, the enum name is persisted with a synchronous commit, and an
     * optional toast is shown.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage){
        if(playlist!=null){
            playlist.shuffleMode=mode;
            if(mode==ShuffleMode.SHUFFLE){
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist=audioService!=null ? audioService.getPlaylist() : null;
        if(audioPlaylist!=null){
            audioPlaylist.shuffleMode=mode;
            if(mode==ShuffleMode.SHUFFLE){
                if(playlist==null || !audioPlaylist.isSameAs(playlist)){
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if(prefs!=null){
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null){
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if(toastMessage!=null && toastMessage.length()>0){
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and on the playlist, updates the indicator, and persists the
     * enum name that getRepeatMode reads back. A null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage){
        if(audioService!=null){
            audioService.setRepeatMode(mode);
        }
        if(playlist!=null){
            playlist.repeatMode=mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if(prefs!=null){
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null){
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if(toastMessage!=null && toastMessage.length()>0){
            showToast(toastMessage);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, which setupAdapter
     * later scrolls back to. With a playlist it also stores the playback state name and the
     * current index.
     */
    private void savePlaybackState(){
        if(layoutManager!=null){
            int listIndex=layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex==-1){
                listIndex=0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs!=null){
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor!=null){
                    editor.putInt("listIndex",listIndex);
                    if(playlist!=null){
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the persisted name and defaults to OFF. Enum valueOf throws IllegalArgumentException
     * for a stored name that matches no constant. The playlist, service and OFF fallbacks apply
     * only when the preferences object is null.
     */
    private RepeatMode getRepeatMode(){
        RepeatMode repeatMode=null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if(prefs!=null){
            repeatMode = RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if(repeatMode==null){
            if(playlist!=null){
                repeatMode = playlist.repeatMode;
            }else if(audioService!=null){
                repeatMode = audioService.getRepeatMode();
            }else{
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode: the persisted name wins, with SEQUENTIAL when none is stored,
     * and the other fallbacks are used only without a preferences object.
     */
    private ShuffleMode getPlaylistMode(){
        ShuffleMode playlistMode=null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if(prefs!=null){
            playlistMode = ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if(playlistMode==null){
            if(playlist!=null){
                playlistMode = playlist.shuffleMode;
            }else if(audioService!=null){
                playlistMode = audioService.getShuffleMode();
            }else{
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Starts the manager with a LOAD intent naming the JSON file and the max age. The outcome
     * returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds){
        Intent load=new Intent("com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.action.LOAD",null,this, Audio260918_PlaylistManager.class);
        load.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME","Audio260918_playlist.json");
        load.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMilliseconds);
        startService(load);
    }

    /**
     * The first call creates the adapter with this activity as click and context-menu listener,
     * together with the current cache service. Later calls only swap in the playlist. It then
     * scrolls to the row saved by savePlaybackState, defaulting to 0.
     */
    private void setupAdapter(){
        if(recyclerView!=null){
            if(recyclerView.getAdapter()==null){
                PlaylistAdapter adapter = new PlaylistAdapter(this,this,this,playlist, R.layout.audio_list_row_audio260918);
                adapter.setCache(audioCacheService);
                recyclerView.setAdapter(adapter);
            }else{
                PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
                if(adapter!=null){
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs=getPreferences(MODE_PRIVATE);
            if(prefs!=null){
                final int lastListIndex=prefs.getInt("listIndex",0);
                if(layoutManager!=null){
                    layoutManager.scrollToPosition(lastListIndex);
                }
            }
            // Track 0 starts when the service is stopped, or when it is paused on another
            // playlist. A service paused on this playlist, or one that is playing, is left alone.
            if(refreshPending && playlist!=null && audioService!=null){
                boolean currentTrack=playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped()){
                    playTrack(0);
                }else if(audioService.isPaused()){
                    if(!currentTrack){
                        playTrack(0);
                    }
                }
                refreshPending=false;
            }
        }
    }

    /**
     * The empty builder playlist reaches the manager through a static setter, not through the
     * intent, so only resource ids, the file name and SAVE_AFTER_EXPANDING set to true travel as
     * extras. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist(){
        Intent expand=new Intent("com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.action.EXPAND",null,getApplicationContext(), Audio260918_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.key = "Audio260918/playlist_741831_540217_260918";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio260918_PlaylistManager.setPlaylist(expander.build());
        expand.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260918_track_files);
        expand.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260918_track_titles);
        expand.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260918_track_descriptions);
        expand.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260918_track_types);
        expand.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260918_playlist.json");
        expand.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
        startService(expand);

        startRefreshAnimation();
    }

    /**
     * Uses the same static handoff as expandPlaylist: the playlist must be set on the manager
     * class before the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent save=new Intent("com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.action.SAVE",null,this, Audio260918_PlaylistManager.class);
        save.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME","Audio260918_playlist.json");
        Audio260918_PlaylistManager.setPlaylist(playlist);
        startService(save);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track where possible
    private void mergeWithServicePlaylist(Playlist newList){
        // Playlist.prepare runs whenever the service has a playlist. The receivers assign playlist
        // to newList before calling, so the isEqualTo check compares the service list with the new
        // list. If they differ and do not match, the method returns and the service keeps its own
        // list. Otherwise the index and playback state carry over and newList replaces the
        // service's list.
        if(audioService!=null && newList!=null){
            Playlist servicePlaylist=audioService.getPlaylist();
            if(servicePlaylist!=null){
                Playlist.prepare();
                if(!servicePlaylist.isEqualTo(playlist)){
                    if(!servicePlaylist.matches(newList)){
                        return;
                    }
                    int index;
                    // The playing item is looked up in newList, first as the same item and then by
                    // URL. When nothing matches, the index
                    // becomes -1 and newList keeps its own current index.
                    AudioItem currentItem=audioService.getCurrentItem();
                    if(currentItem!=null){
                        index=newList.indexOf(currentItem);
                        if(index==-1){
                            index=newList.indexOfUri(currentItem.uri);
                        }
                    }else{
                        index=-1;
                    }
                    if(newList.isValidIndex(index)){
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playbackState=audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex=0;
        }
    }

    /**
     * Swaps the refresh item's view for the refresh_progress layout. Without a menu item yet, it
     * only records the request for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation(){
        if(refreshMenuItem!=null){
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady=false;
        }else{
            startProgressWhenReady=true;
        }
    }

    /**
     * Restores the plain refresh icon when the item exists and clears any recorded request either
     * way.
     */
    private void stopRefreshAnimation(){
        if(refreshMenuItem!=null){
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady=false;
    }

    /**
     * Views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so they are
     * found again after a restart.
     */
    private void setCurrentTimeText(String currentTime){
        if(currentTimeView==null){
            currentTimeView=(TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView!=null){
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime){
        if(totalTimeView==null){
            totalTimeView=(TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView!=null){
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated even if the title view is missing, so the text is still saved and
     * restored across recreation.
     */
    private void setTrackTitle(String title){
        statusText=title;
        if(trackTitleView==null){
            trackTitleView=(TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView!=null){
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the seek bar on every call, because onStop nulls it. The bar is enabled only while
     * the service plays this playlist, with its max set to the duration. A position of -1 shows
     * 0:00. While playing, progressRunner is posted to tick after one second. A new change
     * listener is installed on each call, and user drags seek the service.
     */
    private void updateSeekBar() {
        seekBar=(SeekBar)findViewById(R.id.seekbar);
        if(seekBar!=null){
            if(audioService!=null && isPlayingCurrentPlaylist()){
                seekBar.setEnabled(true);
                if(audioService.hasTrack()){
                    int duration=audioService.getDuration();
                    seekBar.setMax(duration);
                    // playTrack and onStop null trackTitleView, so the title is fetched again from
                    // the service after a track starts or the activity restarts.
                    if(trackTitleView==null){
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekPosition=audioService.getPosition();
                    if(seekPosition!=-1){
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatSeekTime(seekPosition));
                    }else{
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // The duration is read again for the label. A value of -1 shows 0:00 instead
                    // of a formatted time.
                    duration=audioService.getDuration();
                    if(duration!=-1){
                        setTotalTimeText(formatSeekTime(duration));
                    }else{
                        setTotalTimeText("0:00");
                    }

                    if(audioService.isPlaying()){
                        seekBar.postDelayed(progressRunner,1000L);
                    }
                }else{
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService!=null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatSeekTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }else{
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Passed to BlinkController, which is started when playback pauses and stopped on other states
     * and in onStop. Each run flips the current-time view using blinkOn, and nothing happens while
     * the view has not been looked up yet.
     */
    private BlinkController blinkRunner=new BlinkController(new Runnable(){
        @Override
        public void run() {
            if(currentTimeView!=null){
                if(blinkOn){
                    currentTimeView.setVisibility(View.VISIBLE);
                }else{
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn=!blinkOn;
            }
        }
    });

    /**
     * Reads the position each time it runs and posts itself again after 1000 ms only while the
     * service is playing, so ticking ends after a pause or stop. A position of -1 is written to
     * the bar as it is, with 0:00 shown as text.
     */
    private Runnable progressRunner=new Runnable(){
        @Override
        public void run() {
            if(audioService!=null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if(seekPosition!=-1){
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatSeekTime(seekPosition));
                    }else{
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()){
                        seekBar.postDelayed(progressRunner,1000L);
                    }
                }
            }
        }
    };

    /**
     * Moves the playlist's cursor first, then reads the row through the adapter. Nothing is sent
     * unless both the adapter item and the service exist. The service gets this playlist,
     * startIndex 0 and autostart off before the PLAY intent carrying the index. If it is not
     * connected yet it is also bound, otherwise the seek bar refreshes.
     */
    private void playTrack(int playlistIndex) {
        if(playlist!=null){
            playlist.setCurrentIndex(playlistIndex);
        }

        PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item=adapter!=null ? (AudioItem)adapter.getItem(playlistIndex) : null;
        final boolean hasItem = item!=null;
        final boolean hasService = audioService!=null;
        if(hasItem){
            if(hasService){
                audioService.setPlaylist(playlist);
                audioService.startIndex=0;
                audioService.setAutoStart(false);
                Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX",playlistIndex);
                startService(intent);
                trackTitleView=null;
                if(!serviceBinding){
                    serviceStartRequested=true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }else{
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName="";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:{
                soundTypeName=getString(R.string.ringtone);
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION:{
                soundTypeName=getString(R.string.notification_sound);
            }
            break;
            case RingtoneManager.TYPE_ALARM:{
                soundTypeName=getString(R.string.alarm_sound);
            }
            break;
            default:{
                throw new IllegalArgumentException("Invalid type: "+soundType);
            }
        }
        return soundTypeName;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, a non-live item,
     * and a telephony radio for ringtones only. Each failed check shows its own toast. On success
     * the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setAsSound(int playlistIndex,int soundType) {
        boolean externalStorageReady=false;
        String externalStorageState=Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(externalStorageState)){
            externalStorageReady=true;
        }
        if(externalStorageReady){
            if(playlist!=null){
                AudioItem item=null;
                if(playlist.isValidIndex(playlistIndex)){
                    item=playlist.getItem(playlistIndex);
                }
                if(item!=null){
                    if(item.stream.isLive()){
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }else if((soundType!=RingtoneManager.TYPE_RINGTONE || hasTelephony())){
                        Intent serviceIntent=new Intent(this,SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM",item);
                        serviceIntent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE",soundType);
                        startService(serviceIntent);
                    }else{
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Defaults to true when no TelephonyManager is returned. Only PHONE_TYPE_NONE counts as having
     * no telephony.
     */
    private boolean hasTelephony() {
        boolean deviceHasTelephony=true;
        TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm!=null){
            if(tm.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE){
                deviceHasTelephony=false;
            }
        }
        return deviceHasTelephony;
    }

    @Override
    public void onTrackPlay(int position) {
        if(position>=0){
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if(playlist!=null && playlist.isValidIndex(position)){
            AudioItem item=playlist.getItem(position);
            if(item!=null){
                menu.setHeaderTitle(item.title);
                menu.add(SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }else{
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled && hasTelephony()){
                menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled){
                menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled){
                menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled){
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns audio_event. Callers here discard the value.
     */
    static private String getEventName(){
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260918_activity_title);
    }

    @Override
    public void onClick(View v) {
        if(v!=null){
            int id=v.getId();
            if(id==R.id.play){
                if(audioService!=null){
                    audioService.setPlaylist(playlist);
                    audioService.startIndex=0;
                    Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX",playlist!=null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE",0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }else if(id==R.id.pause){
                if(audioService!=null){
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }else if(id==R.id.stop){
                if(audioService!=null){
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }else if(id==R.id.prev){
                if(isPlayingCurrentPlaylist()){
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }else if(playlist!=null){
                    playlist.previous();
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if(adapter!=null){
                        adapter.notifyDataSetChanged();
                    }
                }else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }else if(id==R.id.next){
                if(isPlayingCurrentPlaylist()){
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }else if(playlist!=null){
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if(adapter!=null){
                        adapter.notifyDataSetChanged();
                    }
                }else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }else if(id==R.id.indicator_shuffle){
                // Shuffle toggles between its two modes with a toast. Repeat cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF, so three taps return to the start.
                ShuffleMode playlistMode=getPlaylistMode();
                if(playlistMode==ShuffleMode.SEQUENTIAL){
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
                }else{
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
                }
            }else if(id==R.id.indicator_repeat){
                RepeatMode repeatMode=getRepeatMode();
                switch(repeatMode){
                    case OFF:{
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK:{
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS:{
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast is created once and its text
     * replaced, so a new message supersedes one already showing.
     */
    private void showToast(String message){
        if(message!=null && message.length()>0) {
            if(toast==null){
                toast= Toast.makeText(this,"",Toast.LENGTH_SHORT);
            }
            if(toast!=null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The primary colour is actionColor, or with INVALID_COLOR the toolbar theme's control colour,
     * left unchanged when no toolbar theme is set. The secondary colour is the theme's indicator
     * colour for that primary, or the primary itself. Transport buttons and times take primary,
     * and shuffle and repeat take secondary until their indicators are tinted again.
     */
    private void applyToolbarColors(int actionColor) {
        if(actionColor==INVALID_COLOR){
            final int themeId=ThemeHelper.getThemeResId(this,R.attr.toolbar_theme);
            if(themeId!=0){
                primaryColor=ThemeHelper.getControlColor(ThemeHelper.createThemedContext(this, themeId));
            }
        }else{
            primaryColor=actionColor;
        }
        secondaryColor=primaryColor;
        final int themeId=ThemeHelper.getThemeResId(this,R.attr.toolbar_theme);
        if(themeId!=0){
            secondaryColor=ThemeHelper.getIndicatorColor(ThemeHelper.createThemedContext(this, themeId),primaryColor);
        }

        ImageView playImage=(ImageView)findViewById(R.id.play);
        if(playImage!=null){
            playImage.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage=(ImageView)findViewById(R.id.pause);
        if(pauseImage!=null){
            pauseImage.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
        }
        TextView titleText=(TextView)findViewById(R.id.track_title);
        if(titleText!=null){
            titleText.setTextColor(primaryColor);
        }
        TextView currentText=(TextView)findViewById(R.id.time_current);
        if(currentText!=null){
            currentText.setTextColor(primaryColor);
        }

        ImageView prevImage=(ImageView)findViewById(R.id.prev);
        if(prevImage!=null){
            prevImage.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage=(ImageView)findViewById(R.id.next);
        if(nextImage!=null){
            nextImage.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage=(ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleImage!=null){
            shuffleImage.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage=(ImageView)findViewById(R.id.indicator_repeat);
        if(repeatImage!=null){
            repeatImage.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
        }
        TextView totalText=(TextView)findViewById(R.id.time_total);
        if(totalText!=null){
            totalText.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor,int actionColor){
        if(swatchColor!=INVALID_COLOR){
            toolbarSwatchColor=swatchColor;
            LinearLayout controlContainer=(LinearLayout)findViewById(R.id.music_controls);
            if(controlContainer!=null){
                controlContainer.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(actionColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id){
            case DIALOG_TRACK_INFO:{
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo=false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo=false;
                            }
                        })
                        .create()
                ;
            }
            break;
            case DIALOG_TRACK_INFO_WAIT:{
                ProgressDialog progressDialog=new ProgressDialog(this);
                dialog=progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running fetch, clears the pending item and removes the
                // dialog. When no task is stored, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask!=null){
                            trackInfoTask.cancel(true);
                            trackInfoTask=null;
                            pendingTrackInfoItem=null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
            }
            break;
            default:{
                dialog=super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * The same listener serves OK and Cancel. It tells them apart through the which argument, as
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String question,DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener onCancelListener){
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    /**
     * True for a non-null URL that differs from the last URL whose status fetch failed with one of
     * the remembered codes.
     */
    private boolean hasNewHtml(String html){
        return html!=null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the action and index, explains the request, then opens the system write-settings page
     * for this package with startActivityForResult. onActivityResult resumes with the stored pair
     * if the permission was granted.
     */
    private void handleSettingsPermission(int action, int playlistIndex){
        pendingRequestCode = action;
        pendingPermissionGroup = playlistIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch( which ) {
                    case Dialog.BUTTON_POSITIVE: {
                        // Open the system page that grants write settings access
                        Intent permissionIntent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev540217.app741831"));
                        startActivityForResult(permissionIntent,PERMISSION_SETTINGS_PROMPT_REQUEST_CODE);
                    }
                    break;
                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode=-1;
                        pendingPermissionGroup=-1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode=-1;
                pendingPermissionGroup=-1;
            }
        });
    }

    /**
     * Reconciles cache entries with the playlist off the UI thread. It unpins persistent entries
     * unless persistent caching is on and the file exists, and queues downloads for QUEUED entries
     * when auto-download is on. It also demotes PLAYING or STREAMING entries that are not current
     * to STOPPED and writes the current track's live state. The loops stop early once cancelled.
     */
    final class CacheStateTask extends AsyncTask {
        Audio260918 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged=false;
            final Playlist playlist=activity.playlist;
            if(playlist!=null && activity.audioCacheService!=null){
                final boolean keepCachePref = AudioCacheSettings.isPersistentCacheEnabled();
                final boolean autoCachePref = AudioCacheSettings.isAutoDownloadEnabled();
                if(activity.audioService!=null){
                    boolean playingPlaylist = playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, playingPlaylist is false. Every PLAYING
                    // or STREAMING entry is then demoted and no live state is written, whatever
                    // isSameTrack returns for the empty item.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize=playlist.size();
                    // Unpin missing files and fix queued or playing states
                    for(int ii=0; ii<playlistSize && !isCancelled(); ii++){
                        AudioItem item = playlist.getItem(ii);
                        if(item!=null){
                            String url = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if(activity.audioCacheService.contains(url)){
                                CacheItem cacheItem=activity.audioCacheService.getItem(url);
                                // An entry stays pinned only when persistent caching is on and its
                                // file exists. Example: caching on but the file deleted unpins the
                                // entry.
                                if(cacheItem.persistent && !(keepCachePref && activity.isCachedFilePresent(url))){
                                    activity.audioCacheService.putBoolean(url,false);
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState uiState=cacheItem.state;
                                // The else-if means a QUEUED entry is never demoted, even when
                                // auto-download is off.
                                if(autoCachePref && uiState==CacheItem.CacheState.QUEUED){
                                    if(item.isDownloadable() && !item.stream.isLive()){
                                        activity.audioCacheService.downloadFile(item.uri,false,false);
                                    }
                                }else if((uiState==CacheItem.CacheState.PLAYING || uiState==CacheItem.CacheState.STREAMING) && (!playingPlaylist || !currentTrack)){
                                    activity.audioCacheService.putType(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // Playing while streaming writes STREAMING, playing from a file writes
                            // PLAYING, and paused writes PAUSED. A stopped current track keeps the
                            // state it already has.
                            if(playingPlaylist && currentTrack){
                                if(activity.audioService.isPlaying()){
                                    if(activity.audioService.isStreaming()){
                                        activity.audioCacheService.putType(url, CacheItem.CacheState.STREAMING);
                                        playlistChanged=true;
                                    }else{
                                        activity.audioCacheService.putType(url, CacheItem.CacheState.PLAYING);
                                        playlistChanged=true;
                                    }
                                }else if(activity.audioService.isPaused()){
                                    activity.audioCacheService.putType(url, CacheItem.CacheState.PAUSED);
                                    playlistChanged=true;
                                }
                            }
                        }
                    }
                }else{
                    int playlistSize=playlist.size();
                    // Unpin missing files when no audio service is bound
                    for(int ii=0; ii<playlistSize && !isCancelled(); ii++){
                        AudioItem item = playlist.getItem(ii);
                        if(item!=null){
                            String url = item.uri;
                            if(activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).persistent
                                    && !(keepCachePref && activity.isCachedFilePresent(url))){
                                activity.audioCacheService.putBoolean(url,false);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(playlistChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. A cancelled task or an unchanged
            // playlist does not redraw the list.
            Boolean changed = (Boolean) result;
            if(!isCancelled() && changed.booleanValue()){
                if(activity.recyclerView!=null){
                    RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
                    if(adapter!=null){
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Clears the task and pending item at once, then on the UI handler swaps the wait dialog for
     * the info dialog. A non-empty result adds its description under the title after a blank line,
     * plus a five-line status block. Otherwise only the title and the item description are shown.
     * Artist, album and year are set blank here.
     */
    private void showTrackInfo(AudioItem selected, TrackInfo2 result) {
        trackInfoTask=null;
        pendingTrackInfoItem=null;
        if(uiHandler!=null){
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    // Compared by reference with TrackInfo2.empty(), so only that exact instance
                    // counts as no result.
                    if(result!=null && result!=TrackInfo2.empty()){
                        String newline=System.getProperty("line.separator");
                        if(result.getDescription().length()>0){
                            trackInfoTitle=selected.title+newline+newline+result.getDescription();
                        }else{
                            trackInfoTitle=selected.title;
                        }
                        // A non-zero online value picks the online label. Listener counts, peak,
                        // maximum and bitrate each take a formatted line joined by the platform
                        // line separator.
                        trackInfoShoutcast=(result.online!=0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))+newline+
                                getString(R.string.metadata_current_listeners,Integer.valueOf(result.currentListeners),Integer.valueOf(result.uniqueListeners))+newline+
                                getString(R.string.metadata_peak_listeners,Integer.valueOf(result.peakListeners))+newline+
                                getString(R.string.metadata_max_listeners,Integer.valueOf(result.maxListeners))+newline+
                                getString(R.string.metadata_bitrate,Integer.valueOf(result.bitrate))
                        ;
                    }else{
                        trackInfoTitle=selected.title;
                        trackInfoShoutcast="";
                    }
                    trackInfoArtist="";
                    trackInfoAlbum="";
                    trackInfoYear="";
                    trackInfoDescription=selected.description;
                    trackInfoScrollY=0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(selected.uri);
                }
            });
        }
    }

    /**
     * Takes the service from the binder's reference, refreshes the seek bar and starts blinking if
     * paused. An empty service playlist is replaced by this one. A matching one replaces this one,
     * so both share a single object, and the adapter is pointed at it. The indicators are then
     * redrawn from the persisted modes.
     */
    private ServiceConnection playerConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService=(AudioService)((ServiceBinder) binder).serviceReference.get();
            serviceBinding=true;
            updateSeekBar();
            if(audioService.getPlaybackState() == PlaybackState.Paused) {
                if(blinkRunner!=null) {
                    blinkRunner.start();
                }
            }

            if(playlist!=null && audioService!=null){
                Playlist audioPlaylist=audioService.getPlaylist();
                if(audioPlaylist==null || audioPlaylist.size()==0){
                    audioService.setPlaylist(playlist);
                    audioService.startIndex=0;
                    audioService.setAutoStart(false);
                }else if(playlist.matches(audioPlaylist)){
                    playlist=audioPlaylist;
                    audioService.startIndex=0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter!=null){
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                if(refreshPending){
                    playTrack(0);
                    refreshPending=false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBinding=false;
        }
    };

    /**
     * Gives the bound cache service its data file name and hands the service to the adapter, then
     * starts a CacheStateTask to reconcile entry states. onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.queueFile("Audio260918_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio260918.this;
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
            audioCacheService = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and playback state on each pause, so setupAdapter can restore
        // the row even if the process is later killed.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackInfoItem!=null){
            outState.putParcelable("GettingTrackInfo",pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html",lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        if(showingTrackInfo && trackInfoView!=null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if(scroll!=null){
                trackInfoScrollY=scroll.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id==DIALOG_TRACK_INFO){
            if(showingTrackInfo){
                if(trackInfoView!=null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text is laid
                            // out. Scrolling earlier would be clamped to the old content height.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }else if(id==DIALOG_TRACK_INFO_WAIT){
            AudioItem selected=pendingTrackInfoItem;
            if(selected!=null){
                // Live streams fetch status-page info only for a URL not remembered as failing. A
                // remembered URL shows the dialog with just the title and description.
                if(selected.stream.isLive()){
                    if(hasNewHtml(selected.uri)){
                        // Retrieve stream info
                        pendingTrackInfoItem=selected;
                        MetadataFetchTask.ErrorListener listener=new MetadataFetchTask.ErrorListener() {
                            @Override
                            public void onMetadata(TrackInfo2 result) {
                                showTrackInfo(selected, result);
                            }

                            // Codes -3 and -1 are remembered as TrackLoadListener does. Every error
                            // ends the fetch: TrackInfoErrorRunnable closes dialog 3 and says so.
                            @Override
                            public void onError(String text, int code) {
                                if(code==MetadataFetchTask.ERROR_NOT_STATUS_PAGE
                                        || code==MetadataFetchTask.ERROR_UNREACHABLE){
                                    lastBadHtml=text;
                                }
                                trackInfoTask=null;
                                pendingTrackInfoItem=null;
                                runOnUiThread(new TrackInfoErrorRunnable(Audio260918.this));
                            }
                        };
                        // Stored in trackInfoTask so the wait dialog's cancel and onDestroy can
                        // stop it.
                        ShoutcastInfoTask downloadTask=new ShoutcastInfoTask(listener);
                        trackInfoTask=downloadTask;
                        downloadTask.execute(new String[]{selected.uri});
                    }else{
                        // Display the info we have
                        showTrackInfo(selected,TrackInfo2.empty());
                    }
                }else{
                    // Read ID3 metadata
                    pendingTrackInfoItem=selected;
                    // Asset tracks open through AssetManager.openFd, prefixed with the playlist
                    // folder when it is non-empty. Example: folder audio and uri a.mp3 gives
                    // audio/a.mp3. When openFd throws, for instance for a missing or compressed
                    // asset, the basic info dialog is shown instead.
                    if(selected.isAsset()){
                        MetadataLoader assetTask=new MetadataLoader(new TrackInfoFetchListener(this, selected));
                        trackInfoTask=assetTask;
                        try{
                            String assetFileName=selected.uri;
                            String folder=playlist!=null ? playlist.folder : null;
                            if(folder!=null && !"".equals(folder)){
                                assetFileName=folder+"/"+assetFileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        }catch(IOException e){
                            e.printStackTrace();
                            trackInfoTask=null;
                            pendingTrackInfoItem=null;

                            if(uiHandler!=null) {
                                uiHandler.post(new Runnable(){
                                    @Override
                                    public void run() {
                                        pendingTrackInfoItem=null;
                                        trackInfoTitle=selected.title;
                                        trackInfoArtist="";
                                        trackInfoAlbum="";
                                        trackInfoYear="";
                                        trackInfoShoutcast="";
                                        trackInfoDescription=selected.description;
                                        trackInfoScrollY=0;
                                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                                        showingTrackInfo=true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }else{
                        // Tracks that are neither live nor assets are read remotely through the
                        // same kind of listener.
                        RemoteTrackInfoTask remoteTask=new RemoteTrackInfoTask(new TrackInfoFetchListener(this, selected));
                        // Stored in trackInfoTask for the same cancel paths as the other fetches.
                        trackInfoTask=remoteTask;
                        remoteTask.execute(new String[]{selected.uri});
                    }
                }
            }else{
                // With no item, every field is blanked and the info dialog shown. showingTrackInfo
                // is not set here, so onPrepareDialog fills the view only if it was already true.
                if(uiHandler!=null){
                    uiHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            pendingTrackInfoItem=null;
                            trackInfoTitle="";
                            trackInfoArtist="";
                            trackInfoAlbum="";
                            trackInfoYear="";
                            trackInfoShoutcast="";
                            trackInfoDescription="";

                            // Dismiss waiting for metadata
                            removeDialog(DIALOG_TRACK_INFO_WAIT);

                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable){
            AdManager.resume();
            PlaylistStatus playlistStatus=Audio260918_PlaylistManager.readStatus(this);
            if(playlistStatus==PlaylistStatus.EXPANDED){
                expandPlaylist();
            }else if(playlistStatus==PlaylistStatus.SAVED){
                loadPlaylist(86400000L);// 24 hours
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(blinkRunner!=null && currentTimeView!=null){
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if(playlistExpandable && !Audio260918_PlaylistManager.isSavingOrExpanding(this)){
            savePlaylist();
        }
        if(cacheStateTask!=null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask=null;
        }

        if (serviceBinding || serviceStartRequested) {
            // Unbinding also when only serviceStartRequested is set releases a bind that has not
            // connected yet. The flags are reset so onStart binds again.
            unbindService(playerConnection);
            serviceBinding = false;
            serviceStartRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver!=null){
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver=null;
        }

        if(playlistManagerReceiver!=null){
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver=null;
        }

        trackTitleView=null;
        seekBar=null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any fetch still running so its callbacks find no pending item, and drops the
        // service reference.
        super.onDestroy();
        if(trackInfoTask!=null){
            trackInfoTask.cancel(true);
            trackInfoTask=null;
        }
        pendingTrackInfoItem=null;
        audioService=null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        podcastPreferences = PodcastPreferences.getPlayerType(this);

        if (!serviceBinding && !serviceStartRequested) {
            serviceStartRequested=true;
            Intent startIntent=new Intent("com.mivorio.dev540217.app741831.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE",0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter updateIntent=new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
            updateIntent.addAction("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED");
            updateIntent.addAction("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED");
            updateIntent.addAction("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED");
            updateIntent.addAction("com.mivorio.dev540217.app741831.broadcast.ERROR");
            updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =new AudioServiceReceiver();
            if(audioServiceReceiver !=null)
            {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, updateIntent);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter updateIntent = new IntentFilter("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");
            updateIntent.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");
            updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, updateIntent);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter updateIntent = new IntentFilter("com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.broadcast.PLAYLIST_LOADED");
            updateIntent.addAction("com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            updateIntent.addAction("com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            updateIntent.addAction("com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            updateIntent.addAction("com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.broadcast.ERROR");
            updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, updateIntent);
            }
        }
        updateSeekBar();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==PERMISSION_SETTINGS_PROMPT_REQUEST_CODE){
            if(canWriteSettings()){
                if(pendingRequestCode!=-1 && pendingPermissionGroup!=-1){
                    handleStoragePermission(pendingRequestCode,pendingPermissionGroup);
                }
            }else{
                pendingRequestCode=-1;
                pendingPermissionGroup=-1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED drives the
     * buttons, blinking and seek bar and then redraws the list. POSITION_CHANGED moves the seek
     * bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingCurrentPlaylist()){
                if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateName=intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE",0);
                    // A STATE that is missing or not an exact PlaybackState name is ignored.
                    PlaybackState playbackState=PlaybackState.forName(playbackStateName);
                    if(playbackState==null){
                        return;
                    }
                    switch (playbackState) {
                        case Preparing: {
                            if(audioService!=null){
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if(blinkRunner!=null && currentTimeView!=null){
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar!=null){
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;
                        // The title is blanked unless it already shows the no_track text, so an
                        // explicit no-track message survives a stop.
                        case Stopped:{
                            if(seekBar==null){
                                seekBar=(SeekBar)findViewById(R.id.seekbar);
                            }

                            if(seekBar!=null){
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if(blinkRunner!=null && currentTimeView!=null){
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(statusText!=null && !statusText.equals(getString(R.string.no_track))){
                                setTrackTitle("");
                            }
                        }
                        break;
                        // updateSeekBar posts progressRunner again, so ticking resumes after a
                        // pause or a new track.
                        case Playing:{
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if(blinkRunner!=null && currentTimeView!=null){
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                        // While paused, the current time blinks until another state or onStop
                        // stops it.
                        case Paused:{
                            updatePlayPauseButtons(false);
                            if(blinkRunner!=null) {
                                blinkRunner.start();
                            }
                        }
                        break;
                    }
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if(adapter!=null){
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar!=null){
                        int seekPosition=intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatSeekTime(seekPosition));
                    }
                } else if("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                    // An empty label becomes no_track. A non-empty label that arrives while
                    // stopped is blanked unless the title already reads no_track. Example: stopped
                    // with title Song and label X gives an empty title.
                    String label = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
                    if(label!=null && label.length()!=0){
                        if(audioService!=null && audioService.getPlaybackState()==PlaybackState.Stopped && statusText!=null && !statusText.equals(getString(R.string.no_track))){
                            label = "";
                        }
                    }else{
                        label = getString(R.string.no_track);
                    }
                    setTrackTitle(label);
                }else if("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)){
                }else if("com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)){
                    String errorMessage=intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
                    if(errorMessage!=null){
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * serviceLoaded is computed before playlist is replaced, so it compares the service list with
     * the old playlist. LOADED and EXPANDED install the manager's playlist with the persisted
     * modes, merge it with the service and rebind the adapter. LOADED also saves it back and
     * refreshes the seek bar.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // False without a service, and true when the service has no playlist or one
                // matching the old list.
                boolean serviceLoaded=audioService==null ? false : audioService.getPlaylist()==null || audioService.getPlaylist().matches(playlist);
                RepeatMode repeatMode=getRepeatMode();
                ShuffleMode playlistMode=getPlaylistMode();
                Playlist newList=Audio260918_PlaylistManager.getPlaylist();
                if(newList!=null){
                    playlist=newList;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=playlistMode;
                    mergeWithServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When serviceLoaded is true, the service is given the new list even if
                    // mergeWithServicePlaylist returned early without replacing it.
                    if(serviceLoaded){
                        audioService.setPlaylist(playlist);
                        audioService.startIndex=0;
                    }
                    updateSeekBar();
                    if(audioService!=null){
                        if(isPlayingCurrentPlaylist()){
                            if(audioService.getPlaybackState()==PlaybackState.Paused){
                                if(blinkRunner!=null)
                                {
                                    blinkRunner.start();
                                }
                            }
                        }
                    }
                }
            }else if ("com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from resources, and that result
                // returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            }else if ("com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceLoaded=audioService==null ? false : audioService.getPlaylist()==null || audioService.getPlaylist().matches(playlist);
                RepeatMode repeatMode=getRepeatMode();
                ShuffleMode playlistMode=getPlaylistMode();
                Playlist newList=Audio260918_PlaylistManager.getPlaylist();
                if(newList!=null){
                    playlist=newList;
                    // Restore state
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=playlistMode;
                    mergeWithServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(serviceLoaded){
                        audioService.setPlaylist(playlist);
                        audioService.startIndex=0;
                    }
                }
                stopRefreshAnimation();
            }else if ("com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }else if ("com.mivorio.dev540217.app741831.Audio260918.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error=intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");
                if(error!=null){
                    // An unknown status name is ignored. Only
                    // ERROR_EXPANDING stops the animation.
                    PlaylistStatus status=PlaylistStatus.forName(error);
                    if(status==null){
                        return;
                    }
                    switch(status){
                        case ERROR_EXPANDING:{
                            stopRefreshAnimation();
                        }
                        break;
                    }
                }
            }
        }
    }

}
