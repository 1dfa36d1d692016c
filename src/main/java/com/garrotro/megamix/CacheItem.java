package com.garrotro.megamix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the audio cache: its status, whether its file has been downloaded, the download
 * progress and the path of the file.
 */
public class CacheItem implements Parcelable {

    /**
     * Download states, followed by the play states the screens mark the current track with.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public int progress;
    public String filePath = "";

    public CacheItem() {
    }

    /** A fresh entry with no status, no file and nothing downloaded. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    private CacheItem(Parcel in) {
        state = CacheState.valueOf(in.readString());
        downloaded = in.readInt() != 0;
        progress = in.readInt();
        filePath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(state.name());
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeInt(progress);
        dest.writeString(filePath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
