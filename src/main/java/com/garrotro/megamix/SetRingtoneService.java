package com.garrotro.megamix;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * An {@link IntentService} that makes a playlist track the default ringtone, notification sound
 * or alarm. It copies the track into the public folder for that kind of sound, adds the copy to
 * the media store, sets it as the default of that type and broadcasts RINGTONE_SET, or ERROR
 * when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.garrotro.megamix.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.garrotro.megamix.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.garrotro.megamix.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.garrotro.megamix.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.garrotro.megamix.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The intent holds the AudioItem, the playlist's asset folder and the RingtoneManager type
     * (TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String result = BROADCAST_ERROR;
        // The track is opened first, so a track that cannot be read leaves nothing behind.
        try (InputStream in = openTrack(item, folder)) {
            Uri uri = addToPublicFolder(in, item, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // A media store that refuses the track (IllegalArgumentException) or settings the app
            // may not write (SecurityException) are errors too.
            e.printStackTrace();
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * An asset is read from the playlist's folder ("music" and "a.mp3" give "music/a.mp3"; a null
     * or empty folder uses the uri alone), a web link over the network, and anything else as a
     * file path or a file or content uri.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String assetName = item.uri;
            if ((folder != null) && !"".equals(folder))
                assetName = folder + "/" + assetName;
            return getAssets().open(assetName);
        }
        if (item.isWebLink())
            return new URL(item.uri).openStream();
        Uri uri = Uri.parse(item.uri);
        if (uri.getScheme() == null)
            return new FileInputStream(item.uri);
        return getContentResolver().openInputStream(uri);
    }

    // Ringtones, notification sounds and alarms each have their own public folder.
    private static String getPublicFolder(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            return Environment.DIRECTORY_NOTIFICATIONS;
        if (type == RingtoneManager.TYPE_ALARM)
            return Environment.DIRECTORY_ALARMS;
        return Environment.DIRECTORY_RINGTONES;
    }

    /**
     * Copies the track into the public folder for the type, under the track's file name, and adds
     * it to the media store as a sound of that type only. Returns its content uri, or null when
     * the media store did not take it. A copy that fails part way is removed.
     */
    private Uri addToPublicFolder(InputStream in, AudioItem item, int type) throws IOException {
        String folder = getPublicFolder(type);
        String name = item.isWebLink() ? Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store makes the file in the public folder; the track is written through it.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                } catch (IOException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
            }
            return uri;
        }

        // Before Android 10 the file is written into the folder and then added by its path.
        File directory = Environment.getExternalStoragePublicDirectory(folder);
        directory.mkdirs();
        File file = new File(directory, name);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
    }
}
