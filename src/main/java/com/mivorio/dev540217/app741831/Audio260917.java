/*
 * Shows a list of audio tracks with player controls (play, pause, stop, previous, next, shuffle,
 * repeat, seek bar and time labels) and drives playback through a bound AudioService. The playlist
 * is either built directly from resource arrays or loaded and expanded by the
 * Audio260917_PlaylistManager service. That service passes the list back through its static getter
 * and a broadcast. A bound AudioCacheService tracks downloads, and CacheSyncTask reconciles its
 * entries with the playlist and the player state each time the cache connects. Bindings and
 * broadcast receivers are set up in onStart and released in onStop. Shuffle and repeat modes live
 * in a shared-preferences file, and every read of the current mode goes back to that file.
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
 * The activity serves as its own click listener for the control buttons and as the adapter's
 * callback target for taps and context menus on rows. Most state is kept in fields that the
 * service connections, receivers and menu handlers read and update in turn.
 */
public class Audio260917 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Lower-cases the fixed category, giving "audio".
     */
    private static String eventCategory() {
        return "Audio".toLowerCase();
    }

    /**
     * Appends "_event" to the category, giving "audio_event".
     */
    private static String eventName() {
        return eventCategory() + "_event";
    }

    // Fixed feature switches; calls whose result is ignored have no effect.
    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean cacheEnabled() {
        return false;
    }

    private static boolean isPlayingUpdateEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean autoSaveEnabled = true;
    /**
     * A single checker shared by every instance; isParentReachable asks it whether the "material"
     * parent may be reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last toolbar swatch colour received in onToolbarSwatchReady, which is also painted
     * on the music controls bar.
     */
    private int toolbarColor;

    /**
     * Handles the control bar buttons. Play, pause and stop reach the player only as intents sent
     * through startService, and each does nothing until the player service is bound. Previous and
     * next go to the service only when it is playing this activity's list; otherwise they move the
     * local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Hands the list to the service and resets its start index before the play
                        // intent is sent. Without a playlist, track index 0 is requested.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio260917.this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio260917.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio260917.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays another list, previous and next only move this list's
                    // cursor and redraw the rows so the highlight follows. Nothing starts playing.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, Audio260917.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio260917.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other mode
                    // becomes SEQUENTIAL. The mode is read back from preferences, so the toggle
                    // follows the last value committed there.
                    Playlist.ShuffleMode mode = currentShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = currentRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
                    // each new state.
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
                    break;
            }
        }
    }

    /**
     * The request code is the sound type (1, 2 or 3) that setSoundWithPermission passed to
     * requestPermissions. A grant maps it to the matching RingtoneManager type and sets the track
     * stored in pendingIndex. A denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_TYPE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_TYPE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including denial and codes handled by the
        // superclass, so a later result cannot reuse a stale track index.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Null until playerConnection connects, and set to null again only in onDestroy. Every use
     * first checks it, or goes through isPlayingPlaylist, which does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the boolean returned by bindService and is set again on connection. It gates both the
     * single bind in onStart and the unbind in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The running cache reconciliation. A new one is started on each cache connection and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState and applied
     * again in onPrepareDialog after a recreate.
     */
    int trackInfoScrollY;
    /**
     * These strings are the contents of the track info dialog. They are filled by the fetch
     * callbacks, saved and restored with the instance state, and turned into visible sections by
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, non-null while the progress dialog is up. It is saved
     * as "GettingTrackInfo", so a recreated activity knows the dialog was showing.
     */
    AudioItem pendingTrack;

    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by each completion path.
     */
    BackgroundTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch reported an error. isNewBadHtml uses it to
     * skip a new fetch for the same stream.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a list that the playlist manager must expand.
     * Expandable lists are saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or player connection starts track 0. onCreate resets it to
     * false.
     */
    private boolean startPending;
    private boolean configRetained;

    /**
     * Runs on a background thread after the cache service connects. It brings the cache entries
     * for this playlist into line with the player state and with files on disk. Its Boolean result
     * tells onPostExecute whether any entry was written, and so whether the rows need redrawing.
     * The activity field must be set before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio260917 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the list once, so a list swapped in meanwhile by a receiver does not change
            // what this pass iterates.
            Playlist playlist = activity.playlist;
            boolean cleanupNeeded;
            if (playlist != null && activity.audioCacheService != null) {
                boolean deleteUnused = AudioCacheSettings.isPersistentCacheEnabled();
                boolean autoDownload = AudioCacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Does the playlist match the one the service is currently playing?
                    boolean isPlayingPlaylist = playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current item, so no row counts as current and only the reset rules apply.
                    AudioItem currentItem = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int max = playlist.size();
                    cleanupNeeded = false;
                    // The loop checks for cancellation on each item, so the cancel in onStop stops
                    // the pass between items.
                    for (int i = 0; (i < max) && (! isCancelled()); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A persistent entry has its flag cleared unless persistent cache
                                // is enabled and its file still exists. For example, with that
                                // setting on but the cached file deleted, the flag is cleared and
                                // a redraw is requested.
                                if (cacheItem.persistent && !(deleteUnused && activity.isCachedFileAvailable(url))) {
                                    activity.audioCacheService.putBoolean(url, false);
                                    cleanupNeeded = true;
                                }
                                CacheItem.CacheState type = cacheItem.state;
                                // Queued entries start downloading when auto-download is on,
                                // except items that are not downloadable or are live streams. All
                                // other entries marked PLAYING or STREAMING are reset to STOPPED,
                                // unless they are the current item of the list being played.
                                if (autoDownload && (type == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (! item.stream.isLive())) {
                                        activity.audioCacheService.downloadFile(item.uri, false, false);
                                    }
                                }
                                else {
                                    if ((type == CacheItem.CacheState.PLAYING) || (type == CacheItem.CacheState.STREAMING)) {
                                        if ((! isPlayingPlaylist) || (! isCurrentItem)) {
                                            activity.audioCacheService.putType(url, CacheItem.CacheState.STOPPED);
                                            cleanupNeeded = true;
                                        }
                                    }
                                }
                            }
                            // The current item of the playing list gets STREAMING, PLAYING or
                            // PAUSED from the live service state. A stopped player leaves its
                            // entry as it was. These writes do not depend on the entry having been
                            // present in the cache before.
                            if (isPlayingPlaylist) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.putType(url, CacheItem.CacheState.STREAMING);
                                            cleanupNeeded = true;
                                        } else {
                                            activity.audioCacheService.putType(url, CacheItem.CacheState.PLAYING);
                                            cleanupNeeded = true;
                                        }
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            activity.audioCacheService.putType(url, CacheItem.CacheState.PAUSED);
                                            cleanupNeeded = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the persistent-flag rule applies, because no
                    // item can be current.
                    int max = playlist.size();
                    cleanupNeeded = false;
                    for (int i = 0; i < max && (! isCancelled()); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).persistent
                                    && !(deleteUnused && activity.isCachedFileAvailable(url))) {
                                activity.audioCacheService.putBoolean(url, false);
                                cleanupNeeded = true;
                            }
                        }
                    }
                }
            } else {
                // No playlist or no cache service yet means there is nothing to reconcile, so no
                // redraw is asked for.
                if (playlist != null) {
                    // It looks like we only have the playlist but no cache service yet
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                cleanupNeeded = false;
            }
            return new Boolean(cleanupNeeded);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // A cancelled task does not touch the views. Otherwise the whole list is redrawn once,
            // and only if any entry changed.
            if ((!isCancelled()) && ((Boolean) obj).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The list shown in the rows. It is replaced by the service's copy on connection when the two
     * match, and by the manager's list when a load or expand completes.
     */
    private Playlist playlist;
    /**
     * Refreshed from the podcast preferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheStore cacheStore;
    /**
     * Last text written to the title view. It is kept so it can be restored after recreation and
     * compared with the no-track text when the player stops.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to ColorResolver when share text has to fall back to the listening-to format.
     */
    int fallbackColor = -1;

    /**
     * Both colours are replaced by applyColors from onCreate, and again when a toolbar swatch
     * arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true when the player connects. bindRequested becomes true as soon as
     * bindService is called, so onStart does not bind twice and onStop unbinds even before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * One preferences file holds the shuffle and repeat mode names under the two keys below. It is
     * shared by all callers of currentShuffleMode and currentRepeatMode.
     */
    private static final String APP_PREFERENCES = "com.mivorio.dev540217.app741831.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Carry the chosen sound type and track position across the write-settings and storage
     * permission steps. -1 in either field means no request is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * These serve both as context-menu group ids and as permission request codes.
     * setSoundWithPermission and onRequestPermissionsResult map them to RingtoneManager types.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 3;

    /**
     * Ids passed to showDialog. The progress dialog starts an info fetch, and its result opens the
     * info dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Fixed feature flags. With ringtone, notification and alarm off, onTrackContextMenu adds none
     * of those items, and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInOptions = true;

    /**
     * Null until the options menu has been built and whenever no refresh action is needed. This is
     * why refresh animation requests are deferred.
     */
    private MenuItem refreshItem;

    /**
     * Set when the refresh animation was requested before the menu existed; onCreateOptionsMenu
     * then replays it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True from the moment a fetch result opens the info dialog until the user presses OK or
     * cancels it. It is saved so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;

    private Toast toast = null;

    /**
     * Reuses one Toast, so rapid mode toggles replace the shown text instead of queueing several
     * toasts. A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Puts the progress layout into the refresh action. If the menu is not built yet, the request
     * is only recorded, and onCreateOptionsMenu performs it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and drops any deferred request, so a later menu build does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call, because onStop clears the field. The bar is
     * enabled only while the service plays this playlist. Its maximum is the track duration, and
     * -1 from the service means unknown and shows 0:00. Listener and button state are set on every
     * call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only while titleView is null, which is
                    // the case after playTrack or onStop cleared it.
                    if (titleView == null)
                        setTrackTitle(audioService.getTrackTitle());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second polling only while playing. seekUpdater keeps
                        // rescheduling itself for as long as the player reports playing.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the player, and only when this list is the one playing. The
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (Audio260917.this.isPlayingPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Records the text in statusText before showing it, so it survives recreation even while the
     * view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * The time views are looked up lazily and cached. A missing view makes the call a no-op.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Moves the list cursor to the position and hands the list to the service with auto-start off.
     * It then sends a play intent carrying the index. Nothing is sent when the adapter has no item
     * at that position or the service is not bound yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar fetch the new
                // track's title from the service.
                titleView = null;
                // If the connection has not arrived, the play intent is also used to bind;
                // onServiceConnected then runs updateSeekBar. Otherwise the bar is refreshed at
                // once.
                if (! serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Polls the player position every 1000 ms and posts itself again only while the player reports
     * playing. Pausing, stopping, or the seek bar being cleared in onStop ends the chain.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    isDebugEnabled();
                }
            }
        }
    };

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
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
     * Writes the current list to the JSON file through the manager service. The list travels
     * through the manager's static setter, not the intent, and is set before the service is
     * started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.action.SAVE", null, Audio260917.this, Audio260917_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260917_playlist.json");
        Audio260917_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Handles player broadcasts, but only while the service plays this activity's list. Broadcasts
     * about another list are dropped, so they never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
                    int playerNumber = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                    // A state extra that is missing or is not a PlaybackState name is ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.forName(stateName);
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops the paused
                        // blinking with the time made visible, and resets progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            isPlayingUpdateEnabled();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused leaves the position alone and starts blinking the current-time
                        // label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is cleared, unless it already shows the
                            // no-track text.
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every recognised state change redraws the rows so the playing marker follows
                    // the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        isDebugEnabled();
                    }
                } else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (! statusText.equals(getString(R.string.no_track))))
                            nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
                    if (message != null) setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded list replaces the local one, keeping
     * the user's current shuffle and repeat modes, and is passed on to the player. A missing saved
     * list triggers an expand, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: true when the service holds no list, or
                // holds one matching the old local list, so the service keeps following this
                // activity.
                boolean sync = (audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

                // Save any shuffle and repeat mode
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Retrieve the playlist loaded from the manager
                Playlist managerPlaylist = Audio260917_PlaylistManager.getPlaylist();
                if (managerPlaylist != null) {
                    // The manager's list takes the modes read from preferences, not those stored
                    // in the file, so a toggle made during loading is kept.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the adapter
                    refreshList();

                    // Update shuffle and repeat button display
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // This is needed to save any shuffle and repeat mode
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isPlayingUpdateEnabled();
                    updateSeekBar();
                    isDebugEnabled();

                    // A player paused on this list gets the blinking time label again after the
                    // reload.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) progressBlinker.start();
                    }
                    cacheEnabled();
                }
            } else if ("com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list (for example one older than the max age given to
                // loadPlaylist) leads to rebuilding it from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED but without saving here, because expandPlaylist
                // already asked the manager to save after expanding. The animation stops even when
                // no list came back.
                boolean sync = (audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

                // Save any shuffle and repeat mode
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Retrieve the playlist loaded from the manager
                Playlist managerPlaylist = Audio260917_PlaylistManager.getPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the adapter
                    refreshList();

                    // Update shuffle and repeat button display
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    cacheEnabled();
                }

                stopRefreshAnimation();
            } else if (!"com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A manager ERROR carries a status name in its extra. A missing extra does
                // nothing.
                String status = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status name that is not a PlaylistStatus is ignored. Only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.forName(status);
                    if (playlistStatus == null) {
                        return;
                    }
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            cacheEnabled();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for messages. Any other value throws, so
     * callers pass only the three types.
     */
    private String typeName(int type) {
        String typeName = "";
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
     * Checks in order that external storage is mounted, that a list exists, that the position is
     * valid, that the item is not a live stream, and that a ringtone is not being set on a device
     * without telephony. Only then does it start SetRingtoneService with the item, the list's
     * folder and the type. Each failed check shows its own toast.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays. It gives the manager an
     * empty list with the same key, owner and current modes, and asks for the result to be saved
     * to the JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh
     * animation runs until then.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.action.EXPAND", null, Audio260917.this.getApplicationContext(), Audio260917_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(Audio260917.this);
        String folderName = "Audio260917";
        builder.key = folderName + "/playlist_741831_540217_260917";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio260917_PlaylistManager.setPlaylist(builder.build());
        refreshIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260917_track_files);
        refreshIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260917_track_titles);
        refreshIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260917_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260917_track_types);
        refreshIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260917_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        startRefreshAnimation();
    }

    /**
     * Context items encode the action in the group id and the track position in the item id, as
     * set by onTrackContextMenu. An item id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_TYPE:
                    // Each sound type first needs the system write-settings right. Without it the
                    // user is sent to the settings screen, and onActivityResult continues with the
                    // storage permission step.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_TYPE, position);
                        } else {
                            requestWriteSettings(RINGTONE_TYPE, position);
                        }
                    }
                    break;
                case NOTIFICATION_TYPE:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_TYPE, position);
                        } else {
                            requestWriteSettings(NOTIFICATION_TYPE, position);
                        }
                    }
                    break;
                case ALARM_TYPE:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_TYPE, position);
                        } else {
                            requestWriteSettings(ALARM_TYPE, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = nowPlayingText(audioItem);
                                // When the item yields no text, the share falls back to the
                                // listening-to format with ColorResolver's result.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to,
                                            ColorResolver.resolve(this, fallbackColor));
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.stream.isLive();
                            // Only records the item and shows the progress dialog; onPrepareDialog
                            // then starts the actual fetch.
                            this.pendingTrack = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                // Downloads through the bound cache service, or starts that service with a
                // DOWNLOAD intent if it is not bound. Group 11 asks for autoplay, group 12 does
                // not, and the third downloadFile argument carries the same choice. Live streams
                // and items that cannot be downloaded are skipped.
                case 11:
                    // Download and start playing
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && (!audioItem.stream.isLive())) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true);
                            } else {
                                Intent i = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Download only
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && (!audioItem.stream.isLive())) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, false);
                            } else {
                                Intent i = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the item is ignored.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Play now
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop reach the player only when it is playing this list and the
                    // position is playable; otherwise the item is ignored.
                    if ((audioService != null) && (this.playlist != null)) {
                        boolean isPlaying = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isPlayable(position);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (this.playlist != null)) {
                        boolean isPlaying = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isPlayable(position);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Resets a track's saved position: the player seeks to 0 when it plays this
                    // list, and the cache stores 0 under the track's key. The rows are redrawn
                    // only when something was written.
                    if ((audioService != null) && (this.playlist != null)) {
                        boolean isPlaying = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isPlayable(position);
                        boolean dirty;
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.putInt(this.playlist.getKey(position), 0);
                            }
                            dirty = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.putInt(this.playlist.getKey(position), 0);
                            dirty = true;
                        } else {
                            dirty = false;
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when the cache service is not connected.
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", item2.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Before Android 6.0 the write-settings right is granted at install, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only a telephony manager reporting PHONE_TYPE_NONE counts as no phone. A missing manager is
     * treated as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The same listener receives both buttons and tells them apart by the button id. Back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then opens the system write-settings screen for this package with
     * request code 50. Declining the dialog clears the request; confirming leaves it pending for
     * onActivityResult.
     */
    private void requestWriteSettings(int type, final int position) {
        pendingType = type;
        pendingIndex = position;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.mivorio.dev540217.app741831");
                            intent.setData(uri);
                            Audio260917.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            // Cancel listener - just reset the pending request
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the stored request continues only if the right is
        // now granted. Without it the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound: checks the storage write permission and asks for it if
     * needed, using the sound type as the request code. If the permission is already granted, it
     * calls setRingtone with the matching RingtoneManager type and clears the pending request.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingType as request code, so
                                    // onRequestPermissionsResult sees the same type 1, 2 or 3.
                                    ActivityCompat.requestPermissions(Audio260917.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    // Cancel listener - just reset the pending request
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            switch (type) {
                case RINGTONE_TYPE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_TYPE:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_TYPE:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present. For example, title
     * "Song", artist "A" and year "1999" give "Song (A, 1999)". With no title, the URL is used
     * alone. Non-empty text goes through the listening-to format.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlaying = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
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
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                // Items marked to show their URI get it appended after a space, giving for example
                // "Song (A) " followed by the URI.
                if (item.showUri()) {
                    if (nowPlaying.length() > 0) nowPlaying += ' ';
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        // An empty result stays empty, so callers can detect it and use their own fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Pins the share action to the toolbar when enabled. The refresh action is kept only for
     * expandable lists, and a refresh animation requested earlier is replayed once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInOptions) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Inflates the controls into the stub, wires each button to onClick, sets up the list,
     * restores saved state, and chooses how to get the playlist. The list's source depends on
     * whether the playlist manager is already busy with this list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio260917_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // The inflated id is set to NO_ID, so the controls keep the ids from their own layout.
            // If inflation gives nothing, the stub is hidden.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running counts as showing track info, which makes the list load
            // ignore its cache age below.
            showingInfo = pendingTrack != null ? true : showingTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        startPending = false;
        // When the manager is idle, an expandable list is loaded with a 24-hour age limit (24 x 60
        // x 60 x 1000 = 86,400,000 ms). A plain list is built directly from the resource arrays,
        // and the rows are filled at once.
        if (!Audio260917_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio260917_track_types, R.array.Audio260917_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // If track info was being shown or fetched, load the playlist immediately
                long maxAge = !showingTrackInfo && !showingInfo ? 24L * 60L * 60L * 1000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(Audio260917.this);
                String folderName = "Audio260917";
                builder.key = folderName + "/playlist_741831_540217_260917";
                Playlist.Builder resourceBuilder = builder.withResources(Audio260917.this, R.array.Audio260917_track_files, R.array.Audio260917_track_titles, R.array.Audio260917_track_descriptions, R.array.Audio260917_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy the result arrives by broadcast. Only a fresh start has to
            // work out expandability again, because saved state already holds it.
            if (savedInstanceState == null) {
                // If there wasn't a saved instance state and a load or update is pending, assume this activity
                // is still expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio260917_track_types, R.array.Audio260917_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio260917_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(3);
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The current display rotation is stored in the rotation field.
        if (display != null) rotation = display.getRotation();

        // -1 selects the theme-derived colours for the controls.
        applyColors(-1);
    }

    private int rotation = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained for a configuration change; onPause clears
        // the mark.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Items that return true here are fully handled. The shuffle items return false after applying
     * the mode, so the superclass also sees them. Repeat items count as handled only when a list
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                result = true;
                // The list position is saved before the expand, because the rebuilt list scrolls
                // back to it in refreshList.
                savePreferences();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                result = false;
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                result = false;
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                result = false;
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio260917.this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.share:
                result = true;
                String text = "";
                // Share text comes from the player's current track when it has one, skipping a
                // title that is the no-track text. Otherwise it comes from the list's current
                // item, and failing both from the listening-to fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && (! title.equals(getString(R.string.no_track)))) text = getString(R.string.listening_to, title);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showUri()) {
                        if (text.length() > 0) text += ' ';
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = nowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                        ColorResolver.resolve(this, fallbackColor));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            default:
                break;
        }
        if (! result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Checks the radio items that match the modes stored in preferences each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                MenuItem modeItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(id);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the player once (bindRequested guards repeats before the connection arrives) and binds
     * the cache service. It then registers the three receivers through
     * AudioCacheService.registerAppReceiver. Each receiver is created only when its field is null,
     * and onStop clears all three.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((! serviceBound) && (! bindRequested)) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0.
            Intent serviceIntent = new Intent("com.mivorio.dev540217.app741831.audio.action.START", null, Audio260917.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app741831.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio260917.AudioServiceReceiver();
            if (audioServiceReceiver != null) AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
        }
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and play state each time the activity leaves the foreground.
        savePreferences();

        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart. It stops the blinking with the time visible, saves an expandable list unless
     * the manager is already saving or expanding, cancels the cache pass, unbinds both services
     * and unregisters the receivers. It then clears the cached views so the next start looks them
     * up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (playlistExpandable && ! Audio260917_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            // Unbinds even if only the bind was requested, matching the guard in onStart.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch so its callbacks do not open dialogs on a destroyed
        // activity.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * On returning to an expandable list, reads the manager's last status: an expanded list is
     * expanded again, and a saved one is reloaded with the same 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio260917_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * Creates the adapter on first use, with the cache attached, and afterwards only swaps its
     * list. It then scrolls to the position saved by savePreferences. A pending start plays track
     * 0 when the player is stopped, or paused on a different list.
     */
    private void refreshList() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260917);
                adapter.setCache(audioCacheService);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // The key "listIndex" and the activity-private preferences file must match those
                // written in savePreferences.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            if (startPending && playlist != null && audioService != null) {
                boolean playingListMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (! playingListMatches))) {
                    playTrack(0);
                }
                startPending = false;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the player is playing and
     * the list is this one, so a player busy with another list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each tick flips blinkOn and shows or hides the current-time label in turn. Callers that stop
     * it set the label visible themselves, because stopping can leave it hidden.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        }
    });

    /**
     * On connection, reads the service from the binder and refreshes the seek bar and buttons. If
     * the service holds a matching non-empty list, the activity takes that copy; if the service
     * has no list or an empty one, it gets this activity's list. A pending start plays track 0,
     * and the mode icons are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            isDebugEnabled();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) progressBlinker.start();
            }

            // The service may hold a more current copy of the same playlist
            if (playlist != null && audioService != null) {
                Playlist otherList = audioService.getPlaylist();
                if (otherList != null && otherList.size() != 0) {
                    if (playlist.matches(otherList)) {
                        // Taking the service's copy keeps the cursor and state the player already
                        // moved, instead of overwriting them with the activity's older copy.
                        playlist = otherList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(cacheEnabled());
                        cacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(otherList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(cacheEnabled());
                }
                cacheEnabled();
                if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }

            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection, queues the cache data file, gives the cache to the adapter, and starts a
     * fresh reconciliation pass. On disconnect, the fields are cleared so code paths that check
     * the cache service fall back to sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.queueFile("Audio260917_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio260917.this;
            cacheSyncTask.execute();
            cacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
            cacheStore = null;
            cacheEnabled();
        }
    };

    /**
     * Hands a newly loaded list to the player. A service list that differs from the old local list
     * and does not match the new one is left alone, and nothing is handed over. Otherwise the new
     * list takes the player's playback state, and its cursor is moved to the playing item when
     * that item is found.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The comparison uses the field playlist; both callers have already stored the new
                // list there, so it is the list being synced.
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The playing item is searched for in the new list, first as an item and then
                    // by URL. An index that is not found (-1) leaves the new list's cursor
                    // unchanged.
                    int index;
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        index = newPlaylist.indexOf(playingItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(playingItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The cache maps a URL to a local file path. True only when a path is stored and the file
     * exists. An empty or null URL gives false without asking the cache.
     */
    private boolean isCachedFileAvailable(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getString(url)).exists();
    }

    /**
     * SHUFFLE tints the indicator with the active colour and keeps its drawable; every other mode
     * resets the drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and to the player's list. The player's list is shuffled
     * only when it is not the same list as the local one, so one list is not shuffled twice. The
     * mode is committed to preferences synchronously, so currentShuffleMode returns it at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || (! servicePlaylist.isSameAs(playlist))) servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS ends with the active tint in SRC_IN mode,
     * because the second setColorFilter call replaces the first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the player and on the local list, redraws the icon and commits the name to
     * preferences. The preferences are what currentRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * Preferences are the primary source; the stored name defaults to SEQUENTIAL and goes through
     * Enum.valueOf, which throws on an unknown name. The list and player fallbacks run only when
     * no preferences object is returned.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same lookup for repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Asks the manager to read the JSON file, treating it as usable only within the given age in
     * milliseconds (0 in onCreate when track info was showing). The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiry) {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260917.PlaylistManager.action.LOAD", null, Audio260917.this, Audio260917_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260917_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, with -1 (nothing fully visible) saved as 0. The playback
     * state name and the current track index are stored only when a list exists. Mode 0 is
     * MODE_PRIVATE, the same file that refreshList reads.
     */
    private void savePreferences() {
        // Save the list position and play state in the preferences file
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll offset is taken from the live
     * view only while the info dialog is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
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
     * The check behind most control logic: true only when the player is bound and holds a list
     * matching this activity's list.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    boolean blinkOn;

    /**
     * Created with the activity on the main thread. Fetch callbacks post their dialog and toast
     * work through it, so that work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Row tap from the adapter; negative positions are ignored.
     */
    @Override
    public void onTrackPlay(int position) {
        if (position >= 0) {
            this.playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu using the group-id-as-action and item-id-as-position scheme that
     * onContextItemSelected decodes. The info item needs a non-null item, and the ringtone item
     * also needs telephony.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) menu.add(RINGTONE_TYPE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled) menu.add(NOTIFICATION_TYPE, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(ALARM_TYPE, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260917_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 means none, so the control bar keeps its colour. The body text colour goes to
     * applyColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int bodyText) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyColors(bodyText);
    }

    /**
     * The active colour comes from the argument, or from the toolbar theme's control colour when
     * it is -1. The inactive colour is derived from the active one through the theme, or equals it
     * when no theme is set. Buttons and times use the active colour, and the shuffle and repeat
     * indicators the inactive one.
     */
    private void applyColors(int color) {
        if (color == -1) {
            // No colour given: take it from the toolbar theme
            int theme = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeHelper.getControlColor(ThemeHelper.createThemedContext(this, theme));
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int theme = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) inactiveColor = ThemeHelper.getIndicatorColor(ThemeHelper.createThemedContext(this, theme), activeColor);

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) titleText.setTextColor(activeColor);
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) timeText.setTextColor(activeColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setTextColor(activeColor);
    }

    /**
     * The progress dialog is indeterminate, and cancelling it stops any running fetch. The info
     * dialog keeps its inflated view in trackInfoView so that onPrepareDialog and
     * onSaveInstanceState can reach its fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                // setting the message when the dialog is created
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancel listener - stop fetching the track info
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled and its dialog removed; with no task,
                        // cancelling just dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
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
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each field shows its heading, line and text when non-empty and hides
     * all three otherwise; the scroll is restored after layout by posting to the scroll view. For
     * the progress dialog, this starts the fetch for pendingTrack. Every fetch result is posted to
     * the handler, which removes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE);}
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE);}
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE);}
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE);}
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {descriptionText.setText(trackInfoDescription); descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.stream.isLive()) {
                    // Read the stream's metadata unless this stream failed last time
                    if (isNewBadHtml(item.uri)) {
                        pendingTrack = item;
                        ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(new MetadataFetchTask.ErrorListener() {
                            @Override
                            public void onError(String text, int error) {
                                lastBadHtml = item.uri;
                                showTrackInfo(item, TrackInfo2.empty());
                            }

                            @Override
                            public void onMetadata(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        public void onTaskFailed(int reason) {
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        Toast.makeText(Audio260917.this,
                                            getString(R.string.error_getting_track_info, item.title),
                                            Toast.LENGTH_LONG
                                        ).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = info != null && info.album != null ? info.album : "";
                                        trackInfoArtist = info != null && info.artist != null ? info.artist : "";
                                        trackInfoYear = info != null && info.year != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are read through a file descriptor from the list's folder, so folder
                    // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder uses the
                    // uri alone. Other items go to RemoteTrackInfoTask with their URI.
                    if (item.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(listener);
                        trackInfoTask = loader;
                        try {
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetName = item.uri;
                            String filePath = assetName;
                            if (assetFolder != null && !(assetFolder.equals(""))) {
                                filePath = assetFolder + "/" + assetName;
                            }
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        }
                        catch (IOException exception) {
                            // Opening the asset failed, so the fetch state is cleared and the same
                            // error toast as a failed task is shown.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        Toast.makeText(Audio260917.this,
                                            getString(R.string.error_getting_track_info, item.title),
                                            Toast.LENGTH_LONG
                                        ).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending track, for example after a restore that lost it, the progress
                // dialog is removed with a no-info toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            Toast.makeText(Audio260917.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * A null URI is never treated as new, so a live stream without a URI skips the fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && (! url.equals(lastBadHtml));
    }

    /**
     * Clears the fetch state at once, then builds the dialog text on the handler's thread. Empty
     * info gives the title alone. Otherwise the description is appended after two line separators,
     * and the stream's status, listener counts and bitrate fill the status section, one value per
     * line. Artist, album and year are cleared because streams have none.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String crlf = System.getProperty("line.separator");
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crlf +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
}
