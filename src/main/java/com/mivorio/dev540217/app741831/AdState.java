package com.mivorio.dev540217.app741831;

/**
 * When an interstitial lets its caller go on (InterstitialHelperBase.getState()).
 */
final class AdState {
    /** Before the ad is shown */
    static final int BEFORE_SHOW = 0;
    /** Right after the ad is shown */
    static final int AFTER_SHOW = 1;
    /** When the ad has finished */
    static final int ON_FINISH = 2;
    /** When the ad has finished or was dismissed */
    static final int ON_FINISH_OR_DISMISS = 3;

    private AdState() {
    }
}
