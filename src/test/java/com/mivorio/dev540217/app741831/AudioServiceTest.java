/*
 * Exercises AudioService under Robolectric with a three-track playlist built from resource arrays
 * and a shadow media player that reports every source as 2000 ms long. Each step sends a start
 * command and idles the main looper so posted work and broadcasts settle. It then checks the
 * service's state, the latest state-change broadcast and the playlist's current index together.
 * The tests cover the control actions, the end of a track, and pausing and resuming on audio focus
 * changes.
 */
package com.mivorio.dev540217.app741831;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's intent extras and broadcast actions.
     */
    private static final String P = "com.mivorio.dev540217.app741831.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every media source reports a duration of 2000 ms, so each track in the end-of-track test
        // ends once 2000 ms of looper time have passed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audio260908/playlist";
        playlist = builder.withResources(app, R.array.Audio260908_track_files, R.array.Audio260908_track_titles,
                R.array.Audio260908_track_descriptions, R.array.Audio260908_track_types).build();
        service.setPlaylist(playlist);
    }

    /**
     * Always sends a track index extra; the tests pass -1 where no index is meant. The main looper
     * is then idled so the work the command posts has run before any assertion.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans the broadcasts backwards so the newest state change wins; returns null when none has
     * been sent, and assertState then fails on the null.
     */
    private Intent lastState() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((P + "broadcast.STATE_CHANGED").equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /**
     * Checks one state three ways: the service's own getter, the STATE extra of the latest
     * broadcast (by enum name), and the playlist index, so the service, its broadcasts and the
     * playlist must all agree.
     */
    private void assertState(AudioService.PlaybackState state, int index) {
        assertEquals(state, service.getPlaybackState());
        assertEquals(state.name(), lastState().getStringExtra(P + "extra.STATE"));
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void playsPausesStepsAndStopsAsTheScreensAsk() {
        send(service.getPlayAction(), 1);
        assertState(AudioService.PlaybackState.Playing, 1);
        AudioItem sent = lastState().getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertEquals("Evening tone", sent.title);
        assertEquals("Evening tone", service.getTrackTitle());
        assertEquals(false, service.isStreaming());
        assertEquals(2000, service.getDuration());

        // The interstitial receiver is registered with awaitingItem set so the pause broadcast's
        // item lands in InterstitialHelperBase.currentItem. It is unregistered afterwards so later
        // broadcasts leave it alone.
        InterstitialHelperBase.registerReceiver(app);
        InterstitialHelperBase.awaitingItem = true;
        send(service.getPauseAction(), -1);
        assertState(AudioService.PlaybackState.Paused, 1);
        assertEquals("Evening tone", InterstitialHelperBase.currentItem.title);
        InterstitialHelperBase.unregisterReceiver(app);

        send(service.getPlayAction(), 1);
        assertState(AudioService.PlaybackState.Playing, 1);
        send(service.getNextAction(), -1);
        assertState(AudioService.PlaybackState.Playing, 2);
        // Track 2 is expected to be a stream, unlike track 1.
        assertEquals(true, service.isStreaming());
        send(service.getPrevAction(), -1);
        assertState(AudioService.PlaybackState.Playing, 1);
        send(service.getStopAction(), -1);
        // After stop the playlist still points at track 1, but the service has no current item and
        // reports position -1.
        assertState(AudioService.PlaybackState.Stopped, 1);
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theEndOfATrackAdvancesOrStopsAtTheEnd() {
        send(service.getPlayAction(), 1);
        // 2100 ms passes the 2000 ms duration once, so track 1 ends and playback moves on to track
        // 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertState(AudioService.PlaybackState.Playing, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // When the last track ends with repeat off, playback stops and the index resets to -1.
        assertState(AudioService.PlaybackState.Stopped, -1);

        // With ONE_TRACK repeat, the ended track 0 starts again instead of advancing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertState(AudioService.PlaybackState.Playing, 0);
    }

    @Test
    public void focusLossPausesAndItsReturnResumes() {
        send(service.getPlayAction(), 0);
        // The listener is taken from the last focus request the shadow AudioManager saw, so the
        // test calls the same callback the platform would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A duckable loss leaves playback running; a transient loss pauses it, and the following
        // gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertState(AudioService.PlaybackState.Playing, 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertState(AudioService.PlaybackState.Paused, 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertState(AudioService.PlaybackState.Playing, 0);
    }
}
