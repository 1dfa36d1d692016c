package com.garrotro.megamix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled asset with MediaMetadataRetriever. Ready with ShoutcastInfo.empty() and the
 * track's title as description when it can be read; failed with the error when not. The uri given
 * to the listener is null, as the task only has the descriptor, which it closes when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            description = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return ShoutcastInfo.empty();
        } catch (RuntimeException e) {
            error = e;
            return null;
        } finally {
            // The retriever keeps its own copy of the descriptor, so the order does not matter.
            try {
                afd.close();
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
