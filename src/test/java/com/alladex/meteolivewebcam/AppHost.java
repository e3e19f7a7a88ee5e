/*
 * Brings the app up under Robolectric in the order a device would: the Picasso content provider is
 * registered under the manifest's authority, MainActivity is built through setup, and pending main
 * looper work is run.
 */
package com.alladex.meteolivewebcam;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Does the device's part for tests and the launcher: the manifest's provider, then MainActivity. */
public final class AppHost {
    private AppHost() {
    }

    public static MainActivity start() {
        // Registered first so the provider is in place before MainActivity is created.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.alladex.meteolivewebcam.com.squareup.picasso");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks posted during startup, so callers see a settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper while worker threads (downloads, Picasso) finish, until done or 20 s. */
    public static boolean waitUntil(BooleanSupplier done) {
        // Each round moves the main looper's clock on by 50 ms, checks done, then sleeps 10 ms of
        // real time so worker threads can post results; the deadline is measured in real time.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop keeps going until done or the deadline.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }
}
