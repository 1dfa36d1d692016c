package com.garrotro.megamix;

import android.os.AsyncTask;

/**
 * Base of the tasks behind the "Track info" entry. A subclass works out the info in
 * doInBackground, returning it, or returning null after setting html and/or error. The listener is
 * called from onPostExecute, so on the main thread, and never once the task has been cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {
    public interface TrackInfoTaskListener {
        void onTrackInfoReady(String uri, ShoutcastInfo info, String description);

        void onTrackInfoFailed(String uri, String html, Throwable e);
    }

    private final TrackInfoTaskListener listener;

    /** Set by the subclass in doInBackground: the uri asked about and a description of the track. */
    protected String uri;
    protected String description;
    /** Set by the subclass on failure: the page that could not be read, and the error, if any. */
    protected String html;
    protected Throwable error;

    protected TrackInfoTask(TrackInfoTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null)
            listener.onTrackInfoReady(uri, info, description);
        else
            listener.onTrackInfoFailed(uri, html, error);
    }
}
