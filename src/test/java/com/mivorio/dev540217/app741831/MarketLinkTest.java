/*
 * Checks that Market215711.runIntent opens the store page for the app's package. It tries a
 * market: URI first, then an http store URL when nothing handles market:, and shows a toast when
 * neither resolves. MarketLauncher.extractAsin is checked as well.
 */
package com.mivorio.dev540217.app741831;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensTheStoreUri() {
        new Market215711().runIntent(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.mivorio.dev540217.app741831", started.getDataString());
    }

    @Test
    public void fallsBackToHttpThenToAToast() {
        // checkActivities(true) makes starting an unresolvable intent fail, so with no handlers
        // registered both links fail and the toast appears.
        shadowOf(app).checkActivities(true);
        new Market215711().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        String http = "http://play.google.com/store/apps/details?id=com.mivorio.dev540217.app741831";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered for the http URL only, which leaves the market: URI unresolved,
        // so the second attempt must open the http link.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(http)), browser);
        new Market215711().runIntent(app);
        assertEquals(http, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void asinComesFromTheSublink() {
        assertEquals("B00X", MarketLauncher.extractAsin("details?id=a.b&asin=B00X"));
        // A sublink without an asin parameter yields an empty string, not null.
        assertEquals("", MarketLauncher.extractAsin("details?id=a.b"));
    }
}
