/*
 * Drives a screen that lists audio tracks in a RecyclerView through PlaylistAdapter and controls
 * playback by sending intents to a bound AudioService. Audio260929_PlaylistManager loads, expands
 * and saves the playlist; it hands each result back through a static shared-playlist slot and a
 * broadcast, which PlaylistManagerReceiver handles. A bound AudioCacheService supplies per-track
 * download records, and CacheSyncTask lines these up with the service's playback state on a
 * background thread. The playlist field, audioService and cacheService are the shared state;
 * onStart binds the services and registers receivers, onStop releases them, so most methods treat
 * those references as possibly null. From the row context menu a track can become a ringtone,
 * notification or alarm sound after a chain of write-settings and storage permission steps.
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
import android.graphics.Color;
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
 * Implements View.OnClickListener for the transport buttons and the two PlaylistAdapter callbacks
 * for row taps and row context menus, so the adapter and the views report straight back to this
 * activity.
 */
public class Audio260929 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

    /**
     * Request types serve as the request codes passed to ActivityCompat.requestPermissions and as
     * context-menu group ids, so onRequestPermissionsResult can map a result code straight back to
     * a RingtoneManager sound type.
     */
    private static final int REQ_TYPE_RINGTONE = 1;
    private static final int REQ_TYPE_NOTIFICATION = 2;
    private static final int REQ_TYPE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; its result comes back to
     * onActivityResult.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
     * getting-info dialog starts the metadata fetch and the show-info dialog displays its result.
     */
    private static final int DIALOG_SHOW_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group to pick the action,
     * while the item id carries the track index. The first three reuse the request types, so a
     * menu choice can be passed on as a permission request code unchanged.
     */
    private static final int GROUP_ID_RINGTONE = REQ_TYPE_RINGTONE;
    private static final int GROUP_ID_NOTIFICATION = REQ_TYPE_NOTIFICATION;
    private static final int GROUP_ID_ALARM = REQ_TYPE_ALARM;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD_TO_CACHE = 12;
    private static final int GROUP_ID_DELETE_FROM_CACHE = 13;
    private static final int GROUP_ID_DOWNLOADED_PLAY = 14;
    private static final int GROUP_ID_STREAM_PLAY = 15;
    private static final int GROUP_ID_DOWNLOADING_PAUSE = 16;
    private static final int GROUP_ID_DOWNLOADING_STOP = 17;
    private static final int GROUP_ID_DOWNLOADING_RESTART = 18;
    private static final int GROUP_ID_DELETE_DOWNLOADED_FILE = 19;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Background pass that brings cache records in line with playback; started when the cache
     * service connects and cancelled in onStop.
     */
    private Audio260929.CacheSyncTask cacheTask;
    /**
     * The list shown on screen. After onServiceConnected adopts the service's matching playlist
     * this is the same object the service holds, so index and mode changes made here reach the
     * service too.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the track set needs expanding by the playlist manager; decided in onCreate and kept
     * across recreation through the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the service connects or the list is refreshed;
     * each of those places clears it after acting.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; saved and restored with the
     * instance state.
     */
    private boolean needRefresh;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is known.
     */
    private boolean progressStartPending;

    /**
     * True while the track-info dialog is open; saved in onSaveInstanceState so the dialog content
     * and scroll survive recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Track whose info is being fetched; non-null while the getting-info dialog is up, and saved
     * as a parcelable so the fetch can restart after recreation.
     */
    AudioItem pendingTrackItem;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Dialog content fields. showTrackInfo fills them, onPrepareDialog writes them into the view,
     * and each is saved and restored under its own bundle key.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running metadata fetch; cancelled when its progress dialog is cancelled or the activity is
     * destroyed.
     */
    BackgroundTask trackInfoTask;
    /**
     * A stream URI whose Shoutcast lookup is skipped: hasNewHtml returns false for it, and
     * onPrepareDialog then shows empty info instead of starting a fetch. It is kept across
     * recreation, and volatile makes the latest write visible to reads on any thread.
     */
    volatile String lastBadHtml;

    /**
     * Refresh entry of the options menu, kept so the spinner action view can be set or cleared;
     * null before the menu exists or when the entry was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * highlightColor marks active controls and tintColor the inactive shuffle and repeat
     * indicators; applyToolbarTheme recomputes both.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Set by cacheConnection and null before connecting or after disconnecting; menu actions then
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Set true as soon as bindService is called in onStart, not only on connection, so onStop
     * unbinds a binding that has not connected yet.
     */
    private boolean cacheBound;

    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker parentChecker
            = new MivorioActivity.ParentChecker();

    /**
     * Last text put in the title view; saved across recreation and compared with the no_track
     * string to decide whether a stop or a new title clears the view.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Created on the thread that constructs the activity, so runnables posted here, such as the
     * one in showTrackInfo, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Passed to ColorResolver.resolve to get the fallback text for sharing when no track text is
     * available.
     */
    int defaultTitleIndex = -1;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType colorPreference = PlayerType.STREAM;

    /**
     * Request type and track index carried across the permission dialogs and system screens; -1 in
     * both means nothing is pending, and each decline or completed request resets them.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private CacheStore playbackTracker;

    /**
     * Only the write-settings screen is handled here. If the permission is now granted and a
     * request is pending, the storage step runs next with the saved type and track; if not, the
     * pending request is dropped. Other request codes go straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQ_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the service is bound and its playlist matches the one shown; this is the test
     * that decides whether transport actions and service broadcasts apply to this screen.
     */
    private boolean isPlayingCurrentPlaylist() {

        boolean isCurrent = false;

        if (audioService != null) {
            if ((playlist != null) && playlist.matches(audioService.getPlaylist())) {
                isCurrent = true;
            }
        }

        return isCurrent;

    }

    /**
     * Maps a permission result back to a sound type through the request code, which is the
     * REQ_TYPE value given to requestPermissions. A denial or an empty result array sets nothing
     * but still clears the pending request, as does any other code after super has handled it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case REQ_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQ_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQ_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before Android 6.0 (API 23) write-settings access is granted at install time, so only M and
     * later need the runtime check through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {

        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;

    }

    /**
     * A null TelephonyManager counts as telephony present, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }

    /**
     * Gives the localized label for a RingtoneManager type, used in the failure toasts; any other
     * type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        String typeName;

        switch (type) {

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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;

    }

    /**
     * Stores the scroll position and the playlist's playback state and current index in this
     * activity's private preferences. The first fully visible row is used, and when no row is
     * fully visible the position becomes 0. commit writes synchronously, so the values are stored
     * before the caller continues; refreshList reads listIndex back.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playbackState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }

    }

    // A colour of -1 takes the primary colour of the toolbar theme.
    private void applyToolbarTheme(int highlightColor) {

        // Color.WHITE is the int -1, so the call applyToolbarTheme(-1) from onCreate lands here
        // and takes the control colour of the toolbar theme. When the theme attribute is missing,
        // highlightColor keeps its previous value.
        if (highlightColor == Color.WHITE) {
            int themeStyle = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                this.highlightColor
                        = ThemeHelper.getControlColor(ThemeHelper.createThemedContext(this, themeStyle));
            }
        }
        else {
            this.highlightColor = highlightColor;
        }
        // tintColor starts as the highlight and, when a toolbar theme is set, is replaced by the
        // indicator colour the theme derives from it; only the shuffle and repeat indicators use
        // it.
        tintColor = this.highlightColor;
        int themeStyle = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            tintColor = ThemeHelper.getIndicatorColor(ThemeHelper.createThemedContext(this, themeStyle), this.highlightColor);
        }
        // Each control is looked up fresh and skipped when absent, because the controls layout
        // comes from a ViewStub whose inflation may have failed.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.highlightColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.highlightColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.highlightColor);
        }

    }

    /**
     * Hands the track to SetRingtoneService after checking in turn that external storage is
     * mounted, a playlist exists, the index is valid, the track is not a live stream and, for
     * ringtones, that the device has telephony. Each failed check shows its own toast and stops
     * there. The service receives the item, the playlist folder and the RingtoneManager type as
     * extras.
     */
    private void setAsSound(int trackIndex, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            AudioItem item = null;

            if (playlist != null) {

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {

                    if (item.stream.isLive()) {
                        Toast.makeText(this,
                                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                    Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }

                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this cache, unlike
     * trackTitleView and seekBar.
     */
    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }

    }

    /**
     * serviceBinding marks a bindService call not yet undone and serviceBound a live connection;
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the matching context-menu entries and actions: onTrackContextMenu adds an entry only
     * when its flag is true, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share entry.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink; flipped on each tick that finds the time view.
     */
    private boolean blinkOn = false;
    /**
     * Connection to AudioService. On connect it refreshes the seek bar, restarts the blink if
     * playback is paused and reconciles playlists: a service with no tracks receives this playlist
     * without auto-start, while a service already holding a matching playlist has its object
     * adopted here, so both sides share one instance. The indicators are then redrawn from the
     * stored modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder, whose serviceReference yields the
                // AudioService instance.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                updateSeekBar();
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // With no playlist of its own, the service takes this one at index 0 but is
                    // told not to start playing.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    else if (playlist.matches(servicePlaylist)) {
                        // A matching service playlist replaces the local one and is pushed into
                        // the adapter, so rows show the service's current index and state.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A refresh requested before the connection existed is carried out now by
                    // playing the first track.
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
        }

    };

    /**
     * Connection to AudioCacheService. On connect it queues the cache data file, gives the adapter
     * the service so rows can show download state, and starts a fresh CacheSyncTask. On disconnect
     * the references are dropped, so later menu actions use intents instead of direct calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.queueFile("Audio260929_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            // A new task is created on each connection because an AsyncTask can execute only once;
            // owner lets the task reach this activity's fields.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio260929.this;
            cacheTask.execute();

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            cacheService = null;
            playbackTracker = null;

        }

    };

    // Blinks the elapsed time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            // Before the time view has been looked up the tick does nothing and blinkOn keeps its
            // phase. Each place that stops the blinker sets the view back to VISIBLE, since the
            // last tick may have left it hidden.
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
     * Self-rescheduling seek-bar refresh: each run copies the service position into the bar and
     * the time label, then posts itself one second later only while the service is playing, so the
     * loop ends by itself on pause or stop. updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is treated as no position, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * For example, title "Intro" with album "Live" and artist "Band" gives "Intro (Live, Band)".
     * With only the artist it gives "Intro (Band)". An empty title falls back to the URI, and
     * non-empty text is wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem item) {

        String text = "";

        if (item != null) {

            text = item.title;
            if ((text != null) && (text.length() > 0)) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // A year alone gives "Intro (1999)"; album and year without artist give "Intro
                // (Live, 1999)"; all three give "Intro (Live, Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {

                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear){
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";

                }

                // When the item asks for its URI to be shown, the URI is appended after a space,
                // e.g. "Intro (Band) " followed by the URI.
                if (item.showUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }

            }
            else {

                // Without a title only the URI is used; with neither, the text stays empty and the
                // caller substitutes its own fallback.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
                else {
                    text = "";
                }

            }

        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";

    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. Enum.valueOf returns a
     * constant or throws, so the fallbacks below run only if getSharedPreferences returned null; a
     * stored name that is not a RepeatMode constant throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String key = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(key);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;

    }

    /**
     * Same pattern as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String key = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(key);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;

    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * and the preference that getRepeatMode reads. The announcement toast shows only for non-empty
     * text, so the options menu, which passes null, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((announcement != null) && (announcement.length() > 0)) {
            showToast(announcement);
        }

    }

    /**
     * Reuses one Toast instance and changes its text instead of creating a new toast per call;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {

        if ((text != null) && (text.length() > 0)) {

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
     * False for null or for the URI stored in lastBadHtml; onPrepareDialog uses it to decide
     * whether to query a live stream.
     */
    private boolean hasNewHtml(String currentHtml) {
        return (currentHtml != null) && !currentHtml.equals(lastBadHtml);
    }

    /**
     * Stores the request, then asks the user before opening the system write-settings page for
     * this package. OK starts that page with REQ_WRITE_SETTINGS, whose result resumes the flow in
     * onActivityResult; Cancel, any other button or dismissing the dialog drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app741831"));
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }

        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);

    }

    /**
     * Second step of the set-as-sound flow. Without WRITE_EXTERNAL_STORAGE it requests it, going
     * through an explanation dialog first when the platform says a rationale should be shown; the
     * request code is the request type, so onRequestPermissionsResult can finish the job. With the
     * permission already held it calls setAsSound at once and clears the pending request.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {

        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog callback runs after this method has returned, so it
                                // reads the request code back from the stored pendingRequestType.
                                ActivityCompat.requestPermissions(Audio260929.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }

                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // Any other request type sets no sound but is still cleared below.
            switch (requestType) {

                case REQ_TYPE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQ_TYPE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQ_TYPE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillisecs
     * as its age limit; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.action.LOAD", null,
                                   Audio260929.this, Audio260929_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260929_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);

    }

    /**
     * Shuffle on tints the current icon with highlightColor; sequential and any other mode reset
     * the icon and tint it with tintColor, the same scheme the repeat indicator uses.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            switch (shuffleMode) {

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

            }

        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * cancelListener covers the back key or a tap outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Adapter callback for a row tap; a negative position is ignored.
     */
    @Override
    public final void onTrackPlay(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The pause button shows and the play button hides only when playing is true and this screen's
     * playlist is the service's; in every other case play shows. Both buttons are looked up on
     * first use.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean isCurrent = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Transport buttons. Play, pause and stop act only once the service is bound. Prev and next go
     * through the service when this playlist is the one playing; otherwise they only move the
     * local playlist cursor and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();

            // Play hands this playlist to the service and starts at the playlist's current index,
            // or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Each tap toggles between sequential and shuffle and announces the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing the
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

    /**
     * Receives playback broadcasts from AudioService and mirrors them in the controls. A broadcast
     * is ignored unless this screen's playlist is the one the service is playing, so playback of
     * another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {

                if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {

                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                    // A state name that forName does not resolve gives null, and the broadcast is
                    // dropped before any UI change.
                    AudioService.PlaybackState state = AudioService.PlaybackState.forName(stateName);
                    if (state == null) {
                        return;
                    }

                    switch (state) {

                        // Preparing shows the service's title, resets the bar and label to the
                        // start of the track and stops any blink.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused starts the time blink; the other states stop it and leave the
                        // label visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // Stopped looks the seek bar up again because onStop clears the field. The
                        // title is blanked unless it already shows the no_track text or no text
                        // was ever set.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;

                    }

                    // Rows are redrawn after each state change so they follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. Non-empty text is blanked while the service is
                    // stopped unless the title already shows no_track, in which case the new text
                    // is kept.
                    String text = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    String message = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }

            }

        }

    }

    /**
     * Registered in onStart for the result broadcasts of SetRingtoneService and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR".equals(action)) {
            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * shared playlist, reapply the stored repeat and shuffle modes, sync it to the service and
     * redraw; LOADED also saves it and restores the seek bar and blink, while EXPANDED stops the
     * refresh spinner. NOT_LOADED falls back to expanding the resource arrays, and an expanding
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares the service against the
                // list being superseded: true when the service is bound and has no playlist or
                // holds one matching the old list.
                boolean currentPlaylist =
                        (audioService != null)
                             && ((audioService.getPlaylist() == null)
                                 || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null shared playlist leaves the screen unchanged.
                Playlist builtPlaylist = Audio260929_PlaylistManager.getSharedPlaylist();

                if (builtPlaylist != null) {
                    playlist = builtPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            }
            else if ("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the tracks are rebuilt from the resource
                // arrays; PLAYLIST_EXPANDED arrives when that finishes.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean currentPlaylist =
                        (audioService != null)
                             && ((audioService.getPlaylist() == null)
                                 || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist builtPlaylist = Audio260929_PlaylistManager.getSharedPlaylist();

                if (builtPlaylist != null) {
                    playlist = builtPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist arrived.
                hideRefreshAction();

            }
            else if ("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status travels as a string extra; a missing or unknown name is dropped.
                String statusName = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");

                if (statusName != null) {

                    PlaylistStatus status = PlaylistStatus.forName(statusName);
                    if (status == null) {
                        return;
                    }

                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                    }

                }

            }

        }

    }

    // Hands a newly built playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Nothing happens when the service is not bound or no list was built.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            // With a service playlist present: if it is not equal to the list this screen showed
            // before, the new list is handed over only when it matches, and its current index
            // moves to the track the service holds, found first as an item and then by URI. The
            // service's playback state is copied onto the new list in either case.
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int index;
                    // The playing item is looked up in the new list, first as an item and then by
                    // URI.
                    AudioItem service = audioService.getCurrentItem();
                    if (service != null) {
                        index = newPlaylist.indexOf(service);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(service.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                    // When both lookups give -1, the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service then adopts the new list, also when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }

    }

    /**
     * Receives the fetch result for audioItem, clears the pending fetch and posts to handler to
     * close the progress dialog and open the info dialog. A null result or the TrackInfo2.empty()
     * instance, compared by reference, shows only the item title; otherwise any description
     * follows the title after a blank line and the listener statistics fill the Shoutcast section.
     * Artist, album and year are blanked, so those sections hide.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 result) {

        pendingTrackItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    if ((result == null) || (result == TrackInfo2.empty())) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + result.getDescription();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // online is an int flag; any non-zero value counts as online.
                        boolean onLine = result.online != 0;
                        trackInfoShoutcast = ((onLine) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                                newLine +
                                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                                newLine +
                                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                                newLine +
                                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts at the top; onSaveInstanceState later stores the real
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO_ID);

                    hasNewHtml(audioItem.uri);

                }

            });
        }

    }

    /**
     * Sets the mode on the local playlist and shuffles it when turning shuffle on. The service
     * playlist gets the same mode but is shuffled separately only when isSameAs does not report it
     * as the local list, so one list is not shuffled twice. The mode is then drawn and stored
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.isSameAs(playlist))) {
                servicePlaylist.shuffle();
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

        if ((announcement != null) && (announcement.length() > 0)) {
            showToast(announcement);
        }

    }

    /**
     * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in
     * highlightColor and ALL_TRACKS the plain icon in highlightColor; any other mode falls back to
     * the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {

            switch (repeatMode) {

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeHelper.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

            }

        }

    }

    /**
     * Walks the playlist in the background and updates AudioCacheService's records, returning
     * Boolean.TRUE when any record changed so onPostExecute redraws the rows. It reads the owner's
     * fields directly, so onStop cancels it and the loops stop early through isCancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio260929 owner;

        @Override
        protected final Object doInBackground(Object[] objArr) {

            // This local only carries the result and hides the activity's needRefresh field of the
            // same name.
            Boolean needRefresh;
            final Playlist playlist = owner.playlist;
            // With no playlist or cache service there is nothing to compare, so the rows are left
            // alone.
            if (playlist == null || owner.cacheService == null) {
                needRefresh = false;
            }
            else {

                // When the first setting is off every persistent flag found is cleared; when it is
                // on, only those whose cached file is gone. The second setting restarts downloads
                // left QUEUED.
                boolean cleanExpired = AudioCacheSettings.isPersistentCacheEnabled();
                boolean resumeQueued = AudioCacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean playingCurrentPlaylist = playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item; playingCurrentPlaylist is false then, so the current-track
                    // branch below is skipped.
                    AudioItem currentItem = playingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    boolean needRefresh2=false;
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {

                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {

                            String uri = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if (owner.cacheService.contains(uri)) {

                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.persistent && (!cleanExpired || !Audio260929.cachedFileExists(owner, uri))) {
                                    owner.cacheService.putBoolean(uri, false);
                                    needRefresh2 = true;
                                }
                                CacheItem.CacheState currentStatus = cacheItem.state;
                                // A record left QUEUED restarts its download when that setting is
                                // on, except for non-downloadable items and live streams. A record
                                // still marked PLAYING or STREAMING that is not the service's
                                // current track is reset to STOPPED.
                                if (resumeQueued && currentStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        owner.cacheService.downloadFile(item.uri, false, false);
                                    }
                                }
                                else if (currentStatus == CacheItem.CacheState.PLAYING || currentStatus == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrentPlaylist || !currentTrack) {
                                        owner.cacheService.putType(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh2 = true;
                                    }

                                }

                            }

                            // The service's current track is stamped with its live state:
                            // STREAMING or PLAYING while playing and PAUSED when paused; a stopped
                            // service leaves the record as it is.
                            if (playingCurrentPlaylist && currentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.putType(uri, CacheItem.CacheState.STREAMING);
                                        needRefresh2 = true;
                                    }
                                    else {
                                        owner.cacheService.putType(uri, CacheItem.CacheState.PLAYING);
                                        needRefresh2 = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.putType(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh2 = true;
                                }
                            }

                        }

                    }
                    needRefresh = needRefresh2;
                }
                else {
                    // Without the service only the persistent flags are checked, since there is no
                    // playback state to compare.
                    boolean needRefresh2 = false;
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.persistent) {
                                    if (!cleanExpired || !Audio260929.cachedFileExists(owner, uri)) {
                                        owner.cacheService.putBoolean(uri, false);
                                        needRefresh2 = true;
                                    }
                                }
                            }

                        }
                    }
                    needRefresh = needRefresh2;
                }
            }

            // Boxed because the raw AsyncTask passes its result as an Object.
            return new Boolean(needRefresh);

        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object o) {

                Boolean needRefresh = (Boolean) o;
            if (this.isCancelled()) {
                return;
            }
            if (needRefresh && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }

    }

    /**
     * Looks up the file path the cache service stores for the URI and checks that the file exists;
     * false when the service is gone or the URI is null or empty.
     */
    private static boolean cachedFileExists(Audio260929 activity, String uri) {
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getString(uri)).exists();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called with the toolbar's palette colours. A white hColor is treated as no colour and leaves
     * the controls background alone; tColor goes on to applyToolbarTheme, where white again
     * selects the theme's control colour.
     */
    @Override
    protected void onToolbarSwatchReady(int hColor, int tColor) {

        if (hColor != Color.WHITE) {

            toolbarColor = hColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

        }

        applyToolbarTheme(tColor);

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260929_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Options menu actions. Refresh saves the scroll state and re-expands the playlist. Share
     * builds a "listening to" text from the service's track when it has one, else from the local
     * current item, else from a default title, and sends it with ACTION_SEND. Repeat entries apply
     * only when a playlist exists, and unhandled items go to super.
     */
    private boolean handleOptionsMenuItemClick(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:

                String announce = "";
                AudioItem item2;

                // The service's title is used unless it is empty or the no_track text; the item's
                // URI is appended when showUri asks for it.
                if ((audioService != null) && audioService.hasTrack()) {
                    String serviceAnnounce = audioService.getTrackTitle();
                    if ((serviceAnnounce != null) && (serviceAnnounce.length() > 0) &&
                        (!serviceAnnounce.equals(getString(R.string.no_track))))
                    {
                        announce = getString(R.string.listening_to, serviceAnnounce);
                    }
                    item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.showUri()) {
                        if (announce.length() > 0) {
                            announce += " ";
                        }
                        announce += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem current = playlist.getCurrentItem();
                    String localAnnounce = getListeningToText(current);
                    announce = localAnnounce;
                }

                // Fallback when neither source gave text, for example when nothing is playing and
                // the playlist has no current index.
                if (announce.length() == 0) {
                    announce = getString(R.string.listening_to, ColorResolver.resolve(this, defaultTitleIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, announce);
                startActivity(intent);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;

    }

    /**
     * The item id carries the track index set in onTrackContextMenu, and the group id selects the
     * action. Ringtone, notification and alarm start the permission chain: straight to the storage
     * step when settings can already be written, otherwise through the write-settings request
     * first. A -1 id or an unknown group goes to super; each known group reports the item as
     * handled whether or not it acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            int type = item.getGroupId();
            switch (type) {

                case GROUP_ID_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(GROUP_ID_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(GROUP_ID_RINGTONE, position);
                        }
                    }
                    break;

                case GROUP_ID_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(GROUP_ID_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettingsPermission(GROUP_ID_NOTIFICATION, position);
                        }
                    }
                    break;

                case GROUP_ID_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(GROUP_ID_ALARM, position);
                        }
                        else {
                            requestWriteSettingsPermission(GROUP_ID_ALARM, position);
                        }
                    }
                    break;

                // Share uses getListeningToText with the default-title fallback and toasts when
                // the playlist or the item is missing.
                case GROUP_ID_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        String share;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                share = getListeningToText(audioItem);
                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to, ColorResolver.resolve(this, defaultTitleIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, share);
                            } else {
                                Toast.makeText(Audio260929.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio260929.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info only records the item and opens the progress dialog; onPrepareDialog
                // starts the actual fetch.
                case GROUP_ID_TRACK_INFO:
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.stream.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }

                    }
                    break;

                // Download-and-play goes through the bound cache service when present, else
                // through a DOWNLOAD intent with AUTOPLAY true; live streams and non-downloadable
                // items are skipped. The direct call passes true where download-to-cache passes
                // false, matching the AUTOPLAY extra of the intent path.
                case GROUP_ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();

                            }
                        }
                    }
                    break;

                case GROUP_ID_DOWNLOAD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Delete-from-cache calls cancelDownload and needs a bound cache service; without
                // one it does nothing.
                case GROUP_ID_DELETE_FROM_CACHE:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case GROUP_ID_DOWNLOADED_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_ID_STREAM_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when this playlist is the service's and the position is
                // playable; auto-start is switched off before the action is sent.
                case GROUP_ID_DOWNLOADING_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        boolean inCurrentPlaylist =
                                playlist.matches(audioService.getPlaylist())
                                     && playlist.isPlayable(position);
                        if (inCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                                       Audio260929.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUP_ID_DOWNLOADING_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        boolean inCurrentPlaylist =
                                playlist.matches(audioService.getPlaylist())
                                     && playlist.isPlayable(position);
                        if (inCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                                       Audio260929.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart zeroes the value stored under the track's key and, when this list is
                // playing, also seeks to 0; the rows redraw if anything changed. On another list
                // without a cache service nothing changes.
                case GROUP_ID_DOWNLOADING_RESTART:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        boolean inCurrentPlaylist =
                                playlist.matches(audioService.getPlaylist())
                                     && playlist.isPlayable(position);
                        if (inCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getKey(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.putInt(playlist.getKey(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                    break;

                // Deleting uses the bound cache service when present, else a DELETE intent to
                // AudioCacheService.
                case GROUP_ID_DELETE_DOWNLOADED_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DELETE", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    return handled;

            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds a row's context menu; each entry uses the row index as its item id so
     * onContextItemSelected can find the track. Nothing is added for an invalid index, track info
     * needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int index) {

        AudioItem item = null;

        if ((playlist != null) && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Moves the local cursor to index; then, when the adapter has an item there and the service is
     * bound, hands the playlist to the service and sends the play action with TRACK_INDEX. The
     * cached title view is dropped so updateSeekBar reloads the title. When the connection is not
     * live, the same play intent is used to bind; otherwise the seek bar refreshes at once.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView list = recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio260929.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", index);

                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }

            }

        }

    }

    /**
     * Records the text in statusText before touching the view, so saved state and the no_track
     * comparisons see it even when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state from a saved bundle,
     * then picks the playlist source. With the manager idle, an expandable track set is loaded
     * from its saved file, while a fixed one is built from the resource arrays and shown at once.
     * When the manager is busy its broadcast supplies the list later, and only the spinner is
     * restored here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio260929_activity_title);

        // The controls come from a ViewStub; with setInflatedId(View.NO_ID) the inflated layout
        // keeps its own id, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Listeners are attached only to controls the layout actually contains.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // Restores the dialog fields, title, spinner request and expandable flag under the keys
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a fetch was pending or the dialog was open.
            restoringTrackInfo = pendingTrackItem != null ? true : wasShowing;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        refreshPending = false;

        // Only an idle playlist manager is asked to load; a busy one delivers its list through a
        // broadcast.
        if (!Audio260929_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio260929_track_types,
                    R.array.Audio260929_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A day-old saved playlist is reloaded unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A fixed track set is built synchronously with the stored modes and shown right
                // away, with no round trip through the manager.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.key = "Audio260929/playlist_741831_540217_260929";
                Playlist.Builder loaded = expander.withResources(this, R.array.Audio260929_track_files,
                        R.array.Audio260929_track_titles,
                        R.array.Audio260929_track_descriptions,
                        R.array.Audio260929_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // A fresh start while the manager is busy still needs the expandable flag; after
            // recreation it came from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio260929_track_types,
                        R.array.Audio260929_track_files);
            }
            if (Audio260929_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // Colours the controls from the toolbar theme before any swatch arrives;
        // onToolbarSwatchReady recolours them when it is called.
        applyToolbarTheme(-1);

    }

    /**
     * Builds the two managed dialogs. Cancelling the progress dialog cancels a running fetch and
     * forgets the pending item. The info dialog inflates audio_track_info and keeps the view in
     * trackInfoView for onPrepareDialog; OK or cancel marks it as no longer showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }

                });
                break;

            case DIALOG_SHOW_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                            public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including when the activity shows it again after
     * recreation. For the info dialog it copies each text field into its section and hides
     * heading, rule and text together when a field is empty. For the progress dialog it starts the
     * fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO_ID) {

            if (showingTrackInfo && (trackInfoView != null)) {

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, restoring the offset saved
                        // in onSaveInstanceState.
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
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

            }

        }
        else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            if (pendingTrackItem != null) {
                AudioItem audioItem = pendingTrackItem;
                // Live streams query Shoutcast statistics unless the URI is the one held in
                // lastBadHtml, which shows empty info at once.
                if (audioItem.stream.isLive()) {
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        TrackLoadListener onLoad = new TrackLoadListener(Audio260929.this, audioItem);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(onLoad);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoReceiver onResult = new TrackInfoReceiver(Audio260929.this, audioItem);
                    // Asset tracks read metadata from the packaged file, whose path is prefixed
                    // with the playlist folder when one is set: folder "music" and URI "a.mp3"
                    // open "music/a.mp3". Other tracks are fetched remotely by URI.
                    if (audioItem.isAsset()) {
                        MetadataLoader task = new MetadataLoader(onResult);
                        trackInfoTask = task;
                        try {
                            String baseName = audioItem.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                baseName = playlist.folder + "/" + baseName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(baseName);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Handler handler = Audio260929.this.handler;
                            if (handler != null) {
                                handler.post(new TrackFallbackRunnable(Audio260929.this, audioItem));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(onResult);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, TrackInfoErrorRunnable is posted instead of starting a
                // fetch.
                Handler handler2 = Audio260929.this.handler;
                if (handler2 != null) {
                    handler2.post(new TrackInfoErrorRunnable(Audio260929.this));
                }
            }
        }

    }

    /**
     * The refresh entry stays only when needRefresh is set, and a spinner requested before the
     * menu existed starts now that refreshMenuItem is known; otherwise the entry is removed and
     * refreshMenuItem cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return handleOptionsMenuItemClick(menuItem);
    }

    /**
     * Each time the menu opens, checks the submenu entry matching the stored shuffle and repeat
     * modes; an unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemID = 0;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemID = R.id.shuffle_mode_off;
                }
                else {
                    itemID = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(itemID);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemID = 0;
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                MenuItem subItem = subMenu.findItem(itemID);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll and the playback position on each pause and clears configChanging.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaylistState();

        configChanging = false;

    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    /**
     * On return to a stopped activity with an expandable list it follows the manager's status: an
     * EXPANDED status triggers expandPlaylist again, and a SAVED one reloads the file with a
     * one-day age limit.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio260929_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration change in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, title and refresh state under the keys onCreate reads. The scroll offset is
     * read from the live view only while the dialog shows; otherwise the key is left out and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Binds both services and registers the three broadcast receivers, each step guarded so a
     * repeated onStart does not bind or register twice; onStop undoes each of them.
     */
    @Override
    protected void onStart() {

        super.onStart();

        colorPreference = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.mivorio.dev540217.app741831.audio.action.START", null, Audio260929.this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Marked bound right away, before the connection callback, so onStop unbinds even when
            // no connection was made.
            cacheBound = true;
        }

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
            }

        }

        // Refreshes the bar now in case the service is already connected; otherwise
        // onServiceConnected does it.
        updateSeekBar();

    }

    /**
     * Releases what onStart acquired: stops the blink, saves an expandable playlist unless the
     * manager is already saving or expanding, cancels the cache task, unbinds both services,
     * unregisters the receivers, drops cached views and hides the spinner.
     */
    @Override
    protected void onStop() {

        super.onStop();
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (playlistExpandable && !Audio260929_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A completed or pending binding is released here. Both flags reset so the next onStart
        // binds again.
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

    }

    /**
     * Cancels a running metadata fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the adapter on first use, wired to this activity's callbacks and the cache service,
     * or swaps the playlist into the existing one; then scrolls to the row saved by
     * savePlaylistState. A pending refresh plays the first track when the service is stopped, or
     * paused on another list.
     */
    private void refreshList() {

        RecyclerView list = recyclerView;
        if (list != null) {

            if (list.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                                        R.layout.audio_list_row_audio260929);
                adapter.setCache(cacheService);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending) {
                if ((playlist != null) && (audioService != null)) {
                    boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }

        }

    }

    /**
     * Shows the refresh spinner as the menu item's action view; when the menu is not built yet it
     * records the request in progressStartPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    /**
     * Looks the seek bar up on each call since onStop clears it. With this playlist playing on the
     * service it enables the bar, sets max and position from the service, fills both time labels,
     * starts the progress loop while playing and installs a listener that seeks on user drags;
     * otherwise the bar is disabled.
     */
    private void updateSeekBar() {

        SeekBar current = (SeekBar) findViewById(R.id.seekbar);
        seekBar = current;

        if (current != null) {

            if ((this.audioService != null) && isPlayingCurrentPlaylist()) {

                current.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    seekBar.setMax(this.audioService.getDuration());
                    // The title is loaded only when the view cache was cleared, as playTrack and
                    // onStop do, so a title set by a broadcast is not overwritten on each call.
                    if (trackTitleView == null) {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is playing; setProgress
                        // calls from the updater arrive with fromUser false and do nothing here.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(this.audioService.isPlaying());

            }
            else {

                current.setEnabled(false);

            }

        }

    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. A bare
     * playlist with the key, modes and owner class goes into the shared slot first, and the intent
     * also asks for the result to be saved after expanding. The spinner shows until
     * PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio260929_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.key = "Audio260929/playlist_741831_540217_260929";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio260929_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260929_track_files);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260929_track_titles);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260929_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260929_track_types);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260929_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();

    }

    /**
     * Removes the spinner and cancels any deferred request to show it.
     */
    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;

    }

    /**
     * Publishes the current playlist in the manager's shared slot before starting the SAVE action,
     * so the service finds the list to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260929.PlaylistManager.action.SAVE", null,
                                   Audio260929.this, Audio260929_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260929_playlist.json");
        Audio260929_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

}
