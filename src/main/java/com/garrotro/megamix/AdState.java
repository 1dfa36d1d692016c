package com.garrotro.megamix;

/**
 * When InterstitialHelperBase runs the action passed to show(), as its getState() returns it.
 */
public final class AdState {
    /** Before the interstitial is shown. */
    public static final int RUN_BEFORE_SHOW = 0;
    /** Right after the interstitial is shown. */
    public static final int RUN_AFTER_SHOW = 1;
    /** When the interstitial finishes. */
    public static final int RUN_ON_FINISH = 2;
    /** When the interstitial finishes or is dismissed. */
    public static final int RUN_ON_FINISH_OR_DISMISS = 3;

    private AdState() {
    }
}
