package com.garrotro.megamix;

/**
 * The status line of a Shoutcast server (its 7.html page). A status of 0 means the stream is down.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    /** The arguments come in the order of the fields of 7.html. */
    public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The title of the song now playing; empty when the server gave none. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /** One shared instance meaning "no stream info"; callers test for it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
