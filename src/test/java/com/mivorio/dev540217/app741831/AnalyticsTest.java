/*
 * Checks that analytics events are recorded only between startSession and endSession. The check
 * uses the events list held by the class named a.
 */
package com.mivorio.dev540217.app741831;

import static org.junit.Assert.assertEquals;

import com.flurry.android.a;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AnalyticsTest {

    /**
     * Runs both before and after each test, so the events list is empty at the start of every test
     * and none carry over.
     */
    @Before
    @After
    public void noSession() {
        a.b();
        a.events.clear();
    }

    @Test
    public void eventsReachTheServiceOnlyDuringASession() {
        // Before any session this records nothing, as the size of 0 shows.
        Analytics.trackPageView("Audio");
        assertEquals(0, a.events.size());

        a.startSession(new AnalyticsCallback());
        Analytics.trackPageView("Audio");
        Analytics.trackPageView("");
        Analytics.trackBannerAd();
        Analytics.endSession();
        Analytics.trackBannerAd();
        // Four events: the app_launch recorded when the session starts, then the three tracked in
        // it. The banner ad tracked after endSession is not counted.
        assertEquals(4, a.events.size());
        assertEquals("app_launch {package_name=com.mivorio.dev540217.app741831}", a.events.get(0));
        assertEquals("page_view {package_name=com.mivorio.dev540217.app741831, activity_type=Audio}", a.events.get(1));
        // An empty page name leaves activity_type out of the parameters.
        assertEquals("page_view {package_name=com.mivorio.dev540217.app741831}", a.events.get(2));
        assertEquals("banner_ad {package_name=com.mivorio.dev540217.app741831}", a.events.get(3));
    }
}
