/*
 * Checks the track info dialog of the sample tones screen and the parsing of a stream status page.
 * Row 0 is a tagged asset whose tags come from the shadowed metadata retriever, and row 2 is a
 * live stream whose status is fetched from the driver's server. Stopping that server exercises the
 * failure path. One test pauses the background lookup and rebuilds the screen from saved state,
 * then checks that trackInfoItem ends null. The last test calls the parser directly.
 */
package com.mivorio.dev540217.app741831;

import static com.mivorio.dev540217.app741831.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule
    public final AppDriver driver = new AppDriver();
    /**
     * The field is typed as Audio260908 so tests can read its trackInfoItem and lastBadHtml
     * fields.
     */
    private Audio260908 screen;

    @Before
    public void setUp() throws Exception {
        screen = driver.openScreen("Sample tones");
    }

    private static int visibility(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void aTaggedAssetShowsItsArtistAlbumAndYear() throws Exception {
        // The tags that the sample file carries, as the shadowed retriever gives them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "morning_tone.ogg");
        // The transform gives every file descriptor the key morning_tone.ogg. The asset, opened
        // through a descriptor, then finds the metadata registered under that key.
        ShadowMediaMetadataRetriever.addMetadata("morning_tone.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata("morning_tone.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample tones");
        ShadowMediaMetadataRetriever.addMetadata("morning_tone.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog info = driver.trackInfo(screen, 0);
        assertEquals("Morning tone", text(info.findViewById(R.id.scrollview), R.id.title_text));
        assertEquals("Mivorio", text(info.findViewById(R.id.scrollview), R.id.artist_text));
        assertEquals("Sample tones", text(info.findViewById(R.id.scrollview), R.id.album_text));
        assertEquals("2024", text(info.findViewById(R.id.scrollview), R.id.year_text));
        // A file item hides the stream status and shows its description.
        assertEquals(View.GONE, visibility(info, R.id.shoutcast_text));
        assertEquals(View.VISIBLE, visibility(info, R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsStatus() throws Exception {
        Dialog info = driver.trackInfo(screen, 2);
        // The stream's title joins its name and the current song after a blank line. The status
        // lines match a page with no listeners yet, 32 max listeners and 128 kbps.
        assertEquals("Local radio\n\nLocal tone 440 Hz", text(info.findViewById(R.id.scrollview), R.id.title_text));
        assertEquals("Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
                text(info.findViewById(R.id.scrollview), R.id.shoutcast_text));
        assertEquals(View.GONE, visibility(info, R.id.artist_text));
    }

    @Test
    public void anUnreachableStreamSaysSoAndClosesTheProgress() throws Exception {
        driver.server.stop();
        // With the server stopped, trackInfo returns the progress dialog. Once the failed lookup
        // ends, dialog 3 is gone, the item is cleared and the failing URL stays in lastBadHtml.
        assertEquals(true, driver.trackInfo(screen, 2) instanceof ProgressDialog);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(screen.trackInfoItem);
        assertEquals("http://localhost:8765/stream", screen.lastBadHtml);
    }

    @Test
    public void aScreenRecreatedDuringAnAssetLookupRestoresItBeforeItsListLoads() throws Exception {
        // A paused executor holds the background lookup, so the screen is saved and rebuilt while
        // the lookup is still pending.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        AppDriver.choose(AppDriver.row(screen, 0), "Track info");
        Bundle state = new Bundle();
        screen.onSaveInstanceState(state);
        Audio260908 again = Robolectric.buildActivity(Audio260908.class, screen.getIntent()).setup(state).get();
        // Android shows the progress dialog again, which prepares it before the list has loaded.
        again.onPrepareDialog(3, again.onCreateDialog(3));
        // Waits until the rebuilt screen drops the pending item, which happens only once the
        // restored list and lookup have settled.
        driver.await(() -> again.trackInfoItem == null);
        assertNull(again.trackInfoItem);
    }

    @Test
    public void theStatusPageParses() {
        // Fields are read in order: current listeners, online, peak, max, unique, bitrate, then
        // the rest as the description with its commas kept. Here that gives 3, 1, 7, 32, 5, 128
        // and "Song, with a comma".
        TrackInfo2 info = ShoutcastInfoTask.parse("<html><body>3,1,7,32,5,128,Song, with a comma</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with a comma", info.getDescription());
        // A body with no comma-separated fields, or with a non-numeric first field, parses to
        // null.
        assertNull(ShoutcastInfoTask.parse("<html><body>Not found</body></html>"));
        assertNull(ShoutcastInfoTask.parse("<html><body>a,1,2,3,4,5,title</body></html>"));
    }
}
