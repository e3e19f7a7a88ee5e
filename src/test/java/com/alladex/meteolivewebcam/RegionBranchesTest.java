/*
 * Robolectric tests of region screens under failures and edge cases, with the WebcamDataServer
 * started before each test and restored after it. Cases: a failing first host, both hosts failing,
 * a regions file with no entries, leaving screens before their downloads end, no network, marker
 * and image taps leading to Visualizza, an image link that fails, and interstitial requests
 * counted through logged no-fill messages. Helpers for selecting regions and finding views come
 * from RegionScreensTest.
 */
package com.alladex.meteolivewebcam;

import static com.alladex.meteolivewebcam.RegionScreensTest.firstImage;
import static com.alladex.meteolivewebcam.RegionScreensTest.select;
import static com.alladex.meteolivewebcam.RegionScreensTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.WebcamDataServer;

@RunWith(RobolectricTestRunner.class)
public class RegionBranchesTest {
    @Before
    public void startServer() {
        WebcamDataServer.start();
    }

    @After
    public void restoreServer() {
        // Undoes failHost and serveRegions so later tests see the server's default behavior.
        WebcamDataServer.restore();
    }

    @Test
    public void primaryFailingUsesFallbackThenBothFailingShowsError() {
        // With this host failing from the start, Friuli-Venezia-Giulia must still show its screen.
        WebcamDataServer.failHost("www.appfiles.example");
        MainActivity activity = AppHost.start();
        select(activity, "Friuli-Venezia-Giulia");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(RegionScreensTest.shown(activity, "Friuli-Venezia-Giulia"));

        // With the second host failing too, the next region shows the load error instead of
        // webcams.
        WebcamDataServer.failHost("drive.google.com");
        select(activity, "Emilia-Romagna");
        TextView message = activity.findViewById(R.id.webcam_view_message);
        // Downloads run on worker threads, so the message is waited for rather than read at once.
        assertTrue(AppHost.waitUntil(() -> "Impossibile caricare dati.".equals(message.getText().toString())));
        assertEquals(View.VISIBLE, message.getVisibility());
        // The subtitle holds the region name and a colon, with no count after it.
        assertEquals("Emilia-Romagna:", String.valueOf(toolbar.getSubtitle()));
    }

    @Test
    public void aFileWithoutRegioniShowsTheLoadErrorInEveryRegion() throws Exception {
        // An empty JSON object is served as the regions file, so no region finds any entries.
        Path empty = Files.createTempFile("regioni", ".json");
        Files.write(empty, "{}".getBytes("UTF-8"));
        WebcamDataServer.serveRegions(empty);
        MainActivity activity = AppHost.start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        View root = activity.getWindow().getDecorView();
        for (Object[] region : RegionScreensTest.regions()) {
            String title = (String) region[0];
            select(activity, title);
            // Each region must show zero cams in its subtitle and the load error somewhere in its
            // window.
            assertTrue(title, AppHost.waitUntil(() -> (title + ": 0 Cam").equals(String.valueOf(toolbar.getSubtitle()))
                    && viewWithText(root, "Impossibile caricare dati.") != null));
        }
    }

    @Test
    public void leavingEachRegionBeforeItsDownloadEndsDoesNotCrash() {
        List<Runnable> downloads = new ArrayList<>();
        // Worker tasks are collected instead of run, so every region is left for Home while its
        // download is still pending.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        MainActivity activity = AppHost.start();
        for (Object[] region : RegionScreensTest.regions()) {
            select(activity, (String) region[0]);
            select(activity, "Home");
        }
        // Twenty tasks must have been held back in total.
        assertEquals(20, downloads.size());
        // Running them only now delivers their results to screens already left; the test passes if
        // nothing crashes and Home keeps its empty subtitle.
        downloads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle()));
    }

    @Test
    public void offlineShowsNoConnection() {
        MainActivity activity = AppHost.start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is dropped after start, so only the region selection sees the device
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        select(activity, "Veneto");
        TextView message = activity.findViewById(R.id.caricamento);
        assertEquals("Connessione assente", message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        RegionScreensTest.shown(activity, "Veneto");
    }

    @Test
    public void markerTapShowsThatWebcamAndImageTapOpensVisualizza() throws Exception {
        MainActivity activity = AppHost.start();
        select(activity, "Lazio");
        View root = activity.getWindow().getDecorView();
        // The first Lazio webcam in the served data gives the name to click and the link to
        // expect.
        JSONObject first = RegionScreensTest.webcams("Lazio").getJSONObject(0);
        assertTrue(RegionScreensTest.shown(activity, "Lazio"));
        viewWithText(root, first.getString("name")).performClick();
        // Clicking the view that carries the webcam's name must bring up the detail line: name, a
        // colon, its altitude and s.l.m.
        assertTrue(AppHost.waitUntil(() -> viewWithText(root, first.optString("name") + ": " + first.optString("alt") + " s.l.m.") != null));

        ImageView image = firstImage(root);
        // Tapping the image starts Visualizza with the webcam's link as url_webcam, unlike
        // VisualizzaHome, whose extra holds a page.
        image.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Visualizza.class.getName(), started.getComponent().getClassName());
        assertEquals(first.getString("link"), started.getStringExtra("url_webcam"));
        Visualizza visualizza = Robolectric.buildActivity(Visualizza.class, started).setup().get();
        ImageView full = visualizza.findViewById(R.id.imageView);
        // The image loads in the background, so the test waits until a BitmapDrawable has been
        // set.
        assertTrue(AppHost.waitUntil(() -> full.getDrawable() instanceof BitmapDrawable));
    }

    @Test
    public void visualizzaShowsUnreachableForAFailingLink() {
        AppHost.start();
        // A link the server does not serve, given straight to Visualizza.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Visualizza.class)
                .putExtra("url_webcam", "https://www.webcam-data.example/cams/missing.png");
        Visualizza visualizza = Robolectric.buildActivity(Visualizza.class, intent).setup().get();
        TextView text = visualizza.findViewById(R.id.textView);
        // The failure text only becomes visible after the load attempt fails, so it is waited for.
        assertTrue(AppHost.waitUntil(() -> text.getVisibility() == View.VISIBLE));
        assertEquals("WebCam non raggiungibile", text.getText().toString());
    }

    @Test
    public void everySecondSelectionAsksTheAdStandInForAnInterstitial() {
        MainActivity activity = AppHost.start();
        // Startup already makes one interstitial request, seen as one logged no-fill message.
        assertTrue(AppHost.waitUntil(() -> noFills() == 1));
        select(activity, "Molise");
        assertTrue(RegionScreensTest.shown(activity, "Molise"));
        // The first selection after start adds no request.
        assertEquals(1, noFills());
        select(activity, "Marche");
        assertTrue(RegionScreensTest.shown(activity, "Marche"));
        // The second selection adds the next request.
        assertEquals(2, noFills());
        assertFalse(ShadowLog.getLogsForTag("TAG").isEmpty());
    }

    /**
     * Counts messages exactly equal to "No fill." under the token tag; each one is taken as one
     * interstitial request.
     */
    private static long noFills() {
        return ShadowLog.getLogsForTag("token").stream().filter(l -> "No fill.".equals(l.msg)).count();
    }
}
