package com.garrotro.megamix;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It travels in intents and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, made from the track-type string of the AudioNNN_track_types arrays.
     * M3U entries are replaced by the tracks they list when a playlist is expanded.
     */
    public enum StreamType {
        AUDIO("audio"), LIVE("live"), M3U("m3u");

        /** The string used in the track-type arrays and in the saved playlist. */
        public final String trackType;

        StreamType(String trackType) {
            this.trackType = trackType;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /** An unknown or missing type string gives AUDIO. */
        public static StreamType fromTrackType(String trackType) {
            for (StreamType type : values()) {
                if (type.trackType.equalsIgnoreCase(trackType)) return type;
            }
            return AUDIO;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public StreamType stream;

    public AudioItem(String uri, String title, String description, StreamType stream) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    /** An item with an empty uri, which matches no track of a playlist. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", StreamType.AUDIO);
    }

    /** A relative path, opened from the assets under the playlist's folder. */
    public boolean isAsset() {
        return !TextUtils.isEmpty(uri) && !uri.startsWith("/") && Uri.parse(uri).getScheme() == null;
    }

    /** An http or https uri. */
    public boolean isWebLink() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /** A web link that is not a live stream, so it can be downloaded into the cache. */
    public boolean isCacheable() {
        return isWebLink() && !stream.isLive();
    }

    /** Same uri, title, description and stream type. */
    public boolean matches(AudioItem other) {
        return other != null
                && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description)
                && stream == other.stream;
    }

    /** Like matches, but either item may be null; two nulls are the same. */
    public static boolean same(AudioItem a, AudioItem b) {
        return (a == b) || (a != null && a.matches(b));
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        stream = StreamType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(stream.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
