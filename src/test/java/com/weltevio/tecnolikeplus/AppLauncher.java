package com.weltevio.tecnolikeplus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.weltevio.tecnolikeplus.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.BackendServer;

/**
 * The start: runs the app in its host, Robolectric, against the backend stand-in. Starts the
 * launcher activity, then each activity the app itself starts, prints which screen shows and saves
 * a PNG of it under target/screens/. Run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Has no assertions; it fails only when a step throws.
     */
    @Test
    public void start() throws Exception {
        // Not reset: runs on whatever data the server holds.
        BackendServer.start();
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // At most four screens; stops early when a screen starts no other.
        for (int step = 1; activity != null && step <= 4; step++) {
            System.out.println("Pantalla " + step + ": " + activity.getClass().getSimpleName());
            save(activity, step);
            Intent next = AppDriver.awaitNextActivity(activity);
            activity = next == null ? null : AppDriver.start(next);
        }
    }

    private static void save(Activity activity, int step) throws Exception {
        View root = activity.getWindow().getDecorView();
        // setup() has already laid out the window; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the step number keeps the files in order.
        File file = new File("target/screens/" + step + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  guardada en " + file);
    }
}
