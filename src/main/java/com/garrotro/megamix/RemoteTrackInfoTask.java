package com.garrotro.megamix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page, http://host:port/7.html. The body is
 * one line, "current,status,peak,max,unique,bitrate,song title", possibly inside HTML tags.
 * A page in another form fails with that page as html; a connection error fails with the exception.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    /** Callback shape of the helper files (TrackMetadataCallback and others). */
    public interface ResultListener {
        void onResult(ShoutcastInfo info);

        void onResponse(String html, int code);
    }

    private static final int TIMEOUT = 5000;

    public RemoteTrackInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            // "/7.html" replaces the path of the stream uri, keeping host and port.
            connection = (HttpURLConnection)new URL(new URL(uri), "/7.html").openConnection();
            // Shoutcast servers only hand 7.html to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Megamix)");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1)
                    body.write(buffer, 0, count);
            } finally {
                in.close();
            }
            html = body.toString("UTF-8");

            ShoutcastInfo info = parse(html);
            if (info != null)
                description = info.getStreamTitle();
            return info;
        } catch (IOException e) {
            error = e;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** Returns null when the page is not in the 7.html form. */
    static ShoutcastInfo parse(String page) {
        // The song title is the last field, so it keeps any commas of its own.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
