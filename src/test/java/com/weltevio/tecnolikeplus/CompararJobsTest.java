package com.weltevio.tecnolikeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;
import com.weltevio.tecnolikeplus.activities.CategoriasBlogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BackendServer;

/** Job 14: the drawer's compare screen, offline first, then online through its retry button. */
@RunWith(RobolectricTestRunner.class)
public class CompararJobsTest {

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
    }

    @Test
    public void retryCardOfflineThenComparisonSite() {
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        CategoriasBlogActivity main = Robolectric.buildActivity(CategoriasBlogActivity.class).setup().get();
        shadowOf(net).setActiveNetworkInfo(null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_comparar, 0);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = main.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, main.findViewById(R.id.cardview_not_connection).getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());

        shadowOf(net).setActiveNetworkInfo(online);
        main.findViewById(R.id.button_retry_connection).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.cardview_not_connection).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://kimovil.com/es", shadowOf(web).getLastLoadedUrl());

        // A link on the site loads in the same WebView behind the loading card.
        View loading = main.findViewById(R.id.loading_bar_cardview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://kimovil.com/es/comparar"));
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("https://kimovil.com/es/comparar", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://kimovil.com/es/comparar");
        assertEquals(View.GONE, loading.getVisibility());
    }
}
