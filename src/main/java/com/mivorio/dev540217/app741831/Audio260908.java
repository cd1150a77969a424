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

public class Audio260908  extends MivorioActivity  implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener  {

    /**
     * Adapter callback for a tapped row. A negative position is ignored; any other position goes
     * to playTrackAt, which moves the playlist cursor and asks the service to play that index.
     */
    @Override
    public final void onTrackPlay(int position) {
      if (position >= 0)
      {
        playTrackAt(position);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
      }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the track index as its item id, and
     * onContextItemSelected reads it back with getItemId; the group id picks the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share). Nothing is added when there is no playlist or
     * the index is out of range.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu contextMenu, int trackIndex)
    {
      if (this.playlist != null)
      {
        boolean acceptable = this.playlist.isValidIndex(trackIndex);
        if (acceptable) {
          AudioItem item = this.playlist.getItem(trackIndex);
          // The track-info entry needs a real item, so it is only added when one exists; otherwise
          // the header falls back to the generic menu title.
          if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
          } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
          }
          // With the constructor's flag values, the ringtone, notification and alarm entries are
          // off and only share is on.
          if (this.ringtoneAllowed) {
            // Ringtone needs a phone radio; hasPhoneRadio also answers true when no
            // TelephonyManager is available.
            if (hasPhoneRadio()) {
              contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
          }
          if (this.notificationSoundAllowed) {
            contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
          }
          if (this.alarmSoundAllowed) {
            contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
          }
          if (this.shareAllowed) {
            contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
          }
        }
      }
    }

    protected final String getActivityTitleForAnalytics()
    {
      // Title comes from the same string resource used for the toolbar in onCreate.
      return getString(R.string.Audio260908_activity_title);
    }

    protected final String getActivityTypeForAnalytics()
    {
      return "Audio";
    }

    protected final boolean getHandleCustomWindowColor()
    {
      return false;
    }

    public final String[] getParentClassNamesArray()
    {
      // Parent activity class names come from a string-array resource, not from code.
      return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected final boolean isDetailActivity()
    {
      return false;
    }

    protected final boolean isParentReachable()
    {
      // Delegates to the class-wide ParentChecker with the "material" key.
      return parentChecker.isAllowed(this, "material");
    }

    protected final boolean isToolbarEnabled()
    {
      return true;
    }

    /**
     * Request code 50 is the system write-settings screen started from
     * setWriteSettingsWithPermission. If the permission is now granted and a sound request is
     * still pending, the flow continues with the storage permission step; if it is still missing,
     * the pending request is dropped. The base class is called in every case.
     */
    protected final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      if (requestCode == 50) {
        boolean writeSettingsAllowed = canWriteSettings();
        if (writeSettingsAllowed) {
          // Both values are -1 when nothing is pending, for example after the confirm dialog was
          // cancelled.
          if ((this.pendingType != -1) && (this.pendingIndex != -1))
          {
            setSoundWithPermission(this.pendingType, this.pendingIndex);
          }
        }
        else {
          this.pendingType = -1;
          this.pendingIndex = -1;
        }
      }
      super.onActivityResult(requestCode, resultCode, data);
    }

    public final void onBackPressed()
    {
      super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons. Play, pause and stop do nothing while the service is
     * unbound; previous and next fall back to moving the screen's own playlist cursor when the
     * service is playing a different playlist.
     */
    public final void onClick(View view)
    {
      if (view != null)
        switch (view.getId()) {
          default:
            break;
          case R.id.play:
            if (this.audioService != null)
            {
              // The service gets this screen's playlist before the play intent, so the TRACK_INDEX
              // extra refers to this list; with no playlist the index sent is 0.
              this.audioService.setPlaylist(this.playlist);
              this.audioService.startIndex = 0;
              Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
              intent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
              intent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
              startService(intent);
              String eventName = getEventName();
              String activityTitle = getActivityTitleForAnalytics();
            }
            break;
          case R.id.pause:
            if (this.audioService != null)
            {
              Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
              startService(intent);
            }
            break;
          case R.id.stop:
            if (this.audioService != null)
            {
              Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
              startService(intent);
            }
            break;
          case R.id.prev:
            // isPlaylistPlaying is true only when audioService is non-null, so the service calls
            // in this branch have a bound service.
            if (isPlaylistPlaying())
            {
              Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
              startService(intent);
            }
            else if (this.playlist != null) {
              // Without a matching service playlist, only the screen cursor moves and the rows are
              // redrawn to show the new current track.
              this.playlist.previous();
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
          case R.id.next:
            if (isPlaylistPlaying())
            {
              Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
              startService(intent);
            }
            else if (this.playlist != null) {
              this.playlist.advance(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
          case R.id.indicator_shuffle:
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
              setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
              setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
          case R.id.indicator_repeat:
            // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF; for example ONE_TRACK
            // becomes ALL_TRACKS with the repeating_all_songs toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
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
            default:
              break;
            }
            break;
        }
    }

    /**
     * Item id -1 means the item carries no track index and goes to the base class. Otherwise the
     * group id picks the action: 1 to 3 set a system sound, 4 shares, 6 shows info, 14 and 15
     * play, 16 pauses, 17 stops, 18 resets the saved position, 11 and 12 download with or without
     * autoplay, 13 cancels a download and 19 deletes the cached file. Any handled group returns
     * true even when its guards let nothing happen.
     */
    public final boolean onContextItemSelected(MenuItem menuItem)
    {
      int menuIndex = menuItem.getItemId();
      boolean result;
      if (menuIndex != -1)
      {
        switch (menuItem.getGroupId())
        {
        default:
          return super.onContextItemSelected(menuItem);
        case 1:
          // On API 23 and later the app must be allowed to write system settings first;
          // setSoundWithPermission then handles the storage permission.
          if (this.ringtoneAllowed)
            if (canWriteSettings())
              setSoundWithPermission(1, menuIndex);
            else
              setWriteSettingsWithPermission(1, menuIndex);
          break;
        case 2:
          if (this.notificationSoundAllowed)
            if (canWriteSettings())
              setSoundWithPermission(2, menuIndex);
            else
              setWriteSettingsWithPermission(2, menuIndex);
          break;
        case 3:
          if (this.alarmSoundAllowed)
            if (canWriteSettings())
              setSoundWithPermission(3, menuIndex);
            else
              setWriteSettingsWithPermission(3, menuIndex);
          break;
        case 4:
          if (this.shareAllowed)
          {
            Intent shareIntent = null;
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(menuIndex);
              if (audioItem != null)
              {
                // trackLabel returns "" when the item has neither title nor uri, and only then is
                // the generic listening_to text built from ColorResolver.resolve with
                // selectedPosition.
                String shareText = trackLabel(audioItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, ColorResolver.resolve(this, this.selectedPosition));
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
            // The share chooser is started only when an item was found; the error paths have
            // already shown a toast.
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        case 6:
          if (this.playlist != null)
          {
            AudioItem trackItem = this.playlist.getItem(menuIndex);
            if (trackItem != null)
            {
              trackItem.stream.isLive();
              // The item is stored for onPrepareDialog, which starts the info task when the
              // progress dialog with id 3 is shown.
              this.trackInfoItem = trackItem;
              showDialog(3);
            }
          }
          break;
        case 14:
          playTrackAt(menuIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrackAt(menuIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16:
          if (this.audioService != null) {
            Playlist screenPlaylist = this.playlist;
            if (screenPlaylist != null) {
              Playlist audioPlaylist = this.audioService.getPlaylist();
              // Pause is sent only when the service plays this same playlist and the chosen index
              // is playable; auto-start is turned off first so the service does not resume on its
              // own.
              if (screenPlaylist.matches(audioPlaylist))
              {
                boolean playable = screenPlaylist.isPlayable(menuIndex);
                if (playable)
                {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoStart(false);
                  Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  startService(pauseIntent);
                }
              }
            }
          }
          break;
        case 17:
          if (this.audioService != null) {
            Playlist audioPlaylist = this.playlist;
            if (audioPlaylist != null) {
              Playlist servicePlaylist = this.audioService.getPlaylist();
              // Same guards as pause; the stop intent goes to the service class the bound instance
              // belongs to.
              if (audioPlaylist.matches(servicePlaylist))
              {
                boolean playable = audioPlaylist.isPlayable(menuIndex);
                if (playable)
                {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoStart(false);

                  Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  startService(stopIntent);
                }
              }
            }
          }
          break;
        case 18:
          if (this.audioService != null && this.playlist != null) {
            boolean changed;
            Playlist audioPlaylist = this.playlist;
            // Group 18 resets a track's saved position to 0 under its playlist key. When the
            // service is playing this playlist, it also seeks to 0; without a cache service and a
            // matching playlist nothing changes and the list is not redrawn.
            if (audioPlaylist.matches(this.audioService.getPlaylist()) && audioPlaylist.isPlayable(menuIndex)) {
              this.audioService.startIndex = 0;
              this.audioService.setAutoStart(false);
              this.audioService.seekTo(0);
              if (this.audioCacheService != null) {
                this.audioCacheService.putInt(audioPlaylist.getKey(menuIndex), 0);
              }
              changed = true;
            } else if (this.audioCacheService != null) {
              this.audioCacheService.putInt(audioPlaylist.getKey(menuIndex), 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        case 11:
          if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(menuIndex);
            // Only downloadable, non-live items are fetched. With the cache service bound the call
            // is direct; otherwise the cache service is started with a DOWNLOAD intent carrying
            // the uri and autoplay true.
            if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.stream.isLive())) {
              if (this.audioCacheService != null)
                this.audioCacheService.downloadFile(trackItem.uri, false, true);
              else {
                Intent cacheIntent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", trackItem.uri);
                cacheIntent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", true);
                startService(cacheIntent);
              }
              String eventName = getEventName();
              String activityTitle = getActivityTitleForAnalytics();
            }
          }
          break;
        case 12:
          if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(menuIndex);
            if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.stream.isLive()))
            {
              // Same as the previous group but with autoplay false in both the direct call and the
              // fallback intent.
              if (this.audioCacheService != null)
                this.audioCacheService.downloadFile(trackItem.uri, false, false);
              else {
                Intent cacheIntent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", trackItem.uri);
                cacheIntent.putExtra("com.mivorio.dev540217.app741831.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;
        case 13:
          // Cancelling needs a bound cache service; unlike download and delete, there is no intent
          // fallback.
          if (this.playlist != null && this.audioCacheService != null) {
            AudioItem trackItem = this.playlist.getItem(menuIndex);
            if (trackItem != null)
              this.audioCacheService.cancelDownload(trackItem.uri);
          }
          break;
        case 19:
          if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(menuIndex);
            if (trackItem != null) {
              // Deletes the cached copy directly when bound, or through a DELETE intent to the
              // cache service otherwise.
              if (this.audioCacheService != null)
                this.audioCacheService.deleteCachedFile(trackItem.uri);
              else {
                Intent cacheIntent = new Intent("com.mivorio.dev540217.app741831.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev540217.app741831.extra.FROM_URI", trackItem.uri);
                startService(cacheIntent);
              }
            }
          }
          break;
        }
        result = true;
      }
      else
      {
        result = super.onContextItemSelected(menuItem);
      }
      return result;
    }

    /**
     * Order matters: the base class sets the content view, then the control stub is inflated so
     * its buttons can be found, the RecyclerView and layout manager are set up, saved state is
     * read, and only then is the playlist loaded or built.
     */
    public final void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio260908_activity_title);
      ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (musicControlsStub != null)
      {
        musicControlsStub.setLayoutResource(R.layout.music_controls);
        // The inflated layout keeps the id of its own root.
        musicControlsStub.setInflatedId(View.NO_ID);
        // If inflation gives no view, the stub is hidden so it takes no space.
        View musicControls = musicControlsStub.inflate();
        if (musicControls == null)
          musicControlsStub.setVisibility(View.GONE);
      }
      if (this.playButton == null)
      {
        this.playButton = (ImageButton)findViewById(R.id.play);
      }
      if (this.playButton != null)
      {
        this.playButton.setOnClickListener(this);
      }
      if (this.pauseButton == null)
      {
        this.pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (this.pauseButton != null)
      {
        this.pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null)
      {
        prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null)
      {
        nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
        shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
        repeatButton.setOnClickListener(this);
      }
      // The recycler is used without null checks from here on, so the audio_main layout must
      // contain R.id.recycler.
      this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);

      boolean restoringTrackInfo;
      // restoringTrackInfo is true when track info is showing or a fetch was in progress
      // (trackInfoItem restored); either case sets the load's maximum age to 0 below.
      if (savedInstanceState != null)
      {
        boolean showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        this.showingTrackInfo = showingInfo;
        this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
        this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        // A non-null restored item means a fetch was running when the activity was destroyed,
        // which counts as restoring even if the dialog was not showing.
        restoringTrackInfo = this.trackInfoItem != null ? true : showingInfo;
        this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        // A restored status line is put back on the title view at once, before the service
        // reconnects.
        this.statusText = savedInstanceState.getString("StatusText");
        if (this.statusText != null)
        {
          setTrackTitle(this.statusText);
        }
        this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
        restoringTrackInfo = false;
      }
      this.pendingRefresh = false;
      // If the playlist manager is already loading or expanding, no new load is started; its
      // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies the playlist later.
      boolean managerBusy = Audio260908_PlaylistManager.isLoadingOrExpanding(this);
      if (!managerBusy)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio260908_track_types, R.array.Audio260908_track_files);
        if (this.playlistExpandable)
        {
          this.needRefreshAction = true;
          long maxAgeMillis = 0L;
          if ((!this.showingTrackInfo) && (!restoringTrackInfo))
          {
            // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed to the manager as the
            // MAX_AGE_MILLISECS extra.
            maxAgeMillis = 86400000L;
          }
          loadPlaylist(maxAgeMillis);
        }
        else
        {
          Playlist.Builder builder = new Playlist.Builder(this);
          // This key is the same string expandPlaylist builds,
          // "Audio260908/playlist_741831_540217_260908", so both paths produce playlists with one
          // key.
          builder.key = "Audio260908/playlist_741831_540217_260908";
          builder.withResources(this, R.array.Audio260908_track_files, R.array.Audio260908_track_titles, R.array.Audio260908_track_descriptions, R.array.Audio260908_track_types);
          // Modes come from the shared preferences file, so a new playlist starts with the user's
          // last shuffle and repeat choice.
          builder.source = Playlist.PlaylistSource.AUTOMATIC;
          builder.shuffleMode = getPlaylistMode();
          builder.repeatMode = getRepeatMode();
          builder.ownerClassName = getClass().getName();
          this.playlist = builder.build();
          refreshList();
        }
      }
      else
      {
        if (savedInstanceState == null)
        {
          // With no saved state, the expandable flags are recomputed here because no bundle
          // supplied them; managerBusy is reused to hold that result.
          managerBusy = Playlist.isExpandable(this, R.array.Audio260908_track_types, R.array.Audio260908_track_files);
          this.playlistExpandable = managerBusy;
          this.needRefreshAction = managerBusy;
        }
        // An expansion already in progress shows the refresh spinner, or defers it until the
        // options menu exists.
        boolean expandRunning = Audio260908_PlaylistManager.isExpanding(this);
        if (expandRunning)
        {
          startRefreshAnimation();
        }
      }
      // The volume keys adjust media volume on this screen.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.show(this, adLayout);
      // The current rotation is recorded; it stays -1 from the constructor if no display is
      // returned.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
        this.displayRotationValue = display.getRotation();
      }
      // -1 tells applyToolbarTheme to take colors from the toolbar theme.
      applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track-info dialog; its view is kept in trackInfoView so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll position. Dialog 3 is the indeterminate
     * progress dialog shown while info is fetched.
     */
    protected final Dialog onCreateDialog(int id)
    {
      Dialog created;
      switch (id)
      {
      default:
        created = super.onCreateDialog(id);
        break;
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        created = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Clearing the flag on OK and on cancel keeps onSaveInstanceState from restoring a
            // dialog the user has closed.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        created = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling aborts the running task and forgets the item, so a rotation does not
            // restart the fetch; removeDialog makes the next showDialog(3) build a new dialog.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      return created;
    }

    /**
     * The share item is pinned to the action bar with its icon when shareMenuShown is set, and
     * removed otherwise. The refresh item is kept only for expandable playlists, and if a spinner
     * was requested before the menu existed, it is started now that refreshMenuItem is set.
     */
    public final boolean onCreateOptionsMenu(Menu menu)
    {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareMenuShown)
      {
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          if (shareItem != null)
          {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            int drawableResId = R.drawable.ic_share_black_24dp;
            shareItem.setIcon(drawableResId);
          }
        }
      }
      else
      {
        menu.removeItem(R.id.share);
      }
      if (this.needRefreshAction)
      {
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.startProgressWhenReady)
          startRefreshAnimation();
      }
      else
      {
        this.refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A running info task is cancelled and references are dropped so no callback shows a dialog on
     * a destroyed activity.
     */
    protected final void onDestroy()
    {
      super.onDestroy();
      if (this.infoTask != null)
      {
        this.infoTask.cancel(true);
        this.infoTask = null;
      }
      this.trackInfoItem = null;
      this.audioService = null;
    }

    /**
     * Handled items set result true; anything left false, including the two shuffle items, also
     * goes to the base class.
     */
    public final boolean onOptionsItemSelected(MenuItem item)
    {
      boolean result = false;
      switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.refresh:
        // The list position and playback state are written before a new expansion replaces the
        // playlist.
        savePlaybackState();
        expandPlaylist();
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        result = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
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
      case R.id.share:
        {
          String nowPlaying = "";
          // The share text prefers what the service is playing; a title equal to the no_track
          // string is treated as no title, and the item's uri is appended when showUri allows it.
          if (this.audioService != null && this.audioService.hasTrack())
          {
            String serviceTitle = this.audioService.getTrackTitle();
            if ((serviceTitle != null) && (serviceTitle.length() > 0) && (!serviceTitle.equals(getString(R.string.no_track))))
              nowPlaying = getString(R.string.listening_to, serviceTitle);
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.showUri()) {
              if (nowPlaying.length() > 0)
                nowPlaying = nowPlaying + " ";
              nowPlaying = nowPlaying + currentItem.uri;
            }
          }
          else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
            nowPlaying = trackLabel(this.playlist.getCurrentItem());
          }
          // Example: service title "Song" with no shown uri gives listening_to("Song"); no title
          // and no playlist position gives the generic ColorResolver-based text.
          String shareText = nowPlaying.length() == 0
                  ? getString(R.string.listening_to, ColorResolver.resolve(this, this.selectedPosition))
                  : nowPlaying;
          Intent shareIntent = new Intent("android.intent.action.SEND");
          shareIntent.setType("text/plain");
          shareIntent.putExtra("android.intent.extra.TEXT", shareText);
          startActivity(shareIntent);
          result = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(stopIntent);
        }
        result = true;
        break;
      default:
        break;
      }
      if (!result)
      {
        boolean itemSelected = super.onOptionsItemSelected(item);
        result = itemSelected;
      }
      return result;
    }

    /**
     * Saves the visible list position and playback state each time the activity leaves the
     * foreground, and resets the configuration-retain flag.
     */
    protected final void onPause()
    {
      super.onPause();

      savePlaybackState();
      this.retainingConfig = false;
    }

    /**
     * For dialog 2, fills each section of the info view from the trackInfo fields. For dialog 3,
     * starts the background task that fetches the info for trackInfoItem, choosing by item kind:
     * live stream, bundled asset or remote file.
     */
    protected final void onPrepareDialog(int id, Dialog dialog)
    {
      super.onPrepareDialog(id, dialog);
      if (id == 2)
      {
        if ((this.showingTrackInfo) && (this.trackInfoView != null))
        {
          TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
          if (titleText != null)
          {
            // An empty or missing title shows the track_has_no_title string rather than a blank
            // line.
            if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            {
              titleText.setText(this.trackInfoTitle);
            }
            else
            {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
          if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
          {
            // A heading, its line and its text are shown only for non-empty text; otherwise all
            // three are gone.
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(this.trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
          View albumLine = this.trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
          if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
              albumText.setText(this.trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
          View yearLine = this.trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
          if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
              yearText.setText(this.trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
          if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
          {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
              shoutcastText.setText(this.trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
          if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
              descriptionText.setText(this.trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // The scroll is posted so it runs after the view is laid out; trackInfoScrollY is
                // restored from saved state or reset to 0 by showTrackInfo.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null)
              descriptionText.setVisibility(View.GONE);
          }
        }
      }
      else if (id == 3)
      {
        final AudioItem pendingItem = this.trackInfoItem;
        if (pendingItem != null)
        {
          // For a live stream, isNewBadHtml is true when the uri differs from lastBadHtml; only
          // then is a ShoutcastInfoTask run, otherwise empty info is shown at once.
          if (pendingItem.stream.isLive()) {
            boolean newUrl = isNewBadHtml(pendingItem.uri);
            if (newUrl)
            {
              this.trackInfoItem = pendingItem;
              ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio260908$16(this, pendingItem));
              this.infoTask = shoutcastTask;
              shoutcastTask.execute(new String[] { pendingItem.uri });
            }
            else
            {
              showTrackInfo(pendingItem, TrackInfo2.empty());
            }
          }
          else {
            this.trackInfoItem = pendingItem;
            // Assets are opened through AssetManager.openFd and read by MetadataLoader; anything
            // else is fetched from its uri by RemoteTrackInfoTask.
            if (pendingItem.isAsset()) {
              MetadataLoader assetTask = new MetadataLoader(new Audio260908$17(this, pendingItem));
              this.infoTask = assetTask;
              try {
                String assetName = pendingItem.uri;
                String folder = this.playlist != null ? this.playlist.folder : null;
                // asset files may live in the playlist's folder
                String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
              } catch (IOException e) {
                e.printStackTrace();
                this.infoTask = null;
                this.trackInfoItem = null;
                if (this.handler != null)
                {
                  this.handler.post(new Audio260908$18(this, pendingItem));
                }
              }
            }
            else
            {
              RemoteTrackInfoTask remote = new RemoteTrackInfoTask(new Audio260908$17(this, pendingItem));
              this.infoTask = remote;
              remote.execute(new String[] { pendingItem.uri });
            }
          }
        }
        else if (this.handler != null)
        {
          this.handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
            }
          });
        }
      }
    }

    /**
     * Runs each time the menu opens, checking the shuffle and repeat radio items that match the
     * stored modes; an unknown repeat mode checks "off".
     */
    public final boolean onPrepareOptionsMenu(Menu menu)
    {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null)
      {
        SubMenu shuffleMenu = shuffleItem.getSubMenu();
        if (shuffleMenu != null)
        {
          int shuffleItemId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
          MenuItem checkedShuffle = shuffleMenu.findItem(shuffleItemId);
          if (checkedShuffle != null)
            checkedShuffle.setChecked(true);
        }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null)
      {
        SubMenu repeatMenu = repeatItem.getSubMenu();
        if (repeatMenu != null)
        {
          Playlist.RepeatMode repeatMode = getRepeatMode();
          int repeatItemId;
          switch (repeatMode)
          {
          default:
            repeatItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;
          case OFF:
            repeatItemId = R.id.repeat_mode_off;
          }
          MenuItem checkedRepeat = repeatMenu.findItem(repeatItemId);
          if (checkedRepeat != null) {
            checkedRepeat.setChecked(true);
          }
        }
      }
      return super.onPrepareOptionsMenu(menu);
    }

    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
      // Request codes are the sound types 1, 2 and 3 from setSoundWithPermission, mapped to the
      // RingtoneManager types; code 3 maps to TYPE_ALARM. An empty array counts as a denial.
      switch (requestCode)
      {
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneFromItem(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneFromItem(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneFromItem(this.pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      // The pending request is cleared for every request code, granted or not, so a later result
      // cannot reuse it.
      this.pendingType = -1;
      this.pendingIndex = -1;
    }

    /**
     * For expandable playlists, the manager's last written status decides the action on return:
     * EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status does
     * nothing.
     */
    protected final void onRestart()
    {
      super.onRestart();

      if (this.playlistExpandable)
      {
        AdManager.resume();
        PlaylistStatus status = Audio260908_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
          expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
          loadPlaylist(86400000L);
        }
      }
    }

    protected final void onRestoreInstanceState(Bundle savedInstanceState)
    {
      super.onRestoreInstanceState(savedInstanceState);
    }

    protected final void onResume()
    {
      super.onResume();
    }

    public final Object onRetainCustomNonConfigurationInstance()
    {
      // Set only while the activity is being kept across a configuration change; onPause resets
      // it.
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here must match the key read in onCreate, including "LastBad7Html". The
     * info dialog's scroll position is read from the live view only while the dialog is showing;
     * otherwise the last stored value is not written.
     */
    public final void onSaveInstanceState(Bundle outState)
    {
      super.onSaveInstanceState(outState);
      if (this.trackInfoItem != null) {
        outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
      }
      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
          View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
          {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
          }
      }
      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", statusText);
    }

    protected final void onStart()
    {
      super.onStart();
      // The player type is re-read from preferences on every start.
      this.playerType = PodcastPreferences.getPlayerType(this);
      boolean bound = this.serviceBound;
      // serviceBindRequested stops a second bind while the first is still connecting;
      // BIND_AUTO_CREATE creates the service if it is not running.
      if ((!bound) && (!this.serviceBindRequested))
      {
        this.serviceBindRequested = true;
        Intent serviceIntent = new Intent("com.mivorio.dev540217.app741831.audio.action.START", null, this, AudioService.class);
        serviceIntent.putExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
        this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      if (!this.cacheBound)
      {
        // cacheBound holds bindService's return value, so a failed bind is retried on the next
        // start.
        this.cacheBound = this.bindService(new Intent("com.mivorio.dev540217.app741831.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is created and registered only when absent; onStop unregisters and nulls it,
      // so every start registers exactly one of each.
      if (this.audioServiceReceiver == null)
      {
        IntentFilter audioFilter = new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
        audioFilter.addAction("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED");
        audioFilter.addAction("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED");
        audioFilter.addAction("com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED");
        audioFilter.addAction("com.mivorio.dev540217.app741831.broadcast.ERROR");
        audioFilter.addCategory("android.intent.category.DEFAULT");
        this.audioServiceReceiver = new AudioServiceReceiver();
        if (this.audioServiceReceiver != null)
        {
          AudioCacheService.registerAppReceiver(this, this.audioServiceReceiver, audioFilter);
        }
      }
      if (this.setRingtoneReceiver == null)
      {
        IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET");
        ringtoneFilter.addAction("com.mivorio.dev540217.app741831.SetRingtoneService.ERROR");
        ringtoneFilter.addCategory("android.intent.category.DEFAULT");
        this.setRingtoneReceiver = new SetRingtoneReceiver();
        if (this.setRingtoneReceiver != null)
        {
          AudioCacheService.registerAppReceiver(this, this.setRingtoneReceiver, ringtoneFilter);
        }
      }
      if (this.playlistManagerReceiver == null)
      {
        IntentFilter managerFilter = new IntentFilter("com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.broadcast.PLAYLIST_LOADED");
        managerFilter.addAction("com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        managerFilter.addAction("com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.broadcast.PLAYLIST_SAVED");
        managerFilter.addAction("com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        managerFilter.addAction("com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.broadcast.ERROR");
        managerFilter.addCategory("android.intent.category.DEFAULT");
        this.playlistManagerReceiver = new PlaylistManagerReceiver();
        if (this.playlistManagerReceiver != null)
        {
          AudioCacheService.registerAppReceiver(this, this.playlistManagerReceiver, managerFilter);
        }
      }
      // Refreshes the seek bar now; if the service is not connected yet, it is disabled until
      // onServiceConnected calls this again.
      updateSeekBar();
    }

    protected final void onStop()
    {
      super.onStop();
      // Blinking stops and the time is left visible so the screen does not come back with it
      // hidden.
      if (blinkTimer != null && currentTimeView != null) {
          blinkTimer.stop();
          currentTimeView.setVisibility(View.VISIBLE);
      }
      // The playlist is saved on stop unless the manager is already saving or expanding, which
      // avoids a second write racing the first.
      if ((this.playlistExpandable) && (Audio260908_PlaylistManager.isSavingOrExpanding(this) == false))
      {
       savePlaylist();
      }
      // The cache sync task reads activity fields, so it is cancelled before the cache service is
      // unbound.
      if (this.cacheSyncTask != null)
      {
        this.cacheSyncTask.cancel(true);
        this.cacheSyncTask = null;
      }
      // Unbinding also covers a bind that was requested but never connected, because bindService
      // was still called for it.
      if (this.serviceBound || this.serviceBindRequested)
      {
        unbindService(this.audioServiceConnection);
        this.serviceBound = false;
        this.serviceBindRequested = false;
      }
      if (this.cacheBound)
      {
        unbindService(this.cacheServiceConnection);
        this.cacheBound = false;
      }
      if (this.audioServiceReceiver != null)
      {
        unregisterReceiver(this.audioServiceReceiver);
        this.audioServiceReceiver = null;
      }
      if (this.setRingtoneReceiver != null)
      {
        unregisterReceiver(this.setRingtoneReceiver);
        this.setRingtoneReceiver = null;
      }
      if (this.playlistManagerReceiver != null)
      {
        unregisterReceiver(this.playlistManagerReceiver);
        this.playlistManagerReceiver = null;
      }
      // Dropping the cached views makes setTrackTitle and updateSeekBar look them up again after
      // the next start.
      this.titleView = null;
      this.seekBar = null;
      stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color, and the controls keep their background; themeColor goes to
     * applyToolbarTheme, where -1 means use the theme.
     */
    protected final void onToolbarSwatchReady(int swatchColor, int themeColor)
    {
      if (swatchColor != -1)
      {
        // The swatch color is kept in toolbarColor and used as the control bar's background.
        this.toolbarColor = swatchColor;
        LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
        if (controls != null) {
          controls.setBackgroundColor(this.toolbarColor);
        }
      }
        this.applyToolbarTheme(themeColor);
    }

    protected final void onUserLeaveHint()
    {
    }

    protected final void setContentView()
    {
      // The layout must contain the music_controls stub, the recycler and the control ids looked
      // up in onCreate.
      this.setContentView(R.layout.audio_main);
    }



    public Audio260908()
    {
      // -1 in pendingType and pendingIndex means no sound request is waiting for a permission
      // answer.
      this.selectedPosition = -1;
      this.pendingType = -1;
      this.pendingIndex = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;

      // 0xdfffffff is white with alpha 0xdf, 223 of 255; it is the control and indicator tint
      // until applyToolbarTheme sets theme colors.
      controlColor = 0xdfffffff;
      indicatorColor = 0xdfffffff;
      serviceBound = false;
      serviceBindRequested = false;
      ringtoneAllowed = false;
      notificationSoundAllowed = false;
      alarmSoundAllowed = false;
      shareAllowed = true;
      shareMenuShown = true;

      blinkVisible = false;

      // The handler is created with the looper of the thread that builds the activity, so posted
      // runnables such as showTrackInfo's run there.
      handler = new Handler();
      displayRotationValue = -1;

      // On connect the service is taken from the binder, and the screen and service playlists are
      // reconciled: an empty service gets this playlist without auto-start, while a service
      // already holding a matching playlist has its instance adopted so both sides share one
      // object and the adapter shows it.
      audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
          audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
          serviceBound = true;
          updateSeekBar();
          // A paused service makes the current time blink, as after a PAUSED broadcast.
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                  blinkTimer.start();
              }
          }
          if (playlist != null && audioService != null) {
              Playlist endlessPlaylist = audioService.getPlaylist();
              if (endlessPlaylist == null || endlessPlaylist.size() == 0) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
              } else if (playlist.matches(endlessPlaylist)) {
                  playlist = endlessPlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (listAdapter != null) {
                      listAdapter.setPlaylist(endlessPlaylist);
                  }
              }
              // A pending refresh starts the first track once the service is available.
              if (pendingRefresh) {
                  playTrackAt(0);
                  pendingRefresh = false;
              }
          }
          // Indicators are redrawn after reconciling, since the modes may now come from the
          // service's playlist.
          updateIndicators();
        }

        public void onServiceDisconnected(ComponentName name)
        {
          serviceBound = false;
        }
      };

      // On connect the cache service is stored, given the "Audio260908_cache.dat" name through
      // queueFile, handed to the adapter so rows can show cache state, and a CacheSyncTask is
      // started to bring the cache entries in line with playback.
      cacheServiceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
              audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
              cacheBound = true;
              audioCacheService.queueFile("Audio260908_cache.dat");
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setCache(audioCacheService);
              }
              cacheSyncTask = new CacheSyncTask();
              cacheSyncTask.activity = Audio260908.this;
              cacheSyncTask.execute();
            }

            public final void onServiceDisconnected(ComponentName name)
            {
              // On disconnect the service reference and pendingLoader are cleared so no call goes
              // to a dead service.
              cacheBound = false;
              audioCacheService = null;
              pendingLoader = null;
            }
      };

      // Each tick flips the current-time view: starting with blinkVisible false, the first tick
      // hides it and sets the flag true, the next shows it again, and so on while paused.
      blinkTimer = new BlinkController(new Runnable() {
        public void run()
        {
          if (currentTimeView != null)
          {
            if (blinkVisible)
              currentTimeView.setVisibility(View.VISIBLE);
            else
              currentTimeView.setVisibility(View.INVISIBLE);
            blinkVisible = (!blinkVisible);
          }
        }
      });

      // Moves the seek bar to the service position and reposts itself every 1000 ms while the
      // service is playing; once playback stops it is not reposted, and updateSeekBar starts it
      // again later.
      progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                seekBar.postDelayed(progressUpdater, 1000L);
              }
            }
          }
        }
      };
    }


     private static boolean defaultEnabled = true;
     private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

     private final Handler handler;
     private int displayRotationValue;
     private int controlColor;
     private int indicatorColor;
     private boolean serviceBound;
     private boolean serviceBindRequested;
     private ServiceConnection audioServiceConnection;
     private boolean ringtoneAllowed;
     private boolean notificationSoundAllowed;
     private boolean alarmSoundAllowed;
     private boolean shareAllowed;

     private boolean shareMenuShown;

     /**
      * Null until onServiceConnected; onDestroy clears it but onServiceDisconnected does not.
      */
     private AudioService audioService;
     private boolean blinkVisible;
     private BlinkController blinkTimer;
     private Runnable progressUpdater;
     private boolean cacheBound;
     private ServiceConnection cacheServiceConnection;
     private AudioCacheService audioCacheService;
     private CacheStore pendingLoader;

     private AudioServiceReceiver audioServiceReceiver;
     private SetRingtoneReceiver setRingtoneReceiver;
     private PlaylistManagerReceiver playlistManagerReceiver;
     private CacheSyncTask cacheSyncTask;

     /**
      * Compared with a live stream's uri in isNewBadHtml and carried across recreation through the
      * saved bundle; volatile makes writes visible to any thread that reads it.
      */
     volatile String lastBadHtml;
     /**
      * The running track-info task, if any; cancelled from the progress dialog, from onDestroy,
      * and cleared by showTrackInfo.
      */
     BackgroundTask infoTask;
     String trackInfoTitle;
     String trackInfoAlbum;
     String trackInfoArtist;
     String trackInfoYear;
     String trackInfoShoutcast;
     String trackInfoDescription;
     private View trackInfoView;
     /**
      * Non-null while an info fetch is pending; onSaveInstanceState saves it so the fetch is
      * restarted after recreation.
      */
     AudioItem trackInfoItem;
     boolean showingTrackInfo;
     int trackInfoScrollY;

     /**
      * Sound type 1, 2 or 3 and the track index waiting for permission; both -1 when none.
      */
     private int pendingType;
     private int pendingIndex;
     /**
      * Set when a spinner is wanted before the refresh menu item exists, so onCreateOptionsMenu
      * starts it later.
      */
     private boolean startProgressWhenReady;
     private boolean needRefreshAction;

     /**
      * The title-line text last set through setTrackTitle; saved and restored, and compared with
      * the no_track string in the receivers.
      */
     private String statusText;
     private boolean playlistExpandable;
     /**
      * When set, the next refreshList or service connection plays the first track; each of those
      * clears it after use.
      */
     private boolean pendingRefresh;
     private boolean retainingConfig;
     private MenuItem refreshMenuItem;
     private int toolbarColor;
     protected LinearLayoutManager layoutManager;
     private Playlist playlist;

    protected RecyclerView recyclerView;
     private SeekBar seekBar;
     private TextView currentTimeView;
     private TextView totalTimeView;
     private TextView titleView;

     private ImageButton playButton;
     private ImageButton pauseButton;
     int selectedPosition;
     private PlayerType playerType;
     /**
      * One Toast is reused by showToast so quick messages replace each other instead of queueing.
      */
     private Toast toast;

    /**
     * Worked example: title "Song", artist "A", album "B" gives "Song (A, B)"; album without
     * artist gives "Song (B)". A shown uri is appended after a space. Without a title the uri
     * alone is used. Empty text is returned as ""; any other is wrapped in listening_to.
     */
    private String trackLabel(AudioItem item) {
        String trackString = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackString = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // More examples: title "Song" with year "1999" only gives "Song (1999)"; artist
                // "A", album "B" and year "1999" give "Song (A, B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", ";
                            extra += year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    extra += ")";
                    trackString += extra;
                }
                if (item.showUri()) {
                    if (trackString.length() > 0) {
                        trackString += " ";
                    }
                    trackString += item.uri;
                }
            } else {
                // Without a title, the uri alone is the label, whatever showUri says.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackString = item.uri;
                }
            }
        }
        return trackString.length() > 0 ? getString(R.string.listening_to, trackString) : "";
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the request in pendingType and pendingIndex first. Without storage permission it
     * either shows a rationale dialog or requests the permission with the sound type as request
     * code, which onRequestPermissionsResult maps back; with permission it sets the sound at once
     * and clears the pending request.
     */
    private void setSoundWithPermission(int soundType, int index) {
        this.pendingType = soundType;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pendingType field, set at the top of
                                // this method to soundType.
                                ActivityCompat.requestPermissions(Audio260908.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Types map as 1 ringtone, 2 notification, 3 alarm; any other type sets nothing but
            // still clears the pending request.
            switch (soundType) {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Stores the request, then asks the user to allow writing system settings. OK opens the system
     * page for this package with request code 50, which onActivityResult resumes; cancel or back
     * clears the pending request.
     */
    private void setWriteSettingsWithPermission(int soundType, int index) {
        android.content.DialogInterface.OnClickListener clickListener;
        android.content.DialogInterface.OnCancelListener cancelListener;
        this.pendingType = soundType;
        this.pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        clickListener = new android.content.DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        Uri uri = Uri.parse("package:com.mivorio.dev540217.app741831");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        cancelListener = new android.content.DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
            showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * touch-outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        // Pause shows only when the state is playing and the service holds this screen's playlist;
        // exactly one of play and pause is visible when both views exist.
        if (isPlaying && isPlaylistPlaying()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The cache service maps the uri to a local path; true only when a file exists there.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getString(uri)).exists();
    }

    /**
     * Runs off the main thread after the cache service connects. It walks the playlist, fixes
     * persistence flags and playback states of cache entries, and reports through its Boolean
     * result whether anything changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio260908 activity;

        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed;
            if (playlist != null && activity.audioCacheService != null) {
                // Both cache settings are read once for the whole pass.
                boolean removeMissing = AudioCacheSettings.isPersistentCacheEnabled();
                boolean downloadAllOnNewPlaylist = AudioCacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist endlessPlaylist = activity.audioService.getPlaylist();
                    boolean isPlaylistMatch = playlist.matches(endlessPlaylist);
                    // With a different service playlist, the current item is AudioItem.empty(),
                    // and the branches for the current track are also guarded by isPlaylistMatch.
                    AudioItem currentItem = (isPlaylistMatch) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Entries marked persistent get putBoolean(uri, false) unless the
                                // persistent-cache setting is on and the cached file exists.
                                if (cacheItem.persistent && !(removeMissing && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries for downloadable, non-live
                                // items start downloading without autoplay.
                                if (downloadAllOnNewPlaylist && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistMatch || !isCurrent)) {
                                    activity.audioCacheService.putType(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is set to STREAMING or PLAYING while
                            // playing and to PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (isPlaylistMatch && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putType(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.putType(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putType(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).persistent
                                    && !(removeMissing && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.putBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            Object changedTask = new Boolean(changed);
            return changedTask;
        }

        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean)result;
            // A cancelled task or one with no changes leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist. STATE_CHANGED
     * updates buttons, seek bar, blinking and rows; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title line; TRACK_CHANGED leads to no action
     * here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app741831.extra.PLAYER_TYPE", 0);
                    // A STATE extra that is missing or not the name of a PlaybackState constant
                    // is ignored.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.forName(stateName);
                    if (newState == null) {
                        return;
                    }
                    switch (newState) {
                        case Playing:
                            // Entering Playing refreshes the seek bar, which also restarts the
                            // once-a-second progress updates.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = ((SeekBar) Audio260908.this.findViewById(R.id.seekbar));
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is cleared, unless it already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                // While preparing, the title shows the service's track title and
                                // the seek bar and time are reset to 0.
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Runs after any recognized state so rows can show the new playing state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (!"com.mivorio.dev540217.app741831.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.mivorio.dev540217.app741831.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app741831.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    } else if ("com.mivorio.dev540217.app741831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.NOW_PLAYING_TEXT");
                        // Empty text shows no_track. When the service is stopped and the title is
                        // not no_track, the title is cleared instead of showing the new text.
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.no_track);
                        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                        setTrackTitle(text);
                    } else if ("com.mivorio.dev540217.app741831.broadcast.ERROR".equals(action)) {
                        String error = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.ERROR_MESSAGE");
                        if (error != null) {
                            setTrackTitle(error);
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app741831.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes, sync it with the service and redraw; LOADED also saves it. NOT_LOADED
     * starts an expansion, SAVED needs nothing, and ERROR only stops the spinner for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check runs against the old playlist, before it is replaced: the service is
                // updated only when bound and either holding no playlist or one that matches this
                // screen's.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio260908_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    savePlaylist();
                    // updateService is true only when audioService is non-null.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist resumes blinking, as in
                    // onServiceConnected.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio260908_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // Expansion does not save here, because the EXPAND intent asked the manager to
                    // save after expanding.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A STATUS that is not a PlaylistStatus name is ignored; of the error states only
                    // ERROR_EXPANDING is handled, by stopping the refresh animation.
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True when the service's playlist matches this screen's, whether or not audio is actually
     * playing.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist endlessPlaylist = audioService.getPlaylist();
            result = playlist.matches(endlessPlaylist);
        }
        return result;
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up once and then cached; onStop does not clear this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) Audio260908.this.findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A null uri is never new; otherwise any uri other than lastBadHtml counts, so a null
     * lastBadHtml makes every non-null uri new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void setTrackTitle(String text) {
        // Stored even when the view is missing, so the text survives in saved state.
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private static String getEventName() {
        // Gives "audio_event".
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Registers an empty playlist carrying the key, modes and owner class with the manager, then
     * sends EXPAND with the four track resource arrays, the shared JSON file name and
     * save-after-expanding true; the result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner
     * runs until then.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260908_PlaylistManager.class);
        // Concatenates to "Audio260908/playlist_741831_540217_260908", the key used in onCreate.
        String playlistKey = "Audio260908/" + "playlist_741831_" + 540217 + "_" + 260908;
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.key = playlistKey;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio260908_PlaylistManager.setPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260908_track_files);
        serviceIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260908_track_titles);
        serviceIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260908_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260908_track_types);
        serviceIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260908_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * color -1 means no color given: controlColor comes from the toolbar theme when one is set.
     * indicatorColor starts as controlColor and is replaced by the theme's indicator color when
     * there is a theme.
     */
    private void applyToolbarTheme(int color)
    {
      if (color == -1) {
        int themeResId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
          this.controlColor = ThemeHelper.getControlColor(ThemeHelper.createThemedContext(this, themeResId));
        }
      }
      else
      {
        this.controlColor = color;
      }
      // Shuffle and repeat indicators default to the control color; a toolbar theme lets
      // ThemeHelper derive a separate indicator color from it.
      this.indicatorColor = this.controlColor;
      int themeResId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        this.indicatorColor = ThemeHelper.getIndicatorColor(ThemeHelper.createThemedContext(this, themeResId), this.controlColor);
      }
      ImageView playView = (ImageView)findViewById(R.id.play);
      if (playView != null)
      {
        // SRC_IN tints the icon's opaque pixels with the given color while keeping its shape and
        // alpha.
        playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView)findViewById(R.id.pause);
      if (pauseView != null)
      {
        pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
      }
      TextView titleText = (TextView)findViewById(R.id.track_title);
      if (titleText != null)
      {
        titleText.setTextColor(this.controlColor);
      }
      TextView currentTimeText = (TextView)findViewById(R.id.time_current);
      if (currentTimeText != null)
      {
        currentTimeText.setTextColor(this.controlColor);
      }
      ImageView prevView = (ImageView)findViewById(R.id.prev);
      if (prevView != null)
      {
        prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextView = (ImageView)findViewById(R.id.next);
      if (nextView != null)
      {
        nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleView != null)
      {
        shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatView != null)
      {
        repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTimeText = (TextView)findViewById(R.id.time_total);
      if (totalTimeText != null)
      {
        totalTimeText.setTextColor(this.controlColor);
      }
    }

    /**
     * Creates the adapter on first call, giving it the cache service, and later only swaps its
     * playlist. It then scrolls to the listIndex saved by savePlaybackState, 0 if none, and
     * handles a pending autoplay request.
     */
    private void refreshList() {
      if (this.recyclerView != null)
      {
        if (this.recyclerView.getAdapter() == null)
        {
          PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260908);
          adapter.setCache(this.audioCacheService);
          this.recyclerView.setAdapter(adapter);
        }
        else
        {
          PlaylistAdapter adapter1 = (PlaylistAdapter) this.recyclerView.getAdapter();
          if (adapter1 != null) {
            adapter1.setPlaylist(this.playlist);
          }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
          int listIndex = preferences.getInt("listIndex", 0);
          if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
          }
        }
        if (this.pendingRefresh && this.playlist != null && this.audioService != null)
        {
          boolean bool = this.playlist.matches(this.audioService.getPlaylist());
          // A pending refresh plays the first track only when the service is stopped, or paused on
          // a different playlist; a service busy with this one is left alone.
          if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (bool == false)))
          {
            this.playTrackAt(0);
          }
          this.pendingRefresh = false;
        }
      }
    }

    /**
     * Moves the playlist cursor, then looks up the item through the adapter; with no item or no
     * service nothing is sent. The service gets this playlist and a play intent with the index,
     * and is bound with the same intent if not already bound.
     */
    private void playTrackAt(int index) {
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev540217.app741831.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing titleView makes updateSeekBar write the new track's title, since it sets
            // the title only when that view is null.
            titleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its position. If the service's playlist
     * differs from the screen's and does not match the new one, nothing is changed. If it matches,
     * the service's current track is found in the new list by item or uri; for example a track at
     * index 4 before and 6 after becomes current index 6, and a track found nowhere leaves the
     * cursor alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist, found there by item or uri
                    int index;
                    AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The service's playback state is copied so the new list shows the same playing,
                // paused or stopped state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Registers this.playlist with the manager through the static setter, then sends SAVE with the
     * same JSON file name that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.action.SAVE", null, this, Audio260908_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260908_playlist.json");
        Audio260908_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // -1 from the layout manager means no row is fully visible; 0 is stored instead.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an
     * expansion; maxAgeMilliseconds goes along in the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.action.LOAD", null, this, Audio260908_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.FILENAME", "Audio260908_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev540217.app741831.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfoParam)
    {
        // The task and item are cleared right away, so a recreation after this point does not
        // start the fetch again.
        this.infoTask = null;
        this.trackInfoItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            Runnable showTrackInfoRunnable = new Runnable() {
                public final void run()
                {
                    removeDialog(3);
                    TrackInfo2 trackInfo = trackInfoParam;
                    String shoutCastInfo = "";
                    // The reference comparison treats the shared empty instance as no info.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
                    {
                        String delim = System.getProperty("line.separator");
                        // Example: title "T" and description "D" give "T", two line separators,
                        // then "D".
                        if (trackInfo.getDescription().length() > 0)
                            trackInfoTitle = item.title + delim + delim + trackInfo.getDescription();
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, each from a format string.
                        trackInfoShoutcast = ((trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + delim + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + delim + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + delim + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + delim + getString(R.string.metadata_bitrate, trackInfo.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = shoutCastInfo;
                    }
                    trackInfoArtist = shoutCastInfo;
                    trackInfoAlbum = shoutCastInfo;
                    trackInfoYear = shoutCastInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Opening dialog 2 runs onPrepareDialog, which fills the view from the fields
                    // set above.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            };
            handler.post(showTrackInfoRunnable);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            // OFF and unknown modes use the plain repeat icon in the indicator color; ONE_TRACK
            // uses the repeat-one icon and ALL_TRACKS the plain icon, both in the control color.
            // In ALL_TRACKS the final SRC_IN control-color filter is the one left in effect.
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the screen playlist, redraws the icon, and stores the
     * enum name under REPEAT_MODE, where getRepeatMode reads it back; an empty or null message
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            // SHUFFLE keeps the current drawable and only tints it with the control color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffling reorders the screen playlist, and the service's playlist is shuffled too unless
     * isSameAs reports it is the screen's, which was just shuffled. The mode is stored under
     * PLAYLIST_MODE for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        boolean playlistMatches = false;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist endlessPlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (endlessPlaylist != null) {
            endlessPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    playlistMatches = endlessPlaylist.isSameAs(this.playlist);
                }
                if (!playlistMatches) {
                    endlessPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * If the refresh item is not in the menu yet, only the flag is set, and onCreateOptionsMenu
     * starts the spinner when it builds the menu.
     */
    private void startRefreshAnimation()
    {
        MenuItem refreshmenuitem = this.refreshMenuItem;
        if (refreshmenuitem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshmenuitem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        MenuItem refreshmenuitem = this.refreshMenuItem;
        if (refreshmenuitem != null) {
           android.support.v4.view.MenuItemCompat.setActionView(refreshmenuitem, (View) null);
        }
        // Clearing the flag also cancels a spinner that was waiting for the menu.
        this.startProgressWhenReady = false;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // RepeatMode constant rather than returning null; with nothing stored, OFF is used.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev540217.app741831.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // As with repeat mode, SEQUENTIAL is used when nothing is stored, and an unknown
            // stored name throws from valueOf.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE counts as
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // The toast is created once with empty text; later calls change its text and show
                // it again.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            // Each setRingtoneFromItem caller passes one of these three RingtoneManager constants;
            // any other value throws.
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
     * Sets a track as system sound through SetRingtoneService, whose RINGTONE_SET and ERROR
     * broadcasts the receiver registered in onStart listens for. Unmounted external storage, no
     * playlist, an invalid index, a live stream, or a ringtone request on a device without a radio
     * each show a toast instead.
     */
    private void setRingtoneFromItem(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type.
                        intent.putExtra("com.mivorio.dev540217.app741831.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void updateSeekBar() {
        // Looked up on every call because onStop clears the field.
        this.seekBar = ((SeekBar) Audio260908.this.findViewById(R.id.seekbar));
        if (this.seekBar != null) {
            // The bar is usable only while the service holds this playlist; otherwise it is
            // disabled and keeps its last value.
            if (this.audioService != null && isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    int duration = this.audioService.getDuration();
                    // The bar's range is the track duration, the same unit as the service
                    // positions used for progress.
                    this.seekBar.setMax(duration);
                    if (titleView == null) {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows "0:00" as the total time.
                    duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second updater while playing; it stops rescheduling itself
                    // when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Matches the play and pause buttons to the service's current state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

}
