/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by binding to AudioService and sending it action intents. The
 * playlist is either built here from string-array resources or, when Playlist.isExpandable says
 * so, loaded or expanded by Audio260922_PlaylistManager, which reports back through broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the playback and cache services and registers
 * three receivers; onStop saves the playlist and undoes every binding and registration, so the two
 * must stay paired. A row's context menu can set the track as a ringtone, notification or alarm
 * sound after write-settings and storage checks, share its title, or open a track-info dialog
 * whose content survives recreation through the saved instance state. Shuffle and repeat modes are
 * stored in shared preferences and copied onto both the local playlist and the service's playlist.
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

public class Audio260922 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for the showDialog and onCreateDialog mechanism: DIALOG_GETTING_TRACK_INFO is the
	 * spinner shown while a lookup runs, and DIALOG_TRACK_INFO then shows its result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending set-as-sound request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Name handed to the cache service's queueFile as soon as the cache connects.
	 */
	private static final String CACHE_FILE = "Audio260922_cache.dat";
	/**
	 * Load, expand and save all pass this same name, so they work on one stored playlist file.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio260922_playlist.json";
	/**
	 * Preferences file holding the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
	 * It is separate from getPreferences, which savePlaybackState uses for scroll position and
	 * playback state.
	 */
	private static final String ACTIVITY_PREFS = "com.mivorio.dev540217.app741831.AudioActivity";
	/**
	 * TRACK_INDEX tells the service which track to start. PLAYER_TYPE is sent as 0 from every
	 * place in this class that sets it.
	 */
	private static final String TRACK_INDEX = "com.mivorio.dev540217.app741831.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE = "com.mivorio.dev540217.app741831.extra.PLAYER_TYPE";
	private static final String FROM_URI = "com.mivorio.dev540217.app741831.extra.FROM_URI";
	private static final String AUTOPLAY = "com.mivorio.dev540217.app741831.extra.AUTOPLAY";
	/**
	 * Actions sent by intent to AudioCacheService when it is not bound, so downloads and deletions
	 * still reach it.
	 */
	private static final String DOWNLOAD = "com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD";
	private static final String DELETE = "com.mivorio.dev540217.app741831.AudioCache.action.DELETE";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Set in onServiceConnected and cleared in onDestroy; many methods can run before the binding
	 * completes, so each use checks it for null.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding marks a bind call in flight so onStart does not bind a second time;
	 * serviceBound turns true only in onServiceConnected. onStop unbinds when either one is set.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	/**
	 * On connect, the service's playlist is reconciled with the local one. An empty service list
	 * receives the local playlist; a matching list replaces the local copy so both sides share one
	 * object and the adapter is re-pointed at it; any other list is left alone. Autostart is
	 * turned off in the first two cases, so handing over the list does not begin playback.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder ibinder) {
			audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
			serviceBound = true;
			
			// The seek bar and the pause blinker are brought up to date first, because the service
			// may already be in the middle of a track.
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (progressBlinker != null)
					progressBlinker.start();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(currentPlaylist))
				{
					playlist = currentPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(currentPlaylist);
				}
				
				// When refreshPending is set, playback starts at track 0 and the flag is cleared
				// so this happens only once.
				if (refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}
			
			// The indicators are drawn from the stored modes, which getShuffleMode and
			// getRepeatMode read from preferences first.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, the adapter gets the cache so rows can show download state, and a
	 * CacheRefreshTask reconciles the cache entries with the playlist off the main thread. On
	 * disconnect the cache reference and cacheInfo are dropped, so later null checks see no cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder ibinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
			cacheBound = true;
			
			cacheService.queueFile(CACHE_FILE);
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(cacheService);
			cacheTask = new CacheRefreshTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
			cacheInfo = null;
		}
	};
	
	private TextView titleView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private boolean playlistExpandable;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * progressPending records a request for the refresh spinner made before the options menu
	 * existed, and onCreateOptionsMenu applies it then. needRefresh decides whether the refresh
	 * item stays in the menu at all. Both survive recreation through the saved state.
	 */
	private boolean refreshPending;
	private boolean progressPending;
	private boolean needRefresh;
	private Playlist playlist;
	
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Each tick flips the current-time label between visible and invisible, so the time blinks
	 * while playback is paused; blinkVisible holds the state for the next tick. Every place that
	 * stops the blinker also sets the label visible, so it is not left hidden.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service once a second and moves the seek bar and time label; it reposts itself
	 * only while isPlaying is true, so a pause or stop ends the loop. A position of -1 means none
	 * is known and the label shows 0:00.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);

						String time = TimeFormatter.format(seekPosition);
						setCurrentTimeText(time);
					}
					else
					{
						seekBar.setProgress(seekPosition);
						
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Track-info dialog state. These fields go into the saved instance state and are read back in
	 * onCreate, so an open dialog shows the same content and scroll offset after recreation.
	 */
	boolean showingTrackInfo;
	String statusText;
	private static boolean showFlag = true;
	
	// Info dialog states
	private View infoView;
	BackgroundTask infoTask;
	int infoScrollY;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The item whose info is being fetched; a non-null value means the progress dialog is pending,
	 * and it is parceled across recreation so the lookup restarts.
	 */
	AudioItem pendingItem;
	/**
	 * A live stream whose URL equals this value skips the remote lookup in onPrepareDialog and
	 * shows empty info instead.
	 */
	volatile String lastBadHtml;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private MenuItem refreshMenuItem;
	
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and playlist row held while a
	 * permission dialog or settings screen is open; -1 in both means nothing is pending. Each
	 * outcome path resets them.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	
	private int rotation = -1;
	private boolean retainingInstance;
	
	private int toolbarColor;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheStore cacheInfo;
	private CacheRefreshTask cacheTask;

	/**
	 * Flags deciding which context-menu entries appear; with these initial values only share is
	 * offered. onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * Starting values only; applyThemeColors replaces them at the end of onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int defaultColor = -536870913;
	private int accentColor = -536870913;
	
	private boolean shareMenuVisible = true;
	
	private boolean blinkVisible = false;

	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one already on
	 * screen instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Created on the main thread with the activity, and used to post dialog work from lookup
	 * callbacks back to it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Passed to ColorResolver.resolve to build the fallback share text when no title text can be
	 * made.
	 */
	int listColor = -1;
	
	/**
	 * Builds "listening to" text, for example title "Song", artist "A", year "1999", no album
	 * gives "Song (A, 1999)". A URL, when present, is appended after a space. An empty title falls
	 * back to the URL alone, and a null item gives "". Non-empty text is wrapped in listening_to.
	 */
	private String buildTitleText(AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear)
				{
					result = title + " (";
					if (hasArtist)
					{
						result += artist;
						if (hasAlbum)
							result += ", " + album;
						if (hasYear)
							result += ", " + year;
					}
					else if (hasAlbum)
					{
						result += album;
						if (hasYear)
							result += ", " + year;
					}
					else if (hasYear)
						result += year;
					
					result += ")";
				}
				else
					result = title;
				
				// showUri decides whether the URL is appended even when a title was built.
				if (item.showUri())
				{
					if (result.length() > 0)
						result += " ";
					result += item.uri;
				}
			}
			else
			{
				// With no title the URL stands alone and showUri is not consulted.
				if (item.uri != null && item.uri.length() > 0)
					result = item.uri;
			}
		}

		result = result.length() > 0 ? getString(R.string.listening_to, result) : ""; 
		return  result;
	}
	
	/**
	 * Turns a RingtoneManager type into its display name for messages; any other value throws, so
	 * callers pass only the three constants.
	 */
	private String getSoundTypeName(int type)
	{
		String value;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			value = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			value = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			value = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return value;
	}
	
	/**
	 * The same listener receives both buttons, so it must switch on which; cancelListener covers a
	 * back press or outside touch, where neither button fires.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okCancelListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, okCancelListener)
		.setNegativeButton(android.R.string.cancel, okCancelListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	/**
	 * Before API 23 this access was granted at install time, so only newer releases ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed = true;
		if (Build.VERSION.SDK_INT >= 23)
			allowed = Settings.System.canWrite(this);

		return allowed;
	}
	
	/**
	 * A device counts as having phone service unless TelephonyManager reports PHONE_TYPE_NONE; if
	 * the manager is unavailable the answer is true.
	 */
	private boolean hasPhoneService()
	{
		boolean service = true;
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (phone != null)
			service = phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		
		return service;
	}
	
	/**
	 * Remembers the request, asks the user to confirm, then opens the system write-settings page
	 * for this package. onActivityResult continues with requestStorageAndSetType once access is
	 * granted; declining or dismissing the dialog clears the pending pair.
	 */
	private void requestWriteSettingsAndSetType(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							case Dialog.BUTTON_NEGATIVE:
							{
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
							case Dialog.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings screen directly on this app's
								// entry.
								intent.setData(Uri.parse("package:com.mivorio.dev540217.app741831"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);

								break;
							}
							
							default:
							{
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingIndex = -1;
						}});
	}

	/**
	 * Second gate before setAsSound: with storage permission held it applies the sound at once,
	 * otherwise it requests the permission, first showing a rationale dialog when the platform
	 * suggests one. The type 1, 2 or 3 doubles as the permission request code, which
	 * onRequestPermissionsResult maps back to a RingtoneManager type.
	 */
	private void requestStorageAndSetType(final int type, final int index)
	{
		pendingType = type;
		pendingIndex = index;
		
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        		!= PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
            	showConfirmDialog(getString(R.string.file_save_permission_request),
            			new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							switch (which)
    							{
								case Dialog.BUTTON_NEGATIVE:
	    						{
	    							pendingType = -1;
	    							pendingIndex = -1;
	    							break;
	    						}
    							case Dialog.BUTTON_POSITIVE:
    							{
    		                        // pendingType holds the type stored on entry, so the request
    		                        // code matches the one used on the direct path below.
    		                        ActivityCompat.requestPermissions(Audio260922.this,
    		                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    		                                pendingType);
    		                        break;
    							}
    							
    							default:
    							{
    								pendingType = -1;
    								pendingIndex = -1;
    								break;
    							}
    							}
    						}}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}});
            } else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
			// Permission already held: types 1, 2 and 3 map to ringtone, notification and alarm,
			// and any other value does nothing. The pending pair is cleared here because no
			// permission callback will follow.
			switch (type)
			{
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			
			pendingType = -1;
			pendingIndex = -1;
        }
	}
	
	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Pause is shown and play hidden only when refresh is true and the service holds this
	 * activity's playlist; otherwise the reverse. For example, refresh true while the service
	 * plays another list still shows play.
	 */
	private void updatePlayPauseButtons(boolean refresh)
	{
		boolean playing = refresh && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The cache service's getString(url) is taken as the local file path; the result is true only
	 * when a cache is bound, the URL is non-empty and that file exists.
	 */
	private boolean isCachedFileAvailable(String url)
	{
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getString(url)).exists();
	}
	
	/**
	 * statusText keeps the text even when the view is missing; it is saved in onSaveInstanceState
	 * and compared with no_track by AudioServiceReceiver.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	/**
	 * The seek bar is looked up each time because onStop clears it. It is enabled only when the
	 * service holds this playlist; then its maximum becomes the duration, the position and labels
	 * are filled, the once-a-second updater starts if playing, and a listener is installed that
	 * seeks only on user drags.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// playTrackAt and onStop clear titleView, so a null view is the signal to
					// reload the title from the service for the new track.
					if (titleView == null)
					{
						String title = audioService.getTrackTitle();
						setTrackTitle(title);
					}
					
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);

						String time = TimeFormatter.format(seekPosition);
						setCurrentTimeText(time);
					}
					else
					{
						seekBar.setProgress(0);
						
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					// A duration of -1 means unknown and is shown as 0:00.
					if (duration != -1)
					{
						String time = TimeFormatter.format(duration);
						setTotalTimeText(time);
					}
					else
					{
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// fromUser excludes the setProgress calls made by the updater and
						// receivers, which would otherwise seek the service to where it already
						// is. The label follows a drag even when the service is on another list;
						// only the seek is skipped.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);

							String time = TimeFormatter.format(progress);
							setCurrentTimeText(time);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				// isPlaying is passed as the refresh flag, so pause appears only while the service
				// is playing this playlist.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}
	
	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, that the device has phone service; each
	 * failure shows a toast. On success the item, the playlist folder and the type go to
	 * SetRingtoneService.
	 */
	private void setAsSound(int index, int type)
	{
		boolean writeOK = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (writeOK)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.stream.isLive())
					{
						String message = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE", type);
			
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Each entry's item id is the row position and its group id the action. Menu.FIRST is 1, so
	 * ringtone, notification, alarm, share and track info get groups 1, 2, 3, 4 and 6, which
	 * onContextItemSelected switches on.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs phone service, so it is hidden on devices reporting
			// PHONE_TYPE_NONE.
			if (ringtoneAllowed && hasPhoneService())
				menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Starts a LOAD of PLAYLIST_FILE_NAME with maxAge passed in milliseconds; onCreate passes 0
	 * when restoring a dialog and 86400000 (24 hours) otherwise, and onRestart passes 86400000.
	 * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.action.LOAD",
				null, this, Audio260922_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Builds a playlist template with this activity's key, modes and class name, places it in the
	 * manager's static slot, then starts an EXPAND carrying the four resource arrays with saving
	 * afterwards requested. The refresh spinner is shown until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio260922_PlaylistManager.class);

		Playlist.Builder expander = new Playlist.Builder(this);
		expander.key = "Audio260922/playlist_741831_540217_260922";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		
		Audio260922_PlaylistManager.setPlaylist(expander.build());
				
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio260922_track_files);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio260922_track_titles);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio260922_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio260922_track_types);

		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		showRefreshAction();
	}
	
	/**
	 * Puts the current playlist in the same static slot that expandPlaylist uses, then starts a
	 * SAVE to PLAYLIST_FILE_NAME.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.action.SAVE",
				null, this, Audio260922_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio260922_PlaylistManager.setPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * Stores the first fully visible row, using 0 when the layout reports -1 for none, so
	 * refreshList can scroll back, plus the playlist's state name and current index. Nothing is
	 * written before the layout manager exists. commit writes synchronously, before onPause
	 * returns.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playbackState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();	
				}
			}
		}
	}
	
	/**
	 * The adapter is created once and only re-pointed after that. The scroll position saved by
	 * savePlaybackState is restored. A pending refresh restarts at track 0 only if the service is
	 * stopped, or paused on a different playlist.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio260922);
				adapter.setCache(cacheService);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			
            if (refreshPending && playlist != null && audioService != null)
            {
		    	// For example, a service paused on another list restarts at track 0 here, one
		    	// paused on this list stays paused, and a playing service is left alone.
		    	boolean samePlaylist = playlist.matches(audioService.getPlaylist());
		    	if (audioService.isStopped() ||
		    			(audioService.isPaused() && !samePlaylist))
		    	{
		    		playTrackAt(0);
		    	}
		    	refreshPending = false;
            }
		}
	}
	
	// Hands a freshly loaded playlist to the service, keeping the current track position
	private void syncWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null)
			{
				Playlist.prepare();
				// When the service's list is not the very list shown here but matches the new one,
				// the new list's current index moves to the service's current track, found by item
				// first and by URI second. A list that does not match the new one makes the method
				// return without handing anything over.
				if (!currentList.isEqualTo(playlist))
				{
					if (!currentList.matches(newPlaylist))
						return;

					int index;
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						index = newPlaylist.indexOf(current);
						if (index == -1)
							index = newPlaylist.indexOfUri(current.uri);
					}
					else
						index = -1;

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The new list takes over the service's playback state so its rows show playing or
				// paused as the service is.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service had no list, which then simply receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * True whenever the service holds a list that matches this one, in any playback state; most UI
	 * updates are gated on it so playback of another list is not shown here.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Marks the index current, hands the whole playlist to the service with autostart off, then
	 * sends the play action with TRACK_INDEX so the service starts that track. The item is looked
	 * up through the adapter, so nothing happens before refreshList has attached one. If the
	 * service is not bound yet it binds with the same intent; otherwise the seek bar is refreshed
	 * at once.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), 
						null, this, audioService.getClass());
			intent.putExtra(TRACK_INDEX, index);
			startService(intent);
			
			// Clearing the cached view makes updateSeekBar reload the title for the new track.
			titleView = null;
			
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}
	
	/**
	 * Returns "audio_event" on every call.
	 */
	private static String buildEventName()
	{
		String title = "Audio";
		String event = title.toLowerCase() + "_event";
		return event;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Back from the write-settings screen: if access is now granted and a request is pending it
	 * continues with the storage check, otherwise the pending request is dropped. canWriteSettings
	 * is read instead of resultCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
					requestStorageAndSetType(pendingType, pendingIndex);
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		// The item id is the row position set in onTrackContextMenu. The group id picks the
		// action. A position of -1 falls through to the superclass.
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
			// Groups 1 to 3 set a sound. Write-settings access is checked first and requested when
			// missing; both paths lead on to the storage check and then setAsSound.
			case 1:
				if (ringtoneAllowed)
				{
					boolean mayWrite = canWriteSettings();
					if (mayWrite)
						requestStorageAndSetType(1, index);
					else
						requestWriteSettingsAndSetType(1, index);
				}
				break;
				
			case 2:
				if (notificationAllowed)
				{
					boolean mayWrite = canWriteSettings();
					if (mayWrite)
						requestStorageAndSetType(2, index);
					else
						requestWriteSettingsAndSetType(2, index);
				}
				break;
				
			case 3:
				if (alarmAllowed)
				{
					boolean mayWrite = canWriteSettings();
					if (mayWrite)
						requestStorageAndSetType(3, index);
					else
						requestWriteSettingsAndSetType(3, index);
				}
				break;
				
			// Shares the row's title text, or the listening_to fallback when that text is empty; a
			// missing playlist or item shows a toast instead.
			case 4:
				if (shareAllowed)
				{
					int share_index = index;
					Intent shareIntent = null;
					
					if (playlist != null)
					{
						AudioItem share_item = playlist.getItem(share_index);
						if (share_item != null)
						{
							String title = buildTitleText(share_item);
		                	if (title.length() == 0)
		                	{
		                		title = getString(R.string.listening_to,
		                				ColorResolver.resolve(this, listColor));
		                	}

		                	shareIntent = new Intent(Intent.ACTION_SEND);
		                	shareIntent.setType("text/plain");
		                	shareIntent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
					
			// The item is parked in pendingItem and the spinner shown; onPrepareDialog starts the
			// actual lookup for it.
			case 6:
			{
				// Track info
				if (playlist != null)
				{
					AudioItem item_to_play = playlist.getItem(index);
					if (item_to_play != null)
					{
						item_to_play.stream.isLive();
						pendingItem = item_to_play;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
				
			// Live streams and items that are not downloadable are skipped. A bound cache is
			// called directly; otherwise the request goes by intent with the URI and the autoplay
			// flag, true here and false for group 12.
			case 11:
			{
				// Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive())
					{
						if (cacheService != null)
							cacheService.downloadFile(audioItem.uri, false, true);
						else
						{
							Intent intent = new Intent(DOWNLOAD, null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(FROM_URI, audioItem.uri);
							intent.putExtra(AUTOPLAY, true);
							startService(intent);
						}
						
						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			
			case 12:
			{
				// Download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive())
					{
						if (cacheService != null)
							cacheService.downloadFile(audioItem.uri, false, false);
						else
						{
							Intent intent = new Intent(DOWNLOAD, null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(FROM_URI, audioItem.uri);
							intent.putExtra(AUTOPLAY, false);
							startService(intent);
						}
					}
				}
				break;
			}
			
			case 13:
			{
				// Cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			
			// Groups 14 and 15 both start the row through playTrackAt.
			case 14:
			{
				// Play
				playTrackAt(index);
				
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			
			case 15:
			{
				playTrackAt(index);
				
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause and stop act only when the service holds this list and the row is playable, so
			// a row here cannot pause or stop another list's playback.
			case 16:
			{
				// Pause
				if (audioService != null && playlist != null)
				{
	    			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
	    			if (samePlaylist && playlist.isPlayable(index))
					{
	    				audioService.startIndex = 0;
	    				audioService.setAutoStart(false);
	    				startService(new Intent(audioService.getPauseAction(), 
	    							null, this, audioService.getClass()));
					}
				}
				
				break;
			}
			
			case 17:
			{
				// Stop
				if (audioService != null && playlist != null)
				{
	    			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
	    			if (samePlaylist && playlist.isPlayable(index))
					{
	    				audioService.startIndex = 0;
	    				audioService.setAutoStart(false);
	    				startService(new Intent(audioService.getStopAction(), 
	    							null, this, audioService.getClass()));
					}
				}
				
				break;
			}
			
			// Resets the stored position for the row's key to 0 in the cache, and also seeks the
			// service to 0 when this list is the one it holds; the rows are redrawn only if
			// something was changed.
			case 18:
			{
				// Reset position
				if (audioService != null && playlist != null)
				{
					boolean dataChanged = false;
					
	    			if (playlist.matches(audioService.getPlaylist())
	    					&& playlist.isPlayable(index))
	    			{
	    				audioService.startIndex = 0;
	    				audioService.setAutoStart(false);
	    				audioService.seekTo(0);
	    				if (cacheService != null)
	    					cacheService.putInt(playlist.getKey(index), 0);
	    				dataChanged = true;
	    			}
	    			else if (cacheService != null)
	    			{
	    				cacheService.putInt(playlist.getKey(index), 0);
	    				dataChanged = true;
	    			}

	    			if (dataChanged)
	    			{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
	    			}
				}
				break;
			}
			
			// The cached copy is deleted directly when the cache is bound, or by a DELETE intent
			// otherwise.
			case 19:
			{
				// Delete
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (cacheService != null)
							cacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent intent = new Intent(DELETE, null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(FROM_URI, audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		else
			handled = super.onContextItemSelected(item);
		
		return handled;
	}

	@Override
	public void onClick(View view) {
		if (view != null)
		{
			switch (view.getId())
			{
			// Hands the service this playlist and starts its current index, or index 0 when there
			// is no playlist.
			case R.id.play:
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), 
							null, this, audioService.getClass());
					intent.putExtra(TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(PLAYER_TYPE, 0);
					startService(intent);
					
					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			
			case R.id.pause:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), 
							null, this, audioService.getClass()));
				}
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass()));
				}
				break;
			}
			
			// When the service holds this list, previous and next go to the service; otherwise
			// only the local current index moves and the rows are redrawn, with nothing played.
			case R.id.prev:
			{
				boolean playing = isCurrentPlaylistPlaying();
				if (playing)
				{
					startService(new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
 
				break;
			}
			
			case R.id.next:
			{
				boolean playing = isCurrentPlaylistPlaying();
				if (playing)
				{
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				break;
			}
			
			// SEQUENTIAL switches to SHUFFLE, and any other mode switches back to SEQUENTIAL.
			case R.id.indicator_shuffle:
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			}

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
				
				break;
			}
			}
		}
	}
	
	/**
	 * If the menu item does not exist yet the request is kept in progressPending, and
	 * onCreateOptionsMenu calls this again once it does.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItem refreshItem = refreshMenuItem;
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress); 
			progressPending = false;
		}
		else
			progressPending = true;
	}
	
	/**
	 * progressPending is cleared too, so a menu created later does not show a spinner that is no
	 * longer wanted.
	 */
	private void hideRefreshAction()
	{
		MenuItem refreshItem = refreshMenuItem;
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null); 
		progressPending = false;
	}
	
	/**
	 * The stored preference wins, with SEQUENTIAL as the default when unset, so the playlist and
	 * service fallbacks are reached only when the preferences object is null. valueOf throws on a
	 * stored name that is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	/**
	 * Same order as getShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		
		return mode;
	}
	
	/**
	 * SHUFFLE tints the icon with defaultColor and keeps its drawable; SEQUENTIAL and any other
	 * mode reset the drawable and use accentColor, so the two colours mark on and off.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null)
        {
        	switch (mode)
        	{
        	case SEQUENTIAL:
        		indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        		break;
        		
        	case SHUFFLE:
        		indicatorButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        		break;
        		
        	default:
        		indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        }
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS both end tinted with
	 * defaultColor, the last filter set, while OFF and any other mode use accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
        	switch (mode)
        	{
        	case OFF:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        		break;
        		
        	case ONE_TRACK:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        		indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        		break;
        		
        	case ALL_TRACKS:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		indicator.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
        		indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        		break;
        		
        	default:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        }
	}
	
	/**
	 * Sets the mode on both the local list and the service's list. The service's list is
	 * reshuffled only when isSameAs reports it differs from the local one, or when there is
	 * no local list. The mode is persisted so getShuffleMode returns it next time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			// Choosing SEQUENTIAL leaves the current order as it is; only SHUFFLE reorders.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist currentList = audioService != null ? audioService.getPlaylist() : null;
		if (currentList != null)
		{
			currentList.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffled = playlist != null ? !currentList.isSameAs(playlist) : true;
				if (shuffled)
					currentList.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * The service is told through its own setter, the local list gets the field directly, and the
	 * choice is stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		
        updateRepeatIndicator(mode);
        
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	@Override
	public void onTrackPlay(int index) {
		// Negative indices are ignored.
		if (index >= 0)
		{
			playTrackAt(index);
        	
        	buildEventName();
        	getActivityTitleForAnalytics();
		}
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isAllowed(this, "material");
	}
	
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio260922_activity_title);
		
		// The controls layout is inflated into the stub; NO_ID lets the inflated root keep its own
		// id.
		ViewStub playStub = (ViewStub) findViewById(R.id.music_controls);
		if (playStub != null)
		{
			playStub.setLayoutResource(R.layout.music_controls);
			playStub.setInflatedId(ViewStub.NO_ID);
			View view = playStub.inflate();
			
			if (view == null)
				playStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        	shuffleIndicator.setOnClickListener(this);
        
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        	repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean expanding = false;
		// Restores the dialog and menu state. expanding becomes true when the info dialog was open
		// or a lookup was pending, which makes the playlist load below use a maximum age of 0.
		if (savedInstanceState != null)
		{
			expanding |= (showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"));
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				expanding |= true;

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		// When the manager is idle, an expandable playlist is loaded from file and arrives later
		// by broadcast, while a fixed one is built here from the four resource arrays and shown at
		// once. When it is busy nothing is started; the flags are set on a fresh start and the
		// spinner is shown if it is expanding.
		if (!Audio260922_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio260922_track_types, R.array.Audio260922_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
	            loadPlaylist(showingTrackInfo || expanding ? 0L : 86400000L);
			}
			else
			{
				Playlist.Builder expander = new Playlist.Builder(this);
				expander.key = "Audio260922/playlist_741831_540217_260922";
				Playlist.Builder builder = expander.withResources(this,
						R.array.Audio260922_track_files, R.array.Audio260922_track_titles,
						R.array.Audio260922_track_descriptions, R.array.Audio260922_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio260922_track_types, R.array.Audio260922_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio260922_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		
		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.show(this, adLayout);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		
		// -1 tells applyThemeColors to take its colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Takes defaultColor from the argument, or from the toolbar theme when it is -1, keeping the
	 * old value if no theme is found; accentColor is derived from it. Play, pause, previous, next
	 * and both time labels get defaultColor, while the shuffle and repeat icons get accentColor.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int toolbarThemeId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
				defaultColor = ThemeHelper.getControlColor(ThemeHelper.createThemedContext(this, toolbarThemeId));
		}
		else
			defaultColor = color;
		
		accentColor = defaultColor;
		
		int toolbarThemeId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
			accentColor = ThemeHelper.getIndicatorColor(ThemeHelper.createThemedContext(this, toolbarThemeId), defaultColor);
		
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(defaultColor);
		
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(defaultColor);

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(defaultColor);
	}
	
	/**
	 * Cancels any info lookup still running and drops the service reference; unbinding is done in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Request codes 1 to 3 are the sound types passed by requestStorageAndSetType; on a grant the
	 * stored pendingIndex is applied with the matching RingtoneManager type, and other codes go to
	 * the superclass. An empty grantResults counts as denied, and the pending pair is cleared on
	 * every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingType = -1;
		pendingIndex = -1;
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Uses the same keys onCreate reads back, so a key renamed here must be renamed there. The
	 * scroll offset is read from the live dialog view only while the dialog is showing; otherwise
	 * the value already in infoScrollY is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null)
		{
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null)
            {
            	infoScrollY = view.getScrollY();
            	outState.putInt("TrackInfoScrollY", infoScrollY);
            }
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	/**
	 * Back from the background with an expandable playlist, the manager's last status decides:
	 * EXPANDED runs the expansion again, SAVED reloads the file with the 24-hour limit, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.resume();
	        PlaylistStatus status = Audio260922_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED)
	        	expandPlaylist();
	        else if (status == PlaylistStatus.SAVED)
	        {
				loadPlaylist(86400000L);
	        }
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
        
        // Each bind and registration below is guarded, so a repeated onStart does not bind or
        // register twice; onStop reverses all of them.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev540217.app741831.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra(PLAYER_TYPE, 0);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
        	// The return value of bindService is stored, so cacheBound is true as soon as the bind
        	// is accepted, before onServiceConnected runs.
        	cacheBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
        			AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

		if (audioServiceReceiver == null)
        {
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev540217.app741831.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        	AudioCacheService.registerAppReceiver(this, audioServiceReceiver, audioIntentFilter);
        }
		
		if (ringtoneReceiver == null)
        {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null)
	        	AudioCacheService.registerAppReceiver(this, ringtoneReceiver, ringtoneIntentFilter);
        }
		
		if (playlistReceiver == null)
        {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
	        	AudioCacheService.registerAppReceiver(this, playlistReceiver, playlistManagerIntentFilter);
        }
        
        // Drawn now from whatever the service reports; if it is not bound yet, onServiceConnected
        // draws it again.
        updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		// Stops the blinker with the label left visible, saves an expandable playlist unless the
		// manager is already saving or expanding, and cancels the cache task before unbinding the
		// cache it uses.
		super.onStop();
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		
		if (playlistExpandable && !Audio260922_PlaylistManager.isSavingOrExpanding(this))
	        savePlaylist();

        if (cacheTask != null)
		{
			cacheTask.cancel(true);
	        cacheTask = null;
		}
        
       	// A bind still in flight is unbound as well, so no connection outlives the stop.
       	if (serviceBound || serviceBinding)
       	{
        	unbindService(serviceConnection);
        	serviceBound = false;
        	serviceBinding = false;
       	}

       	if (cacheBound) {
       		unbindService(cacheConnection);
       		cacheBound = false;
       	}
       	
       	if (audioServiceReceiver != null)
       	{
       		unregisterReceiver(audioServiceReceiver);
       		audioServiceReceiver = null;
       	}

		if (ringtoneReceiver != null)
       	{
       		unregisterReceiver(ringtoneReceiver);
       		ringtoneReceiver = null;
       	}

		if (playlistReceiver != null)
       	{
       		unregisterReceiver(playlistReceiver);
       		playlistReceiver = null;
       	}

       	// Cached views are dropped so the next start looks them up again.
       	titleView = null;
        seekBar = null;
        
        hideRefreshAction();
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
			if ("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * LOADED and EXPANDED both adopt the manager's static playlist, apply the stored modes, sync
	 * it with the service and redraw the list; LOADED also saves it and refreshes the seek bar,
	 * while EXPANDED hides the spinner. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean samePlaylist = false;
			
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
		        // Taken before playlist is replaced: true when the service has no list or holds
		        // the old one, in which case it is handed the new list outright after
		        // syncWithService.
		        samePlaylist = (audioService != null &&
		        		(audioService.getPlaylist() == null ||
		        		audioService.getPlaylist().matches(playlist)));

				// The stored modes overwrite whatever modes the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio260922_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithService(playlist);
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Blinking restarts when the service holds this list and is paused.
					if (audioService != null &&
							isCurrentPlaylistPlaying() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (progressBlinker != null)
							progressBlinker.start();
					}
				}
			}
			else if ("com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
		         samePlaylist = (audioService != null &&
		        		(audioService.getPlaylist() == null ||
		        		audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio260922_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithService(playlist);
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

		        hideRefreshAction();
			}
			else if (!"com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev540217.app741831.Audio260922.PlaylistManager.broadcast.ERROR".equals(action))
			{
		        String statusText = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");
		        if (statusText != null)
		        {
		        	// An unknown status name is ignored. Only ERROR_EXPANDING stops the
		        	// refresh spinner.
		        	PlaylistStatus status = PlaylistStatus.forName(statusText);
		        	if (status == null)
		        	{
		        		return;
		        	}
		        	switch (status)
		        	{
		        	case ERROR_EXPANDING:
		        		hideRefreshAction();
		        		break;
		        	default:
		        		break;
		        	}
		        }
			}
		}
	}
	
	/**
	 * Every broadcast is ignored unless the service holds a list matching this one, so playback of
	 * another list never changes this screen. STATE_CHANGED redraws controls and rows,
	 * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title and ERROR shows
	 * its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			boolean playing = false;
			if (isCurrentPlaylistPlaying())
				playing = true;
			
			if (playing)
			{
				if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action))
				{
					String playerStateText = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
					intent.getIntExtra(PLAYER_TYPE, 0);
					
					// A null or unrecognised state name in the STATE extra is ignored.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.forName(playerStateText);
					if (playbackState == null)
					{
						return;
					}
					switch (playbackState)
					{
					// Preparing reloads the title, shows pause before audio starts, stops blinking
					// and resets the time to 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							String title = audioService.getTrackTitle();
							setTrackTitle(title);
						}

						updatePlayPauseButtons(true);
						
						if (progressBlinker != null && currentTimeView != null)
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						
						break;
					}

					case Stopped:
					{
						// The seek bar is looked up again because onStop may have cleared it.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						
						updatePlayPauseButtons(false);
						if (progressBlinker != null && currentTimeView != null)
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// A stopped track's title is blanked, unless it already reads no_track.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
					
					case Playing:
					{
						updateSeekBar();
						updatePlayPauseButtons(true);
						
						if (progressBlinker != null && currentTimeView != null)
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						break;
					}

					// The blinking time label is the paused cue; Preparing, Playing and Stopped
					// all stop it.
					case Paused:
					{
						updatePlayPauseButtons(false);
						
						if (progressBlinker != null)
							progressBlinker.start();

						break;
					}

					default:
						break;
					}
					
					// Rows are redrawn after every recognised state so their markers follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);

						String time = TimeFormatter.format(seekPosition);
						setCurrentTimeText(time);
					}
				}
				else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track; a non-empty one is blanked while the service
					// is stopped and the title is not already no_track, matching the Stopped case.
					if (text == null || text.length() == 0)
						text = getString(R.string.no_track);
					else if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
					
					setTrackTitle(text);
				}
				else if (!"com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action))
				{
					String errorText = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
	    			if (errorText != null)
	    				setTrackTitle(errorText);
	    		}
			}
		}
	}
	
	// Brings the cache state of every playlist item in line with the service and the stored files
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Snapshots taken in onPreExecute; when the service is missing, samePlaylist stays false
		 * and currentItem null.
		 */
		private Playlist list;
		private AudioService service;
		private boolean samePlaylist;
		private AudioItem currentItem;

		@Override
		protected final void onPreExecute()
		{
			// Taken on the main thread, so the loop below works on a stable copy.
			service = audioService;
			list = playlist;
			if (playlist != null)
			{
				if (service != null)
				{
					samePlaylist = playlist.matches(service.getPlaylist());
					// Off this list, currentItem is AudioItem.empty() rather than the service's
					// item.
					currentItem = samePlaylist ? service.getCurrentItem() : AudioItem.empty();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// Returns true when any cache entry was changed, which makes onPostExecute redraw the
			// list. Each loop checks isCancelled, so the cancel in onStop ends it early.
			boolean changed;
			if (list != null && cacheService != null)
			{
				boolean cacheAvailable = AudioCacheSettings.isPersistentCacheEnabled();
				boolean autoDownload = AudioCacheSettings.isAutoDownloadEnabled();
				if (service != null)
				{
					int count = list.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = list.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (cacheService.contains(url))
							{
								CacheItem cacheItem = cacheService.getItem(url);
								// A persistent entry gets putBoolean(url, false) when the
								// persistent cache is off or its file no longer exists.
								if (cacheItem.persistent && !(cacheAvailable && isCachedFileAvailable(url)))
								{
									cacheService.putBoolean(url, false);
									changed = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a queued item that is downloadable and
								// not live starts downloading; otherwise a PLAYING or STREAMING
								// mark on any row other than the service's current track on this
								// list is reset to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.stream.isLive())
										cacheService.downloadFile(audioItem.uri, false, false);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent))
								{
									cacheService.putType(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The service's current track on this list gets STREAMING, PLAYING or
							// PAUSED to match the service; a stopped service leaves its entry as
							// it is.
							if (samePlaylist && isCurrent)
							{
								if (service.isPlaying())
								{
									if (service.isStreaming())
									{
										cacheService.putType(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										cacheService.putType(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (service.isPaused())
								{
									cacheService.putType(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the persistent flags are checked.
					int count = list.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = list.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							if (cacheService.contains(url) && cacheService.getItem(url).persistent
									&& !(cacheAvailable && isCachedFileAvailable(url)))
							{
								cacheService.putBoolean(url, false);
								changed = true;
							}
						}
					}
				}
			}
			else
				changed = false;
			
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && result && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		
	}
	
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int fallbackColor) {
		// A toolbar colour other than -1 also paints the controls bar; the fallback colour then
		// goes to applyThemeColors, where -1 means take colours from the theme.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null)
				musicLayout.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(fallbackColor);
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
	protected Dialog onCreateDialog(int id)
	{
		// Each dialog is created once per id and reused until removed, and onPrepareDialog fills
		// it every time it is shown. The info view is kept in infoView so onPrepareDialog and
		// onSaveInstanceState can reach its children.
		Dialog dialog = null;
		
		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			final LayoutInflater inflater = LayoutInflater.from(this);
			infoView = inflater.inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
    			.setCancelable(true)
    			.setView(infoView)
    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Closing by OK or by cancel clears showingTrackInfo, so the dialog is not
						// restored after recreation.
						showingTrackInfo = false;
					}})
    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}})
				.create();
    		
			break;
		}
		
		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels a running lookup, clears pendingItem and removes the
            // dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}});
            
            break;
		}
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	private boolean hasChangedSinceLastBad(String url)
	{
		// False for a null URL or one equal to lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Runs its UI work on the main thread through handler. With real info the title gets the
	 * description after a blank line and the stream statistics become five lines; otherwise only
	 * the title is set. Artist, album and year are blanked, the item's description is used,
	 * scrolling restarts at the top and the result dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		infoTask = null;
		pendingItem = null;
        if (handler != null)
        {
        	handler.post(new Runnable() {
                 @Override
                 public void run() {
     				removeDialog(DIALOG_GETTING_TRACK_INFO);
     				
         			// The comparison with TrackInfo2.empty() is by reference.
         			if (info != null && info != TrackInfo2.empty())
         			{
             			String separator = System.getProperty("line.separator");
             			
            			if (info.getDescription().length() > 0)
            				infoTitle = item.title + separator + separator + info.getDescription();
            			else
            				infoTitle = item.title;                	
            			
         				// Any non-zero online value is shown as online.
         				String online = info.online != 0 ? getString(R.string.metadata_status_online)
         						: getString(R.string.metadata_status_offline);
         				String currentListeners = getString(R.string.metadata_current_listeners,
         						info.currentListeners, info.uniqueListeners);
         				String peakListeners = getString(R.string.metadata_peak_listeners,
         						info.peakListeners);
         				String maxListeners = getString(R.string.metadata_max_listeners,
         						info.maxListeners);
         				String bitrate = getString(R.string.metadata_bitrate,
         						info.bitrate);
                 			
         				infoShoutcast = online + separator +
         						currentListeners + separator +
         						peakListeners + separator +
         						maxListeners + separator +
         						bitrate;
         			}
         			else
         			{
         				infoTitle = item.title;                			
         				infoShoutcast = "";
         			}
         			
         			infoArtist = "";
         			infoAlbum = "";
         			infoYear = "";

         			infoDescription = item.description;
         			infoScrollY = 0;
         			
         			showingTrackInfo = true;
         			showDialog(DIALOG_TRACK_INFO);
     				
     				hasChangedSinceLastBad(item.uri);
                 }
        	});
        }
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Artist, album, year, stream statistics and description each show their heading, line and
		// text only when non-empty; otherwise all three are hidden. The saved scroll offset is
		// applied in a posted runnable, after the text has been laid out.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && infoView != null)
			{
				TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
	            if (titleTextView != null)
	            {
	            	if (infoTitle != null && infoTitle.length() > 0)
	            		titleTextView.setText(infoTitle);
	            	else
	            		titleTextView.setText(getString(R.string.track_has_no_title));
	            }
	            
	            View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
	            TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
	            if (infoArtist != null && infoArtist.length() > 0)
	            {
	            	if (artistHeading != null)
	            		artistHeading.setVisibility(View.VISIBLE);
	            	if (artistLine != null)
	            		artistLine.setVisibility(View.VISIBLE);
	            	if (artistTextView != null)
	            	{
	            		artistTextView.setText(infoArtist);
	            		artistTextView.setVisibility(View.VISIBLE);
	            	}
				}
	            else
	            {
	            	if (artistHeading != null)
	            		artistHeading.setVisibility(View.GONE);
	            	if (artistLine != null)
	            		artistLine.setVisibility(View.GONE);
	            	if (artistTextView != null)
	            		artistTextView.setVisibility(View.GONE);
	            }
	            
	            View albumHeading = infoView.findViewById(R.id.album_heading);
	            View albumLine = infoView.findViewById(R.id.album_line);
	            TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);
	            if (infoAlbum != null && infoAlbum.length() > 0)
	            {
	            	if (albumHeading != null)
	            		albumHeading.setVisibility(View.VISIBLE);
	            	if (albumLine != null)
	            		albumLine.setVisibility(View.VISIBLE);
	            	if (albumTextView != null)
	            	{
	            		albumTextView.setText(infoAlbum);
	            		albumTextView.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (albumHeading != null)
	            		albumHeading.setVisibility(View.GONE);
	            	if (albumLine != null)
	            		albumLine.setVisibility(View.GONE);
	            	if (albumTextView != null)
	            		albumTextView.setVisibility(View.GONE);
	            }
	            
	            View yearHeading = infoView.findViewById(R.id.year_heading);
	            View yearLine = infoView.findViewById(R.id.year_line);
	            TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);
	            if (infoYear != null && infoYear.length() > 0)
	            {
	            	if (yearHeading != null)
	            		yearHeading.setVisibility(View.VISIBLE);
	            	if (yearLine != null)
	            		yearLine.setVisibility(View.VISIBLE);
	            	if (yearTextView != null)
	            	{
	            		yearTextView.setText(infoYear);
	            		yearTextView.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (yearHeading != null)
	            		yearHeading.setVisibility(View.GONE);
	            	if (yearLine != null)
	            		yearLine.setVisibility(View.GONE);
	            	if (yearTextView != null)
	            		yearTextView.setVisibility(View.GONE);
	            }
	            
	            View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
	            if (infoShoutcast != null && infoShoutcast.length() > 0)
	            {
	            	if (shoutcastHeading != null)
	            		shoutcastHeading.setVisibility(View.VISIBLE);
	            	if (shoutcastLine != null)
	            		shoutcastLine.setVisibility(View.VISIBLE);

	            	if (shoutcastTextView != null)
	            	{
	            		shoutcastTextView.setText(infoShoutcast);
	            		shoutcastTextView.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (shoutcastHeading != null)
	            		shoutcastHeading.setVisibility(View.GONE);
	            	if (shoutcastLine != null)
	            		shoutcastLine.setVisibility(View.GONE);
	            	if (shoutcastTextView != null)
	            		shoutcastTextView.setVisibility(View.GONE);
	            }
	            
	            View descriptionHeading = infoView.findViewById(R.id.description_heading);
	            View descriptionLine = infoView.findViewById(R.id.description_line);
	            TextView descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
	            if (infoDescription != null && infoDescription.length() > 0)
	            {
	            	if (descriptionHeading != null)
	            		descriptionHeading.setVisibility(View.VISIBLE);
	            	if (descriptionLine != null)
	            		descriptionLine.setVisibility(View.VISIBLE);

	            	if (descriptionTextView != null)
	            	{
	            		descriptionTextView.setText(infoDescription);
	            		descriptionTextView.setVisibility(View.VISIBLE);

	            		final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
	            		if (scrollView != null)
	            		{
	            			scrollView.post(new Runnable() {
	            				@Override
	            				public void run()
	            				{
	            					scrollView.scrollTo(0, infoScrollY);
	            				}});
	            		}
	            	}
	            }
	            else
	            {
	            	if (descriptionHeading != null)
	            		descriptionHeading.setVisibility(View.GONE);
	            	if (descriptionLine != null)
	            		descriptionLine.setVisibility(View.GONE);
	            	if (descriptionTextView != null)
	            		descriptionTextView.setVisibility(View.GONE);
	            }
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Chooses the lookup: streams query remotely, items for which isAsset() is true
			// decode an asset, and others query by URL. With no pending item the progress dialog
			// is simply removed.
			final AudioItem item = pendingItem;
			if (item != null)
			{
	            if (item.stream.isLive())
	            {
	            	// A stream whose URL equals lastBadHtml skips the lookup and shows the empty
	            	// result at once.
	            	if (hasChangedSinceLastBad(item.uri))
	            	{
	            		pendingItem = item;
	                	ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio260922$16(this, item));
                		infoTask = task;

		    			task.execute(new String[] { item.uri });
	            	}
	            	else
	            		showTrackInfo(item, TrackInfo2.empty());
	            }
	            else
	            {
	            	pendingItem = item;
	            	if (item.isAsset())
	            	{
	            		MetadataLoader task = new MetadataLoader(new Audio260922$17(this, item));
	            		infoTask = task;
						try {
							String infoUrl = item.uri;
							// Asset paths are relative to the playlist folder when one is set; for
							// example folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String infoFolder = playlist != null ? playlist.folder : null;
							if (infoFolder != null && !"".equals(infoFolder))
								infoUrl = infoFolder + "/" + infoUrl;

							task.execute(new AssetFileDescriptor[] { getAssets().openFd(infoUrl) });
						} catch (IOException e) {
							e.printStackTrace();
							
							// A missing asset clears the lookup state and posts a runnable built
							// with the item.
							infoTask = null;
			            	pendingItem = null;
			            	if (handler != null)
			            	{
			            		handler.post(new Audio260922$18(this, item));
			            	}
						}
	            	}
	            	else
	            	{
		                RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio260922$17(this, item));
		                infoTask = task;
						task.execute(new String[] { item.uri });
	            	}
	            }
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable() {
	                     @Override
	                     public void run() {
	                 		removeDialog(DIALOG_GETTING_TRACK_INFO);
	                     }
	            	});
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    // With shareMenuVisible the share item is pinned to the action bar with its icon,
	    // otherwise it is removed.
	    if (shareMenuVisible)
	    {
		    MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
	    }
	    else
	    	menu.removeItem(R.id.share);
	    
	    // The refresh item is kept only when needRefresh; its reference lets showRefreshAction
	    // swap in the spinner, including a request made before the menu existed.
	    if (needRefresh)
	    {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (progressPending)
		    	showRefreshAction();
	    }
	    else
	    {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu entries matching the stored shuffle and repeat
		// modes are checked.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				
				MenuItem onOffItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (onOffItem != null)
					onOffItem.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				
				int menuItemId;
				switch (mode)
				{
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem onOffItem = subMenu.findItem(menuItemId);
				if (onOffItem != null)
					onOffItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean handled = false;
	    switch (item.getItemId()) {
        case R.id.goto_current_track:
        {
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
	    	break;
        }
        
        case R.id.share:
        {
        	// Share prefers the service's now-playing title, skipping no_track, and adds the item
        	// URI when showUri allows; without a track it uses the playlist's current item, and
        	// with nothing at all the listening_to fallback.
        	String url = "";
        	if (audioService != null && audioService.hasTrack())
        	{
        		String title = audioService.getTrackTitle();
        		if (title != null && title.length() > 0 &&
        				!title.equals(getString(R.string.no_track)))
        			url = getString(R.string.listening_to, title);

        		AudioItem currentTrack = audioService.getCurrentItem();
        		if (currentTrack != null && currentTrack.showUri())
        		{
        			if (url.length() > 0)
        				url += " ";
        		    url += currentTrack.uri;
        		}
        	}
        	else if (playlist != null && playlist.getCurrentIndex() != -1)
        	{
        		url = buildTitleText(playlist.getCurrentItem());
        	}
        		
        	if (url.length() == 0)
        	{
        		url = getString(R.string.listening_to,
        				ColorResolver.resolve(this, listColor));
        	}

        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
        	shareIntent.setType("text/plain");
        	shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        	startActivity(shareIntent);

        	handled = true;
        	break;
        }
        
        case R.id.refresh:
        {
        	// The scroll position is saved first, then the list is expanded again from resources
        	// and arrives through PLAYLIST_EXPANDED.
        	savePlaybackState();
	        expandPlaylist();

        	buildEventName();
        	getActivityTitleForAnalytics();
	    	handled = true;
	    	break;
        }
        	
        // The shuffle entries leave handled false, so the superclass also receives them; the
        // repeat entries count as handled only when a playlist exists.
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
        	
        case R.id.stop:
        	if (audioService != null)
        	{
        		startService(new Intent(audioService.getStopAction(), 
        				null, this, audioService.getClass()));
        	}
        	
	    	handled = true;
	    	break;
        
	    default:
	    	break;
	    }
	    
	    // An item handled here is not passed on to the superclass.
	    return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio260922_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
}
