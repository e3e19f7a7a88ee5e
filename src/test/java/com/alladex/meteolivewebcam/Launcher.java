/*
 * A single Robolectric test that runs the app end to end for inspection. The data server comes up
 * before AppHost.start so the first screen's downloads can reach it; then the started activity's
 * views are read and its window is drawn into a bitmap.
 */
package com.alladex.meteolivewebcam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.WebcamDataServer;

/**
 * The start: runs the app in its host, Robolectric, with the stand-in data server up. It prints the
 * toolbar and the drawer's items and saves the window as target/start.png; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        WebcamDataServer.start();
        MainActivity activity = AppHost.start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle() + " / subtitle: \"" + toolbar.getSubtitle() + "\"");
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("Drawer item " + (i + 1) + ": " + drawer.getItem(i).getTitle());
        }
        // The bitmap takes the decor view's laid-out size; native graphics mode, set on the class,
        // makes the draw produce real pixels.
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws; try-with-resources
        // closes the file even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved as target/start.png");
    }
}
