/*
 * Robolectric tests of AudioCacheService and the FileDownloader it starts, against a local
 * HttpServer that serves a song, an HTML page, a 404 and a slow stream. Each request starts the
 * service with an action and URI and lets AppHarness hand the started intents on; the tests then
 * read the service's state and the broadcasts it sent in order. Deleting and cancelling finish on
 * other threads, so those tests poll the broadcasts with await before checking files and states.
 */
package com.garrotro.megamix;

import static com.garrotro.megamix.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.garrotro.megamix.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheJobsTest {
    /**
     * 20000 bytes all set to 7, so a byte-for-byte compare proves the downloaded file is the whole
     * body.
     */
    private static final byte[] SONG = new byte[20000];
    static { Arrays.fill(SONG, (byte) 7); }
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHarness harness;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // External storage is reported as mounted before any service is created, for the cache's
        // storage checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        harness = new AppHarness();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> reply(ex, 200, "audio/mpeg", SONG));
        // Status 200 but an HTML content type, which the download must still treat as an error.
        server.createContext("/page.mp3", ex -> reply(ex, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/gone.mp3", ex -> reply(ex, 404, "text/plain", "gone".getBytes()));
        server.createContext("/slow.mp3", ex -> { // 1000 bytes every 10 ms, for 10 s unless the client stops reading
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length is 1000 chunks of 1000 bytes, about 10 s of writing at 10 ms a
            // chunk.
            ex.sendResponseHeaders(200, 1000 * 1000);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(SONG, 0, 1000);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException stopped) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        // The body length is sent as the fixed content length, so the client knows where each
        // reply ends.
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Starts AudioCacheService with the action, as the screens do, and lets the harness run what follows. */
    private AudioCacheService send(String action, String uri) {
        // harness.run also runs the FileDownloader intent this start produces; the harness keeps
        // one instance per class, so the returned service is the one that did the work.
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, uri));
        harness.run();
        return harness.service(AudioCacheService.class);
    }

    private List<String> actions() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks from the newest broadcast back, so the latest of repeated actions wins.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (action.equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    /** Waits for work on other threads (AsyncTasks, a running download) to broadcast the action. */
    private void await(String action) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so results
        // posted from worker threads reach the service and are broadcast.
        for (int i = 0; i < 500 && !actions().contains(action); i++) {
            Thread.sleep(10);
            AppHarness.idleMain();
        }
        assertTrue(action, actions().contains(action));
    }

    @Test
    public void downloadFetchesIntoTheCacheFolderThenAnswersAlreadyInCache() throws IOException {
        String uri = base + "/song.mp3";
        AudioCacheService cache = send(ACTION_DOWNLOAD, uri);
        String path = cache.getFilePath(uri);
        // The file must sit inside the cache directory, not merely start with the same folder
        // name, hence the trailing slash.
        assertTrue(path, path.startsWith(cache.getCacheDirectory() + "/"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
        List<String> sent = actions();
        // DOWNLOADING has to appear, and before DOWNLOADED.
        assertTrue(sent.toString(), sent.indexOf(ACTION_DOWNLOADING) >= 0 && sent.indexOf(ACTION_DOWNLOADING) < sent.indexOf(ACTION_DOWNLOADED));
        assertEquals(path, last(ACTION_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));

        // A second request for a downloaded URI answers ALREADY_IN_CACHE with the same path and
        // starts no new download, so DOWNLOADING stays at one.
        send(ACTION_DOWNLOAD, uri);
        assertEquals(path, last(ACTION_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertEquals(1, actions().stream().filter(ACTION_DOWNLOADING::equals).count());
    }

    @Test
    public void htmlOrErrorStatusEndsInErrorAndMissingParametersAreReported() {
        // The wrong content type and the 404 both end in ERROR, leave no file and keep the URI out
        // of the cache.
        for (String uri : new String[] {base + "/page.mp3", base + "/gone.mp3"}) {
            AudioCacheService cache = send(ACTION_DOWNLOAD, uri);
            assertEquals(uri, CacheState.ERROR, cache.getStatus(uri));
            assertFalse(uri, new File(cache.getFilePath(uri)).exists());
            assertFalse(uri, cache.isCached(uri));
            Intent error = last(ACTION_ERROR);
            assertEquals(uri, error.getStringExtra(EXTRA_FILE));
            // The cache's error broadcast carries the same message as FileDownloader's own error
            // broadcast.
            assertEquals(last("com.garrotro.megamix.FileDownloader.broadcast.ERROR").getStringExtra(EXTRA_ERROR_MESSAGE),
                    error.getStringExtra(EXTRA_ERROR_MESSAGE));
        }
        assertEquals(2, actions().stream().filter(ACTION_ERROR::equals).count());

        // FileDownloader started with no extras reports the invalid-parameters message.
        app.startService(new Intent(app, FileDownloader.class));
        harness.run();
        assertEquals(app.getString(R.string.error_invalid_parameters),
                last("com.garrotro.megamix.FileDownloader.broadcast.ERROR").getStringExtra(EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws InterruptedException {
        String uri = base + "/song.mp3";
        String path = send(ACTION_DOWNLOAD, uri).getFilePath(uri);
        assertTrue(new File(path).exists());
        AudioCacheService cache = send(ACTION_DELETE, uri);
        // Deletion finishes on another thread, so the test waits for DELETED before looking at the
        // file.
        await(ACTION_DELETED);
        assertFalse(new File(path).exists());
        assertEquals(path, last(ACTION_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void savedCacheIsRestoredByTheNextService() {
        String uri = base + "/song.mp3";
        AudioCacheService first = send(ACTION_DOWNLOAD, uri);
        String path = first.getFilePath(uri);
        // SAVE_CACHE needs no URI; the saved broadcast names the default cache file.
        send(ACTION_SAVE_CACHE, null);
        assertEquals(DEFAULT_CACHE_FILENAME, last(ACTION_SAVED).getStringExtra(EXTRA_FILENAME));
        first.onDestroy();

        // A fresh harness creates a new AudioCacheService, so LOAD_CACHE must rebuild the entry
        // from the saved file alone.
        harness = new AppHarness();
        AudioCacheService again = send(ACTION_LOAD_CACHE, null);
        assertNotSame(first, again);
        assertNotNull(last(ACTION_LOADED));
        assertTrue(again.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, again.getStatus(uri));
        assertEquals(path, again.getFilePath(uri));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws InterruptedException {
        String uri = base + "/slow.mp3";
        // Started by hand instead of through send, since harness.run would idle the downloader
        // until the whole slow stream had been read.
        app.startService(new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, uri));
        // The first started service is this intent; the FileDownloader intent appears only after
        // AudioCacheService handles it.
        Intent start = shadowOf(app).getNextStartedService();
        AudioCacheService cache = harness.service(AudioCacheService.class);
        cache.onStartCommand(start, 0, 1);
        // The download starts on FileDownloader's worker thread and runs while the test goes on.
        harness.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        await("com.garrotro.megamix.FileDownloader.broadcast.PROGRESS");
        await(ACTION_DOWNLOADING); // sent once the main thread has marked the item DOWNLOADING
        assertEquals(CacheState.DOWNLOADING, cache.getStatus(uri));

        // Cancelling mid-stream must leave CANCELLED, not ERROR, announce it through STATUS_CHANGE
        // and remove the partial file.
        cache.cancelDownload(uri);
        harness.run();
        assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
        assertEquals(CacheState.CANCELLED.name(), last(ACTION_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(actions().toString(), actions().contains(ACTION_ERROR));
    }
}
