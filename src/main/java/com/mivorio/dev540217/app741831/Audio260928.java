/*
 * Shows a playlist of audio tracks in a RecyclerView with player controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks downloaded and cached
 * copies. The playlist is either built at once from resource arrays or, when Playlist.isExpandable
 * says so, loaded or expanded by Audio260928_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver; that receiver adopts the new list and hands it to the audio service.
 * onStart binds both services and registers three receivers, and onStop undoes all of it and saves
 * state. Buttons, menus and context menus send action intents to the services, and
 * AudioServiceReceiver updates the seek bar, title and buttons from the broadcasts that come back.
 * Shuffle and repeat choices persist in a named SharedPreferences file and are reapplied to every
 * playlist the activity adopts.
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
 * Registers itself as the click listener for every control button and as the adapter's item-click
 * and context-menu listener, so taps on rows and buttons all arrive in this one class.
 */
public class Audio260928 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Visibility the blink runnable applies on its next call; it is flipped after each call, so
	 * successive calls alternate between showing and hiding the current time.
	 */
	private boolean blinkOn = false;
	private ImageButton pauseButton;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until audioServiceConnection connects and cleared in onDestroy, so nearly every use is
	 * null-checked first; onServiceDisconnected clears only serviceBound and leaves this reference
	 * in place.
	 */
	private AudioService audioService;
	/**
	 * True when the track arrays need expanding by the playlist manager; it decides whether
	 * onRestart reloads and whether onStop saves the playlist file, and it is kept across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate; while true, refreshList and the service connection callback start
	 * playback at track 0 and then clear it.
	 */
	private boolean pendingPlaylistRefresh;
	private static boolean enabled = true;
	/**
	 * Set when the refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once the item is inflated.
	 */
	private boolean startProgressWhenReady;
	protected RecyclerView recyclerView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing, so it survives
	 * recreation through the StatusText bundle key.
	 */
	private String statusText;
	/**
	 * Whether the options menu keeps the refresh action; only expandable playlists set it.
	 */
	private boolean needRefreshAction;
	private TextView currentTimeView;
	private MenuItem refreshItem;
	private CacheStore cacheSession;
	private ImageButton playButton;
	private SeekBar seekBar;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	/**
	 * The activity's own list; after the service connects it may be replaced by the service's
	 * matching instance so both sides share one object.
	 */
	private Playlist playlist;

	/**
	 * Passed to ColorResolver.resolve to produce share text when no title or uri could be built.
	 */
	int shareDefault = -1;
	/**
	 * Starting value only; applyToolbarColors overwrites both colours from the theme or the
	 * toolbar contrast colour.
	 */
	private int primaryColor = -536870913;
	private int inactiveColor = -536870913;
	private int toolbarColor;
	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer,
	 * with -1 meaning none; it doubles as the permission request code.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Track index that goes with pendingRingtoneType across the permission round trip; -1 means
	 * nothing pending.
	 */
	private int pendingTrackIndex = -1;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set from the bindService return value in onStart and again on connection, so a refused bind
	 * leaves it false and onStop skips the unbind.
	 */
	private boolean cacheServiceBound;
	private boolean serviceBound = false;
	private AudioCacheService audioCacheService;
	/**
	 * The trackInfo strings are filled by showTrackInfo, drawn by onPrepareDialog for dialog 2,
	 * and saved and restored with the instance state.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoYear;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoTitle;
	BackgroundTask trackInfoTask;
	/**
	 * Item whose info is being fetched; non-null means dialog 3 is in progress, and onCreate
	 * treats a restored value as a dialog that is showing.
	 */
	AudioItem trackInfoItem;
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Volatile so a write from a worker thread is seen on the UI thread;
	 * isDifferentFromLastBadHtml compares a stream uri against it before fetching stream info.
	 */
	volatile String lastBadHtml;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * One reused Toast, so rapid indicator taps replace the text on screen instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created with the no-argument constructor while the activity is constructed on the main
	 * thread, so runnables posted to it run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Recorded in onCreate from the default display; -1 means no display was available.
	 */
	private int displayRotation = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Initial values leave only sharing enabled; onTrackContextMenu adds a group only when its
	 * flag is true, and onContextItemSelected checks the same flag again.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionShown = true;
	/**
	 * Set when the framework asks to retain a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;

	// Blinks the current time while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Applies the state recorded on the previous call, then flips it; with blinkOn
				// false the first call hides the time and the second shows it again.
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Receives the cache service through the binder's serviceReference, queues the cache data
	 * file, gives the list adapter the cache, and starts a CacheSyncTask to reconcile cache
	 * entries with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.queueFile("Audio260928_cache.dat");
			// The adapter may not exist yet when the cache connects first; refreshList then passes
			// audioCacheService when it creates the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			// activity must be set before execute, because onPreExecute reads the playlist and
			// both services from it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio260928.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Clears the flag so onStart binds again and onStop does not unbind a dead connection.
			cacheServiceBound = false;
			audioCacheService = null;
			cacheSession = null;
		}
	};

	/**
	 * A swatch of -1 leaves toolbarColor and the controls' background unchanged, but the text and
	 * icon colours are recomputed in every case from the contrast colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contrastColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			// Now set background of music controls
			LinearLayout musicControls = findViewById(R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(contrastColor);
	}

	/**
	 * Computes primaryColor and inactiveColor, then tints the controls: play, pause, prev, next,
	 * title and both times get primaryColor, while the shuffle and repeat indicators get
	 * inactiveColor until their update methods pick the active colour.
	 */
	private void applyToolbarColors(int toolbarTextColor)
	{
		// A text colour of -1 means none was supplied, so the control colour of the toolbar theme
		// is used; if the theme attribute resolves to 0, primaryColor keeps its previous value.
		if (toolbarTextColor == -1)
		{
			int color = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);

			if (color != 0)
			{
				primaryColor = ThemeHelper.getControlColor(ThemeHelper.createThemedContext(this, color));
			}
		}
		else
		{
			primaryColor = toolbarTextColor;
		}

		// inactiveColor falls back to primaryColor so the indicators are still tinted when the
		// theme attribute is absent.
		inactiveColor = primaryColor;

		int color = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);

		if (color != 0)
		{
			inactiveColor = ThemeHelper.getIndicatorColor(ThemeHelper.createThemedContext(this, color), primaryColor);
		}

		// Tell all the icon buttons to change their color
		// Play button
		ImageView button = findViewById(R.id.play);

		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.pause);

		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Title bar
		TextView textView = findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		button = findViewById(R.id.prev);

		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.next);

		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Indicators
		button = findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Returns "audio_event", the lower-cased type name plus a suffix.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE intent
	 * starts, so the service finds the list already in place when it runs.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.action.SAVE", null, this, Audio260928_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260928_playlist.json");
		Audio260928_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) under listIndex, which
	 * refreshList reads to scroll back; with a playlist it also stores the playback state name and
	 * current index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
			{
				firstVisibleItemPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItemPosition);

					if (playlist != null)
					{
						editor.putString("playbackState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, redraws the
	 * indicator, persists the mode under PLAYLIST_MODE for getShuffleMode, and toasts only when
	 * text is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			// Skips the second shuffle when isSameAs reports the service list as the activity's
			// own, which was shuffled just before.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.isSameAs(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE only retints the current drawable with primaryColor, while SEQUENTIAL and any other
	 * mode reset the drawable and use inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageView shuffleButton = findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Returns true when no TelephonyManager is available as well as for any real phone type; only
	 * PHONE_TYPE_NONE gives false, which blocks setting a ringtone and hides that menu entry.
	 */
	private boolean isVoiceCapable()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Picks the icon and tint for the mode: ONE_TRACK uses the repeat-one icon, and the two active
	 * modes are tinted primaryColor while OFF is tinted inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			switch (mode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Declares a receiver whose onReceive does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies the mode to the service first, then to the activity's playlist, then redraws the
	 * indicator and stores the mode under REPEAT_MODE, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		AudioService audioService = this.audioService;

		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * The stored preference wins, and a missing key gives OFF through the default name; the
	 * playlist and service are consulted only when no preferences object is returned. Example: a
	 * stored "ONE_TRACK" returns ONE_TRACK whatever the playlist says.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing is
	 * stored.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Shows pause while playing and play otherwise, but a state reported for another playlist
	 * counts as not playing, so the controls never show pause for a list this screen does not own.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingOurPlaylist();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists and it matches the service's list;
	 * controls and receivers use it to ignore playback of other playlists.
	 */
	private boolean isPlayingOurPlaylist()
	{
		return (audioService != null)
			&& (playlist != null)
			&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Records the pending type and index, then checks storage permission. If a rationale is due a
	 * dialog asks first; the request uses the type as its code, so onRequestPermissionsResult maps
	 * 1, 2 or 3 back to a ringtone type. Declining or cancelling clears the pending values.
	 */
	private void setTypeWithPermission(int requestCode, int currentCheckedPosition)
	{
		pendingRingtoneType = requestCode;
		pendingTrackIndex = currentCheckedPosition;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio260928.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
									break;
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Request codes are the context menu groups: 1 ringtone, 2 notification, 3 alarm
			switch (requestCode)
			{
				case 1:
				{
					setRingtoneFromItem(currentCheckedPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtoneFromItem(currentCheckedPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtoneFromItem(currentCheckedPosition, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Permission was already held and the work is done, so nothing stays pending.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index and a non-live item, and for
	 * ringtones a voice-capable device; it then starts SetRingtoneService with the item, folder
	 * and type. Each failure shows a long toast. Example: position 5 in a three-item list fails
	 * isValidIndex and shows the could-not-get-item error.
	 */
	private void setRingtoneFromItem(int position, final int ringtoneType)
	{
		String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null)
				{
					if (item.stream.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!isVoiceCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings; any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getTypeName(int ringtoneType)
	{
		String typeName;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio260928_activity_title);
	}

	/**
	 * Share is shown as an always-visible action or removed. The refresh item is kept only when
	 * needRefreshAction is set and is remembered in refreshItem so the progress view can be
	 * attached, and a deferred animation is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionShown)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// Catches a startRefreshAnimation call made before this menu existed, such as from
			// onCreate while the manager was expanding.
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu radio items matching the stored modes each time the menu opens, so they
	 * follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem subItem = menu.findItem(R.id.shuffle_mode);

		if (subItem != null)
		{
			SubMenu subMenu = subItem.getSubMenu();

			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(menuId);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		subItem = menu.findItem(R.id.repeat_mode);

		if (subItem != null)
		{
			SubMenu subMenu = subItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId;

				switch (mode)
				{
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}

				MenuItem menuItem = subMenu.findItem(menuId);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the scroll position before expanding again. Share text comes first from the
	 * service's track title and uri, then from the playlist's current item, then from a fallback.
	 * The shuffle cases leave handled false, so super also receives them; repeat cases count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
			case R.id.share:
				String text = "";

				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();

					// The no_track placeholder is not a real title, so it is left out of the
					// shared text.
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					AudioItem item1 = audioService.getCurrentItem();

					if ((item1 != null) && item1.showUri())
					{
						// Puts a space between title text and uri only when both are present; with
						// an empty title the text is just the uri.
						if (text.length() > 0)
						{
							text += " ";
						}

						text += item1.uri;
					}
				}
				else
				{
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						text = formatListeningText(playlist.getCurrentItem());
					}
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ColorResolver.resolve(this, shareDefault));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Play hands the activity's playlist to the service and starts it at the current index. Prev
	 * and next go to the service only while it plays this playlist; otherwise they move the
	 * playlist's own cursor and redraw the rows. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and
	 * back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			Intent intent;

			switch (view.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Index 0 is sent when there is no playlist.
						intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}

					break;
				case R.id.prev:

					if (isPlayingOurPlaylist())
					{
						intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(Audio260928.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

					break;

				case R.id.next:

					if (isPlayingOurPlaylist())
					{
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(Audio260928.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

					break;
				case R.id.pause:
					if (audioService != null)
					{
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				case R.id.stop:
					if (audioService != null)
					{
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				case R.id.indicator_shuffle:
					// Any mode other than SEQUENTIAL counts as on, so one tap switches between the
					// two states.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						// Turn it off
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode mode = getRepeatMode();

					switch (mode)
					{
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
	 * Empty or null text shows nothing; otherwise the shared toast is created once and its text
	 * replaced.
	 */
	private void showToast(String toastText)
	{
		if ((toastText != null) && (toastText.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * If the menu is not built yet, only the flag is set, and onCreateOptionsMenu starts the
	 * animation once refreshItem exists.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			// Clearing the action view restores the plain refresh icon; the flag is cleared even
			// without a menu so a later menu build does not start the animation.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call, since onStop drops it. It is enabled only while
	 * the service plays this playlist: max is the duration, and progress and times come from the
	 * service, with -1 shown as 0 and "0:00". A playing service starts the one-second
	 * progressUpdater.
	 */
	private void updateSeekBar()
	{
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingOurPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();

					seekBar.setMax(duration);

					// The title is written only when the cached view is null; playTrackAt and
					// onStop clear it, so the title is refreshed after a new track or a restart.
					if (trackTitleView == null)
					{
						// Tell the title we're playing
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();

					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Ignores progress set by code; a user drag updates the time text, but
						// seeks the service only when this playlist is the one playing.
						if (fromUser && (audioService != null))
						{
							// Only seek if our playlist is the one playing
							if (isPlayingOurPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				final boolean playing = audioService.isPlaying();

				updatePlayPauseButtons(playing);
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Updates the seek bar and current time from the service, then posts itself again after 1000
	 * ms while the service is playing; once playback stops the chain ends, and updateSeekBar
	 * starts a new one on the next Playing state.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isAllowed(this, "material");
	}

	/**
	 * Inflates the control bar, wires the buttons, sets up the list and restores instance state.
	 * Unless the manager is already loading, an expandable playlist is requested from the manager
	 * and a plain one is built at once from the resource arrays. Last it routes volume keys to
	 * music, shows the ad, records rotation and applies theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio260928_activity_title);
		ViewStub playerControls = findViewById(R.id.music_controls);

		if (playerControls != null)
		{
			playerControls.setLayoutResource(R.layout.music_controls);

			// NO_ID makes the inflated root keep the id from its own layout instead of one given
			// by the stub.
			playerControls.setInflatedId(View.NO_ID);
			View inflatedControls = playerControls.inflate();

			if (inflatedControls == null)
			{
				playerControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showingInfo = false;

		if (savedInstanceState != null)
		{
			// A restored trackInfoItem also counts as showing info, since its fetch was under way
			// when the activity was recreated.
			showingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				showingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlaylistRefresh = false;

		if (!Audio260928_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio260928_track_types, R.array.Audio260928_track_files);

			if (playlistExpandable)
			{
				// This is an expandable playlist
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, the same age onRestart passes.
				long refreshInterval = 24 * 60 * 60 * 1000;

				if (showingTrackInfo || showingInfo)
				{
					// A max age of 0 is sent while a track info dialog is being restored.
					refreshInterval = 0;
				}

				loadPlaylistIfStale(refreshInterval);
			}
			else
			{
				// Non-expandable tracks are built here with the stored modes and this class as
				// owner, and shown at once without waiting for the manager.
				Playlist.Builder expander = new Playlist.Builder(this);

				expander.key = "Audio260928/playlist_741831_540217_260928";
				expander = expander.withResources(this, R.array.Audio260928_track_files, R.array.Audio260928_track_titles, R.array.Audio260928_track_descriptions, R.array.Audio260928_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				refreshList();
			}
		}
		else
		{
			// A load is already running and its result arrives as a broadcast; on a fresh start
			// only the expandable flag and refresh action are set here.
			if (savedInstanceState == null)
			{
				// Don't load, just check if it's expandable.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio260928_track_types, R.array.Audio260928_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio260928_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means no toolbar contrast colour yet, so theme colours are used until
		// onToolbarSwatchReady supplies one.
		applyToolbarColors(-1);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Cancels an unfinished info fetch so it does not report into a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Creates the adapter once, with the cache if already bound, and afterwards only swaps its
	 * playlist. It scrolls to the saved listIndex and, when a refresh is pending, starts track 0
	 * if the service is stopped, or paused on a different playlist.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260928);
				adapter.setCache(audioCacheService);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Check if we should scroll ahead
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingPlaylistRefresh && (playlist != null) && (audioService != null))
			{
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped())
				{
					playTrackAt(0);
				}
				else if (audioService.isPaused() && !playlistsMatch)
				{
					playTrackAt(0);
				}

				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Registers a fresh playlist shell carrying the key, stored modes and owner class with the
	 * manager, then asks it to expand the resource arrays and save afterwards; the result comes
	 * back as PLAYLIST_EXPANDED or an ERROR status.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260928_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.key = "Audio260928/playlist_741831_540217_260928";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio260928_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260928_track_files);
		expandIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260928_track_titles);
		expandIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260928_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260928_track_types);
		expandIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260928_playlist.json");
		expandIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver call expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.action.LOAD", null, this, Audio260928_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260928_playlist.json");
		loadIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loadIntent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Writes the keys onCreate reads back. The dialog's scroll offset is read from the live view
	 * just before saving, so a reopened dialog returns to the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		AudioItem selectedItem = trackInfoItem;

		if (selectedItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", selectedItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
		{
			View target = trackInfoView.findViewById(R.id.scrollview);

			if (target != null)
			{
				trackInfoScrollY = target.getScrollY();

				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only expandable playlists are refreshed: an EXPANDED status expands again, a SAVED status
	 * loads with a one-day max age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio260928_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving here keeps the scroll position and current track even when the activity is not
		// stopped afterwards.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Mirrors onStart: stops the blink with the time left visible, saves the playlist unless a
	 * save is running, cancels the sync task, unbinds both services, unregisters the three
	 * receivers, drops cached views, and stops the refresh animation.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (playlistExpandable && !Audio260928_PlaylistManager.isSaving(this))
		{
			savePlaylistFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound || bindingRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
	 * before onServiceConnected sets serviceBound.
	 */
	private boolean bindingRequested = false;

	/**
	 * Binds the audio service once, binds the cache service if not bound, and registers the audio,
	 * ringtone and playlist-manager receivers through AudioCacheService.registerAppReceiver. If
	 * audioService is still null, updateSeekBar leaves the bar disabled until onServiceConnected
	 * calls it again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindingRequested)
		{
			bindingRequested = true;
			Intent intent = new Intent("com.mivorio.dev540217.app741831.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				AudioCacheService.registerAppReceiver(this, audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED sets buttons,
	 * blink and seek bar and then redraws the rows; POSITION_CHANGED moves the bar;
	 * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingOurPlaylist())
			{
				if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
					// A STATE that is null or not the name of a PlaybackState constant is
					// ignored.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.forName(stateName);
					if (playbackState == null)
					{
						return;
					}

					switch (playbackState)
					{
						case Paused:
							updatePlayPauseButtons(false);

							// Indicate playback is paused
							if (blinkController != null)
							{
								blinkController.start();
							}

							break;
						case Playing:
							// updateSeekBar restarts the one-second progressUpdater, whose chain
							// ended when playback paused.
							updateSeekBar();

							updatePlayPauseButtons(true);

							// Indicate playback is running
							if ((blinkController != null) && (currentTimeView != null))
							{
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getTrackTitle());
							}

							updatePlayPauseButtons(true);

							if (blinkController != null)
							{
								if (currentTimeView != null)
								{
									blinkController.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;
						case Stopped:
							if (seekBar == null)
							{
								seekBar = findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							// Indicate playback is stopped
							if ((blinkController != null) && (currentTimeView != null))
							{
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// After a stop, a real title is cleared, but the no_track placeholder
							// is left showing.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}

							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// Update seek position
						int position = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String titleText = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");

					// Tell user what's playing
					if ((titleText == null) || (titleText.length() == 0))
					{
						titleText = getString(R.string.no_track);
					}
					else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						titleText = "";
					}

					setTrackTitle(titleText);
				}
				else if ("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");

					if (errorMessage != null)
					{
						// Display to status
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Tells the two ringtone service actions apart, but takes no action for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync it to the
	 * service, refresh the list and indicators, and give the service the list when updateService
	 * was set. LOADED also re-saves the file and restarts seek bar and blink; EXPANDED ends the
	 * refresh animation. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check if we should sync the playlist with the audio service
				boolean updateService = false;

				// updateService is worked out before playlist is replaced, so the service's list
				// is compared with the previous list, and a service with no list always receives
				// the new one.
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null)
					{
						updateService = true;
					}
					else
					{
						updateService = audioService.getPlaylist().matches(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updatedPlaylist = Audio260928_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylistFile();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Check if we're already running => start the timer
					updateSeekBar();

					if ((audioService != null) && isPlayingOurPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							// Indicate playback is paused
							if (blinkController != null)
							{
								blinkController.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = false;

				if (audioService != null)
				{
					if (audioService.getPlaylist() == null)
					{
						updateService = true;
					}
					else
					{
						updateService = audioService.getPlaylist().matches(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updatedPlaylist = Audio260928_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.mivorio.dev540217.app741831.Audio260928.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusName = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");

				if (playlistStatusName != null)
				{
					// A STATUS that is not a PlaylistStatus constant name is ignored. Of all error
					// statuses, only ERROR_EXPANDING ends the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.forName(playlistStatusName);
					if (playlistStatus == null)
					{
						return;
					}

					switch (playlistStatus)
					{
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

	// Hands the new playlist to the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						// The service plays a different playlist, so it is left alone and keeps
						// its own list.
						return;
					}

					int currentIndex;

					// The item the service reports as current is searched for in the new list.
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null)
					{
						currentIndex = newPlaylist.indexOf(currentItem);

						if (currentIndex == -1)
						{
							// Example: the service's item has uri U at index 2 of the old list and
							// indexOf finds no equal item; indexOfUri finds U at index 4, so 4
							// becomes current.
							currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else
					{
						currentIndex = -1;
					}

					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copies the service's state onto the new list, so the rows show the right playing
				// or paused state after the swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onTrackPlay(int index)
	{
		// Negative indexes, such as a row with no position, are ignored.
		if (index >= 0)
		{
			playTrackAt(index);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Sets the current index, then needs an adapter item at that index and a bound service. It
	 * hands over the playlist with auto-start off and sends the play action with the index. The
	 * cached title view is dropped so the next updateSeekBar writes the new title; if the service
	 * is not bound, the same intent is bound again.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;

		if (selectedItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", index);
				startService(intent);

				trackTitleView = null;

				if (!serviceBound)
				{
					bindingRequested = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Takes the service from the binder, updates the seek bar, and starts the blink if playback is
	 * paused. A non-empty service list that matches ours is adopted as the activity's playlist and
	 * given to the adapter; an empty or missing one is replaced by ours. A pending refresh then
	 * plays track 0.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder) service;

				audioService = (AudioService) binder.serviceReference.get();
				serviceBound = true;

				// Tell our activity to start updating the seek bar
				updateSeekBar();

				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					// Indicate playback is paused
					if (blinkController != null)
					{
						blinkController.start();
					}
				}

				// Check if we need to apply the pending playlist
				if ((playlist != null) && (audioService != null))
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
					{
						// Adopt the service's playlist if it's the same one
						if (playlist.matches(servicePlaylist))
						{
							// Adopting the service's instance makes both sides share one object,
							// so index and state changes by the service show in the list.
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							// Update our adapter
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}

					if (pendingPlaylistRefresh)
					{
						// Always go to the top of the playlist
						playTrackAt(0);

						pendingPlaylistRefresh = false;
					}
				}

				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				// Only the flag is cleared; audioService keeps the old reference until onDestroy.
				serviceBound = false;
			}
		};

	/**
	 * statusText is updated before the view lookup, so the text survives in instance state even
	 * while no title view exists.
	 */
	private void setTrackTitle(String titleText)
	{
		statusText = titleText;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Finds the view on first use and caches it; the blink runnable also reads currentTimeView, so
	 * the first time text written also enables the blink.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * onTrackContextMenu adds each entry with the track index as its item id and the action as its
	 * group, so the id is read as a position. Groups 1 to 3 need write-settings access before
	 * storage permission; 4 shares; 6 fetches info; 11 to 19 download, cancel, play, pause, stop,
	 * restart or delete. Every group named here returns true, even when its flag is off.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int currentCheckedPosition = item.getItemId();

		// An id of -1 carries no track index, so the item goes to super.
		if (currentCheckedPosition == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case 1:
				if (ringtoneMenuEnabled)
				{
					// Set as ringtone
					if (canWriteSettings())
					{
						setTypeWithPermission(1, currentCheckedPosition);
					}
					else
					{
						requestWriteSettingsPermission(1, currentCheckedPosition);
					}
				}

				break;
			case 2:
				if (notificationMenuEnabled)
				{
					// Set as notification sound
					if (canWriteSettings())
					{
						setTypeWithPermission(2, currentCheckedPosition);
					}
					else
					{
						requestWriteSettingsPermission(2, currentCheckedPosition);
					}
				}

				break;
			case 3:
				if (alarmMenuEnabled)
				{
					// Set as alarm sound
					if (canWriteSettings())
					{
						setTypeWithPermission(3, currentCheckedPosition);
					}
					else
					{
						requestWriteSettingsPermission(3, currentCheckedPosition);
					}
				}

				break;
			case 4:
				if (shareMenuEnabled)
				{
					Intent sendIntent = null;

					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(currentCheckedPosition);

						if (selectedItem != null)
						{
							String text = formatListeningText(selectedItem);

							// Empty text from formatListeningText, as for an item with neither
							// title nor uri, falls back to ColorResolver text.
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, ColorResolver.resolve(Audio260928.this, shareDefault));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(Audio260928.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio260928.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}

				break;
			case 6:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(currentCheckedPosition);

					if (selectedItem != null)
					{
						selectedItem.stream.isLive();
						// onPrepareDialog for dialog 3 reads trackInfoItem, so it must be set
						// before showDialog runs.
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}

				break;
			case 11:
				AudioItem itemToAdd;
				boolean autoPlay;

				if (playlist != null)
				{
					itemToAdd = playlist.getItem(currentCheckedPosition);
					autoPlay = true;

					if (itemToAdd != null)
					{
						// Live streams and non-downloadable items are skipped; otherwise the bound
						// cache service downloads directly, and without a binding a DOWNLOAD
						// intent with the same uri and auto-play flag is sent.
						if (itemToAdd.isDownloadable() && !itemToAdd.stream.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(itemToAdd.uri, false, autoPlay);
							}
							else
							{
								final Intent downloadIntent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", itemToAdd.uri);
								downloadIntent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", autoPlay);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}

				break;
			case 12:
				if (playlist != null)
				{
					itemToAdd = playlist.getItem(currentCheckedPosition);
					autoPlay = false;

					if (itemToAdd != null)
					{
						if (itemToAdd.isDownloadable() && !itemToAdd.stream.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(itemToAdd.uri, false, autoPlay);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", itemToAdd.uri);
								downloadIntent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", autoPlay);
								startService(downloadIntent);
							}
						}
					}
				}

				break;
			case 13:
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem selectedItem = playlist.getItem(currentCheckedPosition);

					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}

				break;
			case 14:
			case 15:
				// Groups 14 and 15 both play the chosen row.
				playTrackAt(currentCheckedPosition);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the service plays this playlist and the row is
				// playable, so a menu on another playlist's row does not interrupt playback.
				if ((audioService != null)
					&& (playlist != null)
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isPlayable(currentCheckedPosition))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}

				break;
			case 17:
				if ((audioService != null)
					&& (playlist != null)
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isPlayable(currentCheckedPosition))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					boolean needsListRefresh;

					// Restart seeks the service to 0 and stores 0 under the item's key when this
					// row is playing; otherwise only the stored value is reset, and with no cache
					// service nothing changes and no redraw happens.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(currentCheckedPosition))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.putInt(playlist.getKey(currentCheckedPosition), 0);
						}

						needsListRefresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.putInt(playlist.getKey(currentCheckedPosition), 0);
						needsListRefresh = true;
					}
					else
					{
						needsListRefresh = false;
					}

					if (needsListRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			case 19:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(currentCheckedPosition);

					if (selectedItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(selectedItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}

				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds "title (artist, album, year)" from the parts present, appends the uri when showUri
	 * allows it, falls back to the bare uri when there is no title, and wraps non-empty text in
	 * listening_to. Example: title "Blue", artist "A", year "1999" gives "Blue (A, 1999)".
	 */
	private String formatListeningText(AudioItem item)
	{
		String titleText = "";
		String title;

		if (item != null)
		{
			title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, and commas go only between parts that are present.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				titleText = title;

				if (item.showUri())
				{
					if (titleText.length() > 0)
					{
						titleText += " ";
					}

					titleText += item.uri;
				}
			}
			else
			{
				String url = item.uri;

				if ((url != null) && (url.length() > 0))
				{
					titleText = item.uri;
				}
			}
		}

		// Non-empty text is wrapped in listening_to; a null item gives "".
		String text = titleText.length() > 0 ? getString(R.string.listening_to, titleText) : "";

		return text;
	}

	/**
	 * Dialog 2 shows gathered track info, and OK or cancel clears showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel aborts the fetch and removes it, so the next
	 * showDialog(3) builds a new one. Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;

		switch (id)
		{
			case 2:
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;
			case 3:
				ProgressDialog trackInfoDialog = new ProgressDialog(this);

				dialog = trackInfoDialog;

				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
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

	/**
	 * For dialog 2 it fills the title, showing track_has_no_title when empty, and shows or hides
	 * each optional section with its heading and line. For dialog 3 it starts the fetch: a live
	 * stream queries stream info unless its uri equals lastBadHtml, an asset reads metadata from
	 * the asset file, and anything else is fetched remotely.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView descriptionView = trackInfoView.findViewById(R.id.title_text);

					if (descriptionView != null)
					{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							descriptionView.setText(trackInfoTitle);
						}
						else
						{
							descriptionView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					descriptionView = trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoArtist);
							descriptionView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					descriptionView = trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoAlbum);
							descriptionView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					descriptionView = trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoYear);
							descriptionView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					descriptionView = trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoShoutcast);
							descriptionView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					descriptionView = trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										// Posted so the saved offset is applied after the dialog's
										// views are laid out.
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem selectedItem = trackInfoItem;

			if (selectedItem != null)
			{
				if (selectedItem.stream.isLive())
				{
					// A live uri equal to lastBadHtml is not queried; empty info is shown straight
					// away instead.
					if (isDifferentFromLastBadHtml(selectedItem.uri))
					{
						trackInfoItem = selectedItem;

						MetadataFetchTask.ErrorListener listener = new Audio260928$16(Audio260928.this, selectedItem);
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{selectedItem.uri});
					}
					else
					{
						showTrackInfo(selectedItem, TrackInfo2.empty());
					}
				}
				else
				{
					trackInfoItem = selectedItem;

					TrackInfoListener listener = new Audio260928$17(Audio260928.this, selectedItem);

					if (selectedItem.isAsset())
					{
						MetadataLoader loader = new MetadataLoader(listener);
						trackInfoTask = loader;

						try
						{
							String url = selectedItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							// Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
							// or empty folder leaves the uri as it is.
							url = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;

							loader.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
						}
						catch (IOException e)
						{
							// Opening the asset failed, so the task and item are cleared before
							// reporting, leaving no fetch that seems to be running.
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (mainHandler != null)
							{
								mainHandler.post(new Audio260928$18(Audio260928.this, selectedItem));
							}
						}
					}
					else
					{
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;

						task.execute(new String[]{selectedItem.uri});
					}
				}
			}
			else
			{
				// Without an item there is nothing to fetch, so the progress dialog is dismissed and
				// the user told so.
				if (mainHandler != null)
				{
					// Without an item there is nothing to fetch, so the progress dialog is
					// dismissed and the user told so.
					mainHandler.post(new Audio260928$19(Audio260928.this));
				}
			}
		}
	}

	/**
	 * Records the pending type and index and asks first; OK opens the system write-settings screen
	 * for this package with request code 50, and onActivityResult continues from there. Any other
	 * button or a cancel clears the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int currentCheckedPosition)
	{
		pendingRingtoneType = requestCode;
		pendingTrackIndex = currentCheckedPosition;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + "com.mivorio.dev540217.app741831"));
							startActivityForResult(intent, 50);

							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Clears the fetch state at once, then on the main thread removes the progress dialog, fills
	 * the trackInfo fields and shows dialog 2 at the top. Artist, album and year are always
	 * blanked, and the description comes from the item. Example: description "X" makes the title
	 * "Song", two line separators, then "X".
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// A result that is the TrackInfo2.empty() object is treated as no information,
					// leaving the title alone and the stream block empty.
					if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
					{
						final String newline = System.getProperty("line.separator");

						if (trackInfo.getDescription().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + trackInfo.getDescription();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Any non-zero online value picks the online string; listener counts and
						// bitrate then follow, one per line.
						trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
							+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
							+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
							+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					isDifferentFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null url is never treated as different, so no stream query runs for it.
	 */
	private boolean isDifferentFromLastBadHtml(String url)
	{
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument:
	 * BUTTON_POSITIVE proceeds, and the negative button falls to the default case that clears the
	 * pending request.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveClicked, DialogInterface.OnCancelListener canceled)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveClicked).setNegativeButton(android.R.string.cancel, positiveClicked).setOnCancelListener(canceled).create().show();
	}

	/**
	 * Before Android M there is no write-settings permission to grant, so the check is true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * Code 50 comes back from the write-settings screen. If access is now granted, the pending
	 * request goes through setTypeWithPermission, which may still ask for storage permission;
	 * otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
				{
					setTypeWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 are the pending ringtone types used as request codes; a grant sets the pending
	 * track. The pending values are cleared after every result, including codes passed on to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set before the framework asks for the retained object; onPause clears it again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Adds nothing for an invalid index. Each entry uses the action as its group and the track
	 * index as its item id, which onContextItemSelected decodes. Track info is offered only for a
	 * real item, and the ringtone entry only on voice-capable devices.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int index)
	{
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem selectedItem = playlist.getItem(index);

			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isVoiceCapable())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reconciles cache records with the playlist and the playback state off the UI thread, then
	 * redraws the list when anything changed. The service and playlist references are copied at
	 * start, so later changes to the activity's fields do not affect a running pass.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio260928 activity;
		private Playlist playlist;
		private AudioService audioService;
		private AudioCacheService audioCacheService;

		@Override
		protected void onPreExecute()
		{
			// Taken on the UI thread so the worker keeps a stable view of the list and services.
			playlist = activity.playlist;
			audioService = activity.audioService;
			audioCacheService = activity.audioCacheService;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean needsListRefresh = false;

			if ((playlist != null)
				&&
				(audioCacheService != null))
			{
				// When persistent caching is off, hasLocalFile is false for every persistent item,
				// so each one gets false stored and causes a redraw.
				boolean deleteStale = AudioCacheSettings.isPersistentCacheEnabled();
				boolean downloadQueued = AudioCacheSettings.isAutoDownloadEnabled();

				if (audioService != null)
				{
					boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
					// For another playlist a placeholder stands in as the current item; the later
					// checks that need the current track also require isPlayingThisPlaylist, so it
					// is never treated as playing.
					AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for (int i = 0; i < count; i++)
					{
						// Checked each pass, so cancelling in onStop ends the loop at the next
						// item.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem);

							if (audioCacheService.contains(url))
							{
								CacheItem cacheItem = audioCacheService.getItem(url);

								if (cacheItem.persistent)
								{
									// A persistent entry keeps its flag only when the path stored
									// for the uri still exists as a file.
									boolean hasLocalFile = deleteStale
										&&
										(audioCacheService != null)
										&&
										(url != null) && (url.length() > 0)
										&& new File(audioCacheService.getString(url)).exists();

									if (!hasLocalFile)
									{
										audioCacheService.putBoolean(url, false);
										needsListRefresh = true;
									}
								}

								CacheItem.CacheState status = cacheItem.state;

								// With auto-download on, queued entries start downloading, except
								// live or non-downloadable items.
								if (downloadQueued && (status == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable())
									{
										if (!item.stream.isLive())
										{
											audioCacheService.downloadFile(item.uri, false, false);
										}
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING mark on anything but the service's
									// current track of this playlist is stale and is reset to
									// STOPPED.
									if (!isPlayingThisPlaylist || !isCurrentTrack)
									{
										audioCacheService.putType(url, CacheItem.CacheState.STOPPED);
										needsListRefresh = true;
									}
								}
							}

							// Now sync up the item currently playing
							if (isPlayingThisPlaylist && isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.putType(url, CacheItem.CacheState.STREAMING);
										needsListRefresh = true;
									}
									else
									{
										audioCacheService.putType(url, CacheItem.CacheState.PLAYING);
										needsListRefresh = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCacheService.putType(url, CacheItem.CacheState.PAUSED);
									needsListRefresh = true;
								}
							}
						}
					}
				}
				else
				{
					// Check cached files => are they still there.
					int count = playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;

							if (audioCacheService.contains(url))
							{
								CacheItem cacheItem = audioCacheService.getItem(url);

								if (cacheItem.persistent)
								{
									boolean hasLocalFile = deleteStale
										&&
										(audioCacheService != null)
										&&
										(url != null) && (url.length() > 0)
										&&
										new File(audioCacheService.getString(url)).exists();

									if (!hasLocalFile)
									{
										audioCacheService.putBoolean(url, false);
										needsListRefresh = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(needsListRefresh);
		}

		@Override
		protected void onPostExecute(Object booleanResult)
		{
			// A cancelled task or an unchanged cache skips the redraw; otherwise the activity's
			// adapter is told the data changed.
			boolean needsListRefresh = ((Boolean) booleanResult).booleanValue();

			if (!isCancelled() && needsListRefresh)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
