package com.garrotro.megamix;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map that AudioCacheSaver wrote under EXTRA_FILENAME in the app's private
 * files and broadcasts it with LOADED, or broadcasts CANCELLED or ERROR. A file that does not
 * exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    private static final String ACTION_LOADED = "com.garrotro.megamix.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_CANCELLED = "com.garrotro.megamix.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.garrotro.megamix.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE = "com.garrotro.megamix.extra.AUDIO_CACHE";

    /** Set on the main thread when the service is stopped while a load runs. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache;
        try {
            cache = read(new File(getFilesDir(), fileName));
        } catch (IOException | RuntimeException e) {
            // A file that cannot be read or does not hold a map.
            e.printStackTrace();
            broadcast(ACTION_ERROR, fileName, null);
            return;
        }
        if (cancelled) {
            broadcast(ACTION_CANCELLED, fileName, null);
        } else {
            broadcast(ACTION_LOADED, fileName, cache);
        }
    }

    /** The file holds the map's marshalled Parcel, as AudioCacheSaver writes it. */
    private static AudioCacheMap read(File file) throws IOException {
        if (!file.exists())
            return new AudioCacheMap();
        final byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private void broadcast(String action, String fileName, AudioCacheMap cache) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        if (cache != null)
            intent.putExtra(EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(intent);
    }
}
