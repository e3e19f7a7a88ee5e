/*
 * Starts MainActivity through AppHost and checks the first screen: frame_container must hold a
 * SpinnerWebcamFragment, and the navigation drawer must have 21 items, with Home at index 0 and
 * Veneto at index 20. Those 21 items are Home plus the twenty regions of RegionScreensTest.
 */
package com.alladex.meteolivewebcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import app.webcam.SpinnerWebcamFragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsHomeScreenAndDrawer() {
        MainActivity activity = AppHost.start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SpinnerWebcamFragment);
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(21, drawer.size());
        assertEquals("Home", drawer.getItem(0).getTitle().toString());
        assertEquals("Veneto", drawer.getItem(20).getTitle().toString());
    }
}
