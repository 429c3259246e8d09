package com.weltevio.tecnolikeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;
import com.weltevio.tecnolikeplus.activities.CategoriasBlogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BackendServer;

/** Rules of the channel videos list: the retry card, and paging that stops at the last page. */
@RunWith(RobolectricTestRunner.class)
public class VideosCanalRulesTest {

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void retryCardOfflineAndNoPagePastTheLast() {
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        CategoriasBlogActivity main = Robolectric.buildActivity(CategoriasBlogActivity.class).setup().get();
        shadowOf(net).setActiveNetworkInfo(null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_videos_canal, 0);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recyclerviewPodcast);
        View retryCard = main.findViewById(R.id.cardview_not_connection);
        assertEquals(View.VISIBLE, retryCard.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.loading_bar_cardview).getVisibility());

        shadowOf(net).setActiveNetworkInfo(online);
        main.findViewById(R.id.button_retry_connection).performClick();
        assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getItemCount() == 10));
        assertEquals(View.GONE, retryCard.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());

        list.scrollBy(0, 100000);
        assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getItemCount() == 13
                && list.getAdapter().getItemViewType(12) == 1));
        // The last page came without a token: scrolling on adds no loading row.
        list.scrollBy(0, 100000);
        AppDriver.waitUntil(() -> list.getAdapter().getItemCount() != 13);
        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals(1, list.getAdapter().getItemViewType(12));
    }
}
