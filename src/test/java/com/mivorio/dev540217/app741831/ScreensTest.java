/*
 * Runs one test per listed screen title. Each run opens the screen, checks its sample rows, plays
 * the first row and toggles repeat and shuffle. It then opens track info and downloads a feed
 * episode. The AppDriver rule supplies the screen helpers and the audio and cache services.
 * runServices is called after each action that hands work to a service, before that service's
 * state is checked.
 */
package com.mivorio.dev540217.app741831;

import static com.mivorio.dev540217.app741831.AppDriver.EPISODE;
import static com.mivorio.dev540217.app741831.AppDriver.choose;
import static com.mivorio.dev540217.app741831.AppDriver.row;
import static com.mivorio.dev540217.app741831.AppDriver.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Every other screen, opened from its home entry: its sample is a tone, the live stream and the podcast feed. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The name pattern labels each run with its title. Each array holds the single constructor
     * argument, 18 titles in all.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { "Tones 09" }, { "Tones 11" }, { "Tones 12" }, { "Tones 14" }, { "Tones 15" }, { "Tones 16" }, { "Tones 17" }, { "Tones 18" }, { "Tones 19" }, { "Tones 20" }, { "Tones 21" }, { "Tones 22" }, { "Tones 23" }, { "Tones 24" }, { "Tones 26" }, { "Tones 28" }, { "Tones 29" }, { "Tones 30" },
        });
    }

    @Rule
    public final AppDriver driver = new AppDriver();
    private final String title;

    public ScreensTest(String title) {
        this.title = title;
    }

    @Test
    public void theScreenPlaysCyclesItsModesShowsTrackInfoAndDownloads() throws Exception {
        // Storage is marked mounted before the screen opens, so the download step at the end runs
        // with external storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity screen = driver.openScreen(title);
        // Rows are checked by position: row 0 is the tone, row 1 the live stream and row 2 the
        // feed's first episode.
        assertEquals("Local radio", text(row(screen, 1), R.id.row_title));
        assertEquals("Tone 1", text(row(screen, 2), R.id.row_title));

        row(screen, 0).performClick();
        driver.runServices();
        assertEquals(AudioService.PlaybackState.Playing, driver.audioService.getPlaybackState());
        assertEquals("Tone", driver.audioService.getCurrentItem().title);

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        Dialog info = driver.trackInfo(screen, 0);
        assertEquals("Tone", text(info.findViewById(R.id.scrollview), R.id.title_text));
        info.dismiss();

        // Row 2 is the feed episode. Download is picked from its menu, and EPISODE names the item
        // whose cache state is checked once the services have run.
        choose(row(screen, 2), "Download");
        driver.runServices();
        assertEquals(CacheItem.CacheState.DOWNLOADED, driver.cacheService.getType(EPISODE));
    }
}
