/*
 * Shows a list of bundled audio tracks with transport controls and drives playback through a bound
 * AudioService, while an AudioCacheService tracks cached copies of the tracks. onStart binds both
 * services and registers three broadcast receivers, and onStop undoes all of it, so code that uses
 * a service checks it for null. The playlist is either built at once from resource arrays or, when
 * it is expandable, loaded or expanded by the Audio260920_PlaylistManager service; that result
 * arrives through PlaylistManagerReceiver and is then pushed into the playback service. Shuffle
 * and repeat modes live in a shared preferences file that currentShuffleMode and currentRepeatMode
 * read. Per-row actions travel as context menu group ids, and setting a sound goes through
 * write-settings and storage permission steps that keep the request in pendingType and
 * pendingPosition.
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
 * Acts as click listener for the control buttons and as row listener for PlaylistAdapter;
 * refreshList passes this activity to the adapter's constructor.
 */
public class Audio260920 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean trackingEnabled = true;
	private static final boolean handleCustomWindowColor = false;

	/**
	 * Preferences key for the index of the first fully visible row; saveListPosition writes it and
	 * refreshList reads it back to restore the scroll.
	 */
	private static final String SCROLL_POSITION_KEY = "listIndex";
	/**
	 * Last app bar colour from onToolbarSwatchReady, used as the background of the music controls
	 * bar.
	 */
	private int toolbarColor;

	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	/**
	 * Text last passed to setTrackTitle. It is saved in the instance state and reapplied in
	 * onCreate, and it is compared with the no_track string to decide whether a stop blanks the
	 * title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set from the return value of bindService in onStart and again on connection, so a second
	 * onStart does not bind twice; onStop unbinds only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * A new task starts on every cache connection; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Passed to ColorResolver.resolve to form the share text when neither the service nor the
	 * playlist gives one.
	 */
	int defaultSourceId = -1;
	/**
	 * pendingType and pendingPosition carry a set-as-sound request across the permission dialogs
	 * and the system settings screen. A value of -1 in either means no request is pending, and
	 * each outcome path resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * These three values serve as the pendingType codes, as the request codes given to
	 * requestPermissions, and as the keys that requestSetAs and onRequestPermissionsResult map to
	 * RingtoneManager sound types.
	 */
	private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_BUSY_ID = 3;
	/**
	 * Inflated each time the track info dialog is created; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved with the instance state and reapplied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the sections of the track info dialog; a null or empty value hides its section in
	 * onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's OK or cancel. While it is true, onCreate loads
	 * the playlist with a maximum age of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose information is being fetched, saved as a parcelable so that a recreated activity
	 * knows a lookup was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, cancelled when the busy dialog is cancelled or the activity is
	 * destroyed.
	 */
	BackgroundTask trackInfoTask;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Compared with a stream uri by hasNewErrorHtml and saved in the instance state; volatile, so
	 * a write on one thread is seen by reads on another.
	 */
	volatile String lastErrorHtml;
	/**
	 * True when the playlist comes from the manager service rather than straight from resources;
	 * it decides whether onStop saves the list and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the playlist and the service are present.
	 * onServiceConnected and refreshList clear it after use, and onCreate resets it.
	 */
	private boolean resumeFromStartPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfiguration;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item captured by onCreateOptionsMenu; null when the menu has none.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was requested before the refresh item existed; onCreateOptionsMenu then
	 * shows the spinner.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh item at all; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	private Playlist playlist;
	private CacheStore cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast reused by showToast, so a new message replaces the text already on screen instead
	 * of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Colour for the controls; applyThemeColors replaces both. inactiveTint is the muted shade
	 * that shuffle and repeat show when they are off.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * serviceBinding is set when bindService is called, so onStart does not bind again before the
	 * connection arrives; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the context menu. With these three false, the set-as-sound items are not added
	 * and their handlers do nothing.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	/**
	 * allowShare gates the share context item; showShareAction decides whether the options menu
	 * keeps the share action.
	 */
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * Visibility state flipped on each blink tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, and used to post track info results and
	 * error toasts to that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// The binder holds a reference to the running service; the service is cached and
			// marked bound before any other step reads it.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// The controls are refreshed at once, because the seek bar stays disabled until a
			// service is present.
			updatePlayerControls();

			// A service that is already paused makes the current time blink, as a Paused broadcast
			// would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets this list without autostart,
				// so it is ready but silent.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// When the service already holds a matching list, its instance replaces the
					// local one. The activity and the service then share one current index and
					// state, and the adapter is pointed at that instance.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (resumeFromStartPending) {
					playTrack(0);
					resumeFromStartPending = false;
				}
			}

			// The icons show the persisted modes.
			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// The fixed cache file name goes to queueFile before any other call on the service.
			cacheService.queueFile("Audio260920_cache.dat");
			// If refreshList built the adapter before this connection, it passed a null cache, so
			// the adapter gets the service here.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			// Each connection starts a fresh task that checks cache entries against the current
			// playlist in the background. The task reads this activity's fields, which is why
			// activity is set before execute.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio260920.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the service keeps later code from calling into it; cacheLoader is dropped
			// with it.
			cacheBound = false;
			cacheService = null;
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the current time label between visible and invisible, and the
	 * BlinkController sets the timing. Code that stops the blinking forces the label back to
	 * visible so it is not left hidden.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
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

	/**
	 * Repaints the seek bar and the time once, then reposts itself every 1000 ms only while the
	 * service reports playing. The polling therefore ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar == null) return;

			int pos = audioService.getPosition();
			// A position of -1 still goes to setProgress, where the bar clamps it to 0, and the
			// time reads 0:00.
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds the listening text from the title, then artist, album and year in parentheses, then
	 * the uri for link items. Example: title "Song", artist "Band", no album and year "1999" give
	 * "Song (Band, 1999)". Non-empty text is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem displayItem) {
		String nowPlaying;
		if (displayItem != null) {
			// default to the item's title
			nowPlaying = displayItem.title;
			// An empty title makes the uri the whole text, and then artist, album, year and
			// showUri are not consulted.
			if (nowPlaying == null || nowPlaying.length() <= 0) {
				nowPlaying = displayItem.uri;
				if (nowPlaying == null || nowPlaying.length() <= 0) {
					nowPlaying = "";
				} else {
					nowPlaying = displayItem.uri;
				}
			} else {
				String artist = displayItem.artist;
				String album = displayItem.album;
				String year = displayItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example with no artist: title "Song", album "LP" and year "2001" give "Song (LP,
				// 2001)"; with only year "2001" the text is "Song (2001)".
				if (hasArtist || hasAlbum || hasYear) {
					// build now playing
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}

				// Items that show their uri get it appended after a space; for example, "Song
				// (Band)" and uri "u" give "Song (Band) u".
				if (displayItem.showUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += displayItem.uri;
				}
			}
		} else {
			// no display item, return ""
			nowPlaying = "";
		}

		// An empty result stays empty instead of being wrapped, so callers can test its length and
		// use their own fallback.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	@Override
	public void onTrackPlay(int listIndex) {
		// Negative positions are ignored.
		if (listIndex < 0) return;

		playTrack(listIndex);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int listIndex) {
		// Rows outside the playlist get no menu items at all.
		if (playlist == null || !playlist.isValidIndex(listIndex)) return;

		AudioItem selectedItem = playlist.getItem(listIndex);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			// Each item carries the action in its group id and the row in its item id, and
			// onContextItemSelected reads both back. Group 6 asks for track info and is added only
			// for a non-null item.
			menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (allowRingtone) {
			// The ringtone item also needs telephony; the notification and alarm items need only
			// their switch.
			if (hasTelephony()) {
				menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (allowNotificationSound) {
			menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (allowAlarmSound) {
			menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (allowShare) {
			menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
		}
	}

	private void requestSetAs(int type, int listIndex) {
		// The request is recorded first, so the rationale dialog, the permission callback and
		// onActivityResult all know which row and which sound type to use.
		pendingType = type;
		pendingPosition = listIndex;
		int grantResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (grantResult != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the system request follows only the dialog's OK, which
			// passes pendingType as the request code. Cancel or dismissing drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio260920.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			// With storage already granted, the sound is set at once; for example, type 2 on row 4
			// calls setAsSound(4, TYPE_NOTIFICATION). The pending request is cleared afterwards.
			switch (type) {
				case REQUEST_WRITE_STORAGE_RINGTONE:
					setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_STORAGE_NOTIFICATION:
					setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_STORAGE_ALARM:
					setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio260920_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return handleCustomWindowColor;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Asks the manager service to load the saved playlist JSON with the given maximum age. The
	 * outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
	 * leads to expandPlaylist. One day is 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.action.LOAD", null, this, Audio260920_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260920_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist is stored through the manager's static setter before the save intent is sent;
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.action.SAVE", null, this, Audio260920_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260920_playlist.json");
		Audio260920_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the handler, so the dialog
	 * calls run on the handler's thread whichever thread calls this method.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler == null) return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				// hide the busy dialog
				removeDialog(DIALOG_BUSY_ID);

				// Null or the empty marker gives only the title. Otherwise a blank line and the
				// description follow the title, and the stream text lists online or offline,
				// current and unique listeners, peak, maximum and bitrate on separate lines.
				if (info == null || info == TrackInfo2.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {
					String endl = System.getProperty("line.separator");

					if (info.getDescription().length() > 0) {
						trackInfoTitle = item.title + endl + endl + info.getDescription();
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast =
						(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + endl +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
								getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
								getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Artist, album and year are blanked here, so those sections are hidden when the
				// dialog is prepared.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				// A new result starts at the top; only a restored dialog keeps its saved scroll.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO_ID);
				hasNewErrorHtml(item.uri);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio260920_activity_title);

		// The controls layout is inflated into the stub. NO_ID leaves the inflated root with the
		// id from its own layout, and a failed inflation hides the stub.
		ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
		if (playerControls != null) {
			playerControls.setLayoutResource(R.layout.music_controls);
			playerControls.setInflatedId(View.NO_ID);
			View layoutView = playerControls.inflate();
			if (layoutView == null) {
				playerControls.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseVisibility toggles them; the
		// other buttons only need this activity as click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton)findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that content changes do not change its own size,
		// which saves it a layout pass.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean activeOperationRestarted = false;
		// Restores dialog text, status text and refresh flags under the keys that
		// onSaveInstanceState writes; a saved pending item means a lookup was running.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			activeOperationRestarted = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		resumeFromStartPending = false;

		// While the manager is already loading or expanding, no new request is made. A fresh start
		// still works out whether the list is expandable, and the spinner is shown only for an
		// expansion.
		if (Audio260920_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio260920_track_types, R.array.Audio260920_track_files);
			}
			if (Audio260920_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// Otherwise an expandable list is requested from the manager, and a plain list is
			// built here from the four resource arrays with the persisted modes and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio260920_track_types, R.array.Audio260920_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Example: with the track info dialog open or a lookup restored, the maximum age
				// is 0; otherwise it is 86,400,000 ms.
				loadPlaylist(showingTrackInfo || activeOperationRestarted ? 0 : 24 * 60 * 60 * 1000);
			} else {
				Playlist.Builder expander = new Playlist.Builder(this);
				expander.key = "Audio260920/playlist_741831_540217_260920";
				Playlist.Builder resourceExpander = expander.withResources(this, R.array.Audio260920_track_files, R.array.Audio260920_track_titles, R.array.Audio260920_track_descriptions, R.array.Audio260920_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = currentShuffleMode();
				resourceExpander.repeatMode = currentRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no override colour, so the toolbar theme supplies the colours.
		applyThemeColors(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isAllowed(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * One listener serves both buttons and switches on which; back or a touch outside reaches the
	 * cancel listener instead.
	 */
	private void showPermissionDialog(String message,
																		DialogInterface.OnClickListener listener,
																		DialogInterface.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancel)
			.create()
			.show();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;

		int id = view.getId();
		// Play hands the service this playlist and asks it to start at the list's current index,
		// or at 0 when there is no playlist, with player type 0. Nothing happens while no service
		// is bound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				play.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				play.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
				startService(play);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pause);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
			}
		} else if (id == R.id.prev) {
			// Prev and next go to the service only when it plays this list. Otherwise they move
			// the local current index and redraw the rows without starting playback.
			if (isPlayingPlaylist()) {
				Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prev);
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
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(next);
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
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between sequential and shuffle, with a toast naming the new state.
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode mode = currentRepeatMode();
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
		}
	}

	/**
	 * The group id selects the action and the item id carries the list row, as set up in
	 * onTrackContextMenu. An item id of -1 is left to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// this listener routes all context menu actions
		boolean handled = false;
		int listIndex = item.getItemId();

		if (listIndex != -1) {
			AudioItem selectedItem;

			switch (item.getGroupId()) {
				case 1:
					// Groups 1 to 3 first need write-settings access (canWriteSettings), then
					// storage access. Either step may leave through a system screen and resume in
					// onActivityResult or onRequestPermissionsResult. The item counts as handled
					// even when its switch is off.
					if (allowRingtone) {
						if (canWriteSettings()) {
							requestSetAs(REQUEST_WRITE_STORAGE_RINGTONE, listIndex);
						} else {
							requestWriteSettings(REQUEST_WRITE_STORAGE_RINGTONE, listIndex);
						}
					}
					handled = true;
					break;
				case 2:
					if (allowNotificationSound) {
						if (canWriteSettings()) {
							requestSetAs(REQUEST_WRITE_STORAGE_NOTIFICATION, listIndex);
						} else {
							requestWriteSettings(REQUEST_WRITE_STORAGE_NOTIFICATION, listIndex);
						}
					}
					handled = true;
					break;
				case 3:
					if (allowAlarmSound) {
						if (canWriteSettings()) {
							requestSetAs(REQUEST_WRITE_STORAGE_ALARM, listIndex);
						} else {
							requestWriteSettings(REQUEST_WRITE_STORAGE_ALARM, listIndex);
						}
					}
					handled = true;
					break;
				// The share text comes from buildNowPlayingText for the row, with the resolved
				// default source as fallback. A missing playlist or row gives an error toast, and
				// nothing is sent.
				case 4:
					if (allowShare) {
						Intent send = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(listIndex);
							if (track != null) {
								String extra = buildNowPlayingText(track);
								if (extra.length() == 0) {
									extra = getString(R.string.listening_to, ColorResolver.resolve(this, defaultSourceId));
								}
								send = new Intent(Intent.ACTION_SEND);
								send.setType("text/plain");
								send.putExtra(Intent.EXTRA_TEXT, extra);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (send != null) {
							startActivity(send);
						}
					}
					handled = true;
					break;
				case 6:
					if (playlist != null) {
						selectedItem = playlist.getItem(listIndex);
						if (selectedItem != null) {
							selectedItem.stream.isLive();
							// The busy dialog does the work: onPrepareDialog reads pendingItem and
							// starts the matching lookup.
							pendingItem = selectedItem;
							showDialog(DIALOG_BUSY_ID);
						}
					}
					handled = true;
					break;
				// Download requests for downloadable, non-live rows go straight to the cache
				// service when it is bound, and otherwise by intent. Group 11 asks for autoplay
				// and group 12 does not.
				case 11:
					if (playlist != null) {
						selectedItem = playlist.getItem(listIndex);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.stream.isLive()) {
							if (cacheService != null) {
								cacheService.downloadFile(selectedItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 12:
					if (playlist != null) {
						selectedItem = playlist.getItem(listIndex);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.stream.isLive()) {
							if (cacheService != null) {
								cacheService.downloadFile(selectedItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				// Cancelling a download needs the bound cache service; without it, the item is
				// still reported as handled.
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							selectedItem = playlist.getItem(listIndex);
							if (selectedItem != null) {
								cacheService.cancelDownload(selectedItem.uri);
							}
						}
					}
					handled = true;
					break;
				// Groups 14 and 15 both start the row.
				case 14:
					playTrack(listIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15:
					playTrack(listIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				// Pause and stop act only when the service plays this list and the row is
				// playable; the service is also told not to autostart.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isPlayable(listIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pause);
						}
					}
					handled = true;
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isPlayable(listIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stop);
						}
					}
					handled = true;
					break;
				// Rewinding: if the service plays this list, it seeks to 0 and the row's stored
				// value in the cache service becomes 0. For another list, only the stored value is
				// reset, and only while the cache service is bound. The rows are redrawn after a
				// change.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isPlayable(listIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							changed = true;
							if (cacheService != null) {
								cacheService.putInt(playlist.getKey(listIndex), 0);
							}
						} else {
							if (cacheService != null) {
								cacheService.putInt(playlist.getKey(listIndex), 0);
								changed = true;
							}
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				// Deleting a cached file goes to the bound cache service, or by intent when it is
				// not bound.
				case 19:
					if (playlist != null) {
						selectedItem = playlist.getItem(listIndex);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(selectedItem.uri);
							} else {
								Intent delete = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", selectedItem.uri);
								startService(delete);
							}
						}
					}
					handled = true;
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		android.support.v7.app.AlertDialog.Builder builder;
		ProgressDialog progress;

		// Managed dialogs are built once and reused by showDialog; onPrepareDialog fills them each
		// time they are shown.
		switch (id) {
			case DIALOG_TRACK_INFO_ID:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Closing the dialog clears the flag, so the dialog is not saved and
							// restored as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			// Cancelling the busy dialog cancels the lookup and removes the dialog. The next
			// showDialog then builds a new one, and onPrepareDialog starts a new lookup.
			case DIALOG_BUSY_ID:
				progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_BUSY_ID);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When the share action is enabled, the share item is pinned to the action bar with its
		// icon; otherwise it is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when refreshing is needed, and a spinner requested before
		// the menu existed is shown now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running lookup is cancelled, and the references to the item and the service are
		// dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		// This item only shows a toast.
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.refresh) {
			// The scroll position is saved before the list is rebuilt, so refreshList can restore
			// it.
			saveListPosition();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.share) {
			// The share text prefers the service's track title, skipped when it is empty or the
			// no_track placeholder, plus the uri for items that show it. Without a service track
			// it falls back to the playlist's current item, then to the default source. Example:
			// title "Song" with a shown uri "u" gives listening_to("Song") followed by " u".
			String send = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					send = getString(R.string.listening_to, title);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.showUri()) {
					if (send.length() > 0) {
						send += " ";
					}
					send += current.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					send = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (send.length() == 0) {
				send = getString(R.string.listening_to, ColorResolver.resolve(this, defaultSourceId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, send);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}

		if (handled || super.onOptionsItemSelected(item)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here lets refreshList bring back the scroll position, and it keeps the current
		// track and playback state in the preferences.
		saveListPosition();

		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream status, description) shows its heading,
		// divider and text when its value is non-empty and hides all three otherwise. An empty
		// title shows the track_has_no_title text instead.
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
				View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
				View yearLIne = (View)trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLIne != null) {
						yearLIne.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLIne != null) {
						yearLIne.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out; an
						// earlier scrollTo would be limited to the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_BUSY_ID) {
			// The lookup depends on the kind of item: live streams, bundled assets and other files
			// each use their own task. Each task is stored in trackInfoTask so that cancelling the
			// busy dialog can stop it.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.stream.isLive()) {	// stream
					// A live stream is queried only when its uri differs from lastErrorHtml; the
					// same uri shows the dialog with empty info instead.
					if (hasNewErrorHtml(item.uri)) {
						pendingItem = item;
						ShoutcastInfoTask fetchTask = new ShoutcastInfoTask(new Audio260920$16(this, item));
						trackInfoTask = fetchTask;
						fetchTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					if (item.isAsset()) {	// assets
						MetadataLoader loader = new MetadataLoader(new Audio260920$17(this, item));
						trackInfoTask = loader;
						try {
							// Assets are opened relative to the playlist folder; for example,
							// folder "music" and uri "a.mp3" open "music/a.mp3". If opening fails,
							// the lookup state is cleared and a runnable is posted to the handler.
							String fullPath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fullPath = folder + "/" + fullPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(fullPath);
							loader.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio260920$18(this, item));
							}
						}
					} else {	// file
						RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(new Audio260920$17(this, item));
						trackInfoTask = fileTask;
						fileTask.execute(item.uri);
					}
				}
			} else {
				// Without a pending item, the busy dialog is removed and an error toast is shown,
				// posted rather than run inside the preparation callback.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_BUSY_ID);
							Toast.makeText(Audio260920.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the persisted shuffle and repeat modes, so the
		// menu shows the current choice.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = currentRepeatMode();
				int selectedModeId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						selectedModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedModeId = R.id.repeat_mode_all;
						break;
				}
				item = submenu.findItem(selectedModeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
					String permissions[], int[] grantResults) {
		// The request code is the pendingType value that requestSetAs set. A grant sets the sound
		// for pendingPosition, a denial or an empty result array does nothing, and the pending
		// request is cleared in every case. Example: code 3 granted with pendingPosition 5 calls
		// setAsSound(5, TYPE_ALARM).
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_STORAGE_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_STORAGE_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if access is now granted and a request is pending,
		// requestSetAs resumes it with the storage check; otherwise the request is dropped.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingPosition != -1) {
						requestSetAs(pendingType, pendingPosition);
					}
				} else {
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists, the manager's saved status decides the reload. EXPANDED expands
		// again, SAVED loads a saved copy up to one day old, and other statuses leave the list as
		// it is.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus pstatus = Audio260920_PlaylistManager.readStatus(this);
			if (pstatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (pstatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the ones onCreate reads. The dialog's scroll offset is read from
		// the view only while the dialog is showing; otherwise it is not saved and onCreate reads
		// 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again from the preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The playback service is bound once per start, guarded by both flags; serviceBinding
		// stays set until onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev540217.app741831.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache flag takes the result of bindService, so a failed bind leaves it false and the
		// bind is tried again on the next start.
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, so repeated starts
		// do not register twice; onStop unregisters all three and clears them.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app741831.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				AudioCacheService.registerAppReceiver(this, audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
			}
		}

		// Also runs here as well as on connection; before the service connects, it only disables
		// the seek bar.
		updatePlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Blinking stops and the time label is forced visible, so it is not left hidden on return.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio260920_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped, so updatePlayerControls and setTrackTitle look them up
		// again and the title is read again from the service.
		titleView = null;
		seekBar = null;

		// The spinner is removed; a later expansion shows it again.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int appBarColor, int statusBarColor) {
		// -1 means no app bar colour. The status bar colour is passed on, and there -1 again
		// selects the theme colours.
		if (appBarColor != -1) {
			toolbarColor = appBarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(statusBarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private String ringtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types used in this class have names; any other type
		// throws.
		switch (ringtoneType) {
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

	private void setAsSound(int position, int ringtoneType) {
		// make sure the file system is mounted
		String state = Environment.getExternalStorageState();
		// The checks run in order: mounted external storage, a playlist, a valid row, a non-live
		// item and, for ringtones only, telephony. Each failure shows a toast naming the sound
		// type and returns.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}

			if (item != null) {
				// Do not support ringtones on streaming URLs
				if (item.stream.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony()) {
					if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}

				// SetRingtoneService receives the item, the playlist folder and the type; its
				// outcome returns as a broadcast to SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * With -1, the active tint is the control colour of the toolbar theme. Any other
	 * value is used as is. If the theme attribute is missing, the previous tint stays, starting at
	 * 0xdfffffff. Shuffle and repeat start with the muted inactive tint.
	 */
	private void applyThemeColors(int overrideColor) {
		if (overrideColor == -1) {
			{
				// no customizer colors, try theme colors
				int id = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
				if (id != 0) {
					Context themed = ThemeHelper.createThemedContext(this, id);
					activeTint = ThemeHelper.getControlColor(themed);
				}
			}
		} else {
			activeTint = overrideColor;
		}

		// The inactive tint starts equal to the active one, and the theme's indicator colour
		// replaces it, with the active tint passed as its second argument.
		inactiveTint = activeTint;
		{
			int id = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
			if (id != 0) {
				Context themed = ThemeHelper.createThemedContext(this, id);
				inactiveTint = ThemeHelper.getIndicatorColor(themed, activeTint);
			}
		}

		ImageView b = (ImageView)findViewById(R.id.play);
		if (b != null) {
			b.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		b = (ImageView)findViewById(R.id.pause);
		if (b != null) {
			b.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView t = (TextView)findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(activeTint);
		}

		t = (TextView)findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(activeTint);
		}

		b = (ImageView)findViewById(R.id.prev);
		if (b != null) {
			b.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		b = (ImageView)findViewById(R.id.next);
		if (b != null) {
			b.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		b = (ImageView)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		b = (ImageView)findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		t = (TextView)findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(activeTint);
		}
	}

	private void saveListPosition() {
		if (layoutManager == null) return;

		// NO_POSITION, which occurs when no row is fully visible, is stored as 0. The playback
		// state name and the current index are saved with it, and commit writes synchronously.
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (pos == RecyclerView.NO_POSITION) {
			pos = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(SCROLL_POSITION_KEY, pos);
				if (playlist != null) {
					editor.putString("playbackState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void refreshList() {
		if (recyclerView == null) return;
		// The adapter is created once, with the current cache service, which may still be null;
		// later calls only hand it the new playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260920);
			adapter.setCache(cacheService);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restores the scroll that saveListPosition saved, or 0 when nothing is saved.
			int pos = prefs.getInt(SCROLL_POSITION_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		// A pending resume starts track 0 only if the service is stopped, or paused on another
		// list, so a paused track of this list is kept. The flag is cleared either way.
		if (resumeFromStartPending && playlist != null && audioService != null) {
			boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() ||
				(audioService.isPaused() && !isCurrentPlaylist)) {
				playTrack(0);
			}
			resumeFromStartPending = false;
		}
	}

	private void playTrack(int listIndex) {
		if (playlist != null) {
			// The index is set on the playlist even when playback cannot start.
			playlist.setCurrentIndex(listIndex);
		}

		// The item comes from the adapter, so listIndex must be a valid adapter position.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(listIndex) : null;
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				play.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", listIndex);
				startService(play);
				// Clearing titleView makes updatePlayerControls set the title again from the
				// service.
				titleView = null;

				// When the service is not yet bound, binding with the play intent lets
				// onServiceConnected refresh the controls; when it is bound, they are refreshed
				// now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(play, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}
			}
		}
	}

	private void setCurrentTime(String time) {
		// The label is looked up lazily and cached; onStop does not clear this field.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode currentShuffleMode = null;
		// The mode is stored as the constant's name in a preferences file shared with
		// currentRepeatMode and setShuffleMode, and nothing stored gives SEQUENTIAL. For a stored
		// name that is no constant, valueOf throws rather than returning null.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			currentShuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (currentShuffleMode == null) {
			if (playlist != null) {
				currentShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				currentShuffleMode = audioService.getShuffleMode();
			} else {
				currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return currentShuffleMode;
	}

	/**
	 * The service's list is shuffled again only when isSameAs reports an order different from
	 * the local list's.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String notificationText) {
		// The local list is shuffled again each time SHUFFLE is chosen; choosing SEQUENTIAL only
		// changes the mode and does not reorder here.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.isSameAs(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// The choice is committed to the preferences, where currentShuffleMode reads it, then
		// announced by toast when text is given; menu choices pass null and show no toast.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (notificationText != null && notificationText.length() > 0) {
			showToast(notificationText);
		}
	}

	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode currentMode = null;
		// Same scheme as currentShuffleMode under the REPEAT_MODE key; nothing stored gives OFF.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			currentMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (currentMode == null) {
			if (playlist != null) {
				currentMode = playlist.repeatMode;
			} else if (audioService != null) {
				currentMode = audioService.getRepeatMode();
			} else {
				currentMode = Playlist.RepeatMode.OFF;
			}
		}
		return currentMode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String notificationText) {
		// The mode goes to the service, the local list and the preferences, so all three agree.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (notificationText != null && notificationText.length() > 0) {
			showToast(notificationText);
		}
	}

	private void updatePlayerControls() {
		// The seek bar is looked up on each call because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;

		// Seeking is disabled unless the bound service plays this list.
		if (audioService == null || !isPlayingPlaylist()) {
			// player not bound or not playing the top playlist
			seekBar.setEnabled(false);
			return;
		}

		seekBar.setEnabled(true);

		// With a prepared track, the bar's maximum becomes the duration, and a position or
		// duration of -1 shows as 0:00. Polling starts only while the service is playing.
		if (audioService.hasTrack()) {	// prepared
			seekBar.setMax(audioService.getDuration());

			// The title is written only when titleView was cleared, which playTrack and onStop do.
			if (titleView == null) {
				setTrackTitle(audioService.getTrackTitle());
			}

			int pos = audioService.getPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int total = audioService.getDuration();
			if (total != -1) {
				setTotalTime(TimeFormatter.format(total));
			} else {
				setTotalTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {	// not prepared
			seekBar.setProgress(0);
		}

		// A new listener is set on each call. Only user drags seek, and only while the service
		// plays this list, but the time label follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Play and pause visibility follows the service's playing state.
		updatePlayPauseVisibility(audioService.isPlaying());
	}

	private boolean hasNewErrorHtml(String html) {
		// True only for a non-null value that differs from lastErrorHtml. For example, with
		// lastErrorHtml null, any non-null uri counts as new, and null never does.
		return (html != null && !html.equals(lastErrorHtml));
	}

	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		// The toast is created empty once, and its text is replaced on each call.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null) {
			// SHUFFLE keeps the drawable and uses the active tint; any other mode resets the
			// shuffle drawable with the inactive tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			// ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the
			// active tint, and OFF gets the inactive one.
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when the service's playlist matches the local one. It gates service commands,
		// seeking and broadcast handling.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Without a TelephonyManager the device counts as having telephony; otherwise any phone
		// type other than NONE does.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updatePlayPauseVisibility(boolean playing) {
		// At most one of the two buttons is visible: pause only while this list is playing, play
		// otherwise.
		final boolean visible = (playing && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String analyticsEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	private boolean canWriteSettings() {
		// Write-settings access is a runtime grant only from VERSION_CODES.M on; earlier versions
		// report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettings(final int type, final int listIndex) {
		// The request is stored before the dialog. OK opens the system write-settings screen for
		// this package with REQUEST_WRITE_SETTINGS so that onActivityResult can resume it; Cancel
		// or dismissing clears it.
		pendingType = type;
		pendingPosition = listIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.mivorio.dev540217.app741831"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	private void showRefreshAction() {
		// While there is no menu item yet, the request is kept in refreshPending, and
		// onCreateOptionsMenu shows the spinner later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			// Clears both the spinner and any remembered request.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshPending = false;
	}

	private void expandPlaylist() {
		// The manager receives a playlist shell holding key, source, modes and owner through its
		// static setter. It then gets an intent naming the four resource arrays, the JSON file and
		// a save-after-expanding flag. The result returns as PLAYLIST_EXPANDED or ERROR, and the
		// spinner stays until then.
		Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260920_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.key = "Audio260920/playlist_741831_540217_260920";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio260920_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260920_track_files);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260920_track_titles);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260920_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260920_track_types);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260920_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each broadcast is ignored unless the service plays this list.
			if (!isPlayingPlaylist()) return;

			if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
				// A STATE extra that is missing or an unknown name is ignored.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.forName(stateName);
				if (playbackState == null) {
					return;
				}
				switch (playbackState) {
					// Stopped resets progress and time, shows play, ends the blinking and blanks
					// the title unless the title already holds the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseVisibility(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the new title and the pause button at zero progress.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseVisibility(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Playing refreshes all controls, which also restarts the progress polling.
					case Playing:
						updatePlayerControls();
						updatePlayPauseVisibility(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows play and makes the time blink.
					case Paused:
						updatePlayPauseVisibility(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}
				// The rows are redrawn after any known state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position updates move the bar only while a seek bar is cached.
					int pos = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While the service is stopped,
				// non-empty text is blanked unless the title already shows the placeholder.
				if (title != null && title.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title.
				String message = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private void setTrackTitle(String text) {
		// The text goes into statusText first, so it is saved across recreation even when the view
		// is not found.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service followed this list is worked out before the local list is
				// replaced; a service without a list counts as following it.
				boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio260920_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list takes the persisted repeat and shuffle modes.
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylist: {
						Playlist newPlaylist = playlist;
						if (audioService != null && newPlaylist != null) {
							Playlist oldPlaylist = audioService.getPlaylist();
							if (oldPlaylist != null) {
								Playlist.prepare();
								// When the service's list differs from the new one but matches it,
								// the service's current item is carried over. A list that does not
								// match makes the block exit without touching the service.
								if (!oldPlaylist.isEqualTo(playlist)) {
									if (!oldPlaylist.matches(newPlaylist)) break syncPlaylist;
									// The item the service is playing is looked up in the new
									// list, first as an item and then by uri. Example: the
									// service plays the track at index 3 of the old list and the
									// new list holds it at index 5, so the new current index
									// becomes 5.
									int newIndex = -1;
									AudioItem prevSong = audioService.getCurrentItem();
									if (prevSong != null) {
										newIndex = newPlaylist.indexOf(prevSong);
										if (newIndex == -1) {
											newIndex = newPlaylist.indexOfUri(prevSong.uri);
										}
									}
									if (newPlaylist.isValidIndex(newIndex)) {
										newPlaylist.setCurrentIndex(newIndex);
									}
								}
								// The new list takes the service's playback state, and the service
								// gets the new list with startIndex set to 0.
								newPlaylist.playbackState = audioService.getPlaybackState();
							}
							audioService.setPlaylist(newPlaylist);
							audioService.startIndex = 0;
						}
					}
					refreshList();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					// The loaded list is saved back through the manager.
					savePlaylist();
					// A service that followed the old list is given the new one, even when the
					// sync block skipped it.
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerControls();

					// A paused service that plays this list starts the time blinking again.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list, the list is built by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, except that the list is not saved and the
				// blinking is not restarted; the spinner is hidden in any case.
				boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
				Playlist expandedPlaylist = Audio260920_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylist: {
						Playlist newPlaylist = playlist;
						if (audioService != null && newPlaylist != null) {
							Playlist oldPlaylist = audioService.getPlaylist();
							if (oldPlaylist != null) {
								Playlist.prepare();
								if (!oldPlaylist.isEqualTo(playlist)) {
									if (!oldPlaylist.matches(newPlaylist)) break syncPlaylist;
									int newIndex = -1;
									AudioItem prevSong = audioService.getCurrentItem();
									if (prevSong != null) {
										newIndex = newPlaylist.indexOf(prevSong);
										if (newIndex == -1) {
											newIndex = newPlaylist.indexOfUri(prevSong.uri);
										}
									}
									if (newPlaylist.isValidIndex(newIndex)) {
										newPlaylist.setCurrentIndex(newIndex);
									}
								}
								newPlaylist.playbackState = audioService.getPlaybackState();
							}
							audioService.setPlaylist(newPlaylist);
							audioService.startIndex = 0;
						}
					}
					refreshList();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540217.app741831.Audio260920.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect: it hides the spinner.
				String stateName = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					// A status name that is not a PlaylistStatus constant is ignored. Only ERROR_EXPANDING needs action and other
					// statuses are ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.forName(stateName);
					if (playlistStatus == null) {
						return;
					}
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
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
	 * doInBackground runs off the main thread and reads the activity's playlist and services
	 * through the activity field. onStop cancels the task, and each loop step checks isCancelled
	 * so the loop stops early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio260920 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			final Playlist syncList = activity.playlist;
			if (syncList != null && activity.cacheService != null) {
				// deleteCompleted and downloadQueued hold the persistent-cache and auto-download
				// settings.
				boolean deleteCompleted = AudioCacheSettings.isPersistentCacheEnabled();
				boolean downloadQueued = AudioCacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// The current item is taken from the service only when the service plays this
					// list; otherwise the empty item is used in the comparison.
					final boolean playingCurrentPlaylist = syncList.matches(activity.audioService.getPlaylist());
					final AudioItem currentItem = (playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					final int n = syncList.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = syncList.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem);

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheData = activity.cacheService.getItem(uri);

								// putBoolean(uri, false) runs for a persistent entry unless
								// persistent caching is on and the cached file named by
								// getString(uri) exists. Example: a persistent entry with the
								// setting off gets the call; with the setting on and the file
								// present, it does not.
								if (cacheData.persistent && !(deleteCompleted && activity.cacheService != null &&
									uri != null && uri.length() > 0 && new File(activity.cacheService.getString(uri)).exists())) {
									activity.cacheService.putBoolean(uri, false);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheData.state;
								// With auto-download on, QUEUED entries for downloadable, non-live
								// items are downloaded. Otherwise, a PLAYING or STREAMING entry
								// that is not the service's current track is set to STOPPED.
								if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.stream.isLive()) {
										activity.cacheService.downloadFile(item.uri, false, false);
									}
								} else {
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
										if (!playingCurrentPlaylist || !isCurrentTrack) {
											activity.cacheService.putType(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}

							// The current track is then marked STREAMING or PLAYING while the
							// service plays, and PAUSED while it is paused.
							if (playingCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.putType(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.putType(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.putType(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the persistent flags are checked.
					final int n = syncList.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = syncList.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheData = activity.cacheService.getItem(uri);
								if (cacheData.persistent && !(deleteCompleted && activity.cacheService != null &&
									uri != null && uri.length() > 0 && new File(activity.cacheService.getString(uri)).exists())) {
									activity.cacheService.putBoolean(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					if (activity.cacheService == null) {
					}
				}
			}
			// The Boolean tells onPostExecute whether any entry changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = (Boolean)result;
			// The rows are redrawn only after a change, and only when the task was not cancelled.
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
