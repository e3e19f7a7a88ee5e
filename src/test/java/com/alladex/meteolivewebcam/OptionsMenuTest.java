/*
 * Robolectric tests that pick options menu items on a started MainActivity and follow each one
 * through: a screen changed in place, activities started by intent and then built from that
 * intent, dialogs and their buttons, the share chooser, cache clearing, and the back key with the
 * drawer open.
 */
package com.alladex.meteolivewebcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The options menu's eight items, chosen as a user would, and the back key. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
    /**
     * Clicks a menu item, runs what it posted to the main looper, and returns the next intent
     * started from the activity, or null when the item started none.
     */
    private static Intent choose(MainActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void screens() throws Exception {
        MainActivity activity = AppHost.start();
        // The instructions replace the content in place: the toolbar subtitle and two text views
        // change.
        choose(activity, R.id.action_istruzioni);
        assertEquals("Istruzioni", ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle().toString());
        assertEquals("ISTRUZIONI", ((TextView) activity.findViewById(R.id.tipstv)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.tipstvtext)).getText().toString().startsWith("Cliccando"));

        // App is built from the intent the item started, so this checks the target and the screen
        // it shows together.
        App app = Robolectric.buildActivity(App.class, choose(activity, R.id.action_app)).setup().get();
        // The text is the app name, a space and the version name from the package info.
        assertEquals("Meteo Webcam Live 1.0", ((TextView) app.findViewById(R.id.app_info)).getText().toString());

        Policy policy = Robolectric.buildActivity(Policy.class, choose(activity, R.id.action_privacy)).setup().get();
        ShadowWebView web = shadowOf((android.webkit.WebView) policy.findViewById(R.id.webview));
        // The policy is a bundled asset loaded through a file URL; the asset is also read directly
        // to check its content.
        assertEquals("file:///android_asset/MeteoWebCamLivePolicy.html", web.getLastLoadedUrl());
        assertTrue(new String(policy.getAssets().open("MeteoWebCamLivePolicy.html").readAllBytes(), "UTF-8").contains("Privacy policy"));

        Intent settingsIntent = choose(activity, R.id.action_impostazioni);
        MyPreferencesActivity settings = Robolectric.buildActivity(MyPreferencesActivity.class, settingsIntent).setup().get();
        SwitchPreference notify = (SwitchPreference) settings.findPreference("applicationNotify");
        // The switch is on by default.
        assertTrue(notify.isChecked());
        notify.setChecked(false);
        // Unchecking writes through to the default shared preferences; with true as the default
        // for getBoolean, a false can only come from that write.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("applicationNotify", true));
    }

    @Test
    public void dialogs() {
        MainActivity activity = AppHost.start();
        choose(activity, R.id.action_info);
        // getLatestDialog gives the dialog that the item just showed.
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(((TextView) info.findViewById(android.R.id.message)).getText().toString().startsWith("Questa applicazione è un servizio"));
        // The negative button dismisses; idle lets the dismissal run before the check.
        info.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isShowing());

        choose(activity, R.id.action_esci);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sei sicuro di voler uscire?", ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        // Declining the exit leaves the activity running.
        assertFalse(activity.isFinishing());
        choose(activity, R.id.action_esci);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button the activity must be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareAndClearCache() throws Exception {
        MainActivity activity = AppHost.start();
        Intent chooser = choose(activity, R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Condividi", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id="));

        // The cache directory's parent is the app's data directory, so files/a/b lies beside the
        // cache, not inside it.
        File data = new File(activity.getCacheDir().getParent());
        // Nesting c/d checks that a directory inside the cache is removed even when it is not
        // empty.
        assertTrue(new File(data, "files/a/b").mkdirs() && new File(activity.getCacheDir(), "c/d").mkdirs());
        choose(activity, R.id.action_cache);
        // list() must return an empty array, so the cache directory itself still exists but holds
        // nothing.
        assertEquals(Arrays.asList(), Arrays.asList(activity.getCacheDir().list()));
        // Data outside the cache survives the clearing.
        assertTrue(new File(data, "files/a/b").isDirectory());
        assertEquals("Cache eliminata", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesAnOpenDrawerElseFinishes() {
        MainActivity activity = AppHost.start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so it counts as open at once.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // The host draws no frames: step the drawer's slide as each frame's computeScroll would.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the drawer.
        assertFalse(activity.isFinishing());
        // With the drawer closed, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
