package com.garrotro.megamix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {
    @Test
    public void eachScreenStartsFromTheManifestAndShowsItsTracks() {
        AppHarness harness = new AppHarness();
        for (Class<?> screen : AppHarness.SCREENS) {
            Activity activity = harness.start(screen);
            String rows = AppHarness.rows(activity);
            assertTrue(screen.getSimpleName() + ": " + rows, rows.contains("Opening"));
        }
    }
}
