/*
 * Runs Audio260908_PlaylistManager's intent handling directly and judges each call by the last
 * broadcast sent, its STATUS extra and the stored status from readStatus. Saving and loading go
 * through test.json in app storage. Expanding fills a shell playlist from resource arrays and from
 * a feed served by a local ContentServer on port 8765. The manager's playlist is static, set and
 * read through setPlaylist and getPlaylist, so each test sets it before acting.
 */
package com.mivorio.dev540217.app741831;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.List;

import localserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev540217.app741831.";
    /**
     * Extras are named under the PlaylistManager prefix, while actions and broadcasts also carry
     * the Audio260908 screen name.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Audio260908_PlaylistManager manager = Robolectric.buildIntentService(Audio260908_PlaylistManager.class).create().get();

    /**
     * Every action carries FILENAME test.json; a later extra with the same key replaces it, as in
     * the missing-file load.
     */
    private Intent action(String name) {
        return new Intent(P + "Audio260908.PlaylistManager.action." + name).putExtra(EXTRA + "FILENAME", "test.json");
    }

    /**
     * Takes the newest broadcast of any kind, so each assertion must directly follow the call that
     * sent it.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void assertBroadcast(String name, String status) {
        assertEquals(P + "Audio260908.PlaylistManager.broadcast." + name, lastBroadcast().getAction());
        assertEquals(status, lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Three tracks from the same resource arrays the screen uses, under the key Audio260908/test.
     */
    private Playlist samplePlaylist() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audio260908/test";
        return builder.withResources(app, R.array.Audio260908_track_files, R.array.Audio260908_track_titles,
                R.array.Audio260908_track_descriptions, R.array.Audio260908_track_types).build();
    }

    /**
     * Sets an empty playlist with the same key, then builds an EXPAND intent that names the four
     * resource arrays and asks for a save afterwards.
     */
    private Intent expand() {
        Playlist.Builder shell = new Playlist.Builder(app);
        shell.key = "Audio260908/test";
        Audio260908_PlaylistManager.setPlaylist(shell.build());
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio260908_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio260908_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio260908_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio260908_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadsAFreshFileAndRefusesAStaleOrMissingOne() throws Exception {
        Audio260908_PlaylistManager.setPlaylist(samplePlaylist());
        // Save writes test.json; the saved broadcast carries no status.
        manager.onHandleIntent(action("SAVE"));
        assertBroadcast("PLAYLIST_SAVED", null);

        // Clearing the playlist means the later assertions can only pass if it was read back from
        // the file.
        Audio260908_PlaylistManager.setPlaylist(null);
        // 86400000 ms is one day, well above the file's age, so the load counts as fresh.
        manager.onHandleIntent(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertBroadcast("PLAYLIST_LOADED", null);
        Playlist loaded = Audio260908_PlaylistManager.getPlaylist();
        assertEquals(3, loaded.size());
        assertEquals("Audio260908", loaded.folder);
        assertEquals("Evening tone", loaded.getItem(1).title);
        // Track 2's stream must still be live after the round trip.
        assertEquals(true, loaded.getItem(2).stream.isLive());
        assertEquals(PlaylistStatus.FRESH, Audio260908_PlaylistManager.readStatus(app));

        // Sleeping 5 ms makes the file older than the 1 ms max age of the next load, so that load
        // is refused as STALE.
        Thread.sleep(5);
        manager.onHandleIntent(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE");

        manager.onHandleIntent(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND");

        // A truncated JSON object overwrites test.json, so parsing fails and ERROR_LOADING is
        // reported.
        try (FileOutputStream out = app.openFileOutput("test.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":".getBytes("UTF-8"));
        }
        manager.onHandleIntent(action("LOAD"));
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING");
    }

    @Test
    public void expandsThePodcastFeedAndSaves() throws Exception {
        // The server is stopped in finally so a failed expansion does not leave port 8765 bound
        // for other tests.
        ContentServer server = new ContentServer(8765);
        server.start();
        try {
            manager.onHandleIntent(expand());
        } finally {
            server.stop();
        }
        assertEquals(PlaylistStatus.SAVED, Audio260908_PlaylistManager.readStatus(app));
        assertBroadcast("PLAYLIST_SAVED", null);
        Playlist expanded = Audio260908_PlaylistManager.getPlaylist();
        // Expansion must yield five items; item 4 carries the episode's metadata taken from the
        // feed.
        assertEquals(5, expanded.size());
        AudioItem episode = expanded.getItem(4);
        assertEquals("Tone 2", episode.title);
        assertEquals("http://localhost:8765/audio/tone-660.wav", episode.uri);
        assertEquals("Content server", episode.artist);
        assertEquals("Local tones", episode.album);
        assertEquals("2024", episode.year);
        assertEquals(true, app.getFileStreamPath("test.json").exists());
    }

    @Test
    public void anUnreachableFeedFailsTheExpansionAndCancelStopsIt() {
        // A CANCEL delivered through onStartCommand before any expansion makes the next EXPAND end
        // as CANCELLED_EXPANDING, and that status is stored.
        Audio260908_PlaylistManager cancelledFirst = Robolectric.buildIntentService(Audio260908_PlaylistManager.class).create().get();
        cancelledFirst.onStartCommand(action("CANCEL"), 0, 1);
        cancelledFirst.onHandleIntent(expand());
        assertBroadcast("ERROR", "CANCELLED_EXPANDING");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio260908_PlaylistManager.readStatus(app));

        // No server is running here, so the feed cannot be reached and expansion reports
        // ERROR_EXPANDING.
        manager.onHandleIntent(expand());
        assertBroadcast("ERROR", "ERROR_EXPANDING");

        // A cancel on the shared manager stops its expansion in the same way, and nothing is saved
        // to test.json.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        manager.onHandleIntent(expand());
        assertBroadcast("ERROR", "CANCELLED_EXPANDING");
        assertEquals(false, app.getFileStreamPath("test.json").exists());
    }
}
