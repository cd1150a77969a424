/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * binds to AudioService for playback and to AudioCacheService for cached downloads. Playback lives
 * in the service; the activity sends it play, pause, stop, next and previous intents and follows
 * its state through AudioServiceReceiver broadcasts, a once-a-second progressUpdater, and
 * blinkController while paused. Loading, expanding and saving the playlist go through
 * Audio260926_PlaylistManager, whose result comes back in PlaylistManagerReceiver and is passed
 * through the manager's static playlist slot. onStart sets up bindings and receivers and onStop
 * tears them down, so service and view fields may be null outside that span. Shuffle and repeat
 * choices are stored in a private preferences file and read again on each toggle.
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

public class Audio260926 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. onStart registers it for the five actions
     * tested below, and the list is redrawn after each state change so row icons follow the
     * player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The playlist check runs before the action is read, so state, position, title and
            // error broadcasts are all dropped while the service holds a playlist that does not
            // match the shown one.
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                // A state extra that is null or not an exact PlaybackState name is ignored.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.forName(state);
                if (playbackState == null) {
                    return;
                }
                // Each state resets the parts of the controls it affects; the shared redraw after
                // the switch runs for every state, including ones that reach the default case.
                switch (playbackState) {
                    // A new track is loading: show its title, show pause instead of play, end any
                    // blink left from a pause, and zero the seek bar and time label before the
                    // first position broadcast arrives.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // updatePlaybackUi sets the seek bar range and restarts progressUpdater. The
                    // blink is stopped and VISIBLE set explicitly because the last blink step may
                    // have left the time label INVISIBLE.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Showing play and starting the blink makes the time label flash until a later
                    // Preparing, Playing or Stopped state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title only when it shows something other than the no-track
                        // text; for example a finished track's title becomes empty, while the
                        // no-track text is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent; it is on the same scale
                    // as the seek bar's max, which updatePlaybackUi takes from getDuration.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
                // Empty or null text falls back to the no-track string. Non-empty text is blanked
                // when the service is stopped and the title already shows something other than
                // no-track, so a late now-playing update does not bring a title back after a stop.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                         statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged; any other message replaces it.
                String message = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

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

    /**
     * Brings the cache service's per-track records in line with the playlist and player on a
     * background thread. It walks the playlist until cancelled, clears the persistent flag on
     * records whose file is not both kept and present, starts queued downloads when auto-download
     * is on, and sets play states: the service's current track gets STREAMING, PLAYING or PAUSED,
     * and other records still marked PLAYING or STREAMING become STOPPED. It returns whether it
     * wrote anything so onPostExecute redraws only then. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio260926 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // Holds the persistent-cache setting: with it on, a persistent record keeps its
                // flag as long as its file exists; with it off, every persistent record in the
                // playlist loses the flag.
                boolean autoDelete = AudioCacheSettings.isPersistentCacheEnabled();
                boolean autoDownload = AudioCacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // With another playlist in the service, current is AudioItem.empty();
                    // isCurrent only counts together with isSamePlaylist below. For example with
                    // list A shown and list B in the service, no item of A is treated as current
                    // and each PLAYING or STREAMING record of A is set to STOPPED.
                    boolean isSamePlaylist = playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked on each step, so a cancel from onStop ends the walk
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // Clears the flag when the record is persistent and either the
                                // setting is off or isFileCached finds no file.
                                if (cacheItem.persistent && !(autoDelete && isFileCached(activity.cacheService, key))) {
                                    activity.cacheService.putBoolean(key, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED record starts downloading only for a downloadable,
                                // non-live item, with the same arguments the context menu uses for
                                // a download without autoplay.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive())
                                        activity.cacheService.downloadFile(item.uri, false, false);
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isCurrent) {
                                        activity.cacheService.putType(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state comes from the player; a current track
                            // that is neither playing nor paused keeps its stored state. Each
                            // write counts as a change even if the state was already the same.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putType(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.putType(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putType(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the persistent flags are checked; play
                    // states stay as they are because there is no player to compare with.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.persistent && !(autoDelete && isFileCached(activity.cacheService, key))) {
                                    activity.cacheService.putBoolean(key, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes its result as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled run or one that wrote nothing skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isAllowed(this, "material");
    }

    /**
     * True when the resource arrays mark the playlist as expandable; it makes onCreate and
     * onRestart go through the playlist manager and makes onStop save the playlist. Saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set while the instance is being retained for a configuration change; onPause clears it.
     */
    private boolean retainingInstance;
    /**
     * True while the info dialog is open. Saved in the bundle, and cleared by the dialog's OK
     * button and by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; set before DIALOG_GETTING_TRACK_INFO is shown, read by
     * onPrepareDialog, and cleared when the fetch ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the info dialog; onSaveInstanceState stores it and onPrepareDialog scrolls
     * back to it, so a rotation keeps the reading position.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the info dialog. showTrackInfo fills them, and onPrepareDialog shows each
     * non-empty one with its heading and divider and hides the empty ones.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    BackgroundTask trackInfoTask;
    /**
     * A uri for which the live-stream info fetch is skipped; isNewHtml compares against it.
     * Volatile makes a write from one thread visible to reads on another. Saved under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    private AudioCacheService cacheService;
    /**
     * onStart sets it from bindService's return value; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    /**
     * Created on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Builds the share text for an item. For example, title "Song", artist "Band" and year "1999"
     * give "Song (Band, 1999)"; adding album "Live" gives "Song (Band, Live, 1999)". With no
     * title, the uri stands alone. The uri is appended after a space only when the item has a
     * title and shows its uri. A null item gives an empty description, and non-empty text is
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum)
                            description += ", " + album;
                        if (hasYear)
                            description += ", " + year;
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear)
                            description += ", " + year;
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.showUri()) {
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            }
            else {
                // A title-less item ignores showUri: its uri becomes the whole text, and with no
                // uri either the result is empty.
                if (item.uri != null && item.uri.length() > 0)
                    description = item.uri;
            }
        }
        // An empty description returns an empty string rather than a formatted one, so callers can
        // substitute their own fallback text.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int themeColor) {
        // -1 means no colour: the control bar keeps its background, and applyThemeColor falls back
        // to the toolbar theme's control colour.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(themeColor);
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls. activeColor comes from the
     * swatch, or for -1 from the toolbar theme's control colour; if the theme has no toolbar_theme
     * attribute, activeColor keeps its previous value. Play, pause, prev, next, the title and both
     * time labels use activeColor; shuffle and repeat start in inactiveColor, and the indicator
     * update methods later retint them by mode.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
                activeColor = ThemeHelper.getControlColor(ThemeHelper.createThemedContext(this, toolbarThemeId));
        }
        else
            activeColor = swatchColor;

        // Default for a missing toolbar theme, which makes active and inactive indicators the same
        // colour.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int alternateColor = ThemeHelper.getIndicatorColor(ThemeHelper.createThemedContext(this, toolbarThemeId), activeColor);
            inactiveColor = alternateColor;
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260926_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Index passed to ColorResolver.resolve to build the share text when no track description is
     * available.
     */
    int colorIndex = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * For example "Audio" lowercased gives "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the label used in setSystemSound's error toasts. Any type other than the three
     * RingtoneManager types throws, so callers pass only types mapped from the PERMISSION_* codes.
     */
    private String typeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Request codes for the storage permission, one per sound type; requestSaveToStorage and
     * onRequestPermissionsResult map each back to its RingtoneManager type.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * The sound request that is waiting on a permission: its PERMISSION_* code and playlist index.
     * -1 means none; the paths that finish or abandon a request reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Continues a sound request once WRITE_EXTERNAL_STORAGE is held. If it is already granted,
     * setSystemSound runs at once. Otherwise, when the platform asks for a rationale, a confirm
     * dialog explains the request first; if not, the permission is requested directly, and
     * onRequestPermissionsResult finishes the request from the pending fields. For example, a
     * ringtone request for row 4 without the permission stores 1 and 4, and a later grant calls
     * setSystemSound(4, TYPE_RINGTONE).
     */
    private void requestSaveToStorage(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode rather than the argument because this
                                // runs later, from the dialog.
                                ActivityCompat.requestPermissions(Audio260926.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            // Cancel and any other button drop the pending request, so a later
                            // grant finds nothing to do.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The answer comes back in onRequestPermissionsResult with this code; the pending
                // fields stay set until then.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Unknown codes do nothing here apart from clearing the pending request.
            switch (requestCode) {
                case PERMISSION_RINGTONE:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Finishes a sound request for the three PERMISSION_* codes when the first result is a grant;
     * an empty results array or a denial does nothing. Other codes go to the base class. The
     * pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request code for the system write-settings screen; onActivityResult watches for it.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Used when the app may not change system settings. After the user agrees in a dialog, it
     * opens the platform's write-settings screen for this package; onActivityResult then checks
     * the permission again and, if it was granted, continues with requestSaveToStorage from the
     * pending fields. A sound request can therefore need two permission steps in a row.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app741831"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; the
        // cancel listener handles the back key and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used; the permission is read again with canWriteSettings.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Continues only while both pending fields are still set.
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestSaveToStorage(pendingRequestCode, pendingItemIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On connect it keeps the AudioService, refreshes the controls and reconciles playlists. A
     * service with no playlist gets this screen's playlist without autostart; a service holding a
     * matching playlist makes its instance the shown one, so both share one object; a service
     * holding another list is left alone. It then plays track 0 if pendingAutoPlay is set, and
     * redraws shuffle and repeat from preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
             audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
             serviceBound = true;
             updatePlaybackUi();
             // A service that was already paused before binding gets the blinking time label, as a
             // Paused broadcast would give.
             if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
             }
             if (playlist != null && audioService != null) {
                 Playlist servicePlaylist = audioService.getPlaylist();
                 // startIndex 0 with autostart off hands over the list without starting playback.
                 if (servicePlaylist == null || servicePlaylist.size() == 0) {
                     audioService.setPlaylist(playlist);
                     audioService.startIndex = 0;
                     audioService.setAutoStart(false);
                 }
                 else if (playlist.matches(servicePlaylist)) {
                     // Adopting the service's instance lets index changes made by the service show
                     // in the list without copying.
                     playlist = servicePlaylist;
                     audioService.startIndex = 0;
                     audioService.setAutoStart(false);
                     PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                     if (recyclerAdapter != null)
                        recyclerAdapter.setPlaylist(servicePlaylist);
                 }
                 // Set false in onCreate; cleared here after use so the first track starts once.
                 if (pendingAutoPlay) {
                     playTrack(0);
                     pendingAutoPlay = false;
                 }
            }
            updateShuffleIndicator(shuffleModeFromPrefs());
            updateRepeatIndicator(repeatModeFromPrefs());
        }

        // onStop checks bindingPending as well as this flag, so it still unbinds after a
        // disconnect.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * SEQUENTIAL and any other mode besides SHUFFLE show the shuffle icon in inactiveColor;
     * SHUFFLE keeps the current icon and tints it with activeColor. applyThemeColor must have set
     * the colours first.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the shown playlist and to the service's playlist, redraws the
     * indicator, stores the mode name under PLAYLIST_MODE, and shows the toast message if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list isSameAs the shown one, its second shuffle is skipped,
                // so a list shared by both is shuffled once.
                if (playlist == null || !servicePlaylist.isSameAs(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes before returning, so shuffleModeFromPrefs sees the new mode on the next
        // toggle.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF and any other mode besides the two below show the plain repeat icon in inactiveColor;
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both ending in
     * activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the shown playlist separately, since the service may
     * hold another playlist, then redraws the indicator, stores REPEAT_MODE, and shows the toast
     * if a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * On connect it keeps the cache service, queues this screen's cache data file, gives the
     * service to the list adapter for row states, and starts a CacheSyncTask. If the adapter does
     * not exist yet, refreshList passes cacheService when it creates one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
             cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
             cacheBound = true;
             cacheService.queueFile("Audio260926_cache.dat");
             PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
             if (adapter != null) {
                 adapter.setCache(cacheService);
             }
             // activity must be set before execute, since doInBackground reads through it.
             cacheSyncTask = new CacheSyncTask();
             cacheSyncTask.activity = Audio260926.this;
             cacheSyncTask.execute();
        }

        // Clearing cacheBound makes onStop skip unbindService for this connection.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheManager = null;
            cacheService = null;
        }
    };

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Used as the maximum age of the
     * saved playlist file when loading it.
     */
    private static int dayMillis = 24 * 60 * 60 * 1000;

    /**
     * Delivers an info fetch's result. It clears the task fields at once, then does the UI work
     * through handler, so it can be called from any thread: it closes the progress dialog, fills
     * the trackInfo fields and opens DIALOG_TRACK_INFO. A null or empty result gives only the item
     * title and no stream status; otherwise the result's description goes under the title after a
     * blank line, and the stream status lines are built. Artist, album and year are cleared each
     * time.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by reference with TrackInfo2.empty().
                    if (result == null || result == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineEnd = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0)
                            trackInfoTitle = item.title + lineEnd + lineEnd + result.getDescription();
                        else
                            trackInfoTitle = item.title;
                        // One line per value: online state, current and unique listeners, peak,
                        // maximum and bitrate. Any nonzero online value counts as online.
                        trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineEnd +
                                             getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineEnd +
                                             getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnd +
                                             getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnd +
                                             getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top rather than at a restored scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The playlist shown in the list. It is replaced when the manager delivers a loaded or
     * expanded list, or by the service's instance when the two match.
     */
    private Playlist playlist;
    private CacheStore cacheManager;

    /**
     * True when the service holds a playlist that matches the shown one, whatever its play state;
     * for example a paused service with this list gives true. Handlers use it to decide whether a
     * command goes to the service or only moves the shown list's index.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
               playlist != null &&
               playlist.matches(audioService.getPlaylist());
    }

    /**
     * True when the cache record for key names a file that exists. A null or empty key gives false
     * before the service is asked.
     */
    private boolean isFileCached(AudioCacheService cacheService, String key) {
        return cacheService != null &&
               key != null &&
               key.length() > 0 &&
               new File(cacheService.getString(key)).exists();
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is missing. valueOf does not return null
     * and throws for a name that is not a RepeatMode, so the fallback to the playlist or service
     * mode runs only if getSharedPreferences returned null.
     */
    private Playlist.RepeatMode repeatModeFromPrefs() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same as repeatModeFromPrefs for the PLAYLIST_MODE key, defaulting to SEQUENTIAL;
     * setShuffleMode writes the key.
     */
    private Playlist.ShuffleMode shuffleModeFromPrefs() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Starting tints, replaced by applyThemeColor at the end of onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Control bar background, taken from the swatch's primary colour.
     */
    private int toolbarColor;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. bindingPending
     * marks a bindService call not yet undone; onStart checks both before binding, and onStop
     * unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Requests that track 0 start once both the playlist and the service are ready; onCreate sets
     * it false, and onServiceConnected and refreshList consume it.
     */
    private boolean pendingAutoPlay;
    /**
     * Checked by onTrackContextMenu and onContextItemSelected before offering or running each
     * sound or share action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps share as a toolbar action; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareInMenu = true;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; state broadcasts
     * compare it with the no-track text, and it is saved across recreation.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Toast toast = null;
    private static boolean isFirstLaunch = true;
    /**
     * The visibility the next blink step applies; it flips on each step.
     */
    private boolean blinkVisible = false;

    /**
     * Shows pause while playing and play otherwise, but playing counts only when the service holds
     * this screen's playlist; for example, while another list plays, this screen shows play. Each
     * button is looked up again when its field is null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. It looks up the seek bar on
     * each call because onStop clears it. With no service, or another playlist in it, the bar is
     * disabled and nothing else changes. Otherwise it sets the bar's range from the duration,
     * shows the position (0:00 for -1) and total time, starts the per-second progressUpdater while
     * playing, and installs a listener that seeks when the user drags.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Fills the title only when titleView is null; playTrack and onStop null it so
                    // the title is reloaded after a track change or a restart.
                    if (titleView == null)
                        setTrackTitle(audioService.getTrackTitle());
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    // progressUpdater reposts itself only while the service plays, so the updates
                    // end by themselves after a pause or stop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress the code sets also fires this callback
                        // and is ignored. The time label follows the drag even when another
                        // playlist is in the service, but the seek is sent only for this playlist.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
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
            }
        }
    }

    /**
     * Reuses one Toast, so quick repeated toggles replace the text shown instead of queueing new
     * toasts; null or empty messages show nothing.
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

    private int lastRotation = -1;
    /**
     * Created with the activity on the main thread, so runnables posted from showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Toggles the current time label while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Alternates VISIBLE and INVISIBLE; INVISIBLE keeps the label's space, so the layout
            // does not shift. Code that stops the blink sets VISIBLE itself because the stop can
            // land on an invisible step.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Refreshes the seek bar and current time from the service and reposts itself one second later
     * while the service plays. A position of -1 goes to the bar unchanged while the label shows
     * 0:00. With no service or seek bar it ends without reposting.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService == null) {

            }
            else {
                if (seekBar == null) {

                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * statusText is set before the view lookup, so the text is kept even when the controls are not
     * inflated.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
             currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Cancels a running info fetch and drops the service reference; the service was unbound
     * earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Row tap from PlaylistAdapter; negative indexes are ignored.
     */
    @Override
    public void onTrackPlay(int index) {
        if (index >= 0) {
            playTrack(index);
            String name = eventName();
            String value = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row index, which onContextItemSelected reads back; for example share for row 5 is group
     * 4, id 5. An invalid index gives an empty menu, and a null item gets the generic header with
     * no info entry. The ringtone entry also needs a phone radio.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Hands a playlist item to SetRingtoneService to be set as the given system sound. It checks
     * in order that external storage is mounted, a playlist exists, the index gives an item, the
     * item is not a live stream, and for ringtones that the device has telephony; each failed
     * check shows its own long toast. The service gets the item, the playlist folder and the type.
     */
    private void setSystemSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.stream.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                    else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                           Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Gives false only when TelephonyManager exists and reports PHONE_TYPE_NONE; with no
     * TelephonyManager the device is treated as a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager phoneService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneService != null)
            hasPhoneService = phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneService;
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the result is true; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSetings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSetings = Settings.System.canWrite(this);
        return canWriteSetings;
    }

    /**
     * Starts a row in the service: it moves the shown playlist's index, installs the playlist in
     * the service and sends the play action with TRACK_INDEX. The adapter item is read only to
     * check that the row exists. If the service is not bound it binds now and the controls refresh
     * in onServiceConnected; otherwise they refresh at once. With a null service nothing is sent,
     * though the index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = recyclerAdapter != null ? (AudioItem)recyclerAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes the next updatePlaybackUi load the new track's title.
            titleView = null;
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * Inflates the control bar, wires its buttons to onClick, sets up the list, and restores saved
     * dialog and refresh state. It then gets the playlist in one of three ways: wait for a load or
     * expansion already running in the manager, start loading the saved playlist file, or build
     * the playlist straight from the resource arrays. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio260926_activity_title);
        // The stub and the inflated layout both use the music_controls id; NO_ID lets the inflated
        // view keep the id from its layout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlView = controlsStub.inflate();
            if (controlView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote; the keys must match those used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog counts as pending track info, which
            // changes the age limit passed to the playlist load below.
            trackInfoPending = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        // A load or expansion already running, for example across a rotation, is not restarted;
        // its broadcast will deliver the playlist. refreshPending keeps the refresh item in the
        // menu.
        if (Audio260926_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio260926_track_types, R.array.Audio260926_track_files);
                refreshPending = playlistExpandable;
            }
            if (Audio260926_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio260926_track_types, R.array.Audio260926_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // The age limit goes to the manager: one day (86,400,000 ms) normally, and 0 while
                // track info is being restored.
                long maxAge = !showingTrackInfo && !trackInfoPending ? dayMillis : 0;
                startPlaylistLoad(maxAge);
            }
            else {
                // Without saved tracks, the playlist is built from the resource arrays and shown
                // at once. The key matches the one in expandPlaylist.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.key = "Audio260926/playlist_741831_540217_260926";
                Playlist.Builder resourceExpander = expander.withResources(this,
                                       R.array.Audio260926_track_files, R.array.Audio260926_track_titles,
                                       R.array.Audio260926_track_descriptions, R.array.Audio260926_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = shuffleModeFromPrefs();
                resourceExpander.repeatMode = repeatModeFromPrefs();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Hardware volume keys change music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 takes the toolbar theme colours until a swatch arrives through onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Handles the control bar. Play gives the shown playlist to the service and starts its current
     * index; pause and stop only send actions. Prev and next go to the service only while it holds
     * this playlist; otherwise they move the shown list's selection without playing. Shuffle
     * toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF; both read
     * the current mode from preferences first.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play replaces whatever list the service had, even one from another screen.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String name = eventName();
                    String value = getActivityTitleForAnalytics();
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
                // With the service on another playlist, the buttons move only the local selection
                // and redraw the rows.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null)
                        recyclerAdapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null)
                        recyclerAdapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = shuffleModeFromPrefs();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = repeatModeFromPrefs();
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

    /**
     * Inflates the options menu, keeps share as an always-shown toolbar icon, and keeps the
     * refresh item only when refreshPending is set. A refresh started before the menu existed left
     * progressPending set, so the spinner starts now. Ends with the base class's three-argument
     * variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries for the stored shuffle and repeat modes each time the menu opens,
     * since the indicator buttons can change the modes in between.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                int itemId = shuffleModeFromPrefs() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = modeMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = repeatModeFromPrefs();
                int itemId = 0;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;


                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = modeMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position and re-expands the playlist from resources. Share takes the
     * service's current title when it has a track, else the shown playlist's current item, and
     * falls back to text built from colorIndex; for example title "Song" on an item that shows its
     * uri gives the listening_to text, a space and the uri. Repeat entries count as handled only
     * with a playlist; shuffle entries are applied but not marked handled, so the base class also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            handled = true;
            saveListState();
            expandPlaylist();
            String name = eventName();
            String value = getActivityTitleForAnalytics();
        }
        else if (id == R.id.share) {
            handled = true;
            String message = "";
            if (audioService == null || !audioService.hasTrack()) {
                if (playlist == null || playlist.getCurrentIndex() == -1)
                    message = "";
                else {
                    message = describeTrack(playlist.getCurrentItem());
                }
            }
            else {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, title);
                else
                    message = "";
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showUri()) {
                    if (message.length() > 0)
                        message += " ";
                    message += currentItem.uri;
                }
            }
            if (message.length() == 0)
                message = getString(R.string.listening_to, ColorResolver.resolve(this, colorIndex));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches context menu picks by group id, with the item id as the playlist index. Groups 11
     * and 12 download a downloadable non-live item, 11 also asking for autoplay; 13 cancels a
     * download; 19 deletes the cached file; 1 to 3 start the sound request chain; 6 starts the
     * info fetch; 16 and 17 pause and stop the service for this playlist; 18 rewinds to 0; 14 and
     * 15 play the row; 4 shares. Without a bound cache service, downloads and deletes go out as
     * intents that start it. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        // Item id -1 means no row, so the pick goes to the base class.
        if (index != -1) {
            handled = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            if (cacheService != null)
                                cacheService.downloadFile(audioItem.uri, false, true);
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            String name = eventName();
                            String value = getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            if (cacheService != null)
                                cacheService.downloadFile(audioItem.uri, false, false);
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist == null || cacheService == null) {
                    }
                    else {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 1:
                    if (ringtoneAllowed) {
                        // The write-settings permission is checked first; requestSaveToStorage
                        // then asks for storage access if needed.
                        if (canWriteSettings())
                            requestSaveToStorage(PERMISSION_RINGTONE, index);
                        else {
                            requestWriteSettings(PERMISSION_RINGTONE, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestSaveToStorage(PERMISSION_NOTIFICATION, index);
                        else {
                            requestWriteSettings(PERMISSION_NOTIFICATION, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestSaveToStorage(PERMISSION_ALARM, index);
                        else {
                            requestWriteSettings(PERMISSION_ALARM, index);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.stream.isLive();
                            trackInfoItem = audioItem;
                            // Showing the progress dialog starts the fetch: onPrepareDialog reads
                            // trackInfoItem and launches the task.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 16:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // playable; the row index itself is not sent.
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        // For this playlist the player also seeks to 0; for another list only the
                        // value under the row's cache key is reset to 0, which needs the cache
                        // service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.putInt(playlist.getKey(index), 0);
                            updateList = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getKey(index), 0);
                                updateList = true;
                            }
                        }
                        if (updateList) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null)
                                recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 14: {
                    playTrack(index);
                    String name = eventName();
                    String value = getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrack(index);
                    String name = eventName();
                    String value = getActivityTitleForAnalytics();
                    break;
                }

                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = describeTrack(audioItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, ColorResolver.resolve(this, colorIndex));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Reads the player type, binds the playback and cache services unless already bound, and
     * registers the service, ringtone and playlist receivers through
     * AudioCacheService.registerAppReceiver. Each step is guarded by its own field, so a repeated
     * start does not bind or register twice; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev540217.app741831.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {

            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev540217.app741831.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, serviceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, playlistFilter);
            }
        }
        // Before the service connects this only disables the seek bar; onServiceConnected
        // refreshes the controls again.
        updatePlaybackUi();
    }

    /**
     * Stops the blink and shows the time label, saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the cache sync, unbinds both services, unregisters the
     * three receivers, and drops view references so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (playlistExpandable && !Audio260926_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindingPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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

    /**
     * Saves the scroll position and playlist index each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Coming back from the stopped state with an expandable playlist, it resumes ads and reloads
     * by the manager's stored status: EXPANDED re-expands from resources, SAVED loads the file
     * with a one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio260926_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = dayMillis;
                startPlaylistLoad(maxAge);
            }
        }
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the info dialog state and refresh flags under the keys onCreate reads. The dialog's
     * scroll offset is read from the live view and saved only while the dialog is showing;
     * otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds each dialog once per id; onPrepareDialog fills the contents every time one is shown.
     * The info dialog keeps its view in trackInfoView, and both OK and cancel clear
     * showingTrackInfo. Cancelling the progress dialog cancels the running fetch and removes the
     * dialog so it is built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).
                        setCancelable(true).
                        setView(trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null)).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, the cancel just closes the progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * For the info dialog it fills each section from the trackInfo fields, hides the heading,
     * divider and text of empty sections, and restores the scroll offset. For the progress dialog
     * it starts the fetch for trackInfoItem: a live stream uses the stream status task unless its
     * uri equals lastBadHtml, an asset is opened from the playlist folder for MetadataLoader, and
     * any other item uses RemoteTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView infoTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (infoTitle != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        infoTitle.setText(trackInfoTitle);
                    else
                        infoTitle.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.stream.isLive()) {
                    String uri = item.uri;
                    // For the lastBadHtml uri the fetch is skipped and the dialog shows only the
                    // title.
                    if (isNewHtml(uri)) {
                        this.trackInfoItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio260926MetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    this.trackInfoItem = item;
                    if (item.isAsset()) {
                        MetadataLoader task = new MetadataLoader(new Audio260926TrackInfoCallback(this, item));
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder/uri when the playlist has a folder; for
                            // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{assetDescriptor});
                        }
                        catch (IOException ioException) {
                            ioException.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Audio260926ShowTrackInfoRunnable(this, item));
                        }
                    }
                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio260926TrackInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item there is nothing to fetch, so removing the progress dialog is
                // posted rather than done inside its own prepare call.
                if (handler != null)
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }}
                    );
            }
        }
    }

    /**
     * The menu's refresh item; null when onCreateOptionsMenu removed it or has not run yet.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner is asked for before refreshItem exists; onCreateOptionsMenu starts it
     * then.
     */
    private boolean progressPending;
    /**
     * Whether the menu keeps its refresh item; saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Replaces the refresh icon with a progress view, or records the request in progressPending
     * while the menu is not built.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Clears the pending flag too, so a menu built later does not start a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        progressPending = false;
    }

    /**
     * Asks the playlist manager to read the saved playlist file with an age limit in milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads to
     * expansion.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.action.LOAD", null, this, Audio260926_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260926_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and the playlist's
     * playback state and current index in the activity's own preferences; refreshList scrolls back
     * to listIndex.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playbackState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this activity as its
     * three listeners; later calls swap in the new playlist. It then scrolls to the saved row and,
     * if auto-play was requested, starts track 0 when the service is stopped, or is paused on
     * another playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_audio260926);
                adapter.setCache(cacheService);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(position);
            }
            if (pendingAutoPlay && playlist != null && audioService!= null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // A service paused on this same playlist is left paused instead of restarting from
                // track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The playlist goes to the manager through its static slot, not the intent, so setPlaylist
     * must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.action.SAVE", null, this, Audio260926_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260926_playlist.json");
        Audio260926_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. A builder with the
     * same key, source and modes as in onCreate goes into the static slot, the array ids travel in
     * the intent along with a request to save after expanding, and the result comes back as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260926_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.key = "Audio260926/playlist_741831_540217_260926";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = shuffleModeFromPrefs();
        expander.repeatMode = repeatModeFromPrefs();
        expander.ownerClassName = getClass().getName();
        Audio260926_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260926_track_files);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260926_track_titles);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260926_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260926_track_types);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260926_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding an unrelated list keeps it; nothing is handed over.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // The item the service reports as current is looked up in newPlaylist, first as
                    // an item and then by uri, so a rebuilt list with new item objects can still
                    // find it.
                    int index;
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        index = -1;
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // When the service already holds the shown playlist, only this copy of the
                // playback state is applied before the handover.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // With no playlist in the service, the new list is installed without index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the shown one
     * with the stored shuffle and repeat modes, is synced into the service and shown; a load also
     * writes the list back and refreshes the controls. NOT_LOADED falls back to expansion, and an
     * ERROR_EXPANDING status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: true when the service
                // exists and holds no list or a matching one. For example, a service playing
                // another screen's list gives false, so that list is not replaced.
                boolean playAfterLoad = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)) {
                    playAfterLoad = false;
                }
                Playlist.RepeatMode repeatMode = repeatModeFromPrefs();
                Playlist.ShuffleMode shuffleMode = shuffleModeFromPrefs();
                Playlist receivedPlaylist = Audio260926_PlaylistManager.getPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(shuffleModeFromPrefs());
                    updateRepeatIndicator(repeatModeFromPrefs());
                    // Writes the list back through the manager with the modes just applied.
                    savePlaylist();
                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playAfterLoad = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)) {
                    playAfterLoad = false;
                }
                Playlist.RepeatMode repeatMode = repeatModeFromPrefs();
                Playlist.ShuffleMode shuffleMode = shuffleModeFromPrefs();
                Playlist receivedPlaylist = Audio260926_PlaylistManager.getPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(shuffleModeFromPrefs());
                    updateRepeatIndicator(repeatModeFromPrefs());
                    if (playAfterLoad) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner started by expandPlaylist stops whether or not a playlist arrived.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev540217.app741831.Audio260926.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // A status string that is not a PlaylistStatus name is ignored.
                    PlaylistStatus status = PlaylistStatus.forName(statusValue);
                    // A status string that is not a PlaylistStatus name leaves the spinner
                    // running.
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
}
