package com.garrotro.megamix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP helpers for downloads: opening a checked connection, testing its content type and writing
 * its body to a file.
 */
public final class HttpUtils {

    /** Redirects followed before openConnection gives up. */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Told of each chunk written by downloadTo. onProgress gets the number of bytes written so
     * far and returns true to stop the download.
     */
    public interface ProgressListener {
        boolean onProgress(long progress);

        void onBytesRead(long bytesRead);
    }

    private HttpUtils() {
    }

    /**
     * Opens url and returns the connection once its response code is 2xx. Redirects are followed
     * here, across http and https too, which HttpURLConnection does not do by itself.
     *
     * @param accept  value of the Accept header, or null for none
     * @param headers further request headers, or null
     * @throws IOException when the connection fails or the final response is not 2xx
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL location = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            }

            int code = connection.getResponseCode();
            String redirect = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && redirect != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                location = new URL(location, redirect);
                continue;
            }
            if (code < 200 || code >= 300) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + location);
            }
            return connection;
        }
    }

    /**
     * True when the response's Content-Type, without parameters such as charset, is one of
     * types (compared ignoring case). A response without a Content-Type is accepted.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim();
        for (String type : types) {
            if (contentType.equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    /**
     * Writes the connection's body to file, then disconnects. The file is deleted when the
     * listener stops the download or when reading or writing fails; the failure is rethrown.
     */
    public static void downloadTo(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        boolean complete = false;
        try {
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    listener.onBytesRead(count);
                    if (listener.onProgress(total))
                        return; // Stopped; the finally block removes the partial file.
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete)
                file.delete();
        }
    }
}
