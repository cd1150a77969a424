/*
 * Builds the start list from two parallel arrays plus one extra entry, then opens the screen at
 * the tapped position or, for the last entry, calls runIntent on a new Market215711. The analytics
 * session starts before the base class's onCreate and is ended in onDestroy only when the activity
 * is finishing. The remaining overrides answer the base class with fixed values: a toolbar, no
 * parent, and "Home" with the app name for analytics.
 */
package com.mivorio.dev540217.app741831;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.a;

/**
 * The app's start: a list of its screens, by title, and the market link. It runs the analytics
 * session for as long as it lives.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    /**
     * Parallel to SCREEN_TITLES: index i of both arrays is the same screen, so the two must keep
     * the same length and order.
     */
    private static final Class<?>[] SCREENS = {
            Audio260908.class,
            Audio260909.class,
            Audio260911.class,
            Audio260912.class,
            Audio260914.class,
            Audio260915.class,
            Audio260916.class,
            Audio260917.class,
            Audio260918.class,
            Audio260919.class,
            Audio260920.class,
            Audio260921.class,
            Audio260922.class,
            Audio260923.class,
            Audio260924.class,
            Audio260926.class,
            Audio260928.class,
            Audio260929.class,
            Audio260930.class,
    };
    private static final int[] SCREEN_TITLES = {
            R.string.Audio260908_activity_title,
            R.string.Audio260909_activity_title,
            R.string.Audio260911_activity_title,
            R.string.Audio260912_activity_title,
            R.string.Audio260914_activity_title,
            R.string.Audio260915_activity_title,
            R.string.Audio260916_activity_title,
            R.string.Audio260917_activity_title,
            R.string.Audio260918_activity_title,
            R.string.Audio260919_activity_title,
            R.string.Audio260920_activity_title,
            R.string.Audio260921_activity_title,
            R.string.Audio260922_activity_title,
            R.string.Audio260923_activity_title,
            R.string.Audio260924_activity_title,
            R.string.Audio260926_activity_title,
            R.string.Audio260928_activity_title,
            R.string.Audio260929_activity_title,
            R.string.Audio260930_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the session already runs while the base activity sets
        // itself up.
        a.startSession(new AnalyticsCallback());
        super.onCreate(savedInstanceState);
        // One slot more than the screens: with 19 screens, positions 0 to 18 are screens and 19 is
        // the market entry.
        String[] entries = new String[SCREENS.length + 1];
        for (int i = 0; i < SCREENS.length; i++) {
            entries[i] = getString(SCREEN_TITLES[i]);
        }
        entries[SCREENS.length] = getString(R.string.Market215711_title);
        // home_list must be in R.layout.home, the layout that setContentView() below sets.
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any position past the last screen opens the market entry, which is the only such row.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Market215711().runIntent(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destruction for recreation, such as a rotation, leaves isFinishing() false, so the
        // session lives on into the new instance.
        if (isFinishing()) {
            Analytics.endSession();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The start screen has no screen above it, so it reaches no parent and names none below.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
