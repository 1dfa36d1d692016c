package com.garrotro.megamix;

/**
 * The listener the analytics agent is started with (com.flurry.android.a.a_2.a). The app has
 * nothing to do when a session starts.
 */
public class FlurryListener implements com.flurry.android.a.Listener {
    @Override
    public void onSessionStarted() {
    }
}
