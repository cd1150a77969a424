/*
 * Drives a music player screen. A RecyclerView lists the tracks of a Playlist built from resource
 * arrays, and the play, pause, previous, next, shuffle and repeat controls send intents to a bound
 * AudioService. When the resource arrays mark the playlist as expandable,
 * Audio260912_PlaylistManager is started to load, expand or save it as Audio260912_playlist.json,
 * and its broadcasts replace the playlist and hand it to the service. A bound AudioCacheService
 * supplies each row's download and playback state, and CacheCheckTask reconciles that state on a
 * background thread after the cache connects. Services are bound and receivers registered in
 * onStart and released in onStop, so code outside that window checks the service fields for null.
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
 * Acts as the listener for its own control buttons through onClick, and for row taps and row
 * context menus from PlaylistAdapter through onTrackPlay and onTrackContextMenu.
 */
public class Audio260912 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * tagged with the literal "material" may be reached from here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {return this.getString(R.string.Audio260912_activity_title);}

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities that may act as this screen's parent, read from a string-array
        // resource instead of being hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {return "Audio";}

    @Override
    protected boolean isToolbarEnabled() {return true;}

    @Override
    protected boolean isDetailActivity() {return false;}

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background color from onToolbarSwatchReady, painted onto the music controls bar so the bar
     * matches the toolbar.
     */
    private int toolbarColor;
	private static boolean firstRun = true;
    /**
     * Key given to every Playlist.Builder this activity creates: the one built directly from
     * resources and the one handed to the playlist manager for expanding. Both paths therefore
     * produce playlists stored under the same key.
     */
    private static final String STORAGE_KEY = "Audio260912/playlist_741831_540217_260912";

    /**
     * Request codes for the three sound types. They pass through requestWriteAndSet,
     * ActivityCompat.requestPermissions and onRequestPermissionsResult, and each is mapped back to
     * a RingtoneManager type when the sound is finally set.
     */
    private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;

    /**
     * The request code and track index waiting for a permission grant; pendingRequestType holds
     * the row index, not a type. -1 in both means nothing is parked. Every refusal, dismissal and
     * completed attempt resets both to -1, so a stale request is not replayed later.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
	
	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist shown in the list. It is replaced by the service's own object when the two
     * match, and by the playlist manager's result after a load or expansion. Each replacement must
     * also reach the adapter, and where needed the service, or the list and player drift apart.
     */
    private Playlist playlist;

    /**
     * Reused by showToast so that a new message replaces the previous text instead of queueing
     * another toast behind it.
     */
    private Toast toast = null;
	
	/**
	 * Tint for play, pause, previous and next, the title and time texts, and the active repeat
	 * state. applyThemeColors overwrites it from the toolbar theme at the end of onCreate.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state, derived from
	 * primaryColor in applyThemeColors.
	 */
	private int secondaryColor = -536870913;
	
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a binding still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
	private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Holds the boolean that bindService returned; the connection callback sets it to true again
     * when the service arrives.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
	private CacheStore cacheLoader;

	// flags that turn context menu items on and off
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * shareMenuEnabled governs the share action in the options menu, while shareEnabled governs
	 * the share entry in each track's context menu.
	 */
	private boolean shareMenuEnabled = true;
    /**
     * Registered in onStart and unregistered in onStop, like the other two receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Inflated each time TRACK_INFO_DIALOG is created. onPrepareDialog fills its views, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
    /**
     * Ids for the managed showDialog API. GETTING_TRACK_INFO_DIALOG shows a spinner while metadata
     * loads; showTrackInfo then removes it and shows TRACK_INFO_DIALOG with the results.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Request code for the system WRITE_SETTINGS screen, checked in onActivityResult to resume a
     * parked sound request.
     */
    private static final int WRITE_STORAGE_REQUEST_CODE = 50;
	/**
	 * Text and scroll offset for the track info dialog. They are written by showTrackInfo, saved
	 * in onSaveInstanceState and read back in onCreate, so an open dialog shows the same content
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * The item whose info is being fetched; non-null while a fetch is pending. It is saved in the
	 * bundle, and a restored non-null value makes onCreate load the playlist with a maximum age of
	 * 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so it can be cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	BackgroundTask trackInfoTask;
	/**
	 * A live stream whose URI equals this value is not fetched again; the dialog opens with
	 * TrackInfo2.empty() instead. volatile makes writes to it visible across threads.
	 */
	volatile String lastBadHtml;

    private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the resource arrays describe an expandable playlist. Only then does the activity
	 * load, expand and save through the playlist manager; otherwise the playlist is built in
	 * memory once.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, setupTrackList or the service connection starts track 0 and clears it; onCreate
	 * sets it to false.
	 */
	private boolean needsInitialRefresh;

	private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, found only when needRefreshAction was true at menu creation.
     * startRefreshSpinner needs it to replace the icon with a progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be shown. Its OK and cancel handlers clear it,
	 * and it is saved across recreation so the dialog content is restored.
	 */
	boolean showingTrackInfo;

	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every blink tick to alternate the current-time view between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * The running cache reconciliation; onStop cancels it so the background loop ends early.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Last text set by setTitleText, saved across recreation and put back in the title view in
     * onCreate.
     */
    private String statusText;
    /**
     * Passed to ColorResolver.resolve to build the share text when no track title or URI is
     * available; it starts at -1.
     */
    int fallbackTextId = -1;

    /**
     * Walks the playlist on a background thread and brings the cache service's records in line
     * with the settings and the player. Persistent flags are cleared when the persistent cache is
     * off or the cached file is gone, queued items are downloaded when auto-download is on, and
     * the playing, streaming or paused state moves to the service's current track. doInBackground
     * returns whether anything changed, so onPostExecute redraws the list only when needed.
     */
    final class CacheCheckTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. The task reads the activity's playlist and
         * both services directly through this reference.
         */
        Audio260912 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Named expiryEnabled but read from isPersistentCacheEnabled; when it is false,
                // every persistent flag the loop meets is cleared.
                boolean expiryEnabled = AudioCacheSettings.isPersistentCacheEnabled();
                boolean autoDownloadEnabled = AudioCacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays a different playlist, currentTrack is the empty item,
                    // so no row in this list counts as the current track.
                    boolean isCurrentPlaylist = playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
    				// Checking isCancelled on each pass lets the cancel call in onStop end the
    				// loop before the whole playlist has been walked.
    				for (int i = 0; (i < trackCount) && !this.isCancelled(); i++) {
            			AudioItem item = playlist.getItem(i);
            			if (item != null) {
        					String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
        					if (activity.audioCacheService.contains(fromUri)) {
        					    CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
        					    if (cacheItem.persistent) {
        					        // A persistent record survives only when the persistent cache
        					        // is on and its file exists. isCachedFile also returns false
        					        // when the cache service has gone, which clears the flag too.
        					        if ((!expiryEnabled) || (!Audio260912.isCachedFile(activity, fromUri))) {
        					            activity.audioCacheService.putBoolean(fromUri, false);
        					            changed = true;
        					        }
        					    }
                                CacheItem.CacheState status = cacheItem.state;
                                // Live streams and items that are not downloadable stay queued;
                                // only downloadable, non-live items are sent to downloadFile.
                                if (autoDownloadEnabled && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (!item.stream.isLive())) {
                                        activity.audioCacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.putType(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
        					}
        					// The current track's state follows the service: STREAMING or PLAYING
        					// while playing, PAUSED while paused, and left unchanged when stopped.
        					// This runs even when the cache had no record for the URI.
        					if (isCurrentPlaylist && isCurrentTrack) {
        					    if (activity.audioService.isPlaying()) {
        					        if (activity.audioService.isStreaming()) {
        					            activity.audioCacheService.putType(fromUri, CacheItem.CacheState.STREAMING);
        					            changed = true;
        					        } else {
        					            activity.audioCacheService.putType(fromUri, CacheItem.CacheState.PLAYING);
        					            changed = true;
        					        }
        					    } else if (activity.audioService.isPaused()) {
    				                activity.audioCacheService.putType(fromUri, CacheItem.CacheState.PAUSED);
    				                changed = true;
        					    }
        					}
                		}
                    }
                } else {
                    // Without a bound audio service only the persistent flags are checked;
                    // playback states and queued downloads are left as they are.
                    int trackCount = playlist.size();
    				for (int i = 0; (i < trackCount) && !this.isCancelled(); i++) {
            			AudioItem item = playlist.getItem(i);
            			if (item != null) {
            				String fromUri = item.uri;
        					if (activity.audioCacheService.contains(fromUri)) {
        					    CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
        					    if (cacheItem.persistent) {
        					        if ((!expiryEnabled) || (!Audio260912.isCachedFile(activity, fromUri))) {
        					            activity.audioCacheService.putBoolean(fromUri, false);
        					            changed = true;
        					        }
        					    }
        					}
                		}
                    }                
                }
            }
            // Boxed because the raw AsyncTask passes its result as an Object, which onPostExecute
            // casts back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }    

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            // The result is applied only when the task was not cancelled; a change rebinds every
            // row through notifyDataSetChanged.
            if (!this.isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the local path the cache
     * stores for it exists on disk.
     */
    private static boolean isCachedFile(Audio260912 activity, String fromUri) {
        return (activity.audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0)
                && new File(activity.audioCacheService.getString(fromUri)).exists();
    }
	
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio260912_activity_title);
		
        // The controls bar comes from a ViewStub. setInflatedId(NO_ID) keeps the ids of the
        // inflated music_controls layout as they are, and a null result from inflate hides the
        // stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
	        stub.setLayoutResource(R.layout.music_controls);
	        stub.setInflatedId(View.NO_ID);
	        View v = stub.inflate();
	        if (v == null) {
	        	stub.setVisibility(View.GONE);
	        }
		}
		
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need a click listener.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) previousButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        
        // setHasFixedSize tells RecyclerView that adapter changes never resize the list view
        // itself, so it can skip a full layout pass.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean needFullRefresh = false;
        // On recreation the track info text, status title and spinner flags come back from the
        // keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	// A fetch that was pending when the activity was destroyed forces the reload below to
        	// ignore the cache age.
        	if (pendingTrackItem != null) needFullRefresh = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTitleText(statusText);            
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");            
        }
        needsInitialRefresh = false;

        // When the playlist manager is already loading or expanding, its result arrives through
        // PlaylistManagerReceiver, so no new request is made here.
        if (!Audio260912_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable = Playlist.isExpandable(this, R.array.Audio260912_track_types, R.array.Audio260912_track_files);
		    if (playlistExpandable) {
                needRefreshAction = true;
			    // The maximum age is one day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It
			    // drops to 0, forcing a fresh result, when a track info dialog or a pending info
			    // fetch must be restored.
			    long maxAge = (showingTrackInfo || needFullRefresh) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylistIfStale(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes, and shown at once.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.key = STORAGE_KEY;
                Playlist.Builder p2 = expander.withResources(this, R.array.Audio260912_track_files, R.array.Audio260912_track_titles, R.array.Audio260912_track_descriptions, R.array.Audio260912_track_types);
                p2.source = Playlist.PlaylistSource.AUTOMATIC;
                p2.shuffleMode = getShuffleMode();
                p2.repeatMode = getRepeatMode();
                // Records this activity's class name on the playlist.
                p2.ownerClassName = getClass().getName();
		        this.playlist = p2.build();
		        setupTrackList();
            }
		} else {
            // the playlist manager already holds the playlist
            if (savedInstanceState == null) playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio260912_track_types, R.array.Audio260912_track_files);
			if (Audio260912_PlaylistManager.isExpanding(this)) {
			    // the playlist is being worked on, so start the spinner
			    startRefreshSpinner();
            }
		}

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();

		// -1 tells applyThemeColors to read its colors from the toolbar theme.
		applyThemeColors(-1);
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAge in milliseconds as the
     * age limit. The reply is handled by PlaylistManagerReceiver: PLAYLIST_LOADED installs the
     * loaded playlist and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent i = new Intent("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.action.LOAD", null, this, Audio260912_PlaylistManager.class);
        i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260912_playlist.json");
        i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Without the menu item the request is parked in progressWhenReady and replayed by
     * onCreateOptionsMenu; with it, the parked flag is cleared.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else progressWhenReady = true;
    }

    /**
     * Clears a parked request too, so a spinner does not appear after the work it stood for has
     * already finished.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressWhenReady = false;
    }

    /**
     * Seeds the playlist manager with a playlist carrying this activity's key, modes and owner,
     * passes the resource ids of the four arrays and asks it to expand and then save. The intent
     * uses the application context. The spinner runs until PLAYLIST_EXPANDED, or an ERROR
     * broadcast whose status is ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio260912_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.key = STORAGE_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The starting playlist goes through the manager's static setter, so it must be set before
        // startService delivers the intent.
        Audio260912_PlaylistManager.setPlaylist(expander.build());
        i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260912_track_files);
        i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260912_track_titles);
        i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260912_track_descriptions);
        i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260912_track_types);
        i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260912_playlist.json");
        i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshSpinner();
    }

	/**
	 * Returning to a stopped activity refreshes an expandable playlist according to the manager's
	 * last status: EXPANDED expands again, SAVED reloads when older than a day, and any other
	 * status does nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
            PlaylistStatus status = Audio260912_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
		}
	}

    // carries the current track and playback state of the service's playlist over to the new playlist
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // With no bound service or no new playlist, the service is left untouched.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the shown playlist, only its playback state is
                // copied. When it holds a different playlist that does not match the new one, the
                // method returns without handing over anything.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) return;
                    int oldIndex;
                    // The track the service reports as current is looked up in the new list, first
                    // by item and then by URI, because indices can shift when the list is reloaded
                    // or expanded.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        oldIndex = newPlaylist.indexOf(currentItem);
                        if (oldIndex == -1) oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                    } else {
                        oldIndex = -1;
                    }
                    // A track that cannot be found leaves the new playlist on its own current
                    // index.
                    if (newPlaylist.isValidIndex(oldIndex)) newPlaylist.setCurrentIndex(oldIndex);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 each time a playlist is handed to the service, as
            // everywhere else in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED swap in the manager's
     * playlist with the stored modes, merge it with the service and rebind the list. LOADED also
     * saves it and restarts the pause blink, while EXPANDED stops the spinner. NOT_LOADED starts
     * an expansion, and ERROR stops the spinner when its status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // if the service is playing this playlist, hand it the loaded playlist afterwards
                boolean forceUpdating = false;
                if (audioService != null) {
                    Playlist currPlaylist = audioService.getPlaylist();
                    // forceUpdating is decided against the old playlist before it is replaced;
                    // afterwards the service's playlist would be compared with the new one
                    // instead.
                    forceUpdating = ((currPlaylist == null) || currPlaylist.matches(playlist));
                }                
                
                // carry over the state of the controls
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode savedMode = getShuffleMode();
                
                // A null result leaves the current playlist and the list as they were.
                Playlist tempPlaylist = Audio260912_PlaylistManager.getPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = savedMode;
                    mergeServicePlaylist(playlist);
                    setupTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // forceUpdating is only set when audioService was non-null above, which is
                    // what makes this dereference rely on that check.
                    if (forceUpdating) {
                        audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
                    }

					updateSeekBar();

                    // A paused current playlist gets its elapsed time blinking again after the
                    // rebind, since setupTrackList does not restart it.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (progressBlinker != null) progressBlinker.start();
                    }
                }            
            } else if ("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // if the service is playing this playlist, hand it the expanded playlist afterwards
                boolean forceUpdating = false;
                if (audioService != null) {
                    Playlist currPlaylist = audioService.getPlaylist();
                    forceUpdating = ((currPlaylist == null) || currPlaylist.matches(playlist));
                }                
                
                // carry over the state of the controls
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode savedMode = getShuffleMode();
                
                Playlist tempPlaylist = Audio260912_PlaylistManager.getPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = savedMode;
                    mergeServicePlaylist(playlist);
                    setupTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (forceUpdating) {
                        audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
                    }                    
                }
                // The spinner stops even when the manager returned no playlist, so it cannot spin
                // forever.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast reaches this branch; PLAYLIST_SAVED needs no handling
                // here.
                String statusValue = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // A status name outside PlaylistStatus is ignored. A missing extra is skipped by
                    // the null check above.
                    PlaylistStatus status = PlaylistStatus.forName(statusValue);
                    if (status == null) {
                        return;
                    }
                    switch(status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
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

    /**
     * Binds both services and registers the three receivers. Each step is guarded by its field, so
     * a second onStart without an onStop between does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so that another call made before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev540217.app741831.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The bindService result is stored so that onStop only unbinds a binding the system
        // accepted.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The service's broadcasts: state, now-playing text, position, track change and error.
            // AudioServiceReceiver acts on them only while the service plays this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app741831.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
        }
		
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, filter);
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, filter);
        }
		// Refreshes the seek bar at once; until the service connects it is simply disabled.
		updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The save goes through the manager's static playlist slot, so it is skipped while the
        // manager reports that it is saving or expanding.
        if (playlistExpandable && !Audio260912_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached views makes the next setTitleText look the title up again, and makes
        // updateSeekBar refill the title from the service.
        titleView = null;
        seekBar = null;
        // Removes any spinner view before the receivers are gone, since no expansion broadcast can
        // stop it afterwards.
        stopRefreshSpinner();
    }

	/**
	 * On connect, reconciles playlists. An empty service receives this playlist with auto-start
	 * off. A matching service playlist replaces this one, so the activity, adapter and service
	 * share one object. A different non-empty playlist is left to keep playing.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder)rawBinder;
            // The binder holds a reference to the service, read once here.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;                                    
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) progressBlinker.start();
            }
            if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
				}
				// A pending initial start plays track 0 only once the service is available.
				if (needsInitialRefresh) {
					playTrackAt(0);
					needsInitialRefresh = false;
				}
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };
	
    /**
     * Gives the adapter the cache so rows can show download state, then starts a new
     * CacheCheckTask each time the cache connects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder)rawBinder;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.queueFile("Audio260912_cache.dat");
            // The adapter may not exist yet; in that case setupTrackList passes the cache when it
            // creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            cacheCheckTask = new CacheCheckTask();
            cacheCheckTask.activity = Audio260912.this;
            cacheCheckTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            cacheServiceBound = false;
            audioCacheService = null;
    		cacheLoader = null;
        }
    };	

    /**
     * Toggles the current-time view. start is called on pause, stop on play, stop and preparing,
     * and each stop is followed by forcing the view visible so it never stays hidden.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() { 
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
     * Created while the activity is constructed, so it posts to the main thread; the dialog code
     * uses it to show dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Looks up the seek bar on every call and disables it unless the service plays this playlist.
     * Otherwise it syncs the maximum, progress, both time labels and the buttons, and a position
     * or duration of -1 shows 0:00. While playing it schedules progressUpdater one second out, and
     * that runnable keeps rescheduling itself.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                	// Fills the title only after onStop or playTrackAt has cleared titleView.
                	if (titleView == null) setTitleText(audioService.getTrackTitle());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                		setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                		setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) setTotalTimeText(TimeFormatter.format(duration)); else setTotalTimeText("0:00");
                    if (audioService.isPlaying()) { 
						seekBar.postDelayed(progressUpdater, 1000);
					}
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek; progress set from code arrives with fromUser false
                // and is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));                    
                        }
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }                
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible at a time. Pause needs both the caller's playing
     * flag and a service playlist that matches this one.
     */
    private void updatePlayPauseButtons(boolean active) {
        // show pause if the service is playing the current playlist
        boolean playingCurrent = active && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playingCurrent) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE);
        } 
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingCurrent) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE);
        }    
    }

    /**
     * Moves the seek bar and time label once per second. It stops rescheduling as soon as the
     * service is not playing or onStop has cleared the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Keeps the text in statusText even when no title view exists, so it can be restored after
     * recreation.
     */
    private void setTitleText(String text) {
	    statusText = text;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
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

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates the
     * buttons, blink and seek bar for each PlaybackState and then rebinds all rows.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
                    String statusValue = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                    // A STATE extra that is missing or is not a PlaybackState name is ignored.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.forName(statusValue);
                    if (playerState == null) {
                        return;
                    }
                    switch (playerState) {
                        // A new track is starting: the title comes from the service, the pause
                        // button appears, the time resets to 0:00 and any blink stops.
                        case Preparing: {
                        	if (audioService != null) setTitleText(audioService.getTrackTitle());
                        	updatePlayPauseButtons(true);
                            if ((progressBlinker != null) && (currentTimeView != null)) { 
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if ((progressBlinker != null) && (currentTimeView != null)) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A stopped player blanks the title unless it already shows the
							// no_track text.
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) setTitleText("");
                            break;
                        }
                        case Playing: {
							// updateSeekBar also restarts the one-second progress updates.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if ((progressBlinker != null) && (currentTimeView != null)) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
                            break;
                        }
                        case Paused: {
							updatePlayPauseButtons(false);
                            // Blinking the elapsed time marks the paused state.
                            if (progressBlinker != null) progressBlinker.start();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // update the track status indicators
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
                    if ((text != null) && (text.length() != 0)) {
                        // While stopped, new text becomes an empty title unless the title
                        // currently reads no_track. Empty or missing text always shows no_track.
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) text = "";
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTitleText(text);
                } else if (!"com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the title unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
                    if (message != null) setTitleText(message);
                }
            }
        }
    }
	
    /**
     * Creates the two managed dialogs. Each is built once and reused by showDialog until
     * removeDialog drops it, and onPrepareDialog fills it before every showing.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
	        case TRACK_INFO_DIALOG: {
				LayoutInflater layoutInflater = LayoutInflater.from(Audio260912.this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface args, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface args) {
						showingTrackInfo = false;
					}	
				}).create();
				break;
	        }
			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				CharSequence message = this.getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				
				// cancel the running task when the progress dialog is closed
				DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface args) {
						// Acts only while a task is running. removeDialog forces a fresh progress
						// dialog, and with it a fresh fetch, the next time one is shown.
						if (trackInfoTask != null) {
							boolean interruptMayBeRequired = true;
							trackInfoTask.cancel(interruptMayBeRequired);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				};
				progressDialog.setOnCancelListener(listener);
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
        }
        return dialog;
    }
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title falls back to track_has_no_title, while the other fields are
					// hidden instead.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}			
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE); 
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE); 
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear); 
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE); 
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast); 
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE); 
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription); 
						descriptionText.setVisibility(View.VISIBLE);
						// The restored offset is applied in a posted runnable so the scroll view
						// has laid out the new description first.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE); 
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
			// The fetch starts here, each time the progress dialog is shown, for the item parked
			// in pendingTrackItem; a null item posts an error runnable instead.
			AudioItem newItem = pendingTrackItem;
			if (newItem != null) {
				if (!newItem.stream.isLive()) {
					pendingTrackItem = newItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, newItem);
					// Bundled assets are opened as file descriptors, under the playlist folder
					// when it is non-empty; for example, folder "music" and uri "a.mp3" open
					// "music/a.mp3".
					boolean isAsset = newItem.isAsset();
					if (isAsset) {
						MetadataLoader decodeTask = new MetadataLoader(callback);
						trackInfoTask = decodeTask;
						try {
							String assetPath = newItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if ((folder != null) && (!"".equals(folder))) 
							assetPath = folder + "/" + assetPath;
							decodeTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) handler.post(new TrackInfoRunnable(this, newItem));
						}
					} else {
						// Items that are neither assets nor live streams are fetched by URI with
						// RemoteTrackInfoTask.
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] {newItem.uri});
					}
				} else {
					// A live stream whose URI equals lastBadHtml skips the fetch and opens the
					// dialog with TrackInfo2.empty().
					if (isDifferentFromLastBad(newItem.uri)) {
						pendingTrackItem = newItem;
						TrackLoadCallback callback = new TrackLoadCallback(this, newItem);
						ShoutcastInfoTask downloadTask = new ShoutcastInfoTask(callback);
						trackInfoTask = downloadTask;
						String uri = newItem.uri;
						downloadTask.execute(new String[] {uri});
					} else {
						showTrackInfo(newItem, TrackInfo2.empty());
					}
				}
			} else {
				if (handler != null) handler.post(new TrackInfoErrorRunnable(this));
			}
		}    
    }
	
	/**
	 * False for a null URI or one equal to lastBadHtml, true otherwise, including whenever
	 * lastBadHtml is null.
	 */
	private boolean isDifferentFromLastBad(String html) {
		if (html == null) return false;
		if (html.equals(this.lastBadHtml)) return false;
		return true;
	}

	/**
	 * Called when a fetch ends. It clears the fetch state at once, then on the main thread removes
	 * the progress dialog, fills the info fields and shows TRACK_INFO_DIALOG. Artist, album and
	 * year are always blank on this path, so the dialog hides their rows.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
			handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
					String lineSeparator = System.getProperty("line.separator");
					// The empty sentinel is compared by identity. With real info, a non-empty
					// description is added under the title after a blank line, and the status text
					// lists online state, listeners, peak, maximum and bitrate, one per line.
					if ((info != null) && (info != TrackInfo2.empty())) {
						if (info.getDescription().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription(); 
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =    (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline) ) + lineSeparator + 
												getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + 
												getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + 
												getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + 
												getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoYear = "";
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }
	
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The service counts as playing this screen's list when its playlist matches this one;
     * matching, not identity, is the test used throughout the class.
     */
    private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())); 
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a device reporting
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * Fills a row's context menu. The group id names the action and the item id carries the row
	 * index, which onContextItemSelected reads back. Track info needs a non-null item, and the
	 * ringtone entry also needs telephony.
	 */
	@Override public final void onTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
            // An index outside the playlist leaves the menu empty.
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
    			if (item != null) {
    				menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    			} else {
    				menu.setHeaderTitle(R.string.audio_context_menu_title);
    			}
    			if (ringtoneEnabled && this.hasTelephony()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    			if (notificationSoundEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    			if (alarmSoundEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    			if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
    		}
        }
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
    }
	
	/**
	 * Return from the system WRITE_SETTINGS screen. If the grant is now present and a request is
	 * parked, requestWriteAndSet resumes it; otherwise the parked request is dropped.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_STORAGE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) requestWriteAndSet(pendingRequestCode, pendingRequestType);
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Reads the action from the group id and the row index from the item id set in
     * onTrackContextMenu. Handled groups return true, while unknown groups and an item id of -1 go
     * to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		boolean result;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: { //ringtone
					if (this.ringtoneEnabled) {
						// WRITE_SETTINGS is needed first; requestWriteAndSet then checks the
						// storage permission before setting the sound. The two other sound types
						// follow the same path.
						if (this.canWriteSettings()) requestWriteAndSet(REQUEST_WRITE_STORAGE_FOR_RINGTONE, index); else requestWriteSettings(REQUEST_WRITE_STORAGE_FOR_RINGTONE, index);
					}
					break;
				}
				case 2: { //notification sound
					if (this.notificationSoundEnabled) {
						if (this.canWriteSettings()) requestWriteAndSet(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, index); else requestWriteSettings(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, index);
					}
					break;
				}
				case 3: { //alarm sound
					if (this.alarmSoundEnabled) {
						if (this.canWriteSettings()) requestWriteAndSet(REQUEST_WRITE_STORAGE_FOR_ALARM, index); else requestWriteSettings(REQUEST_WRITE_STORAGE_FOR_ALARM, index);
					}
					break;
				}
				case 4: { //share
					if (this.shareEnabled) {
					    if (playlist != null) {
    						AudioItem shareItem = playlist.getItem(index);
    						if (shareItem != null) {
    							String text = buildNowPlayingText(shareItem);
    							// With no usable title or URI, the shared text falls back to
    							// listening_to with the string resolved from fallbackTextId.
    							String title = (text.length() == 0) ? getString(R.string.listening_to, ColorResolver.resolve(this, fallbackTextId)) : text;
    							intent = new Intent(Intent.ACTION_SEND);
    							intent.setType("text/plain");
    							intent.putExtra(Intent.EXTRA_TEXT, title);
    						} else {
    							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
    							toast.show();
    						}
    					} else {
    						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
    						toast.show();
    					}
    					if (intent != null) startActivity(intent);
    				}
					break;
				}
				case 6: { //track info
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							item2.stream.isLive();
							// The item is parked for onPrepareDialog, which starts the fetch when
							// the progress dialog appears.
							pendingTrackItem = item2;
							Audio260912.this.showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;
				}
				case 11: { //Download and Play
					if (playlist != null) {
						AudioItem item3 = playlist.getItem(index);
						if ((item3 != null) && item3.isDownloadable() && (!item3.stream.isLive())) {
							// Without a bound cache service, the download is requested by starting
							// AudioCacheService with the DOWNLOAD action, the URI and an AUTOPLAY
							// flag.
							if (audioCacheService != null) audioCacheService.downloadFile(item3.uri, false, true); 
		                    else {
								intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", item3.uri);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
								startService(intent);
			                }
			                getAudioEventName();
		        		    getActivityTitleForAnalytics();
		        		}
					}
					break;
				}
				case 12: { //Download
					if (playlist != null) {
						AudioItem item4 = playlist.getItem(index);
						if ((item4 != null) && item4.isDownloadable() && (!item4.stream.isLive())) {
							if (audioCacheService != null) audioCacheService.downloadFile(item4.uri, false, false); 
		                    else {
								intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", item4.uri);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
								startService(intent);
							}
		                }
					}
					break;
				}
				case 13: { //Cancel Download
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem item5 = playlist.getItem(index);
							if (item5 != null) audioCacheService.cancelDownload(item5.uri); 
		                }
					}
					break;
				}
				case 19: { //Delete Downloaded File
					if (playlist != null) {
						AudioItem item6 = playlist.getItem(index);
						if (item6 != null) {
							if (audioCacheService != null) audioCacheService.deleteCachedFile(item6.uri); 
		                    else {
								intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", item6.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				case 14: { //Play Now
					playTrackAt(index);
					getAudioEventName();
					this.getActivityTitleForAnalytics();
					break;
				}
				// Play Next does the same as Play Now here: the track starts at once.
				case 15: { //Play Next
					playTrackAt(index);
					getAudioEventName();
					this.getActivityTitleForAnalytics();
					break;
				}
		        case 16: { //Pause Now
                    // Pause and stop act only when the service holds a playlist matching this one
                    // and the row is playable.
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
	        		break;
                }
                case 17: { //Stop Now
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
    	    		break;
                }
                // Resets a saved position. A matching service seeks to 0 and the cache's stored
                // position for the row's key becomes 0; for another playlist only the stored
                // position is reset. The rows are redrawn whenever something changed.
                case 18: { //Reset playback position to zero
                    boolean changed = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) audioCacheService.putInt(playlist.getKey(index), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getKey(index), 0);
                            changed = true;                
                        } 
                        if (changed) {
	                        // update the track status indicators
		                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                    if (adapter != null) adapter.notifyDataSetChanged();
	                    }
                    }
    	    		break;
                }
				default: {
					return super.onContextItemSelected(item);
				}
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
    }
	
    /**
     * Pins share to the action bar with its icon when shareMenuEnabled is set. Refresh is kept
     * only when needRefreshAction is set, and then takes up a parked spinner request.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share); 
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        } else menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
	    if (shuffleMenu != null) {
		    SubMenu subMenu = shuffleMenu.getSubMenu();
		    if (subMenu != null) {
			    Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int position = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
			    MenuItem positionItem = subMenu.findItem(position);
			    if (positionItem != null) positionItem.setChecked(true);
		    }
	    }
	    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
	    if (repeatMenu != null) {
		    SubMenu subMenu = repeatMenu.getSubMenu();
		    if (subMenu != null) {
			    Playlist.RepeatMode repeatMode = getRepeatMode();
				int position = 0;
				switch (repeatMode) {
                    case OFF: {
                        position = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        position = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        position = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        position = R.id.repeat_mode_off;
                    }
			    }
			    MenuItem positionItem = subMenu.findItem(position);
			    if (positionItem != null) positionItem.setChecked(true);
		    }
	    }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; the shuffle items change the mode but still fall through to
     * the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumeEvent = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                consumeEvent = true;
                break;
            }
            case R.id.refresh: {
                // The list position and playback state are saved before a refresh so that
                // setupTrackList can scroll back once the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAudioEventName();
    		    this.getActivityTitleForAnalytics();
                consumeEvent = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumeEvent = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumeEvent = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumeEvent = true;
                }
                break;
            }
            case R.id.share: {
					String text = "";
					// The share text prefers the service's current title and URI, then the shown
					// playlist's current item; a title equal to no_track is left out.
					if ((audioService != null) && audioService.hasTrack()) {
						String temp = audioService.getTrackTitle();
						if ((temp != null) && (temp.length() > 0) && (!temp.equals(this.getString(R.string.no_track)))) text = this.getString(R.string.listening_to, temp);
						AudioItem item2 = audioService.getCurrentItem();
						if ((item2 != null) && item2.showUri()) {
							if (text.length() > 0) text = text + " ";
							text = text + item2.uri;
						}
					} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
					String title = (text.length() == 0) ? getString(R.string.listening_to, ColorResolver.resolve(this, fallbackTextId)) : text;
					Intent sharing = new Intent(Intent.ACTION_SEND);
					sharing.setType("text/plain");
					sharing.putExtra(Intent.EXTRA_TEXT, title);
					startActivity(sharing);
                consumeEvent = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                consumeEvent = true;
                break;
            }
        }
        return consumeEvent || super.onOptionsItemSelected(item);
    }
	
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands this playlist to the service and starts it at the list's current index, or
                // at 0 when there is no playlist.
                if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
				// moves through the playlist without starting playback when the service is not playing it
                if (isPlayingCurrentPlaylist()) { 
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
    					if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
    					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
    					toast.show();
    				}
                }
            } else if (id == R.id.next) {
    			// moves through the playlist without starting playback when the service is not playing it
                if (isPlayingCurrentPlaylist()) { 
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
    				if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
    					if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
    					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
    					toast.show();
    				}
                }
            } else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows the new state in a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
            } else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
	                case OFF: {
	                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
	                	break;
	                }
	                case ONE_TRACK: {
	                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
	                	break;
	                }
	                case ALL_TRACKS: {
	                	setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
	                	break;
	                }
	                default: {
	                	break;
	                }
				}
            }
        }
    }
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isAllowed(this, "material");
	}
	
	/**
	 * Creates the adapter on first use, or points the existing one at the current playlist. It
	 * then scrolls to the position savePlaybackState stored, defaulting to row 0.
	 */
	private void setupTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260912);
                adapter.setCache(audioCacheService);
                recyclerView.setAdapter(adapter); 
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
				int lastIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(lastIndex);
			}
			// A pending initial start plays track 0 when the service is stopped, or paused on
			// another playlist; either way the flag is cleared.
			if (needsInitialRefresh && (playlist != null) && (audioService != null)) {
			    boolean forceUpdating = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !forceUpdating)) playTrackAt(0); 
				needsInitialRefresh = false;
			}
        }
	}
	
    /**
     * Selects the row, hands the playlist to the service and starts playback at index with
     * auto-start off. Nothing is sent when the adapter has no item there or the service is not
     * bound. If the binding has dropped, the play intent is used to bind again; otherwise the seek
     * bar is refreshed.
     */
    private void playTrackAt(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem newItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if ((newItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", index);
            startService(intent);
        
            // Clearing titleView makes updateSeekBar write the new track's title.
            titleView = null;
        
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else updateSeekBar();
        }
    }

    /**
     * Builds text such as "Song (Artist, Album)". Each missing part is left out along with its
     * comma. A playing item gets its URI appended, and an item without a title falls back to its
     * URI or to "". Non-empty text is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
		String title = (item != null) ? item.title : "";
		if ((title != null) && (title.length() > 0)) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			boolean hasAlbum = ((album != null) && (album.length() > 0));
			boolean hasYear = ((year != null) && (year.length() > 0));
			// For example, title "Song", no artist, album "LP" and year "1999" give "Song (LP,
			// 1999)" before listening_to wraps it.
			if (hasArtist || hasAlbum || hasYear) {
				title = title + " (";
				if (hasArtist) {
					title = title + artist;
					if (hasAlbum) title = title + ", " + album;
					if (hasYear) title = title + ", " + year;
				} else if (hasAlbum) {
					title = title + album;
					if (hasYear) title = title + ", " + year;
				} else if (hasYear) {
					title = title + year;
				}
				title = title + ")"; 
			}
			if (item.showUri()) {
				if (title.length() > 0) title = title + " ";
				title = title + item.uri;
			}
		} else {
			if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) title = item.uri;
			else title = "";
		}
		return title.length() > 0 ? this.getString(R.string.listening_to, title) : "";
    }

    @Override
    public final void onTrackPlay(int index) {
        // Negative indices from the adapter are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getAudioEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
    
    /**
     * Parks the request, then sets the sound at once if storage write is granted. Otherwise it
     * asks the system, first showing a rationale dialog when the platform says one is due, and the
     * answer comes back in onRequestPermissionsResult under the same code. The parameter named
     * resultCode is the request code and index is the row.
     */
    private void requestWriteAndSet(int resultCode, int index) {
        this.pendingRequestCode = resultCode;
        this.pendingRequestType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener, so only BUTTON_POSITIVE continues to
                        // the system prompt.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio260912.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, resultCode);
            }
        } else {
            switch (resultCode) {
                case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_FOR_ALARM:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct set so that a later onActivityResult does not repeat it.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }    

    /**
     * Below API 23 there is no WRITE_SETTINGS grant to check, so it counts as granted.
     */
    private boolean canWriteSettings() {
		boolean success = false;
        if (Build.VERSION.SDK_INT < 23) {
			success = true;
        } else {
			success = Settings.System.canWrite(this);
        }
        return success;
    }
    
    /**
     * Parks the request and explains why the system settings screen is needed. OK opens
     * ACTION_MANAGE_WRITE_SETTINGS for this package and onActivityResult resumes; Cancel or
     * dismissal drops the request.
     */
    private void requestWriteSettings(int resultCode, int index) {
		this.pendingRequestCode = resultCode;
		this.pendingRequestType = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent rule = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						rule.setData(Uri.parse("package:com.mivorio.dev540217.app741831"));
						startActivityForResult(rule, WRITE_STORAGE_REQUEST_CODE);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
					}
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}		
		};
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }
    
    /**
     * Sets buttonListener on both buttons, so the listener tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio260912.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }
    
    /**
     * Runs the parked sound request when the first grant result is PERMISSION_GRANTED. The parked
     * request is cleared in every case, including a refusal and an empty result from an
     * interrupted prompt.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                } 
                break;
            }
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                } 
                break;
            }
            case REQUEST_WRITE_STORAGE_FOR_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
                } 
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * OFF and unknown modes use the plain icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat); 
        if (indicatorView != null) {
			switch (repeatMode) {
				case OFF: {
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); 
					break;
				}
				case ONE_TRACK: {
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); 
					break;
				}
				case ALL_TRACKS: {
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
					indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); 
					break;
				}
				default: {
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); 
				}
			}
		}
    }
    
    /**
     * SHUFFLE only recolors and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle); 
        if (indicatorView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); 
					indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); 
					break;
				}
				case SHUFFLE: {
					indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); 
					break;
				}
				default: {
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); 
					indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); 
				}
			}
		}
    }
    
    /**
     * Sets the mode on the shown playlist and on the service's playlist, reshuffling each when
     * shuffle is turned on; the service's list is not shuffled again when isSameAs reports it is
     * the shown one. The name is stored under PLAYLIST_MODE in the shared AudioActivity
     * preferences, which getShuffleMode reads back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ? true : !servicePlaylist.isSameAs(playlist)) servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();        
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }    
        if (message != null && message.length() > 0) showToast(message);
    }
    
    /**
     * Same order as for shuffle: service, playlist, indicator, then REPEAT_MODE in the shared
     * preferences, and a toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) { 
    	if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
	    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }    
        if (message != null && message.length() > 0) showToast(message);
    }
    
    private Playlist.RepeatMode getRepeatMode() { 
        Playlist.RepeatMode repeatMode = null;
	    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
		    // The stored name wins, with OFF when none is stored; valueOf throws
		    // IllegalArgumentException for a name that is not a RepeatMode.
		    repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
        if (repeatMode == null) {
        	if (playlist != null) repeatMode = playlist.repeatMode;
        	else if (audioService != null) repeatMode = audioService.getRepeatMode();
        	else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }    

    private Playlist.ShuffleMode getShuffleMode() { 
        Playlist.ShuffleMode mode = null;
	    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
        // The stored name wins, with SEQUENTIAL when none is stored; valueOf throws for a name
        // that is not a ShuffleMode.
        if (prefs != null) mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode; 
	        else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }    

	@Override protected void onPause() {
    	super.onPause();
    	// Saving on every pause keeps the scroll position and playback state even if the activity
    	// is killed afterwards.
    	savePlaybackState();
		retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in this activity's private preferences. For example,
     * when row 7 is the first whole row, listIndex becomes 7 and setupTrackList scrolls there
     * later.
     */
    private void savePlaybackState() {
    	if (layoutManager != null) {
    	    int visItem = layoutManager.findFirstCompletelyVisibleItemPosition();
    	    if (visItem == -1) visItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
					editor.putInt("listIndex", visItem);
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
     * Hands the playlist to the manager through its static slot and asks it to write
     * Audio260912_playlist.json; the PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev540217.app741831.Audio260912.PlaylistManager.action.SAVE", null, this, Audio260912_PlaylistManager.class);
    	i.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260912_playlist.json");
        Audio260912_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }
	
    /**
     * primaryColor tints play, pause, previous, next and the title and time texts. secondaryColor,
     * derived from it by getIndicatorColor when a toolbar theme exists, tints shuffle and repeat;
     * without such a theme it equals primaryColor.
     */
    private void applyThemeColors(int color) { // pass -1 to take the color from the toolbar theme
        if (color == -1) {
            int themeStyleId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (themeStyleId != 0) primaryColor = ThemeHelper.getControlColor(ThemeHelper.createThemedContext(this, themeStyleId));
        } else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
        int styleId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) secondaryColor = ThemeHelper.getIndicatorColor(ThemeHelper.createThemedContext(this, styleId), primaryColor);
        ImageView indicatorView = (ImageView)findViewById(R.id.play);
        if (indicatorView != null) {
            indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }	
        indicatorView = (ImageView)findViewById(R.id.pause);
        if (indicatorView != null) {
            indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }							
        TextView myTextView = (TextView)findViewById(R.id.track_title);
        if (myTextView != null) {
            myTextView.setTextColor(primaryColor);
        }							
        myTextView = (TextView)findViewById(R.id.time_current);
        if (myTextView != null) {
            myTextView.setTextColor(primaryColor);
        }							
        indicatorView = (ImageView)findViewById(R.id.prev);
        if (indicatorView != null) {
            indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }	
        indicatorView = (ImageView)findViewById(R.id.next);
        if (indicatorView != null) {
            indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }	
        indicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }	
        indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }							
        myTextView = (TextView)findViewById(R.id.time_total);
        if (myTextView != null) {
            myTextView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 keeps the current bar color. The foreground is passed on unchanged,
        // so -1 there makes applyThemeColors fall back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
	
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, the device has telephony. Each failure shows
     * its own toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {    
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
		                toast.show();
                    } else if (!this.hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
		                toast.show();
                    } else {
		                Intent intent = new Intent(this, SetRingtoneService.class);
		                intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM", item);
		                intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		                intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		                startService(intent);
		            }
	            } else {
	                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
	                toast.show();
	            }
	        } else {
   	            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
	            toast.show();
	        }
	    } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }    

    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event"; 
    }

	/**
	 * Creates the toast once and reuses it, so quick taps on shuffle or repeat update a single
	 * toast.
	 */
	private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
	}

	/**
	 * Writes the state that onCreate reads back. The scroll offset is saved only while the info
	 * dialog is showing; otherwise no offset is stored and onCreate reads 0.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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
        
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}    

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}

    @Override protected void onDestroy() {
		super.onDestroy();
		// Cancelling with interruption allowed lets a fetch that is blocked in I/O stop.
		if (trackInfoTask != null) {
			boolean interruptMayBeRequired = true;
			trackInfoTask.cancel(interruptMayBeRequired);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}
}
