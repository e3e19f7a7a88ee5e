/*
 * Runs one Robolectric test per drawer region. Each run starts WebcamDataServer and the app, picks
 * the region's drawer item by its title, and checks the screen against the fixture
 * stubs/server/regioni.json. The subtitle must give the region title with the fixture's webcam
 * count, and every webcam name must appear as text somewhere in the window. The last webcam's
 * name-and-altitude label must also be shown. Finally the first large ImageView must hold a bitmap
 * 64 pixels wide. The checks wait through AppHost.waitUntil, and select idles the main looper so
 * that posted work runs before any check.
 */
package com.alladex.meteolivewebcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import server.WebcamDataServer;

/** Each drawer region, chosen as a user would, shows the stand-in server's webcams of its key. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RegionScreensTest {
    /**
     * Text of the drawer menu item; it is also the subtitle prefix and the name of the run.
     */
    private final String title;
    /**
     * Array name under "regioni" in the fixture; it differs from the title for two regions, e.g.
     * "Friuli-Venezia-Giulia" reads "Friuli".
     */
    private final String key;

    public RegionScreensTest(String title, String key) {
        this.title = title;
        this.key = key;
    }

    /**
     * "{0}" names each run after its title, so a failure shows which region broke.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> regions() {
        return Arrays.asList(new Object[][]{{"Abruzzo", "Abruzzo"}, {"Basilicata", "Basilicata"},
                {"Calabria", "Calabria"}, {"Campania", "Campania"}, {"Emilia-Romagna", "Emilia-Romagna"},
                {"Friuli-Venezia-Giulia", "Friuli"}, {"Lazio", "Lazio"}, {"Liguria", "Liguria"},
                {"Lombardia", "Lombardia"}, {"Marche", "Marche"}, {"Molise", "Molise"}, {"Piemonte", "Piemonte"},
                {"Puglia", "Puglia"}, {"Sardegna", "Sardegna"}, {"Sicilia", "Sicilia"}, {"Toscana", "Toscana"},
                {"Trentino", "Trentino"}, {"Umbria", "Umbria"}, {"Valle d'Aosta", "ValleDAosta"}, {"Veneto", "Veneto"}});
    }

    static JSONArray webcams(String key) throws Exception {
        // The path is relative to the working directory, so the tests must run from the directory
        // holding stubs/; a key that is not there makes getJSONArray throw JSONException.
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/regioni.json")), "UTF-8");
        return new JSONObject(json).getJSONObject("regioni").getJSONArray(key);
    }

    static void select(MainActivity activity, String title) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Every item whose title equals title exactly is triggered; with no match nothing happens
        // and the test's later assertions fail.
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if (nav.getMenu().getItem(i).getTitle().toString().equals(title)) {
                nav.getMenu().performIdentifierAction(nav.getMenu().getItem(i).getItemId(), 0);
            }
        }
        // Runs the tasks posted to the main looper, so work started by the menu action is done
        // before select returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the region's screen has its count in the subtitle and its webcam image. */
    static boolean shown(MainActivity activity, String title) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        View root = activity.getWindow().getDecorView();
        // Pattern.quote makes the title match literally, and \d+ needs at least one digit, e.g.
        // "Lazio: 7 Cam"; a null subtitle becomes "null" and never matches.
        return AppHost.waitUntil(() -> String.valueOf(toolbar.getSubtitle()).matches(java.util.regex.Pattern.quote(title) + ": \\d+ Cam")
                && firstImage(root) != null && firstImage(root).getDrawable() instanceof BitmapDrawable);
    }

    static View viewWithText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // A TextView matches when its text contains the searched text, ignoring case, so a name
        // inside a longer label also counts; only the first hit is returned.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void regionShowsItsMarkersAndLastWebcam() throws Exception {
        WebcamDataServer.start();
        MainActivity activity = AppHost.start();
        select(activity, title);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        JSONArray cams = webcams(key);
        View root = activity.getWindow().getDecorView();
        // The count must be exact: a fixture array of 5 entries needs the subtitle "Lazio: 5 Cam".
        assertTrue(AppHost.waitUntil(() -> (title + ": " + cams.length() + " Cam").equals(String.valueOf(toolbar.getSubtitle()))));
        for (int i = 0; i < cams.length(); i++) {
            assertTrue(viewWithText(root, cams.getJSONObject(i).getString("name")) != null);
        }
        JSONObject last = cams.getJSONObject(cams.length() - 1);
        // The label is built as name, ": ", alt and " s.l.m.", so alt "850" gives "name: 850
        // s.l.m.".
        assertTrue(viewWithText(root, last.getString("name") + ": " + last.getString("alt") + " s.l.m.") != null);
        ImageView image = firstImage(root);
        // The drawable may not yet be a BitmapDrawable when the subtitle appears, so the test
        // waits for it before reading its width.
        assertTrue(AppHost.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable));
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /**
     * Depth-first, parent-before-children search for the first ImageView that has an id, is
     * VISIBLE and is taller than 100 pixels. The height test skips small images and views not yet
     * laid out, whose height is 0. Returns null when no view qualifies.
     */
    static ImageView firstImage(View view) {
        if (view instanceof ImageView && view.getId() != View.NO_ID && view.getVisibility() == View.VISIBLE
                && view.getHeight() > 100) {
            return (ImageView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView found = firstImage(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
