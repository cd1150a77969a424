package com.mivorio.dev540217.app741831;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist: asset items from the APK's assets, remote files from the download cache when
 * it holds them and else, like live streams, from their URLs. Screens bind it, hand it their
 * playlist and send it the actions below; it tells them what happens through broadcasts. A
 * download asked for with AUTOPLAY plays once the cache has it.
 */
public class AudioService extends Service implements AudioFocusListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Sent by name in the STATE extra: do not rename */
    enum PlaybackState {
        Stopped, Preparing, Playing, Paused;

        /**
         * The state of that name, or null for a name that is none (a broadcast from elsewhere).
         */
        static PlaybackState forName(String name) {
            for (PlaybackState state : values()) {
                if (state.name().equals(name)) {
                    return state;
                }
            }
            return null;
        }
    }

    private static final String P = "com.mivorio.dev540217.app741831.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREV = P + "audio.action.PREV";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    /** The volume while another app's sound may play over ours */
    private static final float DUCK_VOLUME = 0.2f;

    /** The track that a play request without a valid index starts from */
    int startIndex;
    private Playlist playlist;
    private boolean autoStart;
    private MediaPlayer player;
    private AudioFocusHelper focusHelper;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean pausedForFocusLoss;
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playlist != null && intent.getBooleanExtra(P + "extra.AUTOPLAY", false)) {
                int index = playlist.indexOfUri(intent.getStringExtra(P + "extra.FROM_URI"));
                if (index != -1) {
                    play(index);
                }
            }
        }
    };

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
        IntentFilter downloads = new IntentFilter(P + "AudioCache.broadcast.DOWNLOADED");
        downloads.addAction(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        downloads.addCategory(Intent.CATEGORY_DEFAULT);
        AudioCacheService.registerAppReceiver(this, downloadReceiver, downloads);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * PLAY with TRACK_INDEX plays that track (startIndex when it is not valid), or resumes it when it
     * is the paused one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action) && playlist != null) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (!playlist.isValidIndex(index)) {
                index = startIndex;
            }
            if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(downloadReceiver);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * The service keeps this very instance, so a screen that adopts it shares its cursor.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoStart && playlist != null) {
            play(startIndex);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Whether a playlist handed over starts playing at once.
     */
    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            send(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", millis));
        }
    }

    /**
     * In ms, or -1 with no track.
     */
    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms, or -1 with no track or an unknown length.
     */
    int getDuration() {
        return hasTrack() && player.getDuration() > 0 ? player.getDuration() : -1;
    }

    /**
     * A track is ready: playing or paused.
     */
    boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * The now-playing text: the current track's title, or no_track.
     */
    String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * The track playing, preparing or paused, or null.
     */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * The current track plays from the network.
     */
    boolean isStreaming() {
        return currentItem != null && streaming;
    }

    private void play(int index) {
        releasePlayer();
        if (playlist == null || !playlist.isPlayable(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                try (AssetFileDescriptor file = getAssets().openFd(currentItem.assetPath(playlist.folder))) {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
                streaming = false;
            } else {
                File cached = new File(new AudioCacheMap().getDownloadPath(currentItem.uri));
                streaming = !(currentItem.isDownloadable() && cached.exists());
                player.setDataSource(streaming ? currentItem.uri : cached.getPath());
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            setState(PlaybackState.Preparing);
            send(new Intent(P + "broadcast.TRACK_CHANGED"));
            send(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The playlist moves on by its repeat and shuffle modes; past its end, playing stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        String title = currentItem != null ? currentItem.title : "";
        stop();
        send(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        pausedForFocusLoss = false;
        if (state == PlaybackState.Paused && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        pausedForFocusLoss = false;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (state == PlaybackState.Playing) {
            if (canDuck) {
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            } else {
                pause();
                pausedForFocusLoss = true;
            }
        }
    }

    @Override
    public void onFocusGained() {
        if (player != null) {
            player.setVolume(1f, 1f);
        }
        if (pausedForFocusLoss) {
            resume();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        send(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()).putExtra(P + "extra.CURRENT_ITEM", currentItem));
    }

    private void send(Intent intent) {
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
