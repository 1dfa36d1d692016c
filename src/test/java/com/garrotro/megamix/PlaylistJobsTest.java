package com.garrotro.megamix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Issue 4: the playlist each screen shows, built, expanded, saved and loaded through its PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHarness harness = new AppHarness();

    /** Job 1, and issue 3 for each screen: LOAD finds no file, EXPAND puts the M3U's tracks in its place, the list is saved. */
    @Test
    public void firstStartExpandsTheM3uOnEachScreenAndSavesIt() {
        for (Class<?> screen : AppHarness.SCREENS) {
            String name = screen.getSimpleName(), rows = AppHarness.rows(harness.start(screen));
            assertTrue(name + ": " + rows, rows.contains(" Track One\n") && rows.contains(" Track Two\n") && !rows.contains(" Mix\n"));
            assertEquals(name, "PLAYLIST_NOT_LOADED:NOT_FOUND PLAYLIST_EXPANDED PLAYLIST_SAVED ", broadcasts(name));
            assertTrue(name, app.getFileStreamPath(name + "_playlist.json").exists());
        }
    }

    /** Job 2: the rows come from the saved file while it is fresh; past a day it is expanded again. */
    @Test
    public void nextStartLoadsTheSavedFileUntilItIsStale() throws Exception {
        close(open(Audio233204.class));
        File file = app.getFileStreamPath("Audio233204_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        json.getJSONArray("tracks").getJSONObject(2).put("title", "Saved Track");
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));

        ActivityController<Activity> next = open(Audio233204.class);
        String rows = AppHarness.rows(next.get());
        assertTrue(rows, rows.contains("Saved Track\n"));
        assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED ", broadcasts("Audio233204"));
        close(next);

        json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        json.put("timestamp", json.getLong("timestamp") - 24L * 60 * 60 * 1000 - 1000);
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
        rows = AppHarness.rows(open(Audio233204.class).get());
        assertTrue(rows, rows.contains("Radio Track One\n") && !rows.contains("Saved Track"));
        assertEquals("PLAYLIST_NOT_LOADED:STALE PLAYLIST_EXPANDED PLAYLIST_SAVED ", broadcasts("Audio233204"));
    }

    /** Job 3: Refresh expands again, with the spinner showing until PLAYLIST_EXPANDED. */
    @Test
    public void refreshExpandsAgainWithTheSpinnerShowing() {
        Activity activity = harness.start(Audio233204.class);
        MenuItem refresh = refreshItem(activity);
        broadcasts("Audio233204");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        harness.run();
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED ", broadcasts("Audio233204"));
        assertFalse(refresh.isActionViewExpanded());
    }

    /**
     * Job 4: EXPAND whose M3U list cannot be read fails and saves nothing (issue 13); a CANCEL reaching the manager
     * (onStartCommand) while its EXPAND or LOAD waits on the worker ends in CANCELLED_EXPANDING / CANCELLED_LOADING
     * and the old list stays; EXPAND with no current playlist fails.
     */
    @Test
    public void cancelKeepsTheOldPlaylistAndExpandWithoutOneFails() throws Exception {
        Activity activity = harness.start(Audio233204.class);
        String rows = AppHarness.rows(activity);
        MenuItem refresh = refreshItem(activity);
        broadcasts("Audio233204");
        File file = app.getFileStreamPath("Audio233204_playlist.json");
        byte[] savedBytes = Files.readAllBytes(file.toPath());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The screen's EXPAND, with the titles as files: its M3U entry names no asset.
        Intent expand = shadowOf(app).getNextStartedService();
        expand.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233204_track_titles);
        app.startService(expand);
        harness.run();
        assertEquals("ERROR:ERROR_EXPANDING ", broadcasts("Audio233204"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(rows, AppHarness.rows(activity));
        assertArrayEquals(savedBytes, Files.readAllBytes(file.toPath()));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        cancelQueued(Audio233204_PlaylistManager.class, "com.garrotro.megamix.Audio233204.PlaylistManager.");
        String sent = broadcasts("Audio233204");
        assertTrue(sent, sent.matches("(ERROR:CANCELLED_EXPANDING )+"));
        assertEquals(rows, AppHarness.rows(activity));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        Audio233204_PlaylistManager.setCurrentPlaylist(null);
        harness.run();
        assertEquals("ERROR:ERROR_EXPANDING ", broadcasts("Audio233204"));
        assertFalse(refresh.isActionViewExpanded());

        close(open(Audio233268.class));
        Playlist saved = Audio233268_PlaylistManager.getPlaylist();
        Robolectric.buildActivity(Audio233268.class).setup();
        cancelQueued(Audio233268_PlaylistManager.class, "com.garrotro.megamix.Audio233268.PlaylistManager.");
        assertEquals("ERROR:CANCELLED_LOADING ", broadcasts("Audio233268"));
        assertSame(saved, Audio233268_PlaylistManager.getPlaylist());
    }

    /** Job 5: a long press offers Track info and Share (Share sends the track); a tap has AudioService play that row. */
    @Test
    public void longPressOffersTrackInfoAndShareAndATapPlaysTheRow() {
        Activity activity = harness.start(Audio233204.class);
        AppHarness.rows(activity);
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(2).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < entries.getCount(); i++) titles.append(entries.getItem(i)).append('|');
        assertTrue(titles.toString(), titles.toString().startsWith("Track info|") && titles.toString().endsWith("Share|"));
        shadowOf(menu).clickOnItem(entries.getCount() - 1);
        assertEquals("Listening to Radio Track One http://audio.example.com/radio/track1.mp3",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        String uri = "http://audio.example.com/radio/track2.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(180000, 0));
        list.getChildAt(3).performClick();
        harness.run();
        AudioService service = harness.service(AudioService.class);
        assertEquals(uri, service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    private ActivityController<Activity> open(Class<?> screen) {
        @SuppressWarnings("unchecked")
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) screen).setup();
        harness.run();
        return controller;
    }

    /** Ends the screen as a user leaving it would, and forgets the broadcasts so far. */
    private void close(ActivityController<Activity> controller) {
        controller.pause().stop().destroy();
        harness.run();
        shadowOf(app).clearBroadcastIntents();
    }

    private static MenuItem refreshItem(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** Holds the manager's worker, hands it the job the screen started, then CANCEL, then lets the worker run. */
    private void cancelQueued(Class<? extends IntentService> managerClass, String prefix) {
        IntentService manager = harness.service(managerClass);
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).pause();
        manager.onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        app.startService(new Intent(prefix + "action.CANCEL", null, app, managerClass));
        harness.run();
    }

    /** The screen's manager broadcasts since the last call, as ACTION[:STATUS] words; clears them. */
    private String broadcasts(String screen) {
        StringBuilder sent = new StringBuilder();
        String prefix = "com.garrotro.megamix." + screen + ".PlaylistManager.broadcast.";
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (!intent.getAction().startsWith(prefix)) continue;
            String status = intent.getStringExtra("com.garrotro.megamix.PlaylistManager.extra.STATUS");
            sent.append(intent.getAction().substring(prefix.length())).append(status != null ? ":" + status : "").append(' ');
        }
        shadowOf(app).clearBroadcastIntents();
        return sent.toString();
    }
}
