package com.mivorio.dev540217.app741831;

import static com.mivorio.dev540217.app741831.AppDriver.choose;
import static com.mivorio.dev540217.app741831.AppDriver.row;
import static com.mivorio.dev540217.app741831.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The slips mended in the other screens, each through the screen that had it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSlipsTest {
    private static final String EPISODE = "http://localhost:8765/audio/tone-440.wav";

    @Rule
    public final AppDriver driver = new AppDriver();

    private static AudioItem item(Activity screen, int position) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Shows track info for the row and returns the dialog that stays once the lookup is over. */
    private Dialog trackInfo(Activity screen, int position) throws InterruptedException {
        choose(row(screen, position), "Track info");
        driver.await(() -> shadowOf(screen).getDialogById(3) == null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void audio260909SavesTheOtherScreensCacheBeforeSwitchingToItsOwn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity first = driver.openScreen("Sample tones");
        choose(row(first, 3), "Download");
        driver.runServices();
        driver.openScreen("Tones 09");
        AudioCacheService reader = Robolectric.buildService(AudioCacheService.class).create().get();
        reader.queueFile("Audio260908_cache.dat");
        driver.runServices();
        assertEquals(CacheItem.CacheState.DOWNLOADED, reader.getType(EPISODE));
    }

    @Test
    public void audio260911ShowsTheTitleWhenAnAssetCannotBeOpened() throws Exception {
        Activity screen = driver.openScreen("Tones 11");
        item(screen, 0).uri = "missing.ogg";
        Dialog info = trackInfo(screen, 0);
        assertEquals(true, info.isShowing());
        assertEquals("Tone", text(info.findViewById(R.id.scrollview), R.id.title_text));
    }

    @Test
    public void audio260914ClearsTheStreamStatusForAFileAfterAStream() throws Exception {
        Audio260914 screen = driver.openScreen("Tones 14");
        trackInfo(screen, 1).cancel();
        trackInfo(screen, 0);
        assertEquals("Tone", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
    }

    @Test
    public void audio260916EndsAFailedFileLookup() throws Exception {
        Audio260916 screen = driver.openScreen("Tones 16");
        driver.server.stop();
        Dialog info = trackInfo(screen, 2);
        assertEquals("Tone 1", text(info.findViewById(R.id.scrollview), R.id.title_text));
        assertNull(screen.trackInfoItem);
        assertNull(screen.trackInfoTask);
    }
}
