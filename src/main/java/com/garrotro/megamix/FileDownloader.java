package com.garrotro.megamix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass that downloads files and reports progress
 * via broadcast {@link Intent}s.
 */
public class FileDownloader extends IntentService {
    /**
     * The name passed to IntentService labels the single worker thread that runs onHandleIntent,
     * one queued intent at a time.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Blocking method that downloads the given URI to the given file path. If
     * toPath is a directory, the filename will be determined from the URI.
     *
     * @return The downloaded file, or null if the parameters were missing or the download failed.
     */
    private File downloadFile(String uriString, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite) {
        // Returns null without sending any broadcast.
        if ((uriString == null) || (toPath == null))
            return null; // Can't download without this info.

        File destination = new File(toPath);

        // A path that does not exist yet is not a directory, so it is used as the file name as
        // given.
        if (destination.isDirectory()) {
            // Building a file path. Get name from URI.
            String fileName = URLUtil.guessFileName(uriString, null, null);
            // This leaves the method by exception rather than by returning null, because it is not
            // an IOException.
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            // For example, a directory /sdcard/x and a URI ending in /song.mp3 give
            // /sdcard/x/song.mp3 when the guess is taken from the URI's last segment.
            destination = new File(destination, fileName);
        }

        // Check if file exists (unless overwrite flag is set, where we'll just download it again)...
        if (!overwrite && destination.exists())
            return destination; // No overwrite allowed and file already exists.

        // Create wifi lock. This prevents the phone from going into a sleep mode
        // that will interrupt the download.
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // The lock is created on every call, and the finally block below releases it on every exit
        // path.
        WifiManager.WifiLock downloadLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Apptool-FileDownloader");

        // Now, start the connection.
        try {
            if (downloadLock != null) {
                // Without reference counting, a single release() undoes the acquire, so the
                // isHeld() check in finally frees the lock fully.
                downloadLock.setReferenceCounted(false);
                try {
                    downloadLock.acquire();
                } catch (java.lang.UnsupportedOperationException e) {
                    // The lock could not be acquired; download without it.
                    e.printStackTrace();
                }
            }

            // Announce that the download is starting, using the absolute destination path.
            toPath = destination.getAbsolutePath();
            Intent listenerIntent = new Intent();
            listenerIntent.setAction("com.garrotro.megamix.FileDownloader.broadcast.DOWNLOADING");
            listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
            listenerIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
            listenerIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
            sendBroadcast(listenerIntent);

            // This is set before connecting so that onDestroy and CANCEL on the main thread can
            // flag the reporter of the download in progress.
            progressListener = new ProgressReporter(uriString);

            if (uriString == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpUtils.openConnection(uriString, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // Reject responses whose content type is in the unacceptable list.
                if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                // Downloading and writing to file.
                HttpUtils.downloadTo(connection, destination, progressListener);
            }
        } catch (IOException exc) {
            exc.printStackTrace();
            // This is the only place a failed download is reported; onHandleIntent sends nothing
            // more when the result is null.
            broadcastError(uriString, exc.getMessage());
            return null; // Failed.
        } finally {
            if (downloadLock != null && downloadLock.isHeld()) {
                downloadLock.release();
            }
        }

        return destination; // Success.
    }

    private void broadcastCancelled(final String uriString) {
        // Just broadcast an update that an operation finished for a given URI string.
        Intent intent = new Intent();
        intent.setAction("com.garrotro.megamix.FileDownloader.broadcast.CANCELLED");
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(final String uriString, final String error) {
        Intent intent = new Intent();
        intent.setAction("com.garrotro.megamix.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
        sendBroadcast(intent);
    }

    /**
     * Sends a PROGRESS broadcast per callback. Its return value hands the cancel flag back to
     * HttpUtils.
     */
    private final class ProgressReporter implements HttpUtils.ProgressListener {
        private String fromUri;
        private long bytesRead;
        volatile boolean cancelled;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) { // Once cancelled, we need to make sure we drop all pending progress updates.
                Intent intent = new Intent();
                intent.setAction("com.garrotro.megamix.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.garrotro.megamix.extra.PROGRESS_BYTES", progress);
                // TOTAL_BYTES carries the running sum from onBytesRead. For example,
                // onBytesRead(4096) twice gives 8192.
                intent.putExtra("com.garrotro.megamix.extra.TOTAL_BYTES", bytesRead);
                sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void onBytesRead(long bytesRead) {
            this.bytesRead += bytesRead;
        }
    }

    volatile ProgressReporter progressListener;

    /**
     * This is written on the main thread and read by the worker thread once downloadFile returns.
     * Nothing resets it to false.
     */
    private volatile boolean cancelled;

    @Override
    public void onDestroy() {
        cancelled = true; // onHandleIntent reads this once downloadFile returns.
        if (progressListener != null)
            progressListener.cancelled = true; // Try to make sure we don't add to the queue once cancelled.

        super.onDestroy();
    }

    /**
     * This is volatile because onStartCommand on the main thread compares CANCEL URIs against the
     * item the worker is handling.
     */
    private volatile String sourceUri;

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.garrotro.megamix.FileDownloader.action.CANCEL".equals(intent.getAction())) return; // Handled in onStartCommand.
        sourceUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String destPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing OVERWRITE extra means the file is downloaded again even if it exists.
        boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, true);

        // The ERROR broadcast can carry a null FROM_URI here.
        if ((sourceUri == null) || (destPath == null)) {
            // Don't know what to download or where to send it, so inform listeners and we're done.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }

        // Now do the actual download.
        File file = downloadFile(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite);

        // This is checked before the null result, so a cancelled download reports CANCELLED even
        // if downloadFile failed or returned a file.
        if (cancelled) {
            broadcastCancelled(sourceUri);
            return;
        } else if (file == null) {
            return;
        }

        // Success!
        boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        // Send a broadcast telling the receiver that it is downloaded.
        Intent listenerIntent = new Intent();
        listenerIntent.setAction("com.garrotro.megamix.FileDownloader.broadcast.DOWNLOADED");
        listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        listenerIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, sourceUri);
        listenerIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, file.getAbsolutePath());
        listenerIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(listenerIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service.
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.garrotro.megamix.FileDownloader.action.CANCEL")) {
                // Cancel a currently running download or one in the queue.
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // A null URI cancels whatever is running. An empty URI matches nothing. Otherwise
                // the URI must equal the one in progress.
                if ((uri == null) || ((uri.length() > 0) && uri.equals(sourceUri))) {
                    // Cancelling the current item.
                    cancelled = true; // onHandleIntent reads this once downloadFile returns.
                    if (progressListener != null)
                        progressListener.cancelled = true; // Try to make sure we don't add to the queue once cancelled.
                    broadcastCancelled(sourceUri);
                    stopSelf(); // Make sure we stop right now, so we don't start another download even if there is one in the queue.
                }
            }
        }

        // Every intent, including CANCEL, is still passed to IntentService here; onHandleIntent drops a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
