/*
 * Checks when InterstitialHelperBase runs its callback for each AdState. It uses a stub whose
 * state and readiness answers are fixed per instance, and runsIn records the callback count after
 * show, after onDismissed and after onFinished as a three-digit string.
 */
package com.mivorio.dev540217.app741831;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;

public class InterstitialHelperBaseTest {

    /** An interstitial that lets its caller go on in the given state */
    private static final class Interstitial extends InterstitialHelperBase {
        private final int state;
        private final boolean shows;

        /**
         * state is returned as the AdState. shows answers isLoaded, canShow and tryShow alike, so
         * false models an ad that cannot appear.
         */
        Interstitial(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected void load() {
        }

        @Override
        protected boolean isLoaded() {
            return shows;
        }

        @Override
        protected boolean canShow(Activity context) {
            return shows;
        }

        @Override
        protected boolean tryShow(Activity context) {
            return shows;
        }
    }

    /**
     * Counter shared by the callback and runsIn; it is reset at the start of each runsIn call.
     */
    private final int[] runs = new int[1];
    private final Runnable callback = () -> runs[0]++;

    /** Runs of the callback after show, after onDismissed and after onFinished */
    private String runsIn(int state, boolean shows) {
        Interstitial ad = new Interstitial(state, shows);
        runs[0] = 0;
        // show is given a null Activity; the stub never uses it.
        ad.show(null, callback);
        String counts = "" + runs[0];
        ad.onDismissed();
        counts += runs[0];
        ad.onFinished();
        return counts + runs[0];
    }

    @Test
    public void theCallbackRunsOnceAtTheStatesMoment() {
        // "001" means ON_FINISH waits for onFinished, and ON_FINISH_OR_DISMISS fires at dismissal
        // but not again at finish. When the ad cannot show, the callback runs at once, even for
        // ON_FINISH.
        assertEquals("111", runsIn(AdState.BEFORE_SHOW, true));
        assertEquals("111", runsIn(AdState.AFTER_SHOW, true));
        assertEquals("001", runsIn(AdState.ON_FINISH, true));
        assertEquals("011", runsIn(AdState.ON_FINISH_OR_DISMISS, true));
        assertEquals("111", runsIn(AdState.ON_FINISH, false));
    }
}
