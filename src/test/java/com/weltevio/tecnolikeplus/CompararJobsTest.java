/*
 * Robolectric test of the drawer's compare screen. With no active network it shows only the retry
 * card and loads nothing into the WebView. Once the network returns, the retry button hides the
 * card and loads the comparison site. The WebView's client is then called directly to check that
 * links stay in the same view and that the loading card shows until the page finishes.
 */
package com.weltevio.tecnolikeplus;

import static com.weltevio.tecnolikeplus.AppDriver.drawer;
import static com.weltevio.tecnolikeplus.AppDriver.freshBackend;
import static com.weltevio.tecnolikeplus.AppDriver.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.weltevio.tecnolikeplus.activities.CategoriasBlogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer's compare screen, offline first, then online through its retry button. */
@RunWith(RobolectricTestRunner.class)
public class CompararJobsTest {

    @Before
    public void setUp() {
        freshBackend();
    }

    @Test
    public void retryCardOfflineThenComparisonSite() {
        CategoriasBlogActivity main = Robolectric.buildActivity(CategoriasBlogActivity.class).setup().get();
        // Removes the active network and keeps the previous one, so connectivity can be restored
        // later.
        NetworkInfo online = network(null);
        drawer(main, R.id.nav_comparar);
        WebView web = main.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, main.findViewById(R.id.cardview_not_connection).getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        // No loaded URL shows the offline check happens before any load.
        assertNull(shadowOf(web).getLastLoadedUrl());

        network(online);
        // The retry click acts at once, so the visibility and URL checks need no wait.
        main.findViewById(R.id.button_retry_connection).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.cardview_not_connection).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://kimovil.com/es", shadowOf(web).getLastLoadedUrl());

        // A link on the site loads in the same WebView behind the loading card.
        View loading = main.findViewById(R.id.loading_bar_cardview);
        // True means the app's client handles the link itself instead of handing it to another
        // app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://kimovil.com/es/comparar"));
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("https://kimovil.com/es/comparar", shadowOf(web).getLastLoadedUrl());
        // The end of the load is signalled by hand, and that alone hides the loading card.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://kimovil.com/es/comparar");
        assertEquals(View.GONE, loading.getVisibility());
    }
}
