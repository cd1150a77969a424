/*
 * Drives the "Sample tones" screen through AppDriver's row context menus to check the download
 * cache end to end. It covers downloading, playing from the local file, deleting, reloading the
 * saved cache, and refusing or cancelling downloads. Between menu choices runServices lets the
 * started services do their work, and await polls for state changes that complete later.
 */
package com.mivorio.dev540217.app741831;

import static com.mivorio.dev540217.app741831.AppDriver.EPISODE;
import static com.mivorio.dev540217.app741831.AppDriver.choose;
import static com.mivorio.dev540217.app741831.AppDriver.contextMenu;
import static com.mivorio.dev540217.app741831.AppDriver.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    @Rule
    public final AppDriver driver = new AppDriver();
    private Audio260908 screen;

    @Before
    public void setUp() throws Exception {
        // Set before the screen opens so that it holds from the first download on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = driver.openScreen("Sample tones");
    }

    @Test
    public void aDownloadIsKeptPlayedFromItsFileAndDeleted() throws Exception {
        // Row 3 holds the episode keyed by EPISODE; choosing Download queues it with the cache
        // service.
        choose(row(screen, 3), "Download");
        driver.runServices();
        // For a downloaded key getString gives the local path; the file must sit directly in the
        // cache directory and have the expected 32044 bytes.
        File file = new File(driver.cacheService.getString(EPISODE));
        assertEquals(new File(driver.cacheService.getCachePath()), file.getParentFile());
        assertEquals(32044, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, driver.cacheService.getType(EPISODE));

        choose(row(screen, 3), "Play");
        driver.runServices();
        assertEquals("Tone 1", driver.audioService.getCurrentItem().title);
        assertEquals(false, driver.audioService.isStreaming());

        // A downloaded row's menu must hold "Delete the download" and the player controls, in
        // exactly this order.
        assertEquals(Arrays.asList("Track info", "Share", "Delete the download", "Play", "Pause", "Stop", "Start over"),
                contextMenu(row(screen, 3)));
        choose(row(screen, 3), "Delete the download");
        // Deletion completes later, so the test waits for the state to return to READY before
        // checking that the file is gone.
        driver.await(() -> driver.cacheService.getType(EPISODE) == CacheItem.CacheState.READY);
        assertEquals(false, file.exists());
        assertEquals(CacheItem.CacheState.READY, driver.cacheService.getType(EPISODE));
    }

    @Test
    public void downloadAndPlayPlaysOnceDownloaded() throws Exception {
        // Playback must start from the finished download, so the player uses the local copy and
        // isStreaming is false.
        choose(row(screen, 4), "Download and play");
        driver.runServices();
        assertEquals(AudioService.PlaybackState.Playing, driver.audioService.getPlaybackState());
        assertEquals("Tone 2", driver.audioService.getCurrentItem().title);
        assertEquals(false, driver.audioService.isStreaming());
    }

    @Test
    public void theCacheIsSavedAndReadBack() throws Exception {
        choose(row(screen, 3), "Download");
        driver.runServices();
        // onDestroy is expected to write the cache to Audio260908_cache.dat. A fresh service then
        // queues that file and must read back the same DOWNLOADED entry.
        driver.cacheService.onDestroy();
        driver.runServices();
        AudioCacheService reader = Robolectric.buildService(AudioCacheService.class).create().get();
        reader.queueFile("Audio260908_cache.dat");
        driver.runServices();
        // A reloaded entry reports expired, yet it keeps its state, and its stored path equals
        // getDownloadPath.
        assertEquals(true, reader.isExpired(EPISODE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, reader.getType(EPISODE));
        assertEquals(reader.getDownloadPath(EPISODE), reader.getString(EPISODE));
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        // The URL names an HTML page; the cache must mark it ERROR and leave no file behind.
        driver.cacheService.downloadFile("http://localhost:8765/7.html", false, false);
        driver.runServices();
        assertEquals(CacheItem.CacheState.ERROR, driver.cacheService.getType("http://localhost:8765/7.html"));
        assertEquals(false, new File(driver.cacheService.getString("http://localhost:8765/7.html")).exists());
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        // This URL serves a slow download, so it is still running when the cancel arrives.
        String stream = "http://localhost:8765/stream";
        driver.cacheService.downloadFile(stream, false, false);
        // The intent the cache service sent to start the downloader is captured and fed to a
        // separately built FileDownloader.
        Intent start = shadowOf(driver.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread running = new Thread(() -> {
            try {
                // onHandleIntent is called through reflection on a background thread, so the test
                // thread stays free to watch for DOWNLOADING and then cancel.
                java.lang.reflect.Method handle = FileDownloader.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(downloader, start);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        running.start();
        driver.await(() -> driver.cacheService.getType(stream) == CacheItem.CacheState.DOWNLOADING);
        // cancelDownload sends a second start command. Delivering it with onStartCommand while the
        // first intent is still being handled lets the running download see the cancel.
        driver.cacheService.cancelDownload(stream);
        downloader.onStartCommand(shadowOf(driver.app).getNextStartedService(), 0, 2);
        // Waits up to 5 s; a thread still alive after that would mean the download kept running.
        running.join(5000);
        assertEquals(false, running.isAlive());
        // Cancellation is reported asynchronously, so the test waits for CANCELLED before checking
        // that the partial file was removed.
        driver.await(() -> driver.cacheService.getType(stream) == CacheItem.CacheState.CANCELLED);
        assertEquals(CacheItem.CacheState.CANCELLED, driver.cacheService.getType(stream));
        assertEquals(false, new File(driver.cacheService.getString(stream)).exists());
    }
}
