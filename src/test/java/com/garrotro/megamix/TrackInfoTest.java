package com.garrotro.megamix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The "Track info" entry of a row's context menu, on live streams served from 127.0.0.1 and on web tracks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHarness harness = new AppHarness();
    private HttpServer server;
    /**
     * Volatile because the server's handler thread writes askedPath and reads page while the test
     * thread does the reverse.
     */
    private volatile String page;
    private volatile String askedPath;
    /**
     * Count 1: every request waits until the test, or stopServer, counts it down once.
     */
    private final CountDownLatch answer = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            askedPath = exchange.getRequestURI().getPath();
            try {
                // Holds the response until the test releases it, so a test can act while the
                // request is in flight.
                answer.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            byte[] body = page.getBytes(UTF_8);
            // The length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releases any handler still waiting before the server stops with no delay.
        answer.countDown();
        server.stop(0);
    }

    /** The first start saves the screen's playlist; its live stream is pointed at 127.0.0.1:port and a restart loads it. */
    private <A extends Activity> A startOnServer(Class<?> screen, int port) throws Exception {
        harness.start(screen);
        File file = RuntimeEnvironment.getApplication().getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        String json = new String(Files.readAllBytes(file.toPath()), UTF_8);
        // Fails if the saved playlist lacks the host, since the replace below would then do
        // nothing.
        assertTrue(json, json.contains("stream.example.com:8000"));
        Files.write(file.toPath(), json.replace("stream.example.com:8000", "127.0.0.1:" + port).getBytes(UTF_8));
        return harness.start(screen);
    }

    /** Long-presses the row and picks "Track info" in its context menu; returns the "getting track info" dialog it opens. */
    private static Dialog chooseTrackInfo(Activity activity, int row) {
        AppHarness.rows(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        // Finds the entry by its label and clicks it.
        for (int i = 0; i < entries.getCount(); i++)
            if ("Track info".equals(entries.getItem(i).toString()))
                shadowOf(menu.getListView()).performItemClick(i);
        AppHarness.idleMain();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The dialog shown right after the menu is taken as the progress dialog the entry opened.
        return shown.get(shown.indexOf(menu) + 1);
    }

    /** Lets the task's background thread and the main looper run until done holds, for at most about 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            AppHarness.idleMain();
        }
        // One more idle so main-thread work posted just as the condition became true also runs.
        AppHarness.idleMain();
    }

    /** Waits for the task's result to open the next dialog. */
    private static Dialog nextDialog(Dialog progress) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != progress);
        assertNotSame("no track info dialog", progress, ShadowDialog.getLatestDialog());
        return ShadowDialog.getLatestDialog();
    }

    /** Each visible section of the track info dialog, one a line. */
    private static String shown(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        // The section order of the returned string.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE)
                text.append(view.getText()).append('\n');
        }
        // Where the line separator is "\n", each line end becomes "|", so "Song\n" reads "Song|".
        return text.toString().replace(System.getProperty("line.separator"), "|");
    }

    @Test
    public void liveStreamShowsTheServersStatusLine() throws Exception {
        // From the expected text: 3 is listeners, 1 reads "Stream is online", 9 peak, 100 max, 2
        // unique, 128 the bitrate in kbps, and everything after that stays one title, comma
        // included.
        page = "<html><body>3,1,9,100,2,128,Song, with a comma</body></html>";
        answer.countDown();
        Audio233204 activity = startOnServer(Audio233204.class, server.getAddress().getPort());
        Dialog info = nextDialog(chooseTrackInfo(activity, 1));
        // The status request goes to /7.html on the stream's host.
        assertEquals("/7.html", askedPath);
        assertEquals("Radio Live Stream||Song, with a comma|Stream is online|Listeners: 3 (2 unique)|Peak listeners: 9|"
                + "Max listeners: 100|Bitrate: 128 kbps|Megamix Radio on the air|", shown(info));
    }

    @Test
    public void liveStreamAnsweringAnOrdinaryPageShowsNoStatsAndKeepsThePage() throws Exception {
        page = "<html><body>Welcome</body></html>";
        answer.countDown();
        Audio233259 activity = startOnServer(Audio233259.class, server.getAddress().getPort());
        Dialog info = nextDialog(chooseTrackInfo(activity, 1));
        assertEquals("Hits Live Stream|Megamix Hits on the air|", shown(info));
        // A page without the status line is kept as the activity's last bad HTML.
        assertEquals(page, activity.lastBadHtml);
    }

    @Test
    public void webTrackShowsTitleAndDescription() throws Exception {
        // A web track needs no server.
        Activity activity = harness.start(Audio233268.class);
        assertEquals("Live Opening|The opening track of Megamix Live|", shown(nextDialog(chooseTrackInfo(activity, 0))));
    }

    @Test
    public void cancellingTheGettingDialogDropsALateResult() throws Exception {
        // The latch is not counted down yet, so the request hangs until after the cancel.
        page = "3,1,9,100,2,128,Late song";
        Audio233259 activity = startOnServer(Audio233259.class, server.getAddress().getPort());
        Dialog progress = chooseTrackInfo(activity, 1);
        AsyncTask<?, ?, ?> task = activity.trackInfoTask;
        // Cancels while the request is pending, then releases it and waits for the task; no dialog
        // may follow the progress dialog.
        progress.cancel();
        AppHarness.idleMain();
        answer.countDown();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreadableTrackAndUnreachableServerFail() throws Exception {
        // Makes reading the web track's metadata throw, which must give the failure toast and no
        // info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://audio.example.com/live/opening.mp3",
                new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        Activity live = harness.start(Audio233268.class);
        Dialog progress = chooseTrackInfo(live, 0);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info for Live Opening", ShadowToast.getTextOfLatestToast());
        assertSame(progress, ShadowDialog.getLatestDialog());

        int closedPort;
        // Opens and closes a socket to get a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Audio233204 radio = startOnServer(Audio233204.class, closedPort);
        // When the server cannot be reached, the dialog still shows the title and description, and
        // no bad HTML is kept.
        assertEquals("Radio Live Stream|Megamix Radio on the air|", shown(nextDialog(chooseTrackInfo(radio, 1))));
        assertNull(radio.lastBadHtml);
    }
}
