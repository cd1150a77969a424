package com.mivorio.dev540217.app741831;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad network (an outside service, not rebuilt here): its banner is a plain
 * placeholder, and it shows no interstitials.
 */
final class AdManager {

    private AdManager() {
    }

    /**
     * Puts a placeholder banner into the screen's ad container and counts it.
     */
    static void show(Activity activity, LinearLayout container) {
        if (container != null) {
            TextView banner = new TextView(activity);
            banner.setText("Ad");
            banner.setGravity(Gravity.CENTER);
            banner.setBackgroundColor(Color.LTGRAY);
            banner.setTextColor(Color.BLACK);
            banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
            container.addView(banner);
            Analytics.trackBannerAd();
        }
    }

    /** Told when a screen comes back; a placeholder has nothing to refresh. */
    static void resume() {
    }

    /** Told when an interstitial has closed. */
    static void onInterstitialClosed() {
    }
}
