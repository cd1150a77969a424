/*
 * Opens the numbered tone screens through AppDriver and checks behaviour each must share with the
 * sample screen. This includes saving the other screen's download cache before switching, showing
 * track-info dialogs when an asset is missing or the server is down, clearing stream fields,
 * keeping a running load's status, and deleting downloads. Server failures are made by stopping
 * driver.server after the screens open, and cached state is read back through a fresh
 * AudioCacheService.
 */
package com.mivorio.dev540217.app741831;

import static com.mivorio.dev540217.app741831.AppDriver.EPISODE;
import static com.mivorio.dev540217.app741831.AppDriver.choose;
import static com.mivorio.dev540217.app741831.AppDriver.row;
import static com.mivorio.dev540217.app741831.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The slips mended in the other screens, each through the screen that had it, and the error paths that they gained. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSlipsTest {
    @Rule
    public final AppDriver driver = new AppDriver();

    /**
     * Reaches the adapter behind R.id.recycler and returns the item at that position, so a test
     * can change its fields before opening the dialog.
     */
    private static AudioItem item(Activity screen, int position) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    @Test
    public void audio260909SavesTheOtherScreensCacheBeforeSwitchingToItsOwn() throws Exception {
        savesTheOtherScreensCacheBeforeSwitchingToItsOwn("Tones 09");
    }

    @Test
    public void audio260928SavesTheOtherScreensCacheBeforeSwitchingToItsOwn() throws Exception {
        savesTheOtherScreensCacheBeforeSwitchingToItsOwn("Tones 28");
    }

    @Test
    public void audio260930SavesTheOtherScreensCacheBeforeSwitchingToItsOwn() throws Exception {
        savesTheOtherScreensCacheBeforeSwitchingToItsOwn("Tones 30");
    }

    /**
     * Downloads row 3 on the sample screen, then opens another screen. A fresh cache service
     * reading Audio260908_cache.dat must then find the download, so the second screen must have
     * left the first cache saved.
     */
    private void savesTheOtherScreensCacheBeforeSwitchingToItsOwn(String title) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity first = driver.openScreen("Sample tones");
        choose(row(first, 3), "Download");
        driver.runServices();
        driver.openScreen(title);
        AudioCacheService reader = Robolectric.buildService(AudioCacheService.class).create().get();
        reader.queueFile("Audio260908_cache.dat");
        driver.runServices();
        assertEquals(CacheItem.CacheState.DOWNLOADED, reader.getType(EPISODE));
    }

    @Test
    public void audio260911ShowsTheTitleWhenAnAssetCannotBeOpened() throws Exception {
        Activity screen = driver.openScreen("Tones 11");
        // Item 0 points at an asset that does not exist, so opening it fails; the dialog must
        // still show, with the item's title.
        item(screen, 0).uri = "missing.ogg";
        Dialog info = driver.trackInfo(screen, 0);
        assertEquals(true, info.isShowing());
        assertEquals("Tone", text(info.findViewById(R.id.scrollview), R.id.title_text));
    }

    @Test
    public void audio260914ClearsTheStreamStatusForAFileAfterAStream() throws Exception {
        Audio260914 screen = driver.openScreen("Tones 14");
        // Opening the stream row first fills the stream fields. After cancelling and opening a
        // file row, trackInfoShoutcast must be empty again rather than keep the stream's value.
        driver.trackInfo(screen, 1).cancel();
        driver.trackInfo(screen, 0);
        assertEquals("Tone", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
    }

    @Test
    public void audio260916EndsAFailedFileLookup() throws Exception {
        Audio260916 screen = driver.openScreen("Tones 16");
        // With the server stopped, the lookup for row 2 fails. The dialog must still show the
        // title, and the screen must drop its pending item and task.
        driver.server.stop();
        Dialog info = driver.trackInfo(screen, 2);
        assertEquals("Tone 1", text(info.findViewById(R.id.scrollview), R.id.title_text));
        assertNull(screen.trackInfoItem);
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void audio260919WaitsForALoadThatIsRunning() throws Exception {
        // Writes LOADING into the manager's preferences before the screen opens; the status must
        // still be LOADING afterwards, so it was neither reset nor overwritten.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.mivorio.dev540217.app741831.Audio260919.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        Audio260919 screen = driver.openScreen("Tones 19");
        assertEquals(PlaylistStatus.LOADING, Audio260919_PlaylistManager.readStatus(screen));
    }

    @Test
    public void audio260918And21And30EndAFailedStreamLookupWithAToast() throws Exception {
        // All three screens open before the server stops, so each lookup of row 1 fails. The toast
        // is reset per screen so each assertion sees only its own message.
        Activity[] screens = { driver.openScreen("Tones 18"), driver.openScreen("Tones 21"), driver.openScreen("Tones 30") };
        driver.server.stop();
        for (Activity screen : screens) {
            ShadowToast.reset();
            driver.trackInfo(screen, 1);
            assertEquals(screen.getClass().getSimpleName(), "Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
        // Audio260921 also records in lastBad7Html the stream URL whose lookup failed.
        assertEquals("http://localhost:8765/stream", ((Audio260921) screens[1]).lastBad7Html);
    }

    @Test
    public void audio260923And26DeleteADownloadFromTheCache() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both screens hold the episode in row 2. Deletion completes asynchronously, hence the
        // await before checking READY.
        for (String title : new String[] { "Tones 23", "Tones 26" }) {
            Activity screen = driver.openScreen(title);
            choose(row(screen, 2), "Download");
            driver.runServices();
            assertEquals(CacheItem.CacheState.DOWNLOADED, driver.cacheService.getType(EPISODE));
            choose(row(screen, 2), "Delete the download");
            driver.await(() -> driver.cacheService.getType(EPISODE) == CacheItem.CacheState.READY);
            assertEquals(title, CacheItem.CacheState.READY, driver.cacheService.getType(EPISODE));
        }
    }
}
