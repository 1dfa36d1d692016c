package com.garrotro.megamix;

/**
 * How the audio screens play their tracks. PodcastPreferences stores it by name.
 */
public enum PlayerType {
    STREAM
}
