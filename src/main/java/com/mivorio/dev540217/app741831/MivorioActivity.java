package com.mivorio.dev540217.app741831;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the screen's layout, installs its toolbar as the action bar,
 * takes Up back to the parent screen and counts a page view.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Whether Up may go to an activity's parent screen.
     */
    public static class ParentChecker {
        /**
         * True when the activity names a parent screen that this app has. style is the navigation
         * style the screen asks for ("material": the toolbar's Up arrow).
         */
        boolean isAllowed(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            return parents.length > 0
                    && new Intent().setClassName(activity, parents[0]).resolveActivity(activity.getPackageManager()) != null;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** The class names of the screens Up may go back to, the first one first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Told the toolbar's colour and the colour of the controls on it, once they are known after
     * onCreate; -1 when there is none.
     */
    protected void onToolbarSwatchReady(int color, int controlColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        Analytics.trackPageView(getActivityTypeForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            int toolbarTheme = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(ThemeHelper.resolveColor(this, R.attr.colorPrimary), toolbarTheme == 0 ? -1
                    : ThemeHelper.getControlColor(ThemeHelper.createThemedContext(this, toolbarTheme)));
        }
    }

    protected void setToolbarTitle(int stringResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        } else {
            setTitle(stringResId);
        }
    }

    /**
     * Called by a screen once it has inflated its own menu; flag asks for the base's own items, and
     * the base has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the parent screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
