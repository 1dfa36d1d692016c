/*
 * Base for interstitial ad helpers that runs a caller's pending action at the moment chosen by the
 * subclass's getState: before the ad shows, after it shows, on finish, or on finish or dismiss. If
 * showOn fails, the action runs right away in every mode. The static fields and the single shared
 * receiver hold playback data for all subclasses: while awaitingItem is set, the next Paused
 * broadcast stores its item in currentItem.
 */
package com.garrotro.megamix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static AudioItem currentItem;
    static boolean wasPlaying, awaitingItem;
    static Context appContext;
    private static AudioServiceReceiver receiver;
    private Runnable pendingAction;

    static void registerReceiver(Context context) {
        // The null guard makes repeated calls register only one receiver; later contexts are
        // ignored until unregisterReceiver clears it.
        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrotro.megamix.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering throws, so a later registerReceiver call can
            // register again.
            receiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String action = intent.getAction();

            if (!"com.garrotro.megamix.broadcast.STATE_CHANGED".equals(action))
                return; // Unknown action.

            String state = intent.getStringExtra("com.garrotro.megamix.extra.STATE");
            // The STATE extra must name a PlaybackState constant exactly; only Paused is acted on.
            switch (AudioService.PlaybackState.valueOf(state)) {
                case Paused:
                    if (InterstitialHelperBase.awaitingItem) {
                        // Remember the item that was paused.
                        InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.garrotro.megamix.extra.CURRENT_ITEM");
                        // Clearing the flag keeps later Paused broadcasts from replacing the
                        // remembered item.
                        InterstitialHelperBase.awaitingItem = false;
                    }
                    break;
            }
        }
    }

    boolean enabled = true;

    protected abstract boolean isReady();

    protected abstract boolean showOn(Activity activity);

    protected abstract boolean canShow(Activity activity);

    protected abstract int getState();

    protected void onAttach(Activity activity) {
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Nulling the field after the run means each stored action runs at most once.
            pendingAction = null;
        }
    }

    public final boolean show(Activity activity, Runnable pendingAction) {
        // Replaces any earlier action that has not run yet.
        this.pendingAction = pendingAction;
        if (getState() == AdState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdManager.update();
        }
        boolean result = showOn(activity);
        // Example: in RUN_BEFORE_SHOW mode with showOn returning false, the action already ran and
        // was cleared, so this branch only calls AdManager.update a second time.
        if (!result || getState() == AdState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdManager.update();
        }
        return result;
    }

    // Runs the pending action if the mode waits for this event.
    protected final void finishRequest() {
        if (getState() == AdState.RUN_ON_FINISH || getState() == AdState.RUN_ON_FINISH_OR_DISMISS) {
            runPendingAction();
        }
        // AdManager.update runs on every finish, whatever the mode.
        AdManager.update();
    }

    // Runs the pending action if the mode waits for this event.
    protected final void onDismissed() {
        if (getState() == AdState.RUN_ON_FINISH_OR_DISMISS) {
            runPendingAction();
        }
        AdManager.update();
    }
}
