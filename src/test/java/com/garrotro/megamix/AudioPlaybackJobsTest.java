/*
 * Robolectric tests of playback through AudioService on each screen, with ShadowMediaPlayer
 * standing in for the media files. open registers 10 s tracks and a live stream that fails, then
 * starts the screen through AppHarness; tap and click act on the screen and let the harness run
 * what they start, and idle moves the main looper's clock so playback time, the blinking time and
 * track ends advance.
 */
package com.garrotro.megamix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Issue 5: AudioService plays a screen's playlist (rows: 0 opening, 1 live stream, 2 track one, 3 track two). */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackJobsTest {
    /**
     * The harness binds AudioService on creation, so service is the instance the screens bind to.
     */
    private final AppHarness harness = new AppHarness();
    private final AudioService service = harness.service(AudioService.class);
    private Activity screen;

    /** Starts the screen with its web tracks 10 s long and its live stream unplayable. */
    private void open(Class<?> cls, String folder) {
        // Each track lasts 10000 ms and takes 100 ms to prepare.
        for (String name : new String[] {"opening", "track1", "track2"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://audio.example.com/" + folder + "/" + name + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(10000, 100));
        // Setting this stream as the data source throws, which drives the error title test.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://stream.example.com:8000/" + folder), new IOException());
        screen = harness.start(cls);
    }

    private void tap(int row) {
        // Lays the list out first so the row views exist to be clicked.
        AppHarness.rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        harness.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        harness.run();
    }

    private static void idle(long ms) {
        // Moves the fake clock forward and runs every main-looper task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row the list shows as the current track (in bold). */
    private int boldRow() {
        AppHarness.rows(screen);
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getTypeface() == Typeface.defaultFromStyle(Typeface.BOLD))
                return i;
        return -1;
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
    }

    @Test
    public void tappedRowPlaysWithTitlePauseButtonAndAdvancingTime() {
        open(Audio233204.class, "radio");
        tap(0);
        idle(2500);
        assertPlaying("Radio Opening");
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track's 10000 ms duration.
        assertEquals(10000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        // About 2.5 s in, the time shows whole seconds only, so 2500 ms reads 0:02.
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItPaused() {
        Object[][] screens = {{Audio233204.class, "radio"}, {Audio233259.class, "hits"}, {Audio233268.class, "live"}};
        for (Object[] s : screens) {
            open((Class<?>) s[0], (String) s[1]);
            tap(2);
            idle(3200);
            click(R.id.pause);
            int paused = service.getPosition();
            // Paused after 3.2 s, the position is at least 3000 ms and play replaces the pause
            // button.
            assertTrue(s[0] + " " + paused, paused >= 3000 && shows(R.id.play) && !shows(R.id.pause));
            boolean hidden = false, shown = false;
            // Over four half-second steps the current time must be seen both hidden and shown.
            for (int i = 0; i < 4; i++) {
                idle(500);
                hidden |= !shows(R.id.time_current);
                shown |= shows(R.id.time_current);
            }
            assertTrue(s[0] + " blinks", hidden && shown);
            click(R.id.play);
            int resumed = service.getPosition() - paused; // Robolectric's frames move the clock a few ms
            assertTrue(s[0] + " resumes " + resumed, resumed >= 0 && resumed < 100);
            for (int i = 0; i < 3; i++) {
                idle(500);
                assertTrue(s[0] + " steady", shows(R.id.time_current));
            }
            // About 3.2 s before the pause plus 1.5 s after play gives roughly 4.7 s, shown as
            // 0:04.
            assertEquals("0:04", text(R.id.time_current));
        }
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrackOrOnlyTheCursorAndTheSeekBarSeeks() {
        open(Audio233204.class, "radio");
        // With nothing playing, previous only moves the cursor, wrapping from the start to the
        // last row 3.
        click(R.id.prev);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(3, boldRow());
        // Next from row 2 plays row 3, and previous comes back to row 2, which is bold again.
        tap(2);
        click(R.id.next);
        idle(500);
        assertPlaying("Radio Track Two");
        click(R.id.prev);
        idle(500);
        assertPlaying("Radio Track One");
        assertEquals(2, boldRow());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, so the listener seeks; 7000 ms then reads 0:07.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        AppHarness.idleMain();
        assertTrue(service.getPosition() >= 7000 && service.getPosition() < 7100);
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void aTrackThatEndsGoesOnByTheRepeatMode() {
        open(Audio233268.class, "live");
        tap(3);
        idle(500);
        // One click from the start sets ONE_TRACK; later clicks go on to ALL_TRACKS, then OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Track two ends within these 10 s and starts again, so the position is back under a
        // second.
        idle(10000);
        assertPlaying("Live Track Two");
        assertTrue(service.getPosition() < 1000);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // With ALL_TRACKS, the end of the last row wraps to row 0.
        idle(10000);
        assertPlaying("Live Opening");
        tap(3);
        idle(500);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // With repeat off the track ends, playback stops and the title is blank.
        idle(10000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void stopFromTheMenuBlanksTheTitleAndAnUnplayableTrackShowsTheError() {
        open(Audio233259.class, "hits");
        tap(0);
        idle(500);
        // Stop from the menu goes through the service, leaving it stopped and the play button
        // showing.
        shadowOf(screen).clickMenuItem(R.id.stop);
        harness.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(R.id.track_title));
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        // Row 1 is the live stream whose source throws, so playback stays stopped and the title
        // shows the error.
        tap(1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Unable to play Hits Live Stream", text(R.id.track_title));
    }
}
