package com.garrotro.megamix;

import com.flurry.android.FlurryAgentListener;

/**
 * The listener the analytics agent is started with (FlurryAgent.Builder.withListener). The app has
 * nothing to do when a session starts.
 */
public class FlurryListener implements FlurryAgentListener {
    @Override
    public void onSessionStarted() {
    }
}
