package com.garrotro.megamix;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is given under EXTRA_FILENAME in the app's private files, as the
 * map's marshalled Parcel, and broadcasts SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String ACTION_SAVED = "com.garrotro.megamix.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "com.garrotro.megamix.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.garrotro.megamix.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE = "com.garrotro.megamix.extra.AUDIO_CACHE";

    /** Set on the main thread when the service is stopped before a save has been written. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        if (cancelled) {
            broadcast(ACTION_CANCELLED, fileName);
            return;
        }
        final Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), fileName))) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(ACTION_ERROR, fileName);
            return;
        } finally {
            parcel.recycle();
        }
        broadcast(ACTION_SAVED, fileName);
    }

    private void broadcast(String action, String fileName) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }
}
