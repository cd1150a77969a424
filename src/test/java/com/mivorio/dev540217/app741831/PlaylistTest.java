/*
 * Checks Playlist stepping at both ends under each RepeatMode, and that a shuffled order reaches
 * every track. Both tests use a three-track playlist built from resource arrays, and index -1 is
 * how the playlist reports that it has run off the end.
 */
package com.mivorio.dev540217.app741831;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.repeatMode = repeatMode;
        return builder.withResources(RuntimeEnvironment.getApplication(), R.array.Audio260908_track_files,
                R.array.Audio260908_track_titles, R.array.Audio260908_track_descriptions, R.array.Audio260908_track_types).build();
    }

    @Test
    public void stepsAtTheEndsFollowTheRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        // With repeat off, previous on the first track stays at index 0.
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // With repeat off, the last track ending leaves index -1; a manual advance from there
        // starts again at 0.
        off.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, off.getCurrentIndex());
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, off.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        all.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, all.getCurrentIndex());
        // ALL_TRACKS wraps both ways: past the end to 0, and back from 0 to 2.
        all.previous();
        assertEquals(2, all.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only on TRACK_ENDED; MANUAL steps on as usual and runs off the end to
        // -1.
        one.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(1, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // The loop steps manually until the index becomes -1, collecting each index on the way.
        // The set only shows that every track came up, not how often.
        for (playlist.advance(Playlist.AdvanceReason.MANUAL); playlist.getCurrentIndex() != -1;
                playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(Set.of(0, 1, 2), played);
    }
}
