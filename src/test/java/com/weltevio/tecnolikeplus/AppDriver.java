package com.weltevio.tecnolikeplus;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;
import com.weltevio.tecnolikeplus.activities.SplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.BackendServer;

/** Shared test helper: the backend stand-in, the main looper run while Volley talks to it, and steps the tests share. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Idles the main looper until the condition holds or about ten seconds pass. */
    public static boolean waitUntil(BooleanSupplier condition) {
        // 200 rounds of 50 ms is the ten seconds; the looper is idled before each check so posted
        // callbacks and Volley responses are delivered.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up, reported the same as a timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** The next activity the given one starts, or null when it starts none in time. */
    public static Intent awaitNextActivity(Activity activity) {
        // One-slot array so the lambda can hand the intent out.
        Intent[] next = new Intent[1];
        // Starts made through the application context are recorded on the application's shadow,
        // not the activity's, so both are polled.
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        // Throws NullPointerException if the intent names no component; implicit intents cannot be
        // started here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The backend stand-in with its first data; and Picasso's provider, which a device starts from the manifest. */
    public static void freshBackend() {
        // Reset after start so each test begins from the same data, even when an earlier test
        // changed it.
        BackendServer.start();
        BackendServer.reset();
        // Without it Picasso has no context and image loads fail.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Stops the backend stand-in, so the app's requests fail as with no network; freshBackend() starts it again. */
    public static void backendDown() {
        // Removing the property is what lets the next start create a new server; stop(0) closes it
        // without waiting.
        Object running = System.getProperties().remove("stubserver.running");
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
    }

    /** The preferences the app keeps its account and settings in. */
    public static SharedPreferences prefs() {
        // The name must match the app's own, or the tests read and write a different, empty file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE);
    }

    /** Sets the device's network, null for none; returns the one it had. */
    public static NetworkInfo network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo had = cm.getActiveNetworkInfo();
        // Null leaves no active network, which the app reads as offline.
        shadowOf(cm).setActiveNetworkInfo(info);
        return had;
    }

    /** Runs the launcher and returns the screen it opens. */
    public static Intent splash() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = awaitNextActivity(splash);
        assertNotNull(next);
        return next;
    }

    /** A tap on an entry of the main screen's drawer. */
    public static void drawer(Activity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Runs the fragment transaction the tap queues, so callers can look up the new screen's
        // views at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the TextView under the root, or null when there is none. */
    public static String text(View root, int id) {
        TextView t = root.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    /** The text of the screen's TextView, or null when there is none. */
    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }
}
