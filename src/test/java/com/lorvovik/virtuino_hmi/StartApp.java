/*
 * Starts the licence server, launches ActivityMain under Robolectric and runs the main looper for
 * one second. It then prints how many widgets the panel has, draws the whole window into a bitmap
 * and saves it as target/screen.png. The licence server is stopped in finally, so the port is
 * freed even if the start or the drawing throws.
 */
package com.lorvovik.virtuino_hmi;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import licence.LicenceServer;

import static org.robolectric.Shadows.shadowOf;

/** The start: Robolectric hosts the app. Run with mvn -B test -Dtest=StartApp. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        HttpServer server = LicenceServer.start(LicenceServer.DEFAULT_PORT);
        try {
            ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
            // One second of looper time lets the posted start-up work and the first loop pulses
            // run before drawing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("Widgets on the panel: " + activity.RL_panel.getChildCount());
            View window = activity.getWindow().getDecorView();
            // The decor view must be laid out with a nonzero size, or createBitmap throws.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new android.graphics.Canvas(bitmap));
            // The path is relative to the working directory, and the target folder has to exist.
            // Try-with-resources closes the file.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop(0);
        }
    }
}
