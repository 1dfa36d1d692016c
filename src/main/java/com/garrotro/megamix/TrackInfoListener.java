package com.garrotro.megamix;

/**
 * Called with the artist, album and year found for a track, or with null when none were found.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
