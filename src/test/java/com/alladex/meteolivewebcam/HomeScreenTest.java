/*
 * Robolectric tests of the home screen. For each of the four spinner entries: the credits line
 * names the site, a page mentioning it is loaded into the web view, the progress bar shows until
 * the page finishes, and a touch opens VisualizzaHome with that same page. With no active network
 * at start, the page and credits are hidden and an offline notice is shown.
 */
package com.alladex.meteolivewebcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Site names in spinner order: entry i of the spinner belongs to SITES[i].
     */
    private static final String[] SITES = {"neige.meteociel.fr", "meteociel.fr", "3bmeteo.com", "meteo60.fr"};

    @Test
    public void eachEntryLoadsItsPageAndATouchOpensItFullScreen() {
        MainActivity activity = AppHost.start();
        Spinner spinner = activity.findViewById(R.id.spinner1);
        WebView web = activity.findViewById(R.id.webcamView);
        ProgressBar progress = activity.findViewById(R.id.progress);
        for (int i = 0; i < SITES.length; i++) {
            spinner.setSelection(i);
            // Lets the selection callback run on the main looper before the views are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Credits: www." + SITES[i], ((TextView) activity.findViewById(R.id.creditsTV)).getText().toString());
            // The page is loaded as data, so the check searches its HTML for the site name.
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(SITES[i]));
            assertEquals(View.VISIBLE, progress.getVisibility());
            // The host loads nothing, so the page finish is signalled by hand to the web view's
            // client, which must then hide the progress bar.
            shadowOf(web).getWebViewClient().onPageFinished(web, "");
            assertEquals(View.INVISIBLE, progress.getVisibility());

            // A single down event at (5, 5) is enough to start the full-screen activity.
            web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            Intent full = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(VisualizzaHome.class.getName(), full.getComponent().getClassName());
            String page = full.getStringExtra("url_webcam");
            assertTrue(page.contains(SITES[i]));
            VisualizzaHome home = Robolectric.buildActivity(VisualizzaHome.class, full).setup().get();
            // VisualizzaHome makes its WebView the content view, so it is the first child of
            // android.R.id.content.
            WebView fullView = (WebView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
            // The full-screen view gets exactly the page text the intent carried.
            assertEquals(page, shadowOf(fullView).getLastLoadDataWithBaseURL().data);
        }
    }

    @Test
    public void offlineHidesThePageAndShowsNoConnection() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network before start makes MainActivity see the device as offline
        // from its first screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = AppHost.start();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.webcamView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.creditsTV).getVisibility());
        TextView offline = activity.findViewById(R.id.noConnectionView);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals("Connessione assente", offline.getText().toString());
    }
}
