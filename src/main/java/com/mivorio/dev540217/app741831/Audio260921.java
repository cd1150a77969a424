/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService. onStart binds
 * AudioService and AudioCacheService and registers three broadcast receivers, and onStop unbinds
 * and unregisters them, so the service fields are usable only between those two calls. The
 * playlist is either built from resource arrays in onCreate or loaded and expanded by
 * Audio260921_PlaylistManager, which hands its result back through a static field plus a broadcast
 * to PlaylistManagerReceiver. Shuffle and repeat modes persist in shared preferences and are
 * copied to both the activity playlist and the service. Track info, sharing and sound settings are
 * reached from each row's context menu.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own row and context-menu
 * listener for PlaylistAdapter, so onClick, onTrackPlay, onTrackContextMenu and
 * onContextItemSelected all arrive here.
 */
public class Audio260921 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * These three ids are used three ways: as the value kept in pendingRingtoneType, as the
	 * request code given to requestPermissions, and as the case labels that map a result to a
	 * RingtoneManager type. They must therefore stay distinct from each other and from
	 * WRITE_SETTINGS_REQUEST_CODE.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_ID = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST_ID = 2;
	private static final int ALARM_PERMISSION_REQUEST_ID = 3;
	/**
	 * Context menu group ids. onTrackContextMenu puts the track index in each entry's item id and
	 * the action in its group id, and onContextItemSelected dispatches on the group id.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE_ITEM = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_NOW = 14;
	private static final int CONTEXT_MENU_PLAY_NEXT = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
	private static final int CONTEXT_MENU_QUEUE_FOR_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_FOR_PLAYING = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	/**
	 * Ids for showDialog. Showing DIALOG_PROGRESS is what starts a track-info fetch, in
	 * onPrepareDialog, and DIALOG_TRACK_INFO then displays the fetched fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Keys in the activity's own getPreferences(0) store. savePlaylistState writes them, and
	 * refreshPlaylistAdapter reads LIST_INDEX_STRING back to restore the scroll position.
	 */
	private static final String PLAYER_STATE_STRING = "playerState";
	private static final String CURRENT_TRACK_STRING = "currentTrack";
	private static final String LIST_INDEX_STRING = "listIndex";
	/**
	 * This name is queued with the cache service each time cacheConnection connects.
	 */
	private static final String CACHE_FILE_STRING = "Audio260921_cache.dat";
	/**
	 * A named preferences file that holds only the shuffle and repeat modes, kept apart from the
	 * getPreferences(0) store used for scroll position and track state.
	 */
	private static final String ACTIVITY_PREFERENCES_NAME = "com.mivorio.dev540217.app741831.AudioActivity";
	private static final String PLAYLIST_MODE_STRING = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_STRING = "REPEAT_MODE";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. It is the maximum age sent with a LOAD
	 * request for the saved playlist file.
	 */
	private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;
	/**
	 * This value is passed to applyToolbarColors when there is no swatch colour, and
	 * onToolbarSwatchReady compares against it. As an ARGB int, -1 is 0xFFFFFFFF, so a swatch
	 * colour of exactly opaque white is treated as no colour.
	 */
	private static final int NO_COLOR = -1;

	/**
	 * The same key goes into the resource-built playlist in onCreate and into the seed playlist in
	 * expandPlaylist.
	 */
	private static final String playlistKey = "Audio260921/playlist_741831_540217_260921";
	/**
	 * Static, so a single checker instance serves every instance of this activity through
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Kept from onCreateDialog so that onPrepareDialog can fill the dialog's fields and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo strings below are filled by showTrackInfo, read by onPrepareDialog, and
	 * written to and restored from the instance state bundle, so the info dialog can be refilled
	 * after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS), cleared
	 * when the fetch ends or is cancelled, and saved under "GettingTrackInfo" so that a recreated
	 * activity knows a fetch was pending.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch. onDestroy and the progress dialog's cancel listener cancel it.
	 */
	BackgroundTask trackInfoTask;
	/**
	 * Volatile because the ShoutcastInfoTask error callback writes it and hands its UI work to
	 * runOnUiThread, while isDifferentFromLastHtml reads it on the UI thread.
	 */
	volatile String lastBad7Html;
	/**
	 * Decides whether a refresh action is shown, whether onRestart reloads the playlist, and
	 * whether onStop saves it. onCreate sets it from the track-type and track-file arrays.
	 */
	private boolean playlistExpandable;
	private boolean pendingExpand;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts the animation once it has the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open. The dialog's OK and cancel listeners clear it, and
	 * onCreate uses it to choose the playlist's maximum age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStore cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int fallbackSourceId = -1;
	/**
	 * These two carry a set-as-sound request across the rationale dialog, the permission prompt
	 * and the system settings screen. -1 means nothing is pending, and each path that ends a
	 * request puts both back to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * applyToolbarColors overwrites both tints. The active tint colours the transport buttons and
	 * any enabled shuffle or repeat indicator, and the inactive tint colours disabled indicators.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * serviceBound becomes true only once onServiceConnected runs, while bindingStarted covers the
	 * gap between bindService and that callback. onStart checks both so it does not bind twice,
	 * and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;
	/**
	 * The three sound flags start false and nothing in this class sets them, so the ringtone,
	 * notification and alarm entries are added to the context menu only if these values change.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * The state for the next blink. A run shows the time view when this is true and hides it when
	 * false, then flips it, so successive runs alternate between hidden and visible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so runnables posted to it run on the UI thread, including those
	 * posted from fetch callbacks.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * Makes the elapsed-time text blink while playback is paused. It is started on the Paused
	 * state. Every stop call is followed by forcing the view visible, so the text is never left
	 * hidden.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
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
	 * Polls the service once a second to move the seek bar and the elapsed-time text. It re-posts
	 * itself only while isPlaying is true, so the loop ends by itself on pause or stop and is
	 * restarted by updateSeekBar.
	 */
	private Runnable updateProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none yet. The bar still receives the
					// value, but the text is pinned to 0:00 instead of a formatted -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(updateProgressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * On connect this takes the service from the binder, refreshes the seek bar, resumes blinking
	 * if the service is paused, and reconciles playlists. An empty service gets the activity's
	 * list. A service holding a matching list keeps its own object, and the activity and adapter
	 * adopt that object so both sides share one instance.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			// if there is a playlist loaded in the activity, but there is not
			// one loaded in the audio service, then set the service playlist.
			if (playlist != null && audioService != null) {
				// The activity may have built or loaded its list before the connection arrived,
				// which is why the service copy is compared here rather than in onCreate.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// the service has a playlist loaded; adopt it only if it is
					// the same playlist as the activity copy.
					if (playlist.matches(servicePlaylist)) {
						// Adopting the service's object rather than pushing the activity's copy
						// keeps the service's current index and state. From here on, changes made
						// through either reference are seen by both.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// pendingExpand is cleared after use, so the automatic play of track 0 happens at
				// most once for each time the flag is set.
				if (pendingExpand) {
					playTrackAt(0);
					pendingExpand = false;
				}
			}
			// The indicators are drawn from the saved preferences, not from the service, so they
			// match the options-menu check marks.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect this queues the cache file, gives the cache service to an existing adapter, and
	 * starts a CacheSyncTask to bring each track's cache entry in line with what the audio service
	 * is doing. A disconnect drops the service and the cache session.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			cacheService.queueFile(CACHE_FILE_STRING);
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			// A new task is made for each connection because an AsyncTask runs only once. The task
			// reads the activity's fields directly, and onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio260921.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheService = null;
			cacheSession = null;
		}
	};

	/**
	 * Every broadcast is ignored unless the service holds a list matching the activity's, so
	 * playback of another activity's playlist leaves these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
					// A STATE extra that is missing or names no state is ignored.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.forName(stateString);
					if (playbackState == null) {
						return;
					}
					switch (playbackState) {
						// Preparing shows the new title, switches to the pause button, stops the
						// blink and resets the time to 0:00 before any position arrives.
						case Preparing:
							if (audioService != null) {
								final String title = audioService.getTrackTitle();
								setTrackTitle(title);
							}
							updatePlayPauseButtons(true);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// onStop nulls seekBar, so it is looked up again here in case a Stopped
						// broadcast arrives before updateSeekBar runs.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked unless it already shows the no-track string.
							// For example, "Song A" becomes "", while "No track" stays as it is.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// updateSeekBar sets the bar's maximum and position and restarts the
						// one-second polling that Pause and Stop ended.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused keeps the last position on screen and starts the blink instead of
						// polling.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkController != null) {
								blinkController.start();
							}
							break;
						default:
							break;
					}
					// Any recognised state redraws every row, because the broadcast does not say
					// which row changed.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action)) {
					// Position broadcasts move the bar directly, without starting the polling
					// loop.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text falls back to the no-track string. While the service is
					// stopped, any other text is blanked unless the title already reads no-track,
					// which matches the Stopped case above.
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)) {
					// Because of the negated TRACK_CHANGED test, only ERROR reaches this branch,
					// and a TRACK_CHANGED broadcast does nothing here. An error message, when
					// present, replaces the title.
					String message = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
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
			if ("com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced, so it compares the
				// service list with the old activity list. It is also true when the service has no
				// list at all.
				boolean playlistWasPlaying = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The manager passes its result through a static field, and the broadcast only
				// signals that the field is ready.
				Playlist loadedPlaylist = Audio260921_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;		// this will get saved below
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// The saved modes applied above are written back with the loaded list, so the
					// saved file follows the current preferences.
					savePlaylist();
					// if the service was playing this playlist, hand it the loaded copy
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Refreshes the bar now that the list may match the service, then resumes
					// blinking if that playback is paused.
					updateSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy that the manager would accept exists, so the list is built again
				// from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This follows the PLAYLIST_LOADED path, except that it does not save here,
				// because expandPlaylist already asked the manager to save after expanding. It
				// also ends the refresh spinner started by expandPlaylist.
				boolean playlistWasPlaying = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio260921_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// if the service was playing this playlist, hand it the expanded copy
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED fails the test above and does nothing. Of the error statuses,
				// only ERROR_EXPANDING has an effect, which is to stop the spinner so it does not
				// run forever.
				String status = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");
				if (status != null) {
					// A status name this enum does not define is ignored.
					PlaylistStatus result = PlaylistStatus.forName(status);
					if (result == null) {
						return;
					}
					switch (result) {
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

	/**
	 * Gives the service newPlaylist after carrying over what the service already knows. Both
	 * callers assign the playlist field first, so playlist and newPlaylist are the same object
	 * here. If the service holds a list that neither equals nor matches the new one, the method
	 * returns early and the service keeps its own list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before the comparisons that follow.
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// This return leaves the whole method, so a service playing an unrelated list
					// is never handed this one.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Example: the service plays "b.mp3", which sits at index 2 of the old list.
					// An expanded list holds new objects, so indexOf gives -1 and indexOfUri then
					// finds 2, which becomes the new list's current index. If both lookups fail,
					// the -1 is rejected by isValidIndex and the index is left alone.
					int index;
					// The item being played is looked up in the new list, first as an item and then
					// by url, because a reloaded or expanded list holds new item objects.
					AudioItem currentServiceItem = audioService.getCurrentItem();
					if (currentServiceItem != null) {
						index = newPlaylist.indexOf(currentServiceItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(currentServiceItem.uri);
						}
					} else {
						index = -1;
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a list, even when the two
				// lists were already equal.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// This also runs when the service had no list, in which case the new list is handed
			// over without any copied state.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Builds the controls, restores saved fields, and only then picks where the playlist comes
	 * from, because the restored track-info flags decide the maximum age of the load. If the
	 * manager is idle and the list can be expanded, it sends a LOAD request. If it cannot be
	 * expanded, it builds the list now from resources. If the manager is busy, it waits for that
	 * request's broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final int toolbarTitleResId = R.string.Audio260921_activity_title;
		setToolbarTitle(toolbarTitleResId);
		// NO_ID as the inflated id keeps the id set inside the inflated layout, which
		// onToolbarSwatchReady later looks up as R.id.music_controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
		// visibility on every state change. The other buttons only need their click listener.
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// Many methods later call recyclerView.getAdapter() without a null check, so this view is
		// required by the layout.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean restoringTrackInfo = false;
		// Only fields written by onSaveInstanceState are restored. The playlist itself is not in
		// the bundle and comes back through the manager or the resource arrays.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still pending or an open info dialog both count as restoring track
			// info.
			restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is shown at once, before the service connects and supplies the real
			// one.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared here, so after a restart a list load alone never starts playback of track 0.
		pendingExpand = false;
		if (!Audio260921_PlaylistManager.isLoadingOrExpanding(this)) {
			// Recomputed only while the manager is idle. When it is busy, the value from the
			// bundle is kept.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio260921_track_types, R.array.Audio260921_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start accepts a saved copy up to one day old. When track info is being
				// restored, 0 is passed as the maximum age instead.
				loadPlaylistWithMaxAge((!showingTrackInfo && !restoringTrackInfo) ?
						ONE_DAY_IN_MILLISECONDS : 0);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = playlistKey;
				builder = builder.withResources(this, R.array.Audio260921_track_files,
						R.array.Audio260921_track_titles, R.array.Audio260921_track_descriptions,
						R.array.Audio260921_track_types);
				// AUTOMATIC source and the owner class name travel with the list. The saved
				// shuffle and repeat modes are applied before build, so the new list starts in the
				// user's modes.
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// After a rotation the bundle already holds these flags. Only a fresh start while the
			// manager is busy works them out again, so that the refresh button still appears.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio260921_track_types, R.array.Audio260921_track_files);
				needRefreshAction = playlistExpandable;		// make sure there is a refresh button
			}
			// Restores the spinner for an expand that outlived the previous activity instance.
			if (Audio260921_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// this will allow us to control the volume with the volume rocker
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// rotation records the display rotation at creation.
		AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Theme colours are applied first. onToolbarSwatchReady repaints later with swatch colours
		// if they arrive.
		applyToolbarColors(NO_COLOR);
	}

	/**
	 * Pins the share action to the toolbar or removes it. The refresh item is kept only when
	 * needRefreshAction is set, and its reference is saved so that the animation methods can swap
	 * its action view. An animation requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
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
		if (needRefreshAction) {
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
	 * Checks the radio entry of each submenu from the saved preferences, not from the playlist. An
	 * unrecognised repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off: R.id.shuffle_mode_on;
				item = shuffleMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				int id;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For DIALOG_TRACK_INFO this refills the inflated view from the trackInfo fields. For
	 * DIALOG_PROGRESS it starts the fetch for pendingTrackInfoItem, so the fetch begins every time
	 * the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the "no title" text, so the dialog never
					// opens with a blank title.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}
				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, the shoutcast block and the description each have a
				// heading, a divider line and a text view. All three are hidden together when the
				// string is empty, so no heading is shown without content.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is restored only when a description is shown, and it is
						// posted so that it runs after the dialog lays out its text. Scrolling
						// before layout would have no content to scroll.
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
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// With no item there is nothing to fetch, and the dialog is removed through the
			// handler so that the removal runs after the current showDialog call returns.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// create track info task
				if (item.stream.isLive()) {
					// handle streams
					final boolean isBad7ThStream = isDifferentFromLastHtml(item.uri);
					// A live stream URL equal to lastBad7Html is not fetched again, and it gets
					// the info dialog with TrackInfo2.empty() at once.
					if (isBad7ThStream) {
						pendingTrackInfoItem = item;
						MetadataFetchTask.ErrorListener callback = new MetadataFetchTask.ErrorListener() {
							// Codes -3 and -1 are remembered in lastBadHtml. Every error ends
							// the fetch: TrackInfoErrorTask closes dialog 3 and says so.
							@Override
							public void onError(String message, int code) {
								// Both error codes end up in the same place: the fetch state is
								// cleared and TrackInfoErrorTask runs on the UI thread.
								if (code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE
								        || code == MetadataFetchTask.ERROR_UNREACHABLE) {
									lastBad7Html = message;
								}
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								runOnUiThread(new TrackInfoErrorTask(Audio260921.this));
							}

							@Override
							public void onMetadata(TrackInfo2 info) {
								showTrackInfo(item, info);
							}
						};
						ShoutcastInfoTask fetchTask = new ShoutcastInfoTask(callback);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					} else {
						// Skips the network and goes straight to the dialog, which then shows only
						// the item's own title and description.
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					// handle files
					pendingTrackInfoItem = item;
					// Packaged assets are opened as file descriptors so that MetadataLoader can
					// read them locally. Other files go to RemoteTrackInfoTask by URL.
					if (item.isAsset()) {
						MetadataLoader loader = new MetadataLoader(new TrackInfoReadyListener(this, item));
						trackInfoTask = loader;
						try {
							String path = item.uri;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null
							// or empty folder opens the uri as it is.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the fetch state is cleared and the
							// item is passed to ShowTrackInfoTask through the handler instead of
							// the loader.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoTask(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(new TrackInfoReadyListener(this, item));
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * Menu actions. Refresh saves the scroll position and track state before expanding, because
	 * the expanded list replaces the adapter's data. Stop sends the service its stop action only
	 * while it is bound.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.share:
				// The share text comes from the service's current track when the service has one,
				// otherwise from the activity playlist's current item, and otherwise from the
				// fallback "listening to" text.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getTrackTitle();
					// The title is skipped when it is empty or equals the no-track string, so the
					// text never reads as listening to "No track".
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					// When the item allows its URI to be shown, the URI is appended after a space.
					// For example, title "Song" and uri "u" give the listening_to text for "Song"
					// followed by " u".
					AudioItem webItem = audioService.getCurrentItem();
					if (webItem != null && webItem.showUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += webItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = nowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, ColorResolver.resolve(this, fallbackSourceId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				result = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// This entry always shows the no-current-track toast and never scrolls.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * The info dialog's view is inflated anew each time the dialog is created, and the field is
	 * replaced so that onPrepareDialog works on the live view.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dlg = new AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// OK and cancel both clear showingTrackInfo, so a later
										// recreation does not reopen the dialog.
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

			case DIALOG_PROGRESS:
				// An indeterminate spinner shown while onPrepareDialog's fetch runs.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the task and removes the dialog rather than only
						// dismissing it, so the next showDialog builds it fresh and prepares a new
						// fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dlg = progress;
				break;

			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Only an expandable list is refreshed on restart. A manager status of EXPANDED expands again,
	 * SAVED reloads the saved copy with a one-day limit, and any other status leaves the list as
	 * it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio260921_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// load the saved playlist with a maximum age of one day
				loadPlaylistWithMaxAge(ONE_DAY_IN_MILLISECONDS);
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
		// Runs every time the activity leaves the foreground, so the scroll position and track
		// state survive even if onStop is never reached.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// bind to the audio service
		if (!serviceBound && !bindingStarted) {
			// bindingStarted is set before bindService so that a second onStart, or playTrackAt,
			// does not bind again before the first connection arrives.
			bindingStarted = true;
			Intent intent = new Intent("com.mivorio.dev540217.app741831.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// bindService returns true as soon as the bind is accepted, which is before
			// cacheConnection's callback, so cacheBound covers the wait for that callback.
			cacheBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only if its field is null, and onStop nulls the
		// field after unregistering, so each is registered once per start.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app741831.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				AudioCacheService.registerAppReceiver(this, audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
		}
		// Brings the seek bar up to date for a service that was already bound.
		updateSeekBar();
	}

	/**
	 * Undoes onStart in order. It stops the blink and leaves the time visible, saves an expandable
	 * list, cancels the cache sync, unbinds both services, unregisters the receivers, forgets
	 * cached views, and stops the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (playlistExpandable) {
			// A save is not started while the manager is already saving or expanding.
			if (!Audio260921_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindingStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingStarted = false;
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
		// Nulling trackTitleView makes the next updateSeekBar set the title again from the
		// service, and nulling seekBar makes the Stopped case look the bar up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any metadata fetch still running and drops the service reference, since the
		// activity is going away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		return;
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is open. The other
	 * fields are written every time, including nulls, and onCreate reads them back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Marks that the activity is being kept across a configuration change, and onPause clears the
	 * mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isAllowed(this, "material");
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

	/**
	 * The light colour paints the controls bar, and the dark colour becomes the active tint. A
	 * dark colour of NO_COLOR falls back to the theme's control colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int lightVibrantColor, int darkVibrantColor) {
		if (lightVibrantColor != NO_COLOR) {
			toolbarColor = lightVibrantColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(darkVibrantColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio260921_activity_title);
	}

	/**
	 * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it is not, the
	 * user either sees the rationale dialog first or the system prompt straight away, and the
	 * answer arrives in onRequestPermissionsResult. If it is already granted, the sound is set at
	 * once and the pending fields are cleared.
	 */
	private void requestSavePermission(final int requestId, final int trackIndex) {
		pendingRingtoneType = requestId;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// showConfirmDialog gives the same listener to both buttons, so
								// this switch on which button was pressed is what tells OK from
								// Cancel.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
									} break;

									case DialogInterface.BUTTON_POSITIVE: {
										// pendingRingtoneType holds requestId here, so the request
										// code matches one of the three cases in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Audio260921.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
									} break;

									default: {
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
									} break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestId);
			}
		} else {
			// Mapping: 1 sets the ringtone, 2 the notification sound and 3 the alarm sound.
			switch (requestId) {
				case RINGTONE_PERMISSION_REQUEST_ID:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_PERMISSION_REQUEST_ID:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_PERMISSION_REQUEST_ID:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * A granted permission completes the sound request that pendingTrackIndex describes. A denial,
	 * whose result arrays are empty or not granted, just drops it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST_ID: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;

			case NOTIFICATION_PERMISSION_REQUEST_ID: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;

			case ALARM_PERMISSION_REQUEST_ID: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;
		}
		// Cleared after any result, including request codes that were passed on to super.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * The request code for the system write-settings screen. It must differ from the three
	 * permission codes.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * On return from the write-settings screen, a pending request continues into the storage
	 * permission step. If settings are still not writable, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			// continue the pending request once settings may be written
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestSavePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Explains the need first, then opens the system screen where the user allows this app to
	 * write settings. The result comes back in onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(final int requestId, final int trackIndex) {
		pendingRingtoneType = requestId;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev540217.app741831"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
							} break;

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							} break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before Android 6.0 (API 23) the write-settings permission is granted at install, so the
	 * check only applies from M onward.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Sets the mode on the activity playlist and the service playlist, reshuffling each one when
	 * the new mode is SHUFFLE. It then updates the indicator, stores the mode and shows the
	 * optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// shuffle the playlist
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
				// if the playlist is not the same one, shuffle it
				boolean playingDifferentList = true;
				// The service list is not shuffled again when isSameAs reports it is the
				// activity's own list, which was shuffled just above.
				if (playlist != null) {
					playingDifferentList = !servicePlaylist.isSameAs(playlist);
				}
				if (playingDifferentList) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// write the setting to the shared preferences
		SharedPreferences preferences = getSharedPreferences(ACTIVITY_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_STRING, mode.name());
				// commit writes synchronously, so getSavedShuffleMode sees the new mode right
				// away.
				editor.commit();
			}
		}
		// Menu entries pass null and change the mode silently, while the indicator button passes a
		// message and gets a toast.
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Only SHUFFLE leaves the drawable unchanged and switches to the active tint. Every other mode
	 * resets to the plain shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the single-track icon. OFF and ALL_TRACKS both use the plain repeat icon,
	 * and they differ only by tint, which is inactive for OFF and active for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeHelper.resolveColor(Audio260921.this, R.attr.colorPrimary));
					view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			// The service is told directly, while the activity list only has its field set. The
			// stored mode is then the one every later get reads.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// write the setting to the shared preferences
		SharedPreferences preferences = getSharedPreferences(ACTIVITY_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_STRING, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The fetch state is cleared straight away, since this can run from a fetch callback. All view
	 * work is posted to the UI thread, where it closes the progress dialog, fills the dialog
	 * fields and opens DIALOG_TRACK_INFO.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					// Example: title "Radio" with a fetched description "Jazz" gives "Radio", two
					// line separators, then "Jazz". The status text lists online or offline,
					// current and unique listeners, peak, maximum and bitrate, each on its own
					// line.
					if (info != null && info != TrackInfo2.empty()) {
						String nl = System.getProperty("line.separator");
						final String rawInfo = info.getDescription();
						if (rawInfo.length() > 0) {
							trackInfoTitle = item.title + nl + nl + rawInfo;
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (info.online == 0 ?
								getString(R.string.metadata_status_offline): getString(R.string.metadata_status_online)) + nl +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always emptied, so onPrepareDialog hides those
					// three sections for every track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds "title (artist, album, year)" leaving out missing parts, then adds the URI when the
	 * item allows it. Example: title "Song", artist "A", no album and year "1999" give "Song (A,
	 * 1999)". With no title the URI alone is used, and an empty result returns "" so that callers
	 * can substitute their fallback text.
	 */
	private String nowPlayingText(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			trackInfo = item.title;
			if (trackInfo != null && trackInfo.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					trackInfo += " (";
					if (hasArtist) {
						trackInfo += artist;
						if (hasAlbum) {
							trackInfo += ", " + album;
						}
						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else if (hasAlbum) {
						trackInfo += album;
						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else if (hasYear) {
						trackInfo += year;
					}
					trackInfo += ")";
				}
				if (item.showUri()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += item.uri;
				}
			} else {
				trackInfo = "";
				if (item.uri != null && item.uri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
	}

	/**
	 * Seeds the manager with an empty playlist that carries the key, the saved modes and the owner
	 * class, then sends it the resource array ids to expand from. SAVE_AFTER_EXPANDING makes the
	 * manager save the result, which is why the PLAYLIST_EXPANDED handler does not save. The
	 * spinner started here is stopped by EXPANDED, ERROR_EXPANDING or onStop.
	 */
	private void expandPlaylist() {
		final Context context = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.action.EXPAND",
				null, context, Audio260921_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = playlistKey;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The seed must be set before startService, because the manager reads it through the
		// static field.
		Audio260921_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260921_track_files);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260921_track_titles);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260921_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260921_track_types);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260921_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Walks the activity playlist on a worker thread and brings each cache entry in line with the
	 * service. It clears stale persistent flags, starts queued downloads, and marks the current
	 * track playing, streaming or paused. It returns whether anything changed, and onPostExecute
	 * redraws the list only in that case and only when the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio260921 activity;

		@Override
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean)o;
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// The persistent flag is cleared when isPersistentCacheEnabled is false, or when
				// the file recorded for the entry no longer exists on disk.
				boolean removeStaleFiles = AudioCacheSettings.isPersistentCacheEnabled();
				boolean downloadQueuedFiles = AudioCacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					final boolean serviceHasPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					// only use the service's current item if the activity and the service have the same playlist.
					final AudioItem currentItem = serviceHasPlaylist ?
							activity.audioService.getCurrentItem(): AudioItem.empty();

					final Playlist list = activity.playlist;
					final int count = list.size();
					// Checking isCancelled on each pass lets onStop's cancel end the walk early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String key = item.uri;

							final boolean isCurrentItem = item.isSameTrack(currentItem);
							if (activity.cacheService.contains(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.persistent) {
									if (!removeStaleFiles || !activity.hasCachedFile(key)) {
										activity.cacheService.putBoolean(key, false);
										changed = true;
									}
								}
								CacheItem.CacheState type = cacheItem.state;
								// Queued entries are downloaded only when auto download is on and
								// the item is downloadable and not a live stream. The current-item
								// test further down still runs for them.
								if (downloadQueuedFiles && type == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.stream.isLive()) {
										activity.cacheService.downloadFile(item.uri, false, false);
									}
								} else {
									// a playing or streaming entry that is no longer the current item is stopped
									if ((type == CacheItem.CacheState.PLAYING ||
											type == CacheItem.CacheState.STREAMING) && (!serviceHasPlaylist || !isCurrentItem)) {
										activity.cacheService.putType(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// update the state of the current item
							if (serviceHasPlaylist && isCurrentItem) {
								// The current track's state is taken from the service. A track
								// that is neither playing nor paused keeps whatever state it had.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.putType(key, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.putType(key, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.putType(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the persistent flags are checked, because
					// there is no current item to mark.
					final Playlist list = activity.playlist;
					final int count = list.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.contains(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.persistent) {
									if (!removeStaleFiles || !activity.hasCachedFile(key)) {
										activity.cacheService.putBoolean(key, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			Boolean result = new Boolean(changed);
			return result;
		}
	}

	/**
	 * The cache maps a track URI to a local path. The check is true only for a non-empty key whose
	 * path exists as a file.
	 */
	private boolean hasCachedFile(String key) {
		return cacheService != null && key != null && key.length() > 0
				&& new File(cacheService.getString(key)).exists();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. The cache service
	 * may still be null here, in which case cacheConnection hands it over on connect. The list
	 * then scrolls to the row saved by savePlaylistState.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this,
						this, playlist, R.layout.audio_list_row_audio260921);
				adapter.setCache(cacheService);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int listIndex = preferences.getInt(LIST_INDEX_STRING, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingExpand && playlist != null && audioService != null) {
				boolean playlistWasPlaying = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so track 0 is played when the service is stopped, or
				// when it is paused on a list other than this one.
				if (audioService.isStopped() || audioService.isPaused() && !playlistWasPlaying) {
					playTrackAt(0);
				}
				pendingExpand = false;
			}
		}
	}

	/**
	 * One listener serves both buttons, so callers must switch on the button id they receive.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Moves the playlist cursor, hands the list to the service and sends a PLAY intent carrying
	 * the track index. The item is taken from the adapter, so the adapter must already exist.
	 * Nothing is sent while audioService is null.
	 */
	private void playTrackAt(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

		// get the item and start the audio service
		AudioItem item = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (playlistAdapter != null) {
			item = (AudioItem)playlistAdapter.getItem(track);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", track);
			startService(playIntent);
			// Nulling the title view makes the next updateSeekBar write the new track's title.
			trackTitleView = null;
			// This bind is reached only when audioService is still set but serviceBound was
			// cleared, as happens after onServiceDisconnected.
			if (!serviceBound) {
				bindingStarted = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF when nothing is stored. The later fallbacks
	 * to the playlist, the service and OFF apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final Playlist.RepeatMode defaultMode = Playlist.RepeatMode.OFF;
			String mode = prefs.getString(REPEAT_MODE_STRING, defaultMode.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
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

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final Playlist.ShuffleMode defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
			String mode = prefs.getString(PLAYLIST_MODE_STRING, defaultMode.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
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
	 * Stores the first fully visible row, the playlist's playback state name and its current
	 * index. When no row is fully visible, -1 is stored as row 0.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_STRING, listIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_STRING, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_STRING, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a list matching the activity's, whether or not anything is
	 * actually playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Asks the manager to read the saved playlist file. The outcome comes back as PLAYLIST_LOADED,
	 * or as PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylistWithMaxAge(long tooOldInMilliseconds) {
		Intent loadIntent = new Intent("com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.action.LOAD",
				null, this, Audio260921_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260921_playlist.json");
		loadIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", tooOldInMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Puts a progress view in place of the refresh icon. When the menu item does not exist yet,
	 * the request is recorded and onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// start it once the refresh item exists
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a deferred start, so a menu created later does not begin spinning.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * False for a null URL, so a live stream without a URL is never fetched.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		return url != null && !url.equals(lastBad7Html);
	}

	private void updateSeekBar() {
		// Looked up on every call, because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this activity's list. The bar's
			// maximum is the track duration, the time labels show position and duration, and a
			// duration or position of -1 shows 0:00.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is written only after onStop or playTrackAt cleared the view
					// field, so a title set by a broadcast is not overwritten on every refresh.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(updateProgressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only drags by the user seek, and only while this list is in the service.
				// Programmatic setProgress calls arrive with fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								String formattedTime = TimeFormatter.format(progress);
								setCurrentTimeText(formattedTime);
							}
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
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The pause button is shown only while playing and while the service holds this list. Every
	 * other case shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isVisible = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev540217.app741831.Audio260921.PlaylistManager.action.SAVE",
				null, this, Audio260921_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260921_playlist.json");
		// The list must be placed in the manager's static field before the SAVE intent is sent,
		// since the manager reads it from there.
		Audio260921_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One Toast is reused, so quick repeated messages replace its text instead of queuing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * A theme resource id of 0 means the theme defines no toolbar theme. In that case the previous
	 * activeTint stays and the inactive tint equals it. Otherwise the inactive tint is derived
	 * from the active one.
	 */
	private void applyToolbarColors(int darkVibrantColor) {
		if (darkVibrantColor == NO_COLOR) {
			int toolbarTheme = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeTint = ThemeHelper.getControlColor(ThemeHelper.createThemedContext(Audio260921.this, toolbarTheme));
			}
		} else {
			activeTint = darkVibrantColor;
		}
		inactiveTint = activeTint;
		int toolbarTheme = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint = ThemeHelper.getIndicatorColor(ThemeHelper.createThemedContext(Audio260921.this, toolbarTheme), activeTint);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}

	/**
	 * These setters look the view up lazily and cache it, because onStop and playTrackAt can null
	 * the cached references.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, because onSaveInstanceState and the
		// Stopped checks read it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Assumes telephony when no TelephonyManager is returned. Only PHONE_TYPE_NONE counts as
	 * having no phone.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Checks in order that external storage is mounted, that there is a playlist, that the index
	 * is valid, that the item is not a live stream, and, for ringtones only, that the device has
	 * telephony. It then sends SetRingtoneService the item, the folder and the type. Each failed
	 * check shows its own toast.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		String storageStatus = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageStatus)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (!item.stream.isLive()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						final String ringtoneMessage = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType));
						Toast.makeText(this, ringtoneMessage, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String ringtoneMessage = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType));
			Toast.makeText(this, ringtoneMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any other type throws. Every call in this class passes one of the three RingtoneManager
	 * constants.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String result = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only a valid index gets entries. Each entry's item id is the track index, and its group id
	 * is the action. With the initial field values the menu offers track info and share, and the
	 * ringtone entry additionally needs telephony.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu contextMenu, int trackNumber) {
		if (playlist != null && playlist.isValidIndex(trackNumber)) {
			AudioItem item = playlist.getItem(trackNumber);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_MENU_TRACK_INFO, trackNumber, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					contextMenu.add(CONTEXT_MENU_RINGTONE, trackNumber, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationSoundEnabled) {
				contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackNumber, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				contextMenu.add(CONTEXT_MENU_ALARM_SOUND, trackNumber, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(CONTEXT_MENU_SHARE_ITEM, trackNumber, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// The item id carries the track index set in onTrackContextMenu. -1, or an unknown group,
		// is passed on to super.
		int trackNumber = item.getItemId();
		if (trackNumber != -1) {
			switch (item.getGroupId()) {
				case CONTEXT_MENU_PLAY_NOW:
					playTrackAt(trackNumber);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case CONTEXT_MENU_PLAY_NEXT:
					playTrackAt(trackNumber);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case CONTEXT_MENU_PAUSE: {
					if (audioService != null && playlist != null) {
						boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
						// Pause and stop act only when the service holds this list and the chosen
						// track is playable, so they never pause another list's playback.
						boolean matchingCurrentItem = matchingPlaylist && playlist.isPlayable(trackNumber);
						if (matchingCurrentItem) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				} break;

				case CONTEXT_MENU_STOP: {
					if (audioService != null && playlist != null) {
						boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
						boolean matchingCurrentItem = matchingPlaylist && playlist.isPlayable(trackNumber);
						if (matchingCurrentItem) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
							startService(stopIntent);
						}
					}
				} break;

				// When the service plays this list the track is also sought back to 0. Either way,
				// the stored position under the track's playlist key is reset to 0 and the list is
				// redrawn.
				case CONTEXT_MENU_REWIND: {
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
						boolean matchingCurrentItem = matchingPlaylist && playlist.isPlayable(trackNumber);
						if (matchingCurrentItem) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.putInt(playlist.getKey(trackNumber), 0);
							}
							refresh = true;
						} else {
							if (cacheService != null) {
								cacheService.putInt(playlist.getKey(trackNumber), 0);
								refresh = true;
							}
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				} break;

				case CONTEXT_MENU_DELETE_DOWNLOAD: {
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(trackNumber);
						if (cacheItem != null) {
							// Without a bound cache service, the delete, and the downloads below,
							// are sent as intents to AudioCacheService instead of direct calls.
							if (cacheService != null) {
								cacheService.deleteCachedFile(cacheItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", cacheItem.uri);
								startService(deleteIntent);
							}
						}
					}
				} break;

				// Queueing uses autoplay true and downloading for play uses false, both for the
				// direct call and for the intent extra.
				case CONTEXT_MENU_QUEUE_FOR_DOWNLOAD:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(trackNumber);
						if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.stream.isLive()) {
							if (cacheService != null) {
								cacheService.downloadFile(cacheItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", cacheItem.uri);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case CONTEXT_MENU_DOWNLOAD_FOR_PLAYING:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(trackNumber);
						if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.stream.isLive()) {
							if (cacheService != null) {
								cacheService.downloadFile(cacheItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", cacheItem.uri);
								intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						AudioItem cacheItem = playlist.getItem(trackNumber);
						if (cacheItem != null) {
							cacheService.cancelDownload(cacheItem.uri);
						}
					}
					break;

				case CONTEXT_MENU_SHARE_ITEM:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackNumber);
							if (audioItem != null) {
								String nowPlayingText = nowPlayingText(audioItem);
								// An item with neither title nor URI gets the fallback "listening
								// to" text, the same as the options-menu share.
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to,
										ColorResolver.resolve(this, fallbackSourceId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								// Define the type of the data
								intent.setType("text/plain");
								// add the message to the intent
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

				case CONTEXT_MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackNumber);
						if (item2 != null) {
							item2.stream.isLive();
							// Setting the pending item before showDialog is required, because
							// onPrepareDialog for DIALOG_PROGRESS reads it to start the fetch.
							pendingTrackInfoItem = item2;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;

				case CONTEXT_MENU_RINGTONE:
					if (ringtoneEnabled) {
						// On Android 6.0 and later, the write-settings access comes first and the
						// storage permission second. Earlier versions go straight to the storage
						// step.
						if (canWriteSettings()) {
							requestSavePermission(RINGTONE_PERMISSION_REQUEST_ID, trackNumber);
						} else {
							requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_ID, trackNumber);
						}
					}
					break;

				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestSavePermission(NOTIFICATION_PERMISSION_REQUEST_ID, trackNumber);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_ID, trackNumber);
						}
					}
					break;

				case CONTEXT_MENU_ALARM_SOUND:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestSavePermission(ALARM_PERMISSION_REQUEST_ID, trackNumber);
						} else {
							requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_ID, trackNumber);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public final void onTrackPlay(int position) {
		// Negative positions from the adapter are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the list to the service and starts the playlist's current index, or 0
			// when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					final int cursorPosition = playlist != null ? playlist.getCurrentIndex(): 0;
					playIntent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", cursorPosition);
					playIntent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, previous and next are sent to the service.
				// Otherwise only the local cursor moves and the rows redraw.
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode rather than
				// the playlist's own field.
				Playlist.ShuffleMode nextState = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				if (nextState == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
}
