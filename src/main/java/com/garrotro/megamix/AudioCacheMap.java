package com.garrotro.megamix;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.garrotro.megamix.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache itself: a map from key (the track's URI) to {@link CacheItem}. It is Parcelable
 * so that it can travel to AudioCacheSaver and back from AudioCacheLoader; the listener does not
 * travel with it. The methods are synchronized because the screens' sync tasks use the map from a
 * background thread while the service's receivers use it on the main thread.
 */
public class AudioCacheMap implements AudioCacheApi, Parcelable {

    /** A shared empty map; it must never be given a listener or entries. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    /** The entry for key, created when missing. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.garrotro.megamix/cache").getAbsolutePath();
    }

    @Override
    public synchronized void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    @Override
    public synchronized void setItemState(String key, int progress, CacheState status) {
        obtain(key).progress = progress;
        setStatus(key, status);
    }

    @Override
    public synchronized void setStatus(String key, CacheState status) {
        obtain(key).state = status;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    @Override
    public synchronized void setFilePath(String key, String filePath) {
        obtain(key).filePath = filePath;
    }

    @Override
    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    @Override
    public synchronized CacheState getStatus(String key) {
        return getItem(key).state;
    }

    @Override
    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    @Override
    public synchronized String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /**
     * The name is the key's hash in hex, with a counter added while that file exists, and the
     * key's extension so players can tell the format.
     */
    @Override
    public String generateFileName(String key) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        final String suffix = extension.length() > 0 ? "." + extension : "";
        final String base = Integer.toHexString(key.hashCode());
        File file = new File(getCacheDirectory(), base + suffix);
        for (int n = 1; file.exists(); n++) {
            file = new File(getCacheDirectory(), base + "_" + n + suffix);
        }
        return file.getAbsolutePath();
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                final String key = in.readString();
                map.items.put(key, CacheItem.CREATOR.createFromParcel(in));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
