/*
 * Drives the "Sample tones" screen end to end through AppDriver. Home lists the screen and opens
 * it, and the playlist loads through the started services. The tests then play a row, share it,
 * navigate up, cycle the repeat and shuffle indicators and read row context menus. Each test opens
 * the screen itself, while the AppDriver rule supplies the services and, for each test, the local
 * content server on port 8765.
 */
package com.mivorio.dev540217.app741831;

import static com.mivorio.dev540217.app741831.AppDriver.contextMenu;
import static com.mivorio.dev540217.app741831.AppDriver.row;
import static com.mivorio.dev540217.app741831.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.flurry.android.a;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio260908Test {
    /**
     * Starts the local content server before each test and stops it after. It also wires the bind
     * intents to one AudioService and one AudioCacheService.
     */
    @Rule
    public final AppDriver driver = new AppDriver();

    /**
     * Idles the main looper first, so pending work on the toolbar's menu has run before it is
     * read.
     */
    private static Menu optionsMenu(Audio260908 screen) {
        AppDriver.idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The list from Arrays.asList is backed by the resource array, so reversing it reverses that
     * array before it is copied out.
     */
    private static String[] reversed(Audio260908 screen, int arrayId) {
        List<String> entries = Arrays.asList(screen.getResources().getStringArray(arrayId));
        Collections.reverse(entries);
        return entries.toArray(new String[0]);
    }

    @Test
    public void homeListsTheScreenAndTheMarketLinkInAnAnalyticsSession() {
        // Clears the recorded events before home is created, so only that launch's two events are
        // compared.
        a.b();
        a.events.clear();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(Arrays.asList("app_launch {package_name=com.mivorio.dev540217.app741831}",
                "page_view {package_name=com.mivorio.dev540217.app741831, activity_type=Home}"), a.events);
        ListView list = (ListView) home.findViewById(R.id.home_list);
        assertEquals("Sample tones", list.getAdapter().getItem(0));
        // The store link is the last entry, whatever the number of screens before it.
        int market = list.getAdapter().getCount() - 1;
        assertEquals("More apps in the store", list.getAdapter().getItem(market));
        shadowOf(list).performItemClick(market);
        assertEquals("market://details?id=com.mivorio.dev540217.app741831", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void theScreenListsTheSamplePlaysARowAndSharesIt() throws Exception {
        Audio260908 screen = driver.openScreen("Sample tones");
        assertEquals("Sample tones", screen.getSupportActionBar().getTitle());
        assertEquals("Morning tone", text(row(screen, 0), R.id.row_title));
        assertEquals("Local radio", text(row(screen, 2), R.id.row_title));
        assertEquals("Tone 1", text(row(screen, 3), R.id.row_title));

        // The click only requests a start; runServices delivers it to AudioService and then lets
        // the main thread settle.
        row(screen, 1).performClick();
        driver.runServices();
        assertEquals(AudioService.PlaybackState.Playing, driver.audioService.getPlaybackState());
        assertEquals("Evening tone", driver.audioService.getCurrentItem().title);
        // While playing, the play control is hidden and pause is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_current).getVisibility());
        assertEquals("Evening tone", text(screen.findViewById(R.id.music_controls), R.id.track_title));

        // A refresh that brings the same list in another order keeps the playing track current.
        Playlist shown = Audio260908_PlaylistManager.getPlaylist();
        // Rebuilds the same playlist, with the same id and title, from the four track arrays all
        // reversed in step, so each track keeps its file, title, description and type.
        Audio260908_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander(shown.id, shown.title)
                .expand(reversed(screen, R.array.Audio260908_track_files), reversed(screen, R.array.Audio260908_track_titles),
                        reversed(screen, R.array.Audio260908_track_descriptions), reversed(screen, R.array.Audio260908_track_types))
                .build());
        // Announces the new playlist the way the playlist manager's broadcast does, so the screen
        // and service pick it up.
        screen.sendBroadcast(new Intent("com.mivorio.dev540217.app741831.Audio260908.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        AppDriver.idle();
        assertEquals("Evening tone", driver.audioService.getPlaylist().getCurrentItem().title);

        optionsMenu(screen).performIdentifierAction(R.id.share, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening tone", share.getStringExtra(Intent.EXTRA_TEXT));

        // Up navigation starts HomeActivity and finishes this screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, screen.isFinishing());
    }

    @Test
    public void theIndicatorsCycleAndPersist() throws Exception {
        Audio260908 screen = driver.openScreen("Sample tones");
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // Repeat goes from off to one, then to all; shuffle goes from off to on.
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Finishing and reopening shows whether the modes outlived the first screen, checked
        // through the menu's checked items.
        screen.finish();

        Audio260908 again = driver.openScreen("Sample tones");
        Menu menu = optionsMenu(again);
        assertEquals(true, menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(true, menu.findItem(R.id.shuffle_mode_on).isChecked());
        // From the saved state, shuffle goes from on to off and repeat from all to off.
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowsLongPressOffersTrackInfoAndShare() throws Exception {
        Audio260908 screen = driver.openScreen("Sample tones");
        assertEquals(Arrays.asList("Track info", "Share", "Play", "Pause", "Stop", "Start over"), contextMenu(row(screen, 0)));
        // Row 3 adds "Download and play" and "Download" ahead of the playback entries; row 0
        // offers neither.
        assertEquals(Arrays.asList("Track info", "Share", "Download and play", "Download", "Play", "Pause", "Stop", "Start over"),
                contextMenu(row(screen, 3)));
    }
}
