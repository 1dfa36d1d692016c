package com.garrotro.megamix;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Reads the podcast settings from the app's default preferences.
 */
public final class PodcastPreferences {
    private static final String PREF_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, or STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
