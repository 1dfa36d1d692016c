package com.garrotro.megamix;

import java.util.Locale;

/**
 * Formats track times for the time labels.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * "m:ss" below an hour (0 gives "0:00", 65000 gives "1:05"), "h:mm:ss" from an hour on.
     */
    public static String format(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
