/*
 * Runs one audio playlist screen that shows its tracks in a list, drives playback through a bound
 * AudioService and tracks download and cache state through a bound AudioCacheService. The playlist
 * is either built straight from resource arrays or loaded, expanded and saved by the
 * Audio260924_PlaylistManager service. Results come back as broadcasts to the inner receivers,
 * which swap in the new list, hand it to the player service and refresh the views. Shuffle and
 * repeat modes are stored in shared preferences and mirrored onto both the activity's list and the
 * service's list. Context-menu actions cover track info dialogs, sharing, cache downloads and
 * setting a track as a ringtone, notification or alarm sound after the needed permissions are
 * granted. onStart binds both services and registers the receivers, and onStop undoes all of it in
 * a fixed order.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * The activity is the click listener for the bottom controls and also both adapter callbacks;
 * refreshList passes it in all three roles when it creates the PlaylistAdapter.
 */
public class Audio260924 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the "material"
	 * parent may be reached.
	 */
	private 	static		MivorioActivity.ParentChecker	parentChecker			= new MivorioActivity.ParentChecker();
	private 	static		boolean							enabled					= true;

	/**
	 * Background colour taken from the toolbar swatch and applied to the music controls bar.
	 */
	private		int		 								themeColor;
	/**
	 * Last text passed to setTrackTitle; it is saved under "StatusText", restored in onCreate and
	 * compared with the no_track string when playback stops.
	 */
	private		String									statusText;

	/**
	 * Set when the playlist connection is made and set to null in onDestroy; most methods check it
	 * for null because it is missing until binding completes.
	 */
	private	AudioService  						audioService;
	private AudioServiceReceiver                audioServiceReceiver;
	/**
	 * True once bindService for the cache service returned true; onStop unbinds only when it is
	 * set.
	 */
	private boolean                             cacheBound;
	/**
	 * Set in the cache connection callback and cleared on disconnect; the adapter and
	 * CacheSyncTask read it directly.
	 */
	private AudioCacheService    	            cacheService;
	private SetRingtoneReceiver                 ringtoneReceiver;
	private PlaylistManagerReceiver             playlistReceiver;
	/**
	 * Background pass that reconciles cache entries with the playlist; started on each cache
	 * connection and cancelled in onStop.
	 */
	private CacheSyncTask			     		cacheSyncTask;
	private View								trackInfoView;
	/**
	 * The trackInfo fields hold what the track info dialog shows; onPrepareDialog reads them, and
	 * onSaveInstanceState and onCreate carry them across a recreation.
	 */
	int 							            trackInfoScrollY;
	String 										trackInfoTitle;
	String 										trackInfoAlbum;
	String 										trackInfoArtist;
	String 										trackInfoYear;
	String 										trackInfoShoutcast;
	String 										trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; non-null from the info menu choice until the fetch
	 * finishes or is cancelled, and saved as "GettingTrackInfo".
	 */
	AudioItem 			   						pendingItem;
	/**
	 * Passed to ColorResolver.resolve to build the fallback share text; nothing in this class
	 * changes it from -1.
	 */
	int 										pendingSourceId = -1;
	/**
	 * The running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it,
	 * and each completion path sets it back to null.
	 */
	BackgroundTask 	           					metadataTask;
	/**
	 * URL compared by hasNewHtml; a live item whose URL equals it gets no metadata fetch. Saved
	 * and restored under "LastBad7Html".
	 */
	volatile String                             lastBadHtml;
	/**
	 * True when Playlist.isExpandable reports the resource arrays need expanding; it decides
	 * whether onRestart reloads and onStop saves through the playlist manager.
	 */
	private boolean 							playlistExpandable;
	/**
	 * When set, the first track is started once the list and service are both ready; refreshList
	 * and the service connection each clear it after acting.
	 */
	private boolean								reloadPending;
	/**
	 * Set true just before a configuration change retains state and back to false in onPause.
	 */
	private boolean								configChanging;

	protected 	RecyclerView 					recyclerView;
	protected 	LinearLayoutManager			layoutManager;

	/**
	 * Refresh menu item, present only while the options menu exists and needRefreshAction is set.
	 */
	private 	MenuItem						refreshItem;
	/**
	 * Remembers that the refresh spinner was requested before the menu existed, so
	 * onCreateOptionsMenu can show it.
	 */
	private		boolean							startProgressWhenReady;
	/**
	 * Whether the refresh action belongs in the menu at all; true for expandable playlists and
	 * saved across recreation.
	 */
	private		boolean							needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel
	 * listeners clear it.
	 */
	boolean										showingTrackInfo;
	/**
	 * Permission request in progress: type 1, 2 or 3 for ringtone, notification or alarm and the
	 * track index, or -1 for none. Both are always reset together.
	 */
	private		int								pendingPermissionType			= -1;
	private		int								pendingPermissionTrack			= -1;

	/**
	 * The activity's own list; it may be replaced by a loaded or expanded list or by the very same
	 * instance the service holds.
	 */
	private Playlist playlist;

	/**
	 * Request code for the system write-settings screen; kept apart from the permission request
	 * codes 1 to 3 because those go through onRequestPermissionsResult instead.
	 */
	private static final int REQUEST_WRITE_SETTINGS     = 50;

	// Dialogs
	private static final int DIALOG_TRACK_INFO     = 2;  // Dialog that displays track info
	private static final int DIALOG_GETTING_METADATA = 3; // Progress dialog

	private CacheStore 	cacheHelper;

	// Views
	private SeekBar 		progressBar;
	private TextView 		currentTimeView;
	private TextView 		totalTimeView;
	private TextView 		titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast so a new message replaces the shown text instead of queueing.
	 */
	private Toast                   toast = null;
	/**
	 * Starting colours for controls and indicators; applyToolbarColors replaces both in onCreate
	 * and again when a toolbar swatch arrives.
	 */
	private int                     activeColor = -536870913;
	private int                     inactiveColor = -536870913;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; together they stop onStart and playTrack from binding twice, and onStop unbinds if
	 * either is set.
	 */
	private boolean 				serviceBound = false;
	private boolean 				serviceBinding = false;
	/**
	 * Only ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled decide which
	 * context-menu entries onTrackContextMenu adds.
	 */
	private boolean    				ringtoneEnabled = false;
	private boolean    				notificationEnabled = false;
	private boolean 				alarmEnabled = false;
	private boolean 				shareEnabled = true;
	private boolean 				shareVisible = true;
	/**
	 * Phase of the pause blink; each blinker tick flips it.
	 */
	private boolean 				blinkOn = false;

	// Handler for updating the UI from other threads
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection playlistConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			// We've bound to AudioService, cast the IBinder and get the AudioService instance
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// serviceReference.get() yields the AudioService instance behind the binder, which is
			// then called directly.
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			// Runs now that audioService is set; the seek bar is enabled only if the service
			// already holds this screen's list.
			updateSeekBar();
			// A track left paused before the screen was shown starts the elapsed-time blink
			// straight away.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Make sure the service and this activity share the same playlist
			Playlist servicePlaylist;
			// Reconciles lists: a service with no list or an empty one gets this list without
			// autostart; a service whose list matches this one keeps its own instance, which both
			// the activity and adapter then adopt so all three share one object. A different
			// non-empty list in the service is left alone.
			if (playlist != null && audioService != null) {
 				servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A reload requested before the service was ready plays the first track now, once.
				if (reloadPending) {
					playTrack(0);
					reloadPending = false;
				}
			}

			// Indicators are drawn from the stored preferences, not from the service's list.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			// We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// Once bound, the cache file is queued, the adapter gets the service so rows can show
			// cache state, and a fresh sync task starts.
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;
			cacheService.queueFile("Audio260924_cache.dat");
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			// The task reads activity in doInBackground, so the field has to be set before
			// execute.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio260924.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing cacheService makes the remaining code use the intent-based download and
			// delete fallbacks.
			cacheBound = false;
			cacheService = null;
			cacheHelper = null;
		}
	};

	// Blinks the elapsed time label while paused
	private BlinkController blinker = new BlinkController(new Runnable() {

		@Override
		public void run() {
			// Each tick alternates visible and invisible, so the label flashes at the rate
			// BlinkController calls it.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					// Use INVISIBLE instead of GONE to preserve layout
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// Updates the seekbar and elapsed time while playing
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Reposts itself every 1000 ms only while the service reports playing, so the loop
			// ends by itself once playback pauses or stops; a position of -1 shows "0:00".
			int seekPosition = -1;

			if (audioService != null) {
				if (progressBar != null) {
					seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						progressBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Update the progress every second
						progressBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" leaving out empty parts, then appends the URI when the
	 * item asks for it. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
	 * 1999)". With no title the URI alone is used. Any non-empty result is wrapped in the
	 * listening_to string; an empty one returns "" so callers can pick their own fallback.
	 */
	@NonNull
	private String buildNowPlayingText(@Nullable AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			nowPlaying = item.title;
			if (nowPlaying != null && nowPlaying.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, and the first present part has no leading comma.
				if (hasArtist || hasAlbum || hasYear) {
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
				if (item.showUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				// An item with no title falls back to its URI, or to "" when that is empty too.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				} else {
					nowPlaying = "";
				}
			}
		}
		// Returns the listening_to format around the text built here, or "" when that text is
		// empty.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
	private void requestStoragePermission(int id, int trackIndex) {
		// The pending type and track are stored first because the rationale dialog and
		// onRequestPermissionsResult read them after this method returns.
		pendingPermissionType = id;
		pendingPermissionTrack = trackIndex;
		// With permission already granted the action runs at once and the pending state is
		// cleared, so no result callback is expected.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// We already have permission
			switch (id) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		} else {
			// We don't have permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why we need this and request permission
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the pending type, 1 to 3, which
										// onRequestPermissionsResult maps back to the ringtone
										// type.
										ActivityCompat.requestPermissions(Audio260924.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEUTRAL:
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining ends the request, so the pending pair goes
										// back to -1.
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;

								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			} else {
				// Without a rationale the system dialog is shown directly, with the type as
				// request code.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
			}
		}
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist if it is no older than age
	 * milliseconds; its answer comes back as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long age) {
		Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.action.LOAD", null, Audio260924.this, Audio260924_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260924_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(intent);
	}

	/**
	 * Can be called off the main thread, so the dialog work is posted to handler. metadataTask and
	 * pendingItem are cleared first so the cancel listener and onSaveInstanceState no longer see a
	 * fetch in progress.
	 */
	void showTrackInfo(@NonNull final AudioItem item, final TrackInfo2 metadata) {
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_METADATA);
					// Comparison is by identity with the shared empty value. The description, when
					// present, goes below the title after two line separators, and the stream
					// status, listener counts and bitrate each get one line.
					if (metadata != null && metadata != TrackInfo2.empty()) {
						String eol = System.getProperty("line.separator");
						if (metadata.getDescription().length() > 0) {
							trackInfoTitle = item.title + eol + eol + metadata.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Streams carry no artist, album or year, so those sections are emptied and
					// onPrepareDialog hides them.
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
	 * Shuffle takes activeColor and every other mode gets the plain shuffle icon with
	 * inactiveColor; the SHUFFLE case recolours the drawable already set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		int color;

		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// Update the indicator with the new state
			switch (shuffleMode) {
				case SHUFFLE:
					color = activeColor;
					break;
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the activity's list and on the service's list, shuffling each when
	 * switching to SHUFFLE, then redraws the indicator and stores the mode under "PLAYLIST_MODE"
	 * so getShuffleMode returns it later.
	 */
	private void setShuffleMode(@NonNull Playlist.ShuffleMode shuffleMode, String toastText) {
		// Set the shuffle mode in memory
		Playlist current;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle list now
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			current = audioService.getPlaylist();
		} else {
			current = null;
		}
		if (current != null) {
			current.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle list now
				if (playlist != null ? !current.isSameAs(playlist) : true) {
					current.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Set in preferences
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in activeColor; the final setColorFilter sets the colour
	 * each case ends with.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int color;
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// Update the indicator with the new state
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first so playback honours the new mode, then the activity's list, the
	 * indicator and the "REPEAT_MODE" preference follow.
	 */
	private void setRepeatMode(@NonNull Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Set the repeat mode in the current playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Set in preferences
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		Dialog dialog;

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);

		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Pause shows only when playing and the service holds this screen's list; in every other case
	 * play shows. The buttons are looked up lazily because onStop does not clear them.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean show = playing && isPlayingCurrentPlaylist();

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
	 * True for any non-null URL other than the last URL recorded as having no usable metadata.
	 */
	private boolean hasNewHtml(String sourceUrl) {
		return sourceUrl != null && !sourceUrl.equals(lastBadHtml);
	}

	/**
	 * Leads the user to the system write-settings screen for this package; onActivityResult under
	 * REQUEST_WRITE_SETTINGS then carries the stored type and track on to
	 * requestStoragePermission.
	 */
	private void requestWriteSettingsPermission(int mode, int index) {
		pendingPermissionType = mode;
		pendingPermissionTrack = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev540217.app741831"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	// Carries the service's current track and player state over to a newly loaded playlist
	private void synchronizePositions(Playlist newPlaylist) {
		// Both the service and the new list must exist; otherwise nothing changes.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's list differs from the old activity list and does not match the
				// new one, the service is playing something else and keeps it, so the method
				// returns without handing anything over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index;
					// The service's current item is looked up in the new list, first as an item
					// and then by URL.
					AudioItem currentItem = audioService.getCurrentItem();
					// Example: the service's current item is found at index 4 of the new list, so
					// index 4 becomes current there; an item found neither as an object nor by URI
					// leaves the new list's index unchanged.
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so row buttons reflect
				// play, pause or stop.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service with no list also receives the new list here.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no swatch colour; the controls keep their background but the text colours are
		// still applied.
		if (backgroundColor != -1) {
			themeColor = backgroundColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(themeColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * With no text colour given, activeColor comes from the toolbar theme's control colour;
	 * inactiveColor is then derived from it by the theme's indicator colour, or equals activeColor
	 * when no toolbar theme exists. Transport controls and time labels get activeColor and both
	 * mode indicators get inactiveColor.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			// No text color given, so take it from the toolbar theme
			int themeID = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
			if (themeID != 0) {
				Context theme = ThemeHelper.createThemedContext(this, themeID);
				activeColor = ThemeHelper.getControlColor(theme);
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int themeID = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
		if (themeID != 0) {
			Context theme = ThemeHelper.createThemedContext(this, themeID);
			inactiveColor = ThemeHelper.getIndicatorColor(theme, activeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and telephony when a ringtone is wanted. Each failure shows a long toast; otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.stream.isLive()) {
						// getRingtoneTypeName throws for any type but the three RingtoneManager
						// ones, so only those are passed in.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Kick off a service to do the actual setting
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use and cached.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Position indexes both the playlist and the adapter. The list is handed to the service
	 * without autostart, and the play intent carries the index.
	 */
	private void playTrack(int position) {
		// push selected track index
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// ... and play the track
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent;
			intent = new Intent(audioService.getPlayAction(), null, Audio260924.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar fetch the view and set the
			// service's track title again.
			titleView = null;   // So the title view is looked up again
			// When not yet bound, the same intent is used to bind, and the connection callback
			// then updates the seek bar; when bound, it is updated at once.
			if (!serviceBound) {
				serviceBinding = true;
				Audio260924.this.bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getEventAction() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text survives into saved
	 * state.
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
	 * Places an empty playlist carrying the key, modes and owner in the manager's static slot,
	 * then starts the expand action with the four resource array ids and asks it to save
	 * afterwards. The refresh spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent;
		Playlist.Builder expander;
		intent = new Intent("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260924_PlaylistManager.class);

		expander = new Playlist.Builder(Audio260924.this);
		expander.key = "Audio260924/playlist_741831_540217_260924";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio260924_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260924_track_files);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260924_track_titles);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260924_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260924_track_types);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260924_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		Audio260924.this.startService(intent);
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter with the current cache service; later calls only swap in
	 * the current playlist. The scroll position stored under "listIndex" is then restored.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260924);
				adapter.setCache(cacheService);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore any saved list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int recyclerViewIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(recyclerViewIndex);
				}
			}
			// A pending reload starts from the first track only if the service is stopped, or
			// paused on a different list; the flag is cleared either way once both list and
			// service exist.
			if (reloadPending && playlist != null && audioService != null) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					// Audio hasn't been started yet or is paused with another list - start from beginning
					playTrack(0);
				}
				reloadPending = false;
			}
		}
	}

	/**
	 * The stored name goes through valueOf, so a name that is not a RepeatMode constant throws;
	 * the playlist, service and OFF fallbacks apply only when no preferences object is returned.
	 */
	@NonNull
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	@NonNull
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
	 * stored as 0; the playback state and current track are stored with it whenever a playlist
	 * exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playbackState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/* Checks whether the audio service holds this activity's playlist. */
	private boolean isPlayingCurrentPlaylist() {
		// matches decides the comparison, not identity, so an equivalent list held by the service
		// counts too.
		boolean isMatch = audioService != null && this.playlist != null &&
				this.playlist.matches(audioService.getPlaylist());
		return isMatch;
	}

	/**
	 * Before API 23 the write-settings right is granted at install, so it counts as held.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return  telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without the menu item yet, the wish is kept in startProgressWhenReady and
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the pending flag even when no item exists, so a later menu creation shows no spinner.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up anew on each call. It is enabled only when the service holds this
	 * list; max becomes the duration and a -1 position or duration shows "0:00". While playing,
	 * progressUpdater is scheduled to keep it moving.
	 */
	private void updateSeekBar() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				int progress;
				progressBar.setEnabled(true);
				if (audioService.hasTrack()) {
					progressBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					progress = audioService.getPosition();
					if (progress != -1) {
						progressBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					}
					progress = audioService.getDuration();
					if (progress != -1) {
						setTotalTime(TimeFormatter.format(progress));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Update the progress every second
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}

				// Set seek listener
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this list;
						// otherwise the label alone follows the thumb.
						if (fromUser && audioService != null) {
							// Only set player's position if we are playing this list
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
			}
		}
	}

	/**
	 * The list goes into the manager's static slot before the service starts, as the save reads it
	 * from there.
	 */
	private void savePlaylist() {
		Intent intent  = new Intent("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.action.SAVE", null, Audio260924.this, Audio260924_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260924_playlist.json");
		Audio260924_PlaylistManager.setPlaylist(this.playlist);
		startService(intent);
	}

	@Override
	public void onTrackPlay(int position) {
		// Negative positions from the adapter are ignored.
		if (position >= 0) {
			// Play the selected track
			playTrack(position);

			getEventAction();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {
		// Group ids carry the action and item ids the track position: 6 info, 1 ringtone, 2
		// notification, 3 alarm, 4 share. onContextItemSelected decodes them by group.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone entry is offered only on devices with a phone radio, matching the check
			// in setAsRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio260924_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	 * Reaching the parent is left to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isAllowed(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Get the user's response to our request to allow users to modify settings,
		// then refresh the permission
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// After the settings screen, a granted right continues to the storage step for the
			// stored request; a refused one drops it.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack= -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this list to the service and starts at the list's current index, or 0
			// with no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent;
					intent = new Intent(audioService.getPlayAction(), null, Audio260924.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventAction();
					getActivityTitleForAnalytics();

				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio260924.this, audioService.getClass());
					Audio260924.this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio260924.this, audioService.getClass());
					Audio260924.this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, prev and next go to the service; otherwise
				// only the local index moves and the adapter redraws, so the next play starts at
				// that track.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, Audio260924.this, audioService.getClass());
					Audio260924.this.startService(intent);
				} else {
					// Just step back the current track so if user clicks to play, that track will play
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio260924.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio260924.this, audioService.getClass());
					Audio260924.this.startService(intent);
				} else {
					// Just advance the current track so if user clicks to play, the new track will play
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL); // Advance index
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio260924.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle state
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String title;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					title = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					title = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, title);
			} else if (id == R.id.indicator_repeat) {
				// Toggle repeat state
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
				}
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		AudioItem audioItem;
		// The item id is the track position set in onTrackContextMenu, not a menu resource id.
		final int position = item.getItemId();
		// Items with id -1 are left to the superclass, as are unknown groups.
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// On API 23 and up the write-settings right is requested first, and
						// storage permission follows from onActivityResult.
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null) {
								String title = buildNowPlayingText(trackItem);
								// When no text can be built from the item, the listening_to string
								// is filled with the resolved fallback text instead.
								if (title.length() == 0) {
									title = getString(R.string.listening_to,
											ColorResolver.resolve(this, pendingSourceId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					// Show track info for selected item
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Only the item is recorded here; showDialog leads to onPrepareDialog,
							// which starts the fetch for pendingItem.
							audioItem.stream.isLive();
							// Show data as soon as available
							final AudioItem theItem = audioItem;
							pendingItem = theItem;
							showDialog(DIALOG_GETTING_METADATA);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						// Groups 11 and 12 queue a download of a non-live, downloadable item, with
						// autoplay true and false; without a bound cache service the same request
						// goes out as a DOWNLOAD intent.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventAction();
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
								Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					// Stream from this position
					playTrack(position);
					getEventAction();
					getActivityTitleForAnalytics();

					break;
				case 15:
					// Play from this position
					playTrack(position);
					getEventAction();
					getActivityTitleForAnalytics();

					break;
				case 16:  // Pause
					// Pause and stop act only when the service holds this list and the position is
					// playable.
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent;
						intent = new Intent(audioService.getPauseAction(), null, Audio260924.this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:  // Stop
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent;
						intent = new Intent(audioService.getStopAction(), null, Audio260924.this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:  // Reset
					if (audioService != null && playlist != null) {
						boolean updated = false;
						// Reset seeks the service to 0 when it plays this list and zeroes the
						// bookmark stored under the track's key; the rows redraw if either step
						// ran.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							updated = true;
						}
						// Reset current bookmark
						if (cacheService != null) {
							String url = playlist.getKey(position);
							cacheService.putInt(url, 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:  // Delete
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Without a bound cache service the delete goes out as a DELETE
							// intent.
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean loadNeeded = false;

		setToolbarTitle(R.string.Audio260924_activity_title);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			// Activate the stub with the appropriate bottom controls
			controls.setLayoutResource(R.layout.music_controls);

			// Keep the inflated layout's own id
			controls.setInflatedId(View.NO_ID);

			// The inflated view is kept under its own id; a null result hides the stub.
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}
		// Setup listener for play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Setup listener for pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Setup listeners for other controls
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Setup listener for shuffle button
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Setup listener for repeat button
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Initialize recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore state saved across rotations
		if (savedInstanceState != null) {
			// The saved keys mirror those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending track info request counts like a shown track info dialog
			loadNeeded = pendingItem != null ? true : showingTrackInfo;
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
			// Whether or not we were already refreshing before showing the action
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			// Whether or not the activity wants to support refresh at all
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// A recreation never inherits a pending reload.
		reloadPending = false;
		// If the manager is idle, an expandable list is loaded from its saved copy and a plain one
		// is built from the resource arrays right here. If it is busy, the result will arrive by
		// broadcast, and only the refresh state is set.
		if (!Audio260924_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(Audio260924.this, R.array.Audio260924_track_types, R.array.Audio260924_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;    // Show refresh action item if expandable
				// Example: a fresh start allows a saved list up to 86400000 ms (one day) old; a
				// recreation with an info dialog open or a fetch pending passes 0.
				loadPlaylist(!showingTrackInfo && !loadNeeded ? 86400000L : 0);
			} else {
				// This playlist comes from a resource array
				Playlist.Builder expander = new Playlist.Builder(Audio260924.this);
				expander.key = "Audio260924/playlist_741831_540217_260924";
				expander = expander.withResources(
						Audio260924.this,
						R.array.Audio260924_track_files,
						R.array.Audio260924_track_titles,
						R.array.Audio260924_track_descriptions,
						R.array.Audio260924_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// We are already loading or expanding
			if (savedInstanceState == null) {
				// After a recreation these flags come from saved state, so they are recomputed
				// only on a fresh start.
				playlistExpandable = Playlist.isExpandable(Audio260924.this, R.array.Audio260924_track_types, R.array.Audio260924_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio260924_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Setup banner ad
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.show(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 takes the colours from the toolbar theme until a swatch arrives.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO: {

				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}
			case DIALOG_GETTING_METADATA: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Add a listener so we can stop the task which might be slow
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							// Abort the task when the dialog is cancelled
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_METADATA);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled = false;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When shareVisible is false the share item is removed from the inflated menu.
		if (shareVisible) {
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

		// Decide whether to show refresh action or not
		if (needRefreshAction) {
			// The refresh item is kept only when refresh is wanted, and a spinner requested
			// earlier is shown now that the item exists.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);   // Remove if it was loaded from XML
		}

		handled = super.onCreateOptionsMenu(inflater, menu, handled);
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running fetch is cancelled so it cannot post into a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Handle options menu selections
		switch (item.getItemId()) {
			case R.id.share : {
				String title = "";
				// Share text comes from the service's track when it has one, else from the list's
				// current item, else from the fallback; a title equal to no_track counts as empty.
				if (audioService != null && audioService.hasTrack()) {
					title = audioService.getTrackTitle();
					if (title == null || title.length() == 0 || title.equals(getString(R.string.no_track))) {
						title = "";
					} else {
						title = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.showUri()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item1 = playlist.getCurrentItem();
					title = buildNowPlayingText(item1);
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to,
							ColorResolver.resolve(this, pendingSourceId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on : {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Returning false leaves the shuffle submenu open.
				handled = false;  // Stay in menu
				break;
			}
			case R.id.shuffle_mode_off : {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;  // Stay in menu
				break;
			}
			case R.id.repeat_mode_off : {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single : {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all : {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.refresh : {
				// Reload the list
				saveListPosition();
				expandPlaylist();
				getEventAction();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track : {
				Toast.makeText(Audio260924.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop : {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio260924.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when its value is non-empty; an empty title shows
			// track_has_no_title.
			case DIALOG_TRACK_INFO : {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the new text has been laid
								// out.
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Starts the fetch for pendingItem. Live items use ShoutcastInfoTask unless their URL
			// is the last one without metadata; files use MetadataLoader on an asset descriptor or
			// RemoteTrackInfoTask on a URL. Every path ends by removing the progress dialog and
			// showing DIALOG_TRACK_INFO on the main thread.
			case DIALOG_GETTING_METADATA : {
				// Start a task that fetches the metadata for the pending item
				final AudioItem pendingItem2 = pendingItem;
				if (pendingItem2 != null) {
					if (pendingItem2.stream.isLive()) {
						// User requested metadata for a streaming item
						if (hasNewHtml(pendingItem2.uri)) {
							pendingItem = pendingItem2;
							ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoLoadListener(this, pendingItem2));
							metadataTask = task;
							task.execute(pendingItem2.uri);
						} else {
							// No metadata for live item, just show what we know
							showTrackInfo(pendingItem2, TrackInfo2.empty());
						}
					} else {
						// User requested metadata for a file
						pendingItem = pendingItem2;
						// Runs when a file fetch finishes; found artist, album and year are shown,
						// and null or empty info falls back to title and description only.
						final TrackInfoListener metadataListener = new TrackInfoListener() {
							public void onTrackInfo(final TrackInfo aTrackInfo) {
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_GETTING_METADATA);
											if (aTrackInfo != null && aTrackInfo != TrackInfo.empty()) {
												String artist = aTrackInfo.artist;
												String album = aTrackInfo.album;
												String year = aTrackInfo.year;
												trackInfoTitle = pendingItem2.title;
												trackInfoArtist = artist != null ? artist : "";
												trackInfoAlbum = album != null ? album : "";
												trackInfoYear = year != null ? year : "";
												trackInfoShoutcast = "";
												trackInfoDescription = pendingItem2.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
											} else {
												// Show any info we know about this track (title, etc)
												trackInfoTitle = pendingItem2.title;
												trackInfoArtist = "";
												trackInfoAlbum = "";
												trackInfoYear = "";
												trackInfoShoutcast = "";
												trackInfoDescription = pendingItem2.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
											}
										}
									});
								}
							}
						};

						if (pendingItem2.isAsset()) {
							// Item is in the assets folder
							MetadataLoader assetTask = new MetadataLoader(metadataListener);
							metadataTask = assetTask;
							try {
								String fileName = pendingItem2.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3" from
								// the assets.
								if (folder != null && !"".equals(folder)) {
									// Add the folder within assets
									fileName = folder + "/" + fileName;
								}
								final AssetManager am = getAssets();
								AssetFileDescriptor afd = am.openFd(fileName);
								assetTask.execute(afd);
							} catch (IOException e) {
								// Asset could not be opened
								e.printStackTrace();
								// A missing asset still ends in the info dialog with what is known
								// about the track.
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_GETTING_METADATA);
											// Show any info we know about this track (title, etc)
											trackInfoTitle = pendingItem2.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = pendingItem2.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						} else {
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
							metadataTask = remoteTask;
							String sourceUrl = pendingItem2.uri;
							remoteTask.execute(sourceUrl);
						}
					}
				} else {
					// With no pending item, such as a dialog shown again after its fetch finished,
					// the progress dialog is just removed.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(DIALOG_GETTING_METADATA);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		// Set checkbox if shuffle is already in effect
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				// The checked submenu entries reflect the stored modes, and any unknown repeat
				// mode shows as off.
				shuffleMode = getShuffleMode();
				menuItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Set radiobutton for the repeat mode in effect
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				repeatMode = getRepeatMode();
				int itemID;
				switch (repeatMode) {
					case OFF:
						itemID = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemID = R.id.repeat_mode_all;
						break;
					default:
						itemID = R.id.repeat_mode_off;
						break;
				}
				menuItem = submenu.findItem(itemID);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
		switch (requestCode) {
			// Request codes 1 to 3 come from requestStoragePermission; a grant runs the action for
			// the stored track.
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the result.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists reload: an EXPANDED status expands again and a SAVED status loads
		// a saved copy up to one day old.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio260924_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000l);  // 1 day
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
		// Marks the coming configuration change before state is retained.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Remember that we are getting metadata for this item
		if (pendingItem  != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// Remember the URL of the last page that didn't contain metadata
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Remember data displayed on open tracking info dialog
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// Remember scroll position
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				// The scroll position is read from the live dialog view so the reopened dialog
				// returns to it.
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save whether or not we were already refreshing before showing the action
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);

		// Save whether or not the activity wants to support refresh at all
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Connect to the AudioService
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev540217.app741831.audio.action.START", null, Audio260924.this, AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
			Audio260924.this.bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// cacheBound takes the bindService result, so a failed bind is not unbound later.
			cacheBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and set to null in onStop, which lets the
		// next onStart register it again.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter;

			// Setup the broadcast receiver for AudioService broadcasts
			intentFilter = new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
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
		// Setup the broadcast receiver for ringtone broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				AudioCacheService.registerAppReceiver(this, ringtoneReceiver, intentFilter);
			}
		}
		// Setup the broadcast receiver for playlist manager broadcasts
		if (playlistReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				AudioCacheService.registerAppReceiver(this, playlistReceiver, intentFilter);
			}
		}

		// Starts the progress loop if a bound service already plays this list.
		updateSeekBar();  // Do this the first time to start the progress-update loop
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The blink stops and the label is left visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (playlistExpandable) {
			// An expandable list is saved unless the manager is already saving or expanding.
			if (!Audio260924_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

    	// The sync task is cancelled before the cache service is unbound.
    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}

		// Disconnect from the AudioService
		if (serviceBound || serviceBinding) {
			Audio260924.this.unbindService(playlistConnection);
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
		// The cached views are cleared so the next start looks them up again.
		titleView = null;
		progressBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone results arrive here and lead to no action.
			final String action = intent.getAction();
			// Both broadcasts are currently ignored
			if ("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist currentPlaylist;
			Playlist.ShuffleMode shuffleMode;
			Playlist.RepeatMode repeatMode;
			String action = intent.getAction();
			// Computed before playlist is replaced, because afterwards the comparison would be
			// with the new list; a service with no list counts as playing this list.
			boolean wasPlayingSameList = audioService != null &&
					(audioService.getPlaylist() == null	|| audioService.getPlaylist().matches(playlist));
			if ("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The loaded list takes the stored modes, is reconciled with the service, shown
				// and saved again, and goes to the service if it was playing this list.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				currentPlaylist = Audio260924_PlaylistManager.getPlaylist();
				if (currentPlaylist != null) {
					// Apply current modes to the loaded list
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					synchronizePositions(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					// Hand the new list to the service if it was playing this list
					if (wasPlayingSameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					// A paused track of this list restarts the elapsed-time blink.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so expand it
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist has been expanded.  Synchronize view and service
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				currentPlaylist = Audio260924_PlaylistManager.getPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					synchronizePositions(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlayingSameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev540217.app741831.Audio260924.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");
				if (error != null) {
					// Unknown status names are ignored, and only ERROR_EXPANDING hides the
					// spinner.
					PlaylistStatus status = PlaylistStatus.forName(error);
					if (status == null) {
						return;
					}
					// For most errors do nothing
					switch (status) {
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

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only update the UI if the service is playing this activity's playlist
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
					// Parse data
					String extra = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
					// A STATE that is null or an unknown PlaybackState name is ignored.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.forName(extra);
					if (playbackState == null) {
						return;
					}
					// Paused shows play and blinks; Playing refreshes the seek bar and stops the
					// blink; Stopped zeroes bar and time; Preparing shows the new title. The rows
					// then redraw so their per-track buttons match.
					switch (playbackState) {
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Playing:
							// Update the views related to media playing
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Stopped:
							if (progressBar == null) {
								progressBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// On stop the title is cleared unless it already shows no_track.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						// Change the state of the Play/Pause/Stop buttons for this song
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);
						progressBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. While stopped, a new text is blanked unless
					// the title currently shows no_track.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else {
						// While stopped, a cleared title stays cleared
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
					setTrackTitle(title);
				} else if ("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)) {
					String msg = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
					// An error message replaces the track title.
					if (msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	/**
	 * Walks the playlist off the main thread and corrects cache entries: persistent flags whose
	 * file is gone, QUEUED items when auto download is on, and the play state of the service's
	 * current track. It returns whether anything changed so onPostExecute can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio260924 activity;

		@Override
		protected final Object doInBackground( Object[] tasks ) {
			Playlist playlist = activity.playlist;
			boolean changed;

			if (playlist != null && activity.cacheService != null) {
				// end holds whether the persistent cache is enabled and order whether auto
				// download is enabled.
				boolean end = AudioCacheSettings.isPersistentCacheEnabled();
				boolean order = AudioCacheSettings.isAutoDownloadEnabled();
				int count;
				if (activity.audioService != null) {
					boolean playable = playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, playable is false, so no row is taken
					// as the current track and every PLAYING or STREAMING entry is reset.
					AudioItem item = playable ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							String url = trackItem.uri;
							boolean sameTrack = trackItem.isSameTrack(item);
							if (activity.cacheService.contains(url)) {
								// Clear the stale flag unless the cached file is kept and still exists
								CacheItem cache = activity.cacheService.getItem(url);
								// The persistent flag stays only when the persistent cache is on
								// and the file at the stored path exists; example: setting on but
								// file deleted clears the flag.
								if (cache.persistent) {
									boolean markStale;
									if (end) {
										markStale = true;
										if (activity.cacheService != null && url != null && url.length() > 0) {
											String path = activity.cacheService.getString(url);
											markStale = !new File(path).exists();
										}
									} else {
										markStale = true;
									}
									if (markStale) {
										activity.cacheService.putBoolean(url, false);
										changed = true;
									}
								}

								CacheItem.CacheState status = cache.state;
								// A queued entry starts downloading when auto download is on and
								// the track is downloadable and not live.
								if (order && status == CacheItem.CacheState.QUEUED) {
									// Start downloading this file
									if (trackItem.isDownloadable() && !trackItem.stream.isLive()) {
										activity.cacheService.downloadFile(trackItem.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
									// Marked as playing but it is not the service's current track
									if (!playable || !sameTrack) {
										activity.cacheService.putType(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; each write marks the pass as changed.
							if (playable && sameTrack) {
								// Set state for the currently playing file
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.putType(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.putType(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.putType(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the persistent flags are checked.
					count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							if (activity.cacheService.contains(url)) {
								CacheItem item = activity.cacheService.getItem(url);
								if (item.persistent) {
									boolean clear;
									if (end) {
										clear = true;
										if (activity.cacheService != null && url != null && url
												.length() > 0) {
											String path = activity.cacheService.getString(url);
											clear = !new File(path).exists();
										}
									} else {
										clear = true;
									}
									if (clear) {
										activity.cacheService.putBoolean(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			// The result is boxed because the untyped AsyncTask passes Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute( Object result ) {
			Boolean changed = (Boolean)result;

			// Rows redraw only for a pass that was not cancelled and changed something.
			if (!isCancelled() && changed.booleanValue()) {
				// Update cache icons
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
