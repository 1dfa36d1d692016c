/*
 * Robolectric tests of app-wide pieces: the manifest's application class and its analytics
 * session, the store link and its manufacturer-dependent fallback, two custom views, Glide's
 * configuration with the preferences screen, and SetRingtoneService. Each test works on the shared
 * Robolectric application; the ringtone test serves a file from a local HttpServer and has
 * AppHarness run each started service before checking the broadcasts in the order they were sent.
 */
package com.garrotro.megamix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.media.RingtoneManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View.MeasureSpec;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.flurry.android.FlurryAgent;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppBaseJobsTest {
    /**
     * The application Robolectric builds from the manifest, so its class and onCreate are the
     * app's own.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theApplicationFromTheManifestStartsTheAnalyticsAgent() {
        assertTrue(app instanceof AndromoApplication);
        assertSame(app, AndromoApplication.getAppContext());
        // Only true if the application's start-up began a FlurryAgent session.
        assertTrue(FlurryAgent.isSessionActive());
    }

    @Test
    public void storeLinkOpensTheMarketOrToastsOnAmazonWithoutAnId() {
        // With the default manufacturer the link goes to the market scheme built from the app's
        // package name.
        new Market189852().runIntent(app);
        assertEquals("market://details?id=com.garrotro.megamix", shadowOf(app).getNextStartedActivity().getDataString());

        // From here the store link takes its other branch, which reads the sublink resource below.
        ShadowBuild.setManufacturer("Amazon");
        // A store link that names no package, so there is no Amazon id.
        final Resources res = new Resources(app.getAssets(), null, null) {
            @Override
            public String getString(int id) {
                return (id == R.string.Market189852_sublink) ? "developer?id=Garrotro" : super.getString(id);
            }
        };
        // getApplicationContext returns the wrapper itself, so a lookup through the application
        // context still reaches the overridden resources.
        new Market189852().runIntent(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return res;
            }
        });
        // The failure shows as a toast, and the empty next-started-activity check proves no intent
        // was launched.
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aspectRatioViewFollowsItsDrawableAndTextureLayoutIgnoresSoftwareCanvas() {
        // The fit attribute set to width keeps the measured width and derives the height from the
        // drawable's ratio.
        AspectRatioImageView image = new AspectRatioImageView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        image.setImageDrawable(drawable);
        // Worked example: width 400 exactly with a 200 by 100 drawable gives 400 * 100 / 200 = 200
        // for the height.
        image.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, image.getMeasuredHeight());

        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
        // A bitmap-backed canvas is a software canvas, so the layout records no texture limit:
        // maxWidth stays 0 and the view turns off its own drawing.
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(layout.willNotDraw());
        assertEquals(0, TextureLimits.maxWidth);
    }

    @Test
    public void glideTakesTheManifestConfigurationAndPreferencesShowInAScreen() {
        // The decode format is read from Glide's private field, the value the manifest-declared
        // configuration set.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(app), "decodeFormat"));

        AppCompatActivity screen = new AppHarness().start(Audio233204.class);
        AndromoPreferencesFragment preferences = new AndromoPreferencesFragment();
        // commitNow attaches the fragment at once, so its list view exists for the check that
        // follows.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, preferences).commitNow();
        assertNotNull(preferences.getListView());
    }

    @Test
    public void ringtoneServiceSetsTheNotificationSoundOrBroadcastsError() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // The declared length of 3 matches the three bytes written, and the last assertion
            // checks that count.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        AppHarness harness = new AppHarness();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            setAsNotification(harness, base + "/tone.mp3");
            // No context serves /missing.mp3, so this download fails and the service should
            // broadcast its error action.
            setAsNotification(harness, base + "/missing.mp3");
        } finally {
            // Stopping in finally frees the port even when a request throws.
            server.stop(0);
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Each setAsNotification runs its service to the end before the next starts, so broadcast
        // 0 belongs to the served file and broadcast 1 to the missing one.
        assertEquals("com.garrotro.megamix.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
        assertEquals("com.garrotro.megamix.SetRingtoneService.ERROR", broadcasts.get(1).getAction());
        // The notification sound now points at a copy holding the three served bytes.
        try (InputStream in = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION))) {
            assertEquals(3, in.available());
        }
    }

    /** Starts the service with the intent Audio233204.setAsRingtoneType builds. */
    private void setAsNotification(AppHarness harness, String uri) {
        // The extras name AudioItem, folder and ringtone type under the service's own keys; the
        // folder is an explicit null.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.garrotro.megamix.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Tone", "", AudioItem.StreamType.AUDIO));
        intent.putExtra("com.garrotro.megamix.SetRingtoneService.AUDIO_FOLDER", (String) null);
        intent.putExtra("com.garrotro.megamix.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        app.startService(intent);
        // Hands the started intent to SetRingtoneService and waits for it to finish.
        harness.run();
    }
}
