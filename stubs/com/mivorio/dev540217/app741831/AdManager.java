package com.mivorio.dev540217.app741831;

/**
 * Stand-in for the ad network (an outside service, not rebuilt here): it shows no ads.
 */
final class AdManager {

    private AdManager() {
    }

    /** Told when an interstitial has closed. */
    static void onInterstitialClosed() {
    }
}
