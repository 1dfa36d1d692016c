package com.garrotro.megamix;

/**
 * Artist, album and year of a track, as the helper listeners show them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
