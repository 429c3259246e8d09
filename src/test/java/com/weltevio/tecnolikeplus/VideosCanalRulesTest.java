/*
 * Checks the channel videos list's offline path. With no network, opening the drawer item shows
 * the retry card while the list and the loading card stay hidden. Once the network is back, a
 * click on the retry button loads the first page of ten videos and puts the list in the card's
 * place.
 */
package com.weltevio.tecnolikeplus;

import static com.weltevio.tecnolikeplus.AppDriver.drawer;
import static com.weltevio.tecnolikeplus.AppDriver.freshBackend;
import static com.weltevio.tecnolikeplus.AppDriver.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.NetworkInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.weltevio.tecnolikeplus.activities.CategoriasBlogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules of the channel videos list: the retry card offline, and a retry that loads the first page. */
@RunWith(RobolectricTestRunner.class)
public class VideosCanalRulesTest {

    @Before
    public void setUp() {
        freshBackend();
    }

    @Test
    public void retryCardOfflineThenTheFirstPage() {
        CategoriasBlogActivity main = Robolectric.buildActivity(CategoriasBlogActivity.class).setup().get();
        // network(null) leaves the device offline and returns the network that was active, kept
        // here to restore it before the retry.
        NetworkInfo online = network(null);
        drawer(main, R.id.nav_videos_canal);
        RecyclerView list = main.findViewById(R.id.recyclerviewPodcast);
        View retryCard = main.findViewById(R.id.cardview_not_connection);
        assertEquals(View.VISIBLE, retryCard.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.loading_bar_cardview).getVisibility());

        // The network is restored before the click, so the retry runs online.
        network(online);
        main.findViewById(R.id.button_retry_connection).performClick();
        assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getItemCount() == 10));
        assertEquals(View.GONE, retryCard.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
