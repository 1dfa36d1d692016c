package com.garrotro.megamix;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's manager, which is not available here. It shows no ads: it loads
 * nothing, leaves each screen's ad layout empty and makes no network calls.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Set-up at application start. */
    public static void initialize(Context context) {
    }

    /** Would add the banner to the screen's ad layout; the layout stays empty. */
    public static void attach(Activity activity, LinearLayout layout) {
    }

    /** Would load fresh ads when a screen comes back. */
    public static void refreshAds() {
    }

    /** Would update the ads after an interstitial. */
    public static void update() {
    }
}
