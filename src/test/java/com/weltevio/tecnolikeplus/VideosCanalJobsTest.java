/*
 * Walks the channel videos flow on the test backend. The drawer item fills the list with a first
 * page of ten videos, scrolling to the bottom brings it to thirteen, and a further scroll adds
 * nothing. Tapping a video opens a screen whose first row describes it, with ten rows below.
 * Tapping one of those rows puts that video into the description, and tapping the description
 * starts a view intent on a YouTube watch address.
 */
package com.weltevio.tecnolikeplus;

import static com.weltevio.tecnolikeplus.AppDriver.drawer;
import static com.weltevio.tecnolikeplus.AppDriver.freshBackend;
import static com.weltevio.tecnolikeplus.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.weltevio.tecnolikeplus.activities.CategoriasBlogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The drawer's channel videos, the next page on scroll up to the last, a video's screen. */
@RunWith(RobolectricTestRunner.class)
public class VideosCanalJobsTest {

    @Before
    public void setUp() {
        freshBackend();
    }

    @Test
    public void channelVideosPagingAndVideoScreen() throws Exception {
        // A wired connection, neither mobile nor Wi-Fi: the thumbnails are asked for all the same.
        AppDriver.network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        List<String> thumbnails = new ArrayList<>();
        // Picasso keeps its instance in a static field, and setSingletonInstance throws if one is
        // already set, so the field is cleared first; otherwise an instance left by an earlier
        // test in the same JVM would block this one.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // The request transformer sees each request made through this instance, so recording its
        // URI shows that thumbnails were asked for without loading any image.
        Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication())
                .requestTransformer(r -> { thumbnails.add(r.uri.toString()); return r; }).build());
        CategoriasBlogActivity main = Robolectric.buildActivity(CategoriasBlogActivity.class).setup().get();
        drawer(main, R.id.nav_videos_canal);
        RecyclerView list = main.findViewById(R.id.recyclerviewPodcast);
        // The wait's result is asserted, so the test fails if the first page never reaches ten
        // rows.
        assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getItemCount() == 10));
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(AppDriver.waitUntil(() -> !thumbnails.isEmpty()));
        assertEquals("Probamos el nuevo móvil plegable", text(first, R.id.textview_video_title));
        assertEquals("30/05/2025", text(first, R.id.textview_date));
        // Once the page is in, the loading card must be hidden again.
        assertEquals(View.GONE, main.findViewById(R.id.loading_bar_cardview).getVisibility());

        // A scroll far longer than the list reaches its end, which is what asks for the next page.
        list.scrollBy(0, 100000);
        // Ten rows from the first page plus three from the last give thirteen, with view type 1 at
        // the last position, the type it must keep after the next scroll.
        assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getItemCount() == 13
                && list.getAdapter().getItemViewType(12) == 1));
        // The last page came without a token: scrolling on adds no loading row.
        list.scrollBy(0, 100000);
        // Its result is not asserted: this wait is expected to run out, and it gives any unwanted
        // extra row time to appear before the count is checked.
        AppDriver.waitUntil(() -> list.getAdapter().getItemCount() != 13);
        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals(1, list.getAdapter().getItemViewType(12));
        // Back at the top, the holder at adapter position 1 is laid out again and can be clicked.
        list.scrollToPosition(0);
        AppDriver.waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        // Robolectric does not launch the next activity by itself, so the video screen is built
        // from the intent the click started.
        Activity video = AppDriver.start(AppDriver.awaitNextActivity(main));
        RecyclerView rows = video.findViewById(R.id.recyclerview_ver_video);
        // Eleven rows: the description at position 0, with view type 1, and ten rows below it.
        assertTrue(AppDriver.waitUntil(() -> rows.getAdapter().getItemCount() == 11
                && rows.getAdapter().getItemViewType(0) == 1));
        View description = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Cómo cuidar la batería", text(description, R.id.title_video));
        assertEquals("2300 vistas", text(description, R.id.textview_views));
        assertEquals("340", text(description, R.id.textview_likes));
        assertEquals("6", text(description, R.id.textview_dislikes));
        assertEquals("Probamos el nuevo móvil plegable", text(rows.findViewHolderForAdapterPosition(1).itemView, R.id.title_video));

        // Tapping row 1 replaces the description in place: its views become 1520 and its title
        // becomes the one row 1 showed, with no new screen.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(AppDriver.waitUntil(() -> "1520 vistas".equals(text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.textview_views))));
        assertEquals("Probamos el nuevo móvil plegable", text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.title_video));

        // Tapping the description now leaves the app with an ACTION_VIEW intent on a YouTube watch
        // URL instead of opening another screen.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent watch = AppDriver.awaitNextActivity(video);
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("https://www.youtube.com/watch?v=tlpVideo013", watch.getDataString());
    }
}
