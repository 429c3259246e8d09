package com.weltevio.tecnolikeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;
import com.weltevio.tecnolikeplus.activities.CategoriasBlogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.BackendServer;

/** Job 25: the drawer's channel videos, the next page on scroll, a video's screen. */
@RunWith(RobolectricTestRunner.class)
public class VideosCanalJobsTest {

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        // A device starts the manifest's Picasso provider; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void channelVideosPagingAndVideoScreen() throws Exception {
        CategoriasBlogActivity main = Robolectric.buildActivity(CategoriasBlogActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_videos_canal, 0);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recyclerviewPodcast);
        assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getItemCount() == 10));
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Probamos el nuevo móvil plegable", text(first, R.id.textview_video_title));
        assertEquals("30/05/2025", text(first, R.id.textview_date));
        assertEquals(View.GONE, main.findViewById(R.id.loading_bar_cardview).getVisibility());

        list.scrollBy(0, 100000);
        assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getItemCount() == 13
                && list.getAdapter().getItemViewType(12) == 1));
        list.scrollToPosition(0);
        AppDriver.waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        Activity video = AppDriver.start(AppDriver.awaitNextActivity(main));
        RecyclerView rows = video.findViewById(R.id.recyclerview_ver_video);
        assertTrue(AppDriver.waitUntil(() -> rows.getAdapter().getItemCount() == 11
                && rows.getAdapter().getItemViewType(0) == 1));
        View description = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Cómo cuidar la batería", text(description, R.id.title_video));
        assertEquals("2300 vistas", text(description, R.id.textview_views));
        assertEquals("340", text(description, R.id.textview_likes));
        assertEquals("6", text(description, R.id.textview_dislikes));
        assertEquals("Probamos el nuevo móvil plegable", text(rows.findViewHolderForAdapterPosition(1).itemView, R.id.title_video));

        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(AppDriver.waitUntil(() -> "1520 vistas".equals(text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.textview_views))));
        assertEquals("Probamos el nuevo móvil plegable", text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.title_video));

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent watch = AppDriver.awaitNextActivity(video);
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("https://www.youtube.com/watch?v=tlpVideo013", watch.getDataString());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
