package com.garrotro.megamix;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread about twice a second from start() until stop(). Starting
 * a running timer does not add a second series of ticks.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
