/*
 * Robolectric tests that run each screen class in AppHarness.SCREENS through its toolbar menu, its
 * indicator buttons and a row's context menu. They check what the user or the system can observe:
 * toasts, the shared preference file, the activity's private playlist field, share intents, the
 * scroll position and dialogs that are shown again after recreation. Most tests first write a
 * playlist JSON file into the app's private files with savePlaylist and then build the activity,
 * which reads that file. They call harness.run() before touching rows or context menus. Shuffle is
 * checked in two places, the preference and the playlist field, and the two must agree.
 */
package com.garrotro.megamix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.Collections;

/** The menu and button jobs each of the three screens does with its own code. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMenuJobsTest {
    /**
     * The single track URI used by every saved playlist; share texts end with it, and the media
     * player shadow is given a 60 000 ms duration for it.
     */
    private static final String SONG = "http://127.0.0.1/song.mp3";

    @Test
    public void shuffleButtonAndMenuSetTheOrderAllScreensShare() {
        AppHarness harness = new AppHarness();
        // Holds the expected shuffle state across screens and is not reset per screen: each pass
        // leaves it flipped once, so the first screen starts sequential, the second shuffled, the
        // third sequential again.
        boolean on = false;
        for (Class<?> screen : AppHarness.SCREENS) {
            Activity activity = harness.start(screen);
            assertShuffle(activity, on);
            ImageView button = activity.findViewById(R.id.indicator_shuffle);
            // Kept so the test can show that the tint changes when shuffle turns on and comes back
            // when the menu undoes it.
            ColorFilter tint = button.getColorFilter();
            button.performClick();
            on = !on;
            assertEquals(activity.getString(on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off),
                    ShadowToast.getTextOfLatestToast());
            assertShuffle(activity, on);
            assertNotEquals(tint, button.getColorFilter());
            // Picks the menu item for the opposite state, which must undo the button press.
            shadowOf(activity).clickMenuItem(on ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            assertShuffle(activity, !on);
            assertEquals(tint, button.getColorFilter());
            // Restores the state the button set, so the next screen starts with the value `on` now
            // holds.
            shadowOf(activity).clickMenuItem(on ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
        }
    }

    /**
     * Reads PLAYLIST_MODE from the preference file named after AudioActivity, counting a missing
     * key as SEQUENTIAL, and compares it and the playlist's order with the expected mode.
     */
    private static void assertShuffle(Activity activity, boolean on) {
        Playlist.PlaylistOrder order = on ? Playlist.PlaylistOrder.SHUFFLE : Playlist.PlaylistOrder.SEQUENTIAL;
        SharedPreferences prefs = activity.getSharedPreferences("com.garrotro.megamix.AudioActivity", 0);
        assertEquals(order.name(), prefs.getString("PLAYLIST_MODE", "SEQUENTIAL"));
        assertEquals(order, ((Playlist) ReflectionHelpers.getField(activity, "playlist")).order);
    }

    @Test
    public void repeatButtonCyclesWithToastsAndTheMenuTicksTheMode() {
        AppHarness harness = new AppHarness();
        // Parallel arrays indexed by press count: press 1 repeats the current song, press 2
        // repeats all, press 3 turns repeat off, so the test expects every screen to start with
        // repeat off.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] ticks = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (Class<?> screen : AppHarness.SCREENS) {
            Activity activity = harness.start(screen);
            for (int i = 0; i < 3; i++) {
                activity.findViewById(R.id.indicator_repeat).performClick();
                assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
                // The menu is rebuilt and the main looper idled so the checked item reflects the
                // new mode before it is read.
                activity.invalidateOptionsMenu();
                AppHarness.idleMain();
                Toolbar toolbar = activity.findViewById(R.id.toolbar);
                assertTrue(screen.getSimpleName() + " " + i, toolbar.getMenu().findItem(ticks[i]).isChecked());
            }
        }
    }

    @Test
    public void shareSendsTheAppNameThenARowsDescriptionThenWhatPlays() throws Exception {
        // Gives SONG a 60 s duration so pressing play can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (Class<?> screen : AppHarness.SCREENS) {
            AppHarness harness = new AppHarness();
            savePlaylist(screen);
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            shadowOf(activity).clickMenuItem(R.id.share);
            // With nothing chosen and nothing playing, sharing sends only the app phrase.
            assertEquals("Listening to Megamix", sharedText(activity));
            harness.run();
            AppHarness.contextMenu(activity, 0, activity.getString(R.string.audio_context_menu_share));
            // Audio233204 puts the album before the band in a row's description; the other screens
            // put the band first.
            assertEquals(screen == Audio233204.class ? "Listening to Song (Album, Band, 1999) " + SONG
                    : "Listening to Song (Band, Album, 1999) " + SONG, sharedText(activity));
            // Once the track plays, sharing names only its title and URI, without artist, album or
            // year.
            activity.findViewById(R.id.play).performClick();
            harness.run();
            shadowOf(activity).clickMenuItem(R.id.share);
            assertEquals("Listening to Song " + SONG, sharedText(activity));
        }
    }

    private static String sharedText(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void goToCurrentTrackScrollsToItAndSaysSoWhenThereIsNone() throws Exception {
        for (Class<?> screen : AppHarness.SCREENS) {
            AppHarness harness = new AppHarness();
            // Forty copies with the current index on the last one, so the current track starts
            // below the first screenful.
            savePlaylist(screen, 40, 39);
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            // Only Audio233204 is probed before harness.run(), where the menu item must answer
            // with the no_current_track toast.
            if (screen == Audio233204.class) {
                shadowOf(activity).clickMenuItem(R.id.goto_current_track); // no playlist on the screen yet
                assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
            }
            harness.run();
            AppHarness.rows(activity);
            LinearLayoutManager rows = ReflectionHelpers.getField(activity, "layoutManager");
            // The last row must start off-screen, or the scroll check below would prove nothing.
            assertTrue(screen.getSimpleName(), rows.findLastVisibleItemPosition() < 39);
            int toasts = ShadowToast.shownToastCount();
            shadowOf(activity).clickMenuItem(R.id.goto_current_track);
            AppHarness.rows(activity);
            assertEquals(screen.getSimpleName(), 39, rows.findLastVisibleItemPosition());
            // A successful jump shows no toast, so the count must not change.
            assertEquals(toasts, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void aRecreatedScreenShowsTheOpenTrackInfoAgain() throws Exception {
        AppHarness harness = new AppHarness();
        for (Class<?> screen : AppHarness.SCREENS) {
            savePlaylist(screen);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
            harness.run();
            AppHarness.contextMenu(controller.get(), 0, controller.get().getString(R.string.audio_context_menu_track_info));
            // Polls up to 100 times 50 ms, about 5 s, until the latest dialog has a title view,
            // which the progress dialog lacks.
            for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++) {
                Thread.sleep(50); // the info task runs on a background thread
                AppHarness.idleMain();
            }
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Song|Words", text(info));
            // Destroys and rebuilds the activity; the rebuilt screen must show a new, open dialog
            // with the same text.
            controller.recreate();
            harness.run();
            Dialog again = ShadowDialog.getLatestDialog();
            assertNotSame(info, again);
            assertTrue(screen.getSimpleName(), again.isShowing());
            assertEquals("Song|Words", text(again));
        }
    }

    @Test
    public void aScreenRecreatedWhileItsListLoadsTakesUpAnAssetTracksPendingInfo() throws Exception {
        // Set once before the loop, so no screen's AsyncTask ever runs here.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the first screen's info task stays pending
        for (Class<?> screen : AppHarness.SCREENS) {
            AppHarness harness = new AppHarness();
            savePlaylist(screen);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
            harness.run();
            AppHarness.contextMenu(controller.get(), 0, controller.get().getString(R.string.audio_context_menu_track_info));
            Bundle state = new Bundle();
            controller.saveInstanceState(state);
            // as saved while the info task of a track in the app's assets runs
            state.putParcelable("GettingTrackInfo", new AudioItem("missing.mp3", "Asset", "", AudioItem.StreamType.AUDIO));
            Activity again = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup(state).get();
            harness.run();
            // The restored screen must still list the saved playlist's one row.
            assertEquals(screen.getSimpleName(), "Song\n", AppHarness.rows(again));
        }
    }

    /**
     * Joins the dialog's title and description with "|".
     */
    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.description_text)).getText();
    }

    /** A fresh saved playlist for the screen: one web track with artist, album and year. */
    private static void savePlaylist(Class<?> screen) throws Exception {
        // One track, with index 0 as the current track.
        savePlaylist(screen, 1, 0);
    }

    /** A fresh saved playlist of that many copies of the track, with its current index. */
    private static void savePlaylist(Class<?> screen, int tracks, int currentIndex) throws Exception {
        // The simple name names the file and builds the id; substring(5) drops the first five
        // characters, so "Audio233204" gives "233204".
        String name = screen.getSimpleName();
        // Written with single quotes and turned into double quotes by the replace below, so the
        // literal needs no escapes.
        String track = "{'uri':'" + SONG + "','title':'Song','description':'Words',"
                + "'type':'audio','artist':'Band','album':'Album','year':'1999'}";
        // The current time as timestamp.
        String json = ("{'timestamp':" + System.currentTimeMillis() + ",'id':'" + name + "/playlist_715593_634419_"
                + name.substring(5) + "','currentIndex':" + currentIndex + ",'tracks':["
                + String.join(",", Collections.nCopies(tracks, track)) + "]}").replace('\'', '"');
        // Mode 0 is MODE_PRIVATE, which replaces any existing file, so each call leaves a fresh
        // playlist.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name + "_playlist.json", 0)) {
            out.write(json.getBytes("UTF-8"));
        }
    }
}
