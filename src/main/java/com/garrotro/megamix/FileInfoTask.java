package com.garrotro.megamix;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track given by uri (a web address or a file path) with MediaMetadataRetriever. Ready with
 * ShoutcastInfo.empty() and the track's title as description when it can be read; failed with the
 * error when not.
 */
public class FileInfoTask extends TrackInfoTask<String> {
    public FileInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form takes web addresses as well as file paths.
            retriever.setDataSource(uri, new HashMap<String, String>());
            description = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return ShoutcastInfo.empty();
        } catch (RuntimeException e) {
            error = e;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
