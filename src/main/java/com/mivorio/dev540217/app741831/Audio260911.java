/*
 * Shows one playlist as a track list with player controls and drives playback through a bound
 * AudioService, while AudioCacheService tracks each track's cache state. onCreate either builds
 * the playlist straight from four resource arrays or, when Playlist.isExpandable says so, asks
 * Audio260911_PlaylistManager to load a saved copy, falling back to expanding it. The manager
 * hands results back through its static playlist holder plus a broadcast that
 * PlaylistManagerReceiver handles. onStart binds both services and registers three receivers, and
 * onStop undoes all of it. Shuffle and repeat modes live in shared preferences, which
 * getShuffleMode and getRepeatMode read first.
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
import java.util.UUID;

/**
 * This activity presents a list of audio items that can be played individually or all in sequence, and in either order or at random.
 * <p>
 * If the playlist is expandable, it is loaded, expanded and saved by the {@link Audio260911_PlaylistManager} service.
 */
public class Audio260911 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Handles inflating main.xml.
	@Override
	protected void setContentView() {
		// Called through the MivorioActivity hook. onCreate then expects this layout to hold the
		// recycler, the music_controls stub and the button ids, and the recycler lookup there is
		// the only one used without a null check.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Static, so every instance shares it; isParentReachable asks it whether "material" is allowed
	 * for this activity.
	 */
	private static ParentChecker themeChecker = new ParentChecker();

	private static boolean autoCheckEnabled = true;

	/**
	 * Last text given to setTrackTitle. The Stopped and NOW_PLAYING_TEXT_CHANGED branches compare
	 * it with the no_track string to decide whether to blank the title, and it is saved and
	 * restored across recreation under "StatusText".
	 */
	private String statusText;

	// Receives notifications of events that affect audio playback.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every event is dropped unless the service is playing this activity's playlist, so a
			// service busy with another playlist never moves this seek bar, title or button state.
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {

				if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
					// An unknown state name gives null and the broadcast is ignored, so the track
					// list is not redrawn either.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.forName(state);
					if (playbackState == null) {
						return;
					}
					switch (playbackState) {
						// A new track is opening: the title comes from the service, the pause
						// button shows when this playlist is the service's, flashing stops and the
						// position returns to 0:00. The seek bar range is set later, by the
						// Playing branch through updateSeekBar.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// The title is blanked only while it shows something other than the
							// no_track string, so a "no track" message stays on screen after a
							// stop.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing:
							// Update seek bar range.
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						// Paused shows the play button and starts flashing the current time;
						// Preparing, Stopped and Playing all stop the flashing and leave the time
						// visible.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

						default:
							break;
					}
					// Runs after every recognised state so the rows redraw with the new playback
					// state.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action)) {
					int seekPos;
					// The position extra is shown directly as progress and formatted the same way
					// progressUpdater does; a missing extra gives 0. Nothing happens while the
					// seek bar has not been found.
					if (seekBar != null) {
						seekPos = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
				}

				else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
					// Example: an empty or null text shows the no_track string. A non-empty text
					// while the service is stopped becomes "" when the title shows anything but
					// no_track, and is shown as sent when the title is no_track or unset. In any
					// other state the text is shown as sent.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
					setTrackTitle(nowPlaying);
				}

				else if ("com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)) {
					// The error text replaces the title until the next title update; a broadcast
					// without a message leaves the title alone.
					String error = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	// Receives notifications from the ringtone setting service.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both outcomes are received without changing the screen; the checks that can fail
			// visibly run in setRingtone, which shows its toasts before the service is ever
			// started.
			if ("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Don't really need to do anything here.
			} else if ("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR".equals(action)) {
				// Don't think we have anything we can tell the user at this point.
			}
		}
	}

	// Receives notifications from the playlist manager service.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PlaylistStatus status;
			if ("com.mivorio.dev540217.app741831.Audio260911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// && binds tighter than ||, so this reads: not (no service, or the service holds a
				// non-matching playlist). Example: service playlist null gives true; a matching
				// one gives true; a non-matching one gives false, so a service busy with another
				// list is not handed the new one.
				boolean hadService = !(audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist));

				// Save some playlist properties to restore later.
				Playlist.RepeatMode tmpRepeatMode = getRepeatMode();
				Playlist.ShuffleMode tmpShuffleMode = getShuffleMode();

				// The manager passes the loaded playlist through its static holder; null leaves
				// the current playlist and track list in place and nothing else in this branch
				// runs.
				Playlist loaded = Audio260911_PlaylistManager.getPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = tmpRepeatMode;
					playlist.shuffleMode = tmpShuffleMode;

					// Must run before setupTrackList: it moves the new list's current index to the
					// track the service is on and hands the list to the service, so the adapter
					// and seek bar then read an already synchronised list.
					onTrackSelectedPlaylistSync(playlist);

					setupTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the list back through the manager with the restored shuffle and
					// repeat modes.
					savePlaylist();

					// Only a service that had no playlist or a matching one receives the new list
					// again, with startIndex reset to 0 as every hand-over in this class does.
					if (hadService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// Restarts the flashing time when the service is paused on this playlist, the
					// same check onServiceConnected makes.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev540217.app741831.Audio260911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// The manager found no usable saved copy, so the playlist is rebuilt from
				// resources; the resulting PLAYLIST_EXPANDED broadcast comes back to the branch
				// below.
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app741831.Audio260911.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, except nothing is saved here, because
				// expandPlaylist already asked the manager to save after expanding, and the seek
				// bar is not refreshed.
				boolean hadService = !(audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist));

				// Save some playlist properties to restore later.
				Playlist.RepeatMode tmpRepeatMode = getRepeatMode();
				Playlist.ShuffleMode tmpShuffleMode = getShuffleMode();

				Playlist expanded = Audio260911_PlaylistManager.getPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = tmpRepeatMode;
					playlist.shuffleMode = tmpShuffleMode;

					onTrackSelectedPlaylistSync(playlist);

					setupTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (hadService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs whether or not a playlist arrived, ending the spinner that expandPlaylist
				// started.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev540217.app741831.Audio260911.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev540217.app741831.Audio260911.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs a reaction here, to stop the spinner that
				// expandPlaylist started. A status name that is not a PlaylistStatus constant is
				// ignored.
				String ps = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");
				if (ps != null) {
					status = PlaylistStatus.forName(ps);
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

	// Receives messages from the audio cache service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Set in onServiceConnected and kept when the service disconnects, because
	 * onServiceDisconnected clears only serviceBound. It stays null until the first bind
	 * completes, which is why each use checks it.
	 */
	private AudioService audioService;
	/**
	 * True between onServiceConnected and a disconnect or onStop. serviceBinding, below, is set
	 * once bindService has been called and cleared only in onStop; either flag stops onStart from
	 * binding twice and either makes onStop unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * Bound cache service; null until cacheConnection connects and again after it disconnects.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver; // Receiver for playback service broadcasts.
	private SetRingtoneReceiver ringtoneReceiver; // Receiver for ringtone setter service broadcasts.
	private PlaylistManagerReceiver playlistReceiver; // Receiver for playlist manager service broadcasts.
	/**
	 * Recreated on every cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask; // Background task that will synchronize cache with playback state.

	// State of the audio track info dialog.
	private View trackInfoView;
	/**
	 * Contents of the info dialog and its scroll offset. onSaveInstanceState writes them all and
	 * onCreate reads them back, so the dialog can be redrawn with the same values after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null while the progress dialog is up, and cleared by
	 * showTrackInfo, by a failed asset open and by cancelling the progress dialog.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info loader, kept so cancelling the progress dialog can cancel it.
	 */
	BackgroundTask trackInfoTask;
	/**
	 * Compared with an item's uri by isNewHtml; a live stream whose uri equals it skips the remote
	 * fetch and gets an info dialog without stream details. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Shown playlist. It is replaced by manager broadcasts, and by onServiceConnected with the
	 * service's own instance when the two match.
	 */
	private Playlist playlist;
	private CacheStore cacheManager;
	/**
	 * View references are looked up lazily and cached; onStop clears titleView and seekBar, and
	 * playTrack clears titleView to force a fresh title from the service.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means nothing pending. Both are set before asking for the write-settings or storage
	 * permission and read when the answer comes back, and each result path clears them again.
	 */
	private int pendingType = -1; // Permission request type we want to resume during permission callback.
	private int pendingIndex = -1; // Index of track that we want to make ringtone during permission callback.

	/**
	 * Reread from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the same toast.
	 */
	private Toast toast = null;

	/**
	 * ARGB: alpha 0xdf is 223 of 255, about 87% opaque, over full white.
	 */
	private static final int DEFAULT_COLOR_1 = 0xdfffffff; // Slightly transparent white.

	/**
	 * Starts at the default and is replaced in applyToolbarTheme; the accent tints playback
	 * controls and active indicators, controlColor the inactive shuffle and repeat indicators.
	 */
	private int accentColor = DEFAULT_COLOR_1;
	private int toolbarBackgroundColor;
	private int controlColor = DEFAULT_COLOR_1;

	private boolean cacheBound;
	private boolean serviceBinding = false;

	// Default values for menu items that are configurable:
	private boolean ringtoneMenuEnabled = false;
	/**
	 * With the ringtone, notification and alarm flags false, onTrackContextMenu adds none of those
	 * items and their onContextItemSelected cases do nothing; sharing is on both in the context
	 * menu and as a toolbar action.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Passed unchanged to ColorResolver.resolve to get the name used in fallback share text.
	 */
	int fallbackTitleRes = -1;
	/**
	 * Keeps the refresh menu item; true for an expandable playlist and saved as
	 * "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	/**
	 * Menu item that hosts the spinner; null while the menu does not exist or has no refresh item.
	 */
	private MenuItem refreshItem;

	/**
	 * When true, the next service connection or setupTrackList starts track 0 and clears it;
	 * onCreate resets it on every create.
	 */
	private boolean refreshPending;
	/**
	 * Visibility the blink runnable applies on its next tick; it flips on every tick.
	 */
	private boolean refreshRequestedFlag = false;
	/**
	 * Records a spinner request made before refreshItem existed; onCreateOptionsMenu starts the
	 * spinner from it, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean progressPending;

	/**
	 * Created with the activity on the main thread, so posted runnables run there; used to defer
	 * dialog changes out of onPrepareDialog and out of loader callbacks.
	 */
	private final Handler uiHandler = new Handler();

	private boolean retainingInstance;

	/**
	 * Connects to the playback service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's serviceReference is dereferenced and cast to AudioService without a
			// null check.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Shows position and duration as soon as the service is available, before any
			// broadcast arrives.
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// The following code makes sure the service has our current playlist when we bind.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service doesn't have a playlist, or its playlist is empty...
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Reset the playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// When the service already holds a matching playlist the activity adopts the
					// service's instance, so current index and playback state are shared, and
					// points the adapter at it. A non-matching service playlist is left alone and
					// isPlayingCurrentPlaylist stays false for this screen.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A refresh queued while unbound is honoured here by playing the first track.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Indicators are redrawn from preferences rather than from the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
	};

	/**
	 * Connects to the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Queues the cache data file, gives the adapter the cache so rows can show cache
			// state, then starts a fresh CacheSyncTask. A new task object is needed for each
			// connection because an AsyncTask can execute only once.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.queueFile("Audio260911_cache.dat");
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio260911.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing these makes CacheSyncTask return without work and makes the context menu's
			// download and delete actions start AudioCacheService with intents instead.
			cacheBound = false;
			cacheService = null;
			cacheManager = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility. Example: with the flag false the time is hidden and the
			// flag becomes true, so the next tick shows it again. Nothing happens until
			// setCurrentTime has found the view.
			if (currentTimeView != null) {
				if (refreshRequestedFlag) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				refreshRequestedFlag = !refreshRequestedFlag;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Polls the service once a second while it plays. A position of -1 shows 0:00, and the
			// seek bar clamps progress -1 to its minimum.
			if (audioService != null && seekBar != null) {
				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				} else {
					seekBar.setProgress(seekPos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Track is still playing, so keep updating.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Hands the given playlist to the service, keeping the service's current track selected in it.
	private void onTrackSelectedPlaylistSync(Playlist list) {
		// Does nothing when the service is not bound or the list is null.
		if (audioService != null && list != null) {
			Playlist other = audioService.getPlaylist();
			if (other != null) {
				Playlist.prepare();
				// When the service already holds this exact playlist only the playback state is
				// copied. Otherwise the service's playlist must match the new one, or the method
				// returns without handing anything over.
				if (!other.isEqualTo(this.playlist)) {
					if (!other.matches(list)) {
						return;
					}

					// The service's current item is looked up in the new list, then a track with the
					// same URL. -1 means no match, and the current index of the new list is left
					// unchanged.
					int nCurrentIndex;
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						// Find by item
						nCurrentIndex = list.indexOf(item);
						if (nCurrentIndex == -1) {
							// Find by URI
							nCurrentIndex = list.indexOfUri(item.uri);
						}
					} else {
						nCurrentIndex = -1;
					}

					// Example: the service is on a track held at index 4 of its copy and that
					// track sits at index 6 in the new list, so the new list's current index
					// becomes 6; -1 leaves it unchanged.
					if (list.isValidIndex(nCurrentIndex)) {
						list.setCurrentIndex(nCurrentIndex);
					}
				}

				// Update playback state.
				list.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no playlist at all, which hands the list over with
			// its own current index.
			audioService.setPlaylist(list);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The static holder is filled before the SAVE intent starts the manager; the file name is the
	 * same one loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260911.PlaylistManager.action.SAVE", null, this,
				Audio260911_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260911_playlist.json");
		Audio260911_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260911.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio260911_PlaylistManager.class);

		// Unlike the builder in onCreate, no resource arrays are attached here; their ids travel
		// in the intent for the manager. The key, source, modes and owner class match what
		// onCreate sets.
		Playlist.Builder expander = new Playlist.Builder(this);

		expander.key = "Audio260911/playlist_741831_540217_260911";

		expander.source = Playlist.PlaylistSource.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio260911_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio260911_track_files);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio260911_track_titles);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio260911_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio260911_track_types);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260911_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The spinner started here ends on PLAYLIST_EXPANDED, on an ERROR broadcast with
		// ERROR_EXPANDING, or in onStop.
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Loads the saved playlist file.
	 */
	private void loadPlaylist(long overdueMS) {
		// onCreate passes 86400000 ms, one day, or 0 while track info is being restored; onRestart
		// passes one day. PlaylistManagerReceiver handles the PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED answer.
		Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260911.PlaylistManager.action.LOAD", null, this,
				Audio260911_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260911_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", overdueMS);
		startService(intent);
	}

	private static String getAudioEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Opens and plays the selected track.
	 * 
	 * @param index
	 */
	private void playTrack(int index) {
		// The index is set first so the list handed to the service already has the chosen row as
		// its current index.
		if (playlist != null) {
			// Make sure the playlist is ready so we can pass the correct file to the service.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		// Nothing is played until the service is bound; the adapter item, not the playlist item,
		// decides whether the index is usable.
		if (item != null && audioService != null) {
			// Have to set the playlist so the service knows which playlist we want used.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", index);
			startService(intent);

			// Reset title to force a reset when service next updates the now playing text.
			titleView = null;

			// serviceBound can be false here while audioService is set, after
			// onServiceDisconnected; the service is then bound again and onServiceConnected
			// refreshes the seek bar.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Reset the seekbar to the new track.
				updateSeekBar();
			}
		}
	}

	private void setTrackTitle(String text) {
		// Save this for later, so we can check if stopped on onReceive for the state changed broadcast.
		statusText = text;

		// Looked up once and cached; with no view the text is only remembered in statusText.
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Acts only once the time view is known; it then forces the view visible so flashing
		// stopped mid-cycle does not leave the time hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this playlist to the service on every press and starts its current row,
			// or row 0 without a playlist, so a service busy with another list switches to this
			// one.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAudioEventName();
					getActivityTitleForAnalytics();
				}
			}

			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.prev) {
				// When the service plays another list, prev and next only move this list's cursor
				// and redraw the rows; nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					// Playing current track. Use service.
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Not playing current track. Just move the index if the playlist isn't null.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					// Playing current track. Use service.
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Not playing current track. Just move the index if the playlist isn't null.
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes; any mode other than SEQUENTIAL counts as on.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming each
				// new mode.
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
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio260911_activity_title);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared themeChecker.
		return themeChecker.isAllowed(this, "material");
	}

	private boolean playlistExpandable;
	boolean showingTrackInfo;

	protected LinearLayoutManager trackLayoutManager;
	protected RecyclerView trackList;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsPermission uses. If write settings is now
		// allowed the saved type and row move on to the storage permission step; otherwise the
		// pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					ensureStoragePermissionThenSet(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void onTrackPlay(int index) {
		if (index >= 0) {
			// Negative indexes are ignored.
			playTrack(index);
			getAudioEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
			// Refresh stores scroll and playback position first, then rebuilds the playlist
			// through the manager.
			case R.id.refresh:
				// Save the player state...
				savePlaybackPosition();
				// ...and re-expand the current playlist.
				expandPlaylist();
				getAudioEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle items leave handled false, so after the mode changes the superclass also
			// receives the selection.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat items count as handled only with a playlist; without one nothing changes
				// and the item goes to the superclass.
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

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.share:
				// Example: the service plays "Song" and its item shows its uri, giving
				// listening_to("Song") followed by a space and the uri. Without a service holding
				// a track, the playlist's current item is described by buildListeningText instead.
				String subject = "";

				// Use the current playback state if possible.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getTrackTitle();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.showUri()) {
						if (subject.length() > 0) {
							subject += " ";
						}
						subject += ai.uri;
					}
				} else {
					// Otherwise use the current track.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						subject = buildListeningText(playlist.getCurrentItem());
					}
				}

				// Empty text falls back to listening_to with the resolved fallback name.
				if (subject.length() == 0) {
					final String appName = ColorResolver.resolve(this, fallbackTitleRes);
					subject = getString(R.string.listening_to, appName);
				}
				// A plain-text ACTION_SEND is started directly, without a chooser.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);
				handled = true;
				break;

		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position) {
		// Each item's group id selects the action and its item id carries the row position, which
		// onContextItemSelected reads back. An invalid position adds nothing.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item also needs a phone, as hasTelephony reports.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id holds the track index that was passed in when the context menu was created.
		int position = item.getItemId();
		// -1 is never a row, so such items go straight to the superclass.
		if (position != -1) {
			switch (item.getGroupId()) {
				// The item is kept in pendingTrackItem and the progress dialog is shown;
				// onPrepareDialog for that dialog starts the loader.
				case 6: { // Audio track info.
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							trackItem.stream.isLive();
							pendingTrackItem = trackItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				}

				// Ringtone, notification and alarm share one path: write-settings permission
				// first, then storage permission, then setRingtone with value 1, 2 or 4. The types
				// 1, 2 and 3 also serve as the permission request codes.
				case 1: { // Make it the ringtone.
					if (ringtoneMenuEnabled) {
						// Have to check permission first.
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					handled = true;
					break;
				}

				case 2: { // Make it the notification sound.
					if (notificationMenuEnabled) {
						// Have to check permission first.
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					handled = true;
					break;
				}

				case 3: {
					// Make it the alarm sound.
					if (alarmMenuEnabled) {
						// Have to check permission first.
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					handled = true;
					break;
				}

				// Sharing a row uses buildListeningText; an item with neither title nor uri falls
				// back to the name text.
				case 4: { // Share the track.
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								String subject = buildListeningText(item2);
								if (subject.length() == 0) {
									final String appName = ColorResolver.resolve(this, fallbackTitleRes);
									subject = getString(R.string.listening_to, appName);
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, subject);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				}

				// Ids 14 and 15 both start the given row.
				case 14: { // Play track.
					playTrack(position);
					getAudioEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}

				case 15: {
					playTrack(position);
					getAudioEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}

				// Pause and stop act only when the service plays this playlist and the row is
				// playable. The intents carry no index, so they act on the service's current track
				// whichever row was chosen.
				case 16: { // Pause track.
					if (audioService != null && playlist != null) {
						boolean isActiveTrack = playlist.matches(audioService.getPlaylist());
						if (isActiveTrack && playlist.isPlayable(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				}

				case 17: { // Stop track.
					if (audioService != null && playlist != null) {
						boolean isActiveTrack = playlist.matches(audioService.getPlaylist());
						if (isActiveTrack && playlist.isPlayable(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				}

				// Rewinding the active playlist seeks the service to 0. In both branches the row's
				// cache entry under playlist.getKey is set to 0 when the cache is bound, and the
				// list redraws only if something changed.
				case 18: { // Reset track to beginning.
					if (audioService != null && playlist != null) {
						boolean restarted = false;
						boolean selected = playlist.matches(audioService.getPlaylist());
						if (selected && playlist.isPlayable(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.putInt(playlist.getKey(position), 0);
							}
							restarted = true;
						} else {
							if (cacheService != null) {
								cacheService.putInt(playlist.getKey(position), 0);
								restarted = true;
							}
						}
						if (restarted) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				}

				// Live streams and non-downloadable items are skipped. With the cache bound the
				// download is requested directly; otherwise AudioCacheService is started with a
				// DOWNLOAD intent whose AUTOPLAY extra carries the same value as the last
				// downloadFile argument, true here and false in case 12.
				case 11: { // Cache and play track.
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.stream.isLive()) {
							if (cacheService != null) {
								cacheService.downloadFile(trackItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAudioEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				}

				case 12: { // Cache track but don't play.
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.stream.isLive()) {
							if (cacheService != null) {
								cacheService.downloadFile(trackItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}

				// Cancelling needs the bound cache; there is no intent fallback.
				case 13: {
					if (playlist != null && cacheService != null) {
						final AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.uri);
						}
					}
					handled = true;
					break;
				}

				// Deletion falls back to a DELETE intent when the cache is not bound.
				case 19: { // Delete cached track.
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(trackItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}

			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio260911_activity_title);

		// The music controls are inflated into the stub; NO_ID keeps the inflated root's id from
		// its own layout, and a null result hides the stub.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// All six buttons route to onClick; each missing view is skipped.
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

		// setHasFixedSize tells the RecyclerView that content changes do not change its own size.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		boolean restoringTrackInfo;

		// Check for a saved orientation change.
		if (savedInstanceState != null) {
			// Keys match onSaveInstanceState. restoringTrackInfo is true when info was loading or
			// the info dialog was up, and it makes loadPlaylist below pass a max age of 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Cleared on every create, so a refresh request never carries across recreation.
		refreshPending = false;

		// Reload previously saved playlist
		if (!Audio260911_PlaylistManager.isLoadingOrExpanding(this)) {
			// If we have to expand the playlist
			if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio260911_track_types,
					R.array.Audio260911_track_files)) {
				// The enclosing if assigns playlistExpandable. An expandable playlist keeps the
				// refresh item and is loaded from the saved file, accepting a copy up to a day old
				// unless track info is being restored; PlaylistManagerReceiver fills the list when
				// the answer arrives.
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}

			// ...otherwise create the playlist.
			else {
				// A fixed playlist is built here from the four resource arrays and shown at once,
				// with no manager round trip.
				Playlist.Builder expander = new Playlist.Builder(this);

				expander.key = "Audio260911/playlist_741831_540217_260911";

				expander = expander.withResources(this, R.array.Audio260911_track_files, R.array.Audio260911_track_titles,
						R.array.Audio260911_track_descriptions, R.array.Audio260911_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;

				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();

				playlist = expander.build();
				setupTrackList();
			}
		} else {
			// The manager is already busy, so the list waits for its broadcast. The flags are
			// recomputed only on a fresh create, since a restored state already carries them, and
			// the spinner resumes when an expansion is running.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio260911_track_types,
						R.array.Audio260911_track_files);
			}
			if (Audio260911_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set volume control, so we change the playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.show(this, contentAdLayout);

		// Rotation at creation; -1 stays when there is no default display.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no toolbar text color yet, so colors come from the theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	private int lastRotation = -1;

	// Connects to the playback service and registers the broadcast receivers while we're visible.
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// App has become visible. Need to connect to service, if we don't have it.
		if (!serviceBound && !serviceBinding) {
			// Bound with a START action and player type 0; serviceBinding blocks a second bind
			// until onStop.
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev540217.app741831.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a refused bind leaves it false and
			// the next onStart tries again.
			cacheBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created once per start and is null again after onStop; each filter
		// lists that service's broadcast actions plus the default category.
		if (audioReceiver == null) {
			IntentFilter iflt = new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
			iflt.addAction("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iflt.addAction("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED");
			iflt.addAction("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED");
			iflt.addAction("com.mivorio.dev540217.app741831.broadcast.ERROR");
			iflt.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				AudioCacheService.registerAppReceiver(this, audioReceiver, iflt);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter iflt = new IntentFilter("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");
			iflt.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");
			iflt.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				AudioCacheService.registerAppReceiver(this, ringtoneReceiver, iflt);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter iflt = new IntentFilter(
					"com.mivorio.dev540217.app741831.Audio260911.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iflt.addAction("com.mivorio.dev540217.app741831.Audio260911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iflt.addAction("com.mivorio.dev540217.app741831.Audio260911.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iflt.addAction("com.mivorio.dev540217.app741831.Audio260911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iflt.addAction("com.mivorio.dev540217.app741831.Audio260911.PlaylistManager.broadcast.ERROR");
			iflt.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				AudioCacheService.registerAppReceiver(this, playlistReceiver, iflt);
			}
		}

		// Refreshes the seek bar from whatever service state is already known.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopBlinking();

		// Save the playlist if it hasn't been saved yet.
		if (playlistExpandable && !Audio260911_PlaylistManager.isSavingOrExpanding(this)) {
			// An expandable playlist is saved unless the manager is already saving or expanding.
			savePlaylist();
		}

		// Stop cache sync task.
		if (cacheSyncTask != null) {
			// Cancelling stops the task's loop at its next isCancelled check, and AsyncTask then
			// calls onCancelled instead of onPostExecute, so no redraw follows.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from service.
		if (serviceBound || serviceBinding) {
			// Unbinds whenever a bind was requested, so a bind still in progress is also
			// withdrawn.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Stop receiving broadcasts.
		if (audioReceiver != null) {
			// Broadcasts sent while stopped are not received; onRestart reads the manager's stored
			// status to catch up.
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

		// Reset the title reference stored in setTrackTitle in case we use a different view layout when we restart.
		titleView = null;

		// Reset the seekBar reference we used during update in case we use a different view layout when we restart.
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores it under
	 * REPEAT_MODE, which getRepeatMode reads first; commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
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
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Shuffling reorders the local list. The service's playlist is shuffled as well only
			// when isSameAs says it differs from the local one, so a list held by both is not
			// shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist != null) ? !p.isSameAs(playlist) : true) {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Saves any playback status we need to recover on restore.
	 */
	private void savePlaybackPosition() {
		if (trackLayoutManager != null) {
			// The first completely visible row is stored as listIndex for setupTrackList to scroll
			// back to; the call returns -1, equal to View.NO_ID, when no row is fully visible, and
			// that becomes 0.
			int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == View.NO_ID) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// playerState and currentTrack are written only with a playlist.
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
	protected void onPause() {
		super.onPause();

		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match the ones onCreate reads. The scroll offset is written only while the info
		// dialog shows, so otherwise onCreate reads its default of 0.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart: a manager status of EXPANDED starts
		// a new expansion, SAVED a load accepting a day-old copy, and any other status nothing.
		if (playlistExpandable) {
			AdManager.resume();

			// Check if playlist needs to be reloaded.
			PlaylistStatus status = Audio260911_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no swatch color, leaving the controls' background alone.
		if (backgroundColor != -1) {
			toolbarBackgroundColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	private void applyToolbarTheme(int textColor) {
		// With no text color the accent is the toolbar theme's control color when that theme
		// attribute resolves; otherwise the previous accent stays.
		if (textColor == -1) {
			int background = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
			if (background != 0) {
				accentColor = ThemeHelper.getControlColor(ThemeHelper.createThemedContext(this, background));
			}
		} else {
			accentColor = textColor;
		}

		// controlColor starts as the accent and becomes the theme's indicator color derived from
		// it when the toolbar theme exists.
		controlColor = accentColor;

		int background = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
		if (background != 0) {
			controlColor = ThemeHelper.getIndicatorColor(ThemeHelper.createThemedContext(this, background), accentColor);
		}

		// Playback buttons, title and times take the accent; the shuffle and repeat indicators
		// take controlColor until updateShuffleIndicator or updateRepeatIndicator tints an active
		// mode.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the toolbar with a share icon.
		if (shareActionEnabled) {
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
		// Only expandable playlists keep the refresh item; a spinner requested before the menu
		// existed starts now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Fix the shuffle mode mark.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry matching the stored shuffle mode each time the menu opens.
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Fix the repeat mode mark.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Any mode outside the three cases checks the OFF entry.
				Playlist.RepeatMode mode = getRepeatMode();
				int modeId;
				switch (mode) {
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						modeId = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Dialog 2 holds the track info; OK and cancel both clear showingTrackInfo so the
			// dialog is not restored after recreation.
			case 2: { // Modal dialog for track info in item list context menu.
				final LayoutInflater vi = LayoutInflater.from(this);
				trackInfoView = vi.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// User cancelled the dialog
								showingTrackInfo = false;
							}
						}).create();
				break;
			}

			// Dialog 3 is the progress shown while info loads. Cancelling it cancels the loader
			// and removes the dialog, so onPrepareDialog runs afresh next time; with no loader
			// running, cancel changes no state.
			case 3: { // Progress for track info in item list context menu.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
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
		if (id == 2) {
			// Every field is refilled on each showing; a null or empty value hides its heading,
			// divider and text together.
			if (showingTrackInfo && trackInfoView != null) {
				// Got track info. Show the dialog.
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView valueTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueTextView != null) {
						valueTextView.setText(trackInfoArtist);
						valueTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueTextView != null) {
						valueTextView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				valueTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueTextView != null) {
						valueTextView.setText(trackInfoAlbum);
						valueTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueTextView != null) {
						valueTextView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				valueTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueTextView != null) {
						valueTextView.setText(trackInfoYear);
						valueTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueTextView != null) {
						valueTextView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				valueTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueTextView != null) {
						valueTextView.setText(trackInfoShoutcast);
						valueTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueTextView != null) {
						valueTextView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				valueTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueTextView != null) {
						valueTextView.setText(trackInfoDescription);
						valueTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out, restoring
						// trackInfoScrollY; only a description section restores the offset.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueTextView != null) {
						valueTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Chooses the loader by item kind: live streams fetch remote status, assets are read
			// from the app's assets, and any other item goes to RemoteTrackInfoTask.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.stream.isLive()) {
					// Check if we need to refresh the info.
					if (isNewHtml(item.uri)) {
						// A stream whose uri equals lastBadHtml is not fetched again; its dialog
						// shows the title and description only.
						pendingTrackItem = item;
						ShoutcastInfoTask remoteTask = new ShoutcastInfoTask(new Audio260911$16(this, item));
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = item;
					if (item.isAsset()) {
						MetadataLoader assetTask = new MetadataLoader(new Audio260911$17(this, item));
						trackInfoTask = assetTask;
						try {
							String itemUri = item.uri;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens the uri as it is.
							String baseDirectory = playlist != null ? playlist.folder : null;
							if (baseDirectory != null && !"".equals(baseDirectory)) {
								itemUri = baseDirectory + "/" + itemUri;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(itemUri);
							assetTask.execute(new AssetFileDescriptor[] { assetFd });
						} catch (IOException x) {
							x.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							// The info dialog, with the title and description only, is shown through a
							// posted runnable, so it runs after onPrepareDialog returns rather than inside it.
							if (uiHandler != null) {
								uiHandler.post(new Audio260911$18(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(new Audio260911$17(this, item));
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item the progress dialog is removed by a posted runnable,
				// outside onPrepareDialog.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	// Closes the progress dialog and shows the track info dialog for the given result.
	void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		// Clears the loader state at once, then posts the swap from the progress dialog to the
		// info dialog so it runs on the main thread after the current callback returns.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					// Fresh info always opens scrolled to the top; only a restore keeps a saved
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Fills the track info dialog fields from the item and its stream metadata.
	private void setTrackInfo(AudioItem item, TrackInfo2 decodeState) {
		// TrackInfo2.empty() is compared by reference; that value or null gives a title-only
		// dialog with no stream details.
		if (decodeState != null && decodeState != TrackInfo2.empty()) {
			String crlf = System.getProperty("line.separator");
			if (decodeState.getDescription().length() > 0) {
				// Example: title "Radio" with description "Jazz" gives "Radio", a blank line, then
				// "Jazz".
				trackInfoTitle = item.title + crlf + crlf + decodeState.getDescription();
			} else {
				trackInfoTitle = item.title;
			}
			// Online or offline first, then current and unique listeners, peak, maximum and
			// bitrate, one per line with no trailing separator.
			trackInfoShoutcast = (decodeState.online != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + crlf;
			trackInfoShoutcast += getString(R.string.metadata_current_listeners, decodeState.currentListeners,
					decodeState.uniqueListeners) + crlf;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, decodeState.peakListeners) + crlf;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, decodeState.maxListeners) + crlf;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, decodeState.bitrate);
		} else { // Load failed or no metadata.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always empty here, so onPrepareDialog hides those sections;
		// the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Returns true if the given html isn't the last one that failed.
	 * 
	 * @param html
	 * @return
	 */
	private boolean isNewHtml(String html) {
		// A null argument counts as not new.
		return (html != null && (!html.equals(lastBadHtml)));
	}

	private boolean cachedFileExists(String uri) {
		// The cache maps a uri to a local path through getString; false without a bound cache or
		// with a null or empty uri.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getString(uri)).exists();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// A playing state counts only when it belongs to this playlist. Example: the service plays
		// another list, so a true argument still shows the play button.
		boolean isPlayingCurrent = isPlaying;
		if (isPlaying) {
			isPlayingCurrent = isPlayingCurrentPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateSeekBar() {
		// Looked up again on every call, since onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// The range becomes the service's duration; the title is filled from the service
				// only when the cached title view was cleared, as playTrack and onStop do.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Starts the once-a-second polling loop in progressUpdater.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}

				else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each call. User drags seek the service
				// only for this playlist but always update the time text.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar sb) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar sb) {
					}

					@Override
					public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// Only change the audio service if the current playlist is playing.
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disabled while the service is missing or busy with another playlist; the play
				// and pause buttons are then left as they were.
				seekBar.setEnabled(false);
			}
		}
	}

	private void setupTrackList() {
		if (trackList != null) {
			// The adapter is created once; later calls only swap its playlist.
			if (trackList.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260911);
				adapter.setCache(cacheService);
				trackList.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Scrolls to the row stored by savePlaybackPosition, or 0 when none was stored.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (trackLayoutManager != null) {
					trackLayoutManager.scrollToPosition(index);
				}
			}
			// A pending refresh plays track 0 only when the service is stopped, or paused on
			// another playlist; either way the request is consumed.
			if (refreshPending && playlist != null && audioService != null) {
				boolean isPlayingCurent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurent)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Shuffle on keeps the current drawable and tints it with the accent; off restores the
			// plain icon with controlColor.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The stored name goes through valueOf, which throws IllegalArgumentException for an
			// unknown name and never returns null, so the fallbacks below run only when no
			// preferences object is returned.
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain icon and ends
			// with the accent tint.
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeHelper.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(color);
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Same lookup as getShuffleMode, with OFF as the stored default.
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
	 * Shows a short toast, reusing the same toast for repeated messages.
	 * 
	 * @param text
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
	 * Returns true if the audio service is using our playlist.
	 * 
	 * @return
	 */
	private boolean isPlayingCurrentPlaylist() {
		// False when either the service or the local playlist is missing.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Starts refresh button animation if a refresh action is available, otherwise expects to be advised by onCreateOptionsMenu to start the
	 * animation.
	 */
	private void startRefreshAnimation() {
		// Without the refresh item the request is remembered in progressPending for
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Stops refresh button animation.
	 */
	private void stopRefreshAnimation() {
		// The flag is cleared even when no item exists, so a later menu creation does not start a
		// spinner for a finished refresh.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Prompts the user to give us access to the device's write settings.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		// The type and row are kept so onActivityResult can resume after the system settings
		// screen returns with code 50.
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Launch the device's app settings, passing the current app URI.
								Uri uri = Uri.parse("package:com.mivorio.dev540217.app741831");
								intent.setData(uri);
								startActivityForResult(intent, 50);
								break;
							// Cancel falls through to default, so any button other than OK drops
							// the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
								// If the user doesn't want to give us the permission, there's nothing else to do here.
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear the pending request.
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this is
		// always true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		// Example: a device with no radio reports PHONE_TYPE_NONE and gives false.
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Assume yes if the function isn't implemented.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void ensureStoragePermissionThenSet(final int type, final int index) {
		// Pending state is set first so the permission callbacks can find the row.
		pendingType = type;
		pendingIndex = index;

		// Can we write to external storage?
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// If the user declined before, explain why we need the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// After an earlier refusal a rationale dialog comes first; its OK button asks
				// again using pendingType as the request code.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio260911.this, new String[] {
												android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// If the user doesn't want to give us the permission, there's nothing else
										// to do here.
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				// The request code is the menu type, 1 to 3, which onRequestPermissionsResult
				// switches on.
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// We already have permission. We can continue.
			switch (type) {
				// With storage access already granted the action runs now: type 3 maps to value 4,
				// types 1 and 2 keep their number, and the pending state is cleared.
				case 1:
					setRingtone(index, 1);
					break;
				case 2:
					setRingtone(index, 2);
					break;
				case 3:
					setRingtone(index, 4);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the menu types and the row comes from pendingIndex. Pending
		// state is cleared for every code, including ones handled by the superclass.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, 4);
				}
				break;

			// Handle other requests
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Spawns a service to set the ringtone/notification/alarm.
	 * 
	 * @param index
	 * @param typeValue
	 */
	private void setRingtone(int index, int typeValue) {
		// Check the SD card state.
		String extStorageState = Environment.getExternalStorageState();
		// Checks, in order: external storage mounted, a playlist, a valid row, not a live stream,
		// and a phone when setting the ringtone; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			// Check that the playlist is not null.
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					// Check that the item isn't a stream.
					if (item.stream.isLive()) {
						String ringtoneTypeName = getTypeName(typeValue);
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && typeValue == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder and the type value 1, 2
						// or 4.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE", typeValue);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneTypeName = getTypeName(typeValue);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeName(int typeValue) {
		String ringtoneTypeName;
		switch (typeValue) {
			case 1:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case 2:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case 4:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				// Only 1, 2 and 4 are valid; every caller in this class passes one of them.
				throw new IllegalArgumentException("Invalid type: " + typeValue);
		}
		return ringtoneTypeName;
	}

	/**
	 * Shows a confirmation alert with the given message.
	 * 
	 * @param message
	 *            The alert message.
	 * @param click
	 *            Listener for the positive and negative buttons.
	 * @param cancel
	 *            Listener for cancelling the alert.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener click,
			DialogInterface.OnCancelListener cancel) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// The same listener serves both buttons and tells them apart by its which argument.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, click)
				.setNegativeButton(android.R.string.cancel, click)
				.setOnCancelListener(cancel)
				.create().show();
	}

	/**
	 * Builds boilerplate "listening to" text for a specified audio item.
	 * 
	 * @param item
	 * @return
	 */
	private String buildListeningText(AudioItem item) {
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A
		// remote item then gets " " and its URL added. With no title, only the URL is used. Non-empty
		// text is wrapped in the listening_to format.
		String detail = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				detail = item.title;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					detail += " (";
					if (hasArtist) {
						detail += item.artist;
						if (hasAlbum) {
							detail += ", " + item.album;
						}
						if (hasYear) {
							detail += ", " + item.year;
						}
					} else if (hasAlbum) {
						detail += item.album;
						if (hasYear) {
							detail += ", " + item.year;
						}
					} else if (hasYear) {
						detail += item.year;
					}
					detail += ")";
				}
				if (item.showUri()) {
					if (detail.length() > 0) {
						detail += " ";
					}
					detail += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				detail = item.uri;
			}
		}
		// Returns "" when nothing is known, letting callers substitute the name text.
		return detail.length() > 0 ? getString(R.string.listening_to, detail) : "";
	}

	// Brings the cache states of the playlist's tracks in line with the playback state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the task reads the activity's fields from its background thread.
		 */
		Audio260911 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			Playlist list = activity.playlist;
			// Without a playlist or bound cache nothing is done and false is returned.
			if (list != null && activity.cacheService != null) {
				boolean cacheEnabled = AudioCacheSettings.isPersistentCacheEnabled();
				boolean resumeQueued = AudioCacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Only the service's current item on this playlist counts as current;
					// otherwise AudioItem.empty() is the comparison item.
					boolean isCurrentPlaylist = list.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = list.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = list.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrentItem = trackItem.isSameTrack(currentItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A persistent entry loses its persistent flag when persistent
								// caching is off or its file is gone.
								if (cacheItem.persistent && !(cacheEnabled && activity.cachedFileExists(uri))) {
									activity.cacheService.putBoolean(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads resume when auto-download is on; otherwise a
								// row marked playing or streaming that is not the service's
								// current track is marked stopped.
								if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.stream.isLive()) {
										activity.cacheService.downloadFile(trackItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.cacheService.putType(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track is then marked streaming, playing or paused from
							// the service's state; a stopped service leaves its mark unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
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
					// Without the playback service only the persistence check runs.
					int count = list.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = list.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.cacheService.contains(uri)
									&& activity.cacheService.getItem(uri).persistent
									&& !(cacheEnabled && activity.cachedFileExists(uri))) {
								activity.cacheService.putBoolean(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			// The Boolean result tells onPostExecute whether rows need redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Runs on the main thread; a cancelled task or no change skips the redraw.
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
