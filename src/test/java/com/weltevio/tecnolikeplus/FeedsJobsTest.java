/*
 * Robolectric tests of the article feeds against BackendServer: the home list, each drawer
 * category paged to its end, and the search screen. It also covers their behaviour with no
 * network, with the server stopped, and with server errors. Expected titles come from filtering
 * BackendServer's posts in the order it serves them. They are compared with the titles of the rows
 * the RecyclerView has laid out, so only rows on screen are checked. The helpers pull a
 * SwipeRefreshLayout by calling its private listener, and they check that every adapter item has
 * view type 1 and no progress bar remains.
 */
package com.weltevio.tecnolikeplus;

import static com.weltevio.tecnolikeplus.AppDriver.drawer;
import static com.weltevio.tecnolikeplus.AppDriver.freshBackend;
import static com.weltevio.tecnolikeplus.AppDriver.network;
import static com.weltevio.tecnolikeplus.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.weltevio.tecnolikeplus.activities.CategoriasBlogActivity;
import com.weltevio.tecnolikeplus.activities.ReadArticleActivity;
import com.weltevio.tecnolikeplus.app.AppStart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.BackendServer;

/** The home feed, the category feeds of the drawer and the search, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedsJobsTest {

    /**
     * Toast text for a category with no further pages; compared with the latest toast.
     */
    private static final String END_OF_CATEGORY = "No hay más artículos disponibles en esta categoría";
    /** Drawer entry and the category its fragment asks for. Noticias, longer than a page, comes last for the paging. */
    private static final int[][] CATEGORY_ENTRIES = {{R.id.nav_tutoriales, 1}, {R.id.nav_apple, 76}, {R.id.nav_review, 23},
            {R.id.nav_apps_softwares, 21}, {R.id.nav_reflexiones, 47}, {R.id.nav_noticias, 22}};

    /**
     * Each test starts from reset server data, since several of them change posts or stop the
     * server.
     */
    @Before
    public void setUp() {
        freshBackend();
    }

    @Test
    public void homeShowsNewestPostsRefreshesWithoutDoublesAndRetriesOffline() throws Exception {
        // The network is removed before the activity is created, so home starts offline with the
        // retry card and an empty list.
        NetworkInfo online = network(null);
        Activity main = Robolectric.buildActivity(CategoriasBlogActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerview_articles_home);
        View retryCard = main.findViewById(R.id.cardview_not_connection);
        assertEquals(View.VISIBLE, retryCard.getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());

        network(online);
        main.findViewById(R.id.button_retry_connection).performClick();
        // After the retry, home loads one page of ten posts.
        assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getItemCount() == 10));
        assertNotEquals(View.VISIBLE, retryCard.getVisibility());
        // The shown rows must be a prefix of all posts in served order.
        List<String> newest = titles(p -> true);
        assertEquals(newest.subList(0, shownTitles(list).size()), shownTitles(list));
        // The post date starts with year, month and day; characters 8–10, 5–7 and 0–4 are put back
        // together as day/month/year to match the row.
        String date = BackendServer.state().posts.get(0).getString("date");
        assertEquals(date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4),
                text(list.getChildAt(0), R.id.textview_article_date));

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshHome);
        // A refresh must replace the page, not append to it: still ten items in the same order.
        pull(swipe);
        assertTrue(AppDriver.waitUntil(() -> !swipe.isRefreshing() && list.getVisibility() == View.VISIBLE));
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(newest.subList(0, shownTitles(list).size()), shownTitles(list));
    }

    @Test
    public void eachCategoryEntryShowsItsPostsAndPagesToTheEnd() throws Exception {
        Activity main = Robolectric.buildActivity(CategoriasBlogActivity.class).setup().get();
        RecyclerView previous = null;
        for (int[] entry : CATEGORY_ENTRIES) {
            // Reset so that a toast from the previous category cannot end this category's wait.
            ShadowToast.reset();
            drawer(main, entry[0]);
            // A post belongs to the category given by its first "categories" entry, the id the
            // drawer entry's fragment asks for.
            List<String> expected = titles(p -> p.getJSONArray("categories").getInt(0) == entry[1]);
            // For example, a category of 7 posts shows 7 rows, and one of 25 shows 10.
            int firstPage = Math.min(10, expected.size());
            // Effectively final copy for the lambda; waiting until the feed differs from it avoids
            // reading the previous category's list.
            RecyclerView before = previous;
            // A category of one page asks for the next one at once and is told there is none.
            assertTrue(AppDriver.waitUntil(() -> feed(main) != before && feed(main).getAdapter().getItemCount() == firstPage
                    && (expected.size() > 10 || ShadowToast.getTextOfLatestToast() != null)));
            RecyclerView list = previous = feed(main);
            assertEquals(expected.subList(0, shownTitles(list).size()), shownTitles(list));
            // Categories of one page must already show the end toast and leave no loading row.
            if (expected.size() <= 10) {
                assertEquals(END_OF_CATEGORY, ShadowToast.getTextOfLatestToast());
                assertNoLoadingRow(list);
            }
        }

        // After the loop this is the Noticias list, category 22.
        RecyclerView list = previous;
        // No end toast yet, since Noticias had more than one page.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Reaching the tenth row asks for page two; 12 items with a post at index 11 means it held
        // two posts and its loading row is gone.
        list.scrollToPosition(9);
        assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getItemCount() == 12 && list.getAdapter().getItemViewType(11) == 1));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Reaching the last row asks for a third page, which brings the end toast and no new rows.
        list.scrollToPosition(11);
        assertTrue(AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(END_OF_CATEGORY, ShadowToast.getTextOfLatestToast());
        assertEquals(12, list.getAdapter().getItemCount());
        assertNoLoadingRow(list);
        List<String> expected = titles(p -> p.getJSONArray("categories").getInt(0) == 22);
        List<String> shown = shownTitles(list);
        // Only laid-out rows are compared, so the expected slice ends at 12; for example, 8 shown
        // rows match posts 4 to 11.
        assertEquals(expected.subList(12 - shown.size(), 12), shown);
    }

    @Test
    public void searchFindsPostsHoldingTheWordAndOpensOne() throws Exception {
        Activity main = Robolectric.buildActivity(CategoriasBlogActivity.class).setup().get();
        // The menu's search item starts the search screen.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_search));
        Activity search = AppDriver.start(AppDriver.awaitNextActivity(main));
        // Records the URL of each request queued from here on, to prove the empty search sends
        // none.
        List<String> sent = new ArrayList<>();
        AppStart.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request.getUrl());
        });

        search.findViewById(R.id.btn_buscar).performClick();
        // Idling lets the toast post before it is read.
        shadowOf(search.getMainLooper()).idle();
        assertEquals("Escriba un término para buscar", ShadowToast.getTextOfLatestToast());
        assertEquals(new ArrayList<>(), sent);

        ((EditText) search.findViewById(R.id.input_buscador)).setText("iPhone");
        search.findViewById(R.id.btn_buscar).performClick();
        // A post matches when its rendered title plus content contains "iphone" in any case; only
        // the sets are compared, not the order.
        List<String> expected = titles(p -> (p.getJSONObject("title").getString("rendered")
                + p.getJSONObject("content").getString("rendered")).toLowerCase().contains("iphone"));
        RecyclerView list = search.findViewById(R.id.recyclerSearch);
        assertTrue(AppDriver.waitUntil(() -> shownTitles(list).size() == expected.size()));
        assertEquals(new HashSet<>(expected), new HashSet<>(shownTitles(list)));

        list.getChildAt(0).performClick();
        Intent read = AppDriver.awaitNextActivity(search);
        assertEquals(ReadArticleActivity.class.getName(), read.getComponent().getClassName());
        // The tapped row's title is passed to the reading screen as the "title" extra.
        assertEquals(shownTitles(list).get(0), read.getStringExtra("title"));

        // A search that finds nothing leaves no rows of the one before.
        ((EditText) search.findViewById(R.id.input_buscador)).setText("xyzzy");
        search.findViewById(R.id.btn_buscar).performClick();
        assertTrue(AppDriver.waitUntil(() -> "No se encontraron resultados".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(new ArrayList<>(), shownTitles(list));

        // A search sent before the previous one's answer shows only its own posts.
        AtomicInteger queued = new AtomicInteger(), finished = new AtomicInteger();
        // Counts queued and finished requests, so the wait ends only when every search sent so far
        // has been answered.
        AppStart.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.incrementAndGet();
        });
        ((EditText) search.findViewById(R.id.input_buscador)).setText("iPhone");
        // The second search is sent before the first is answered; rows left from the first answer
        // would mean a late reply overwrote the newer search.
        search.findViewById(R.id.btn_buscar).performClick();
        ((EditText) search.findViewById(R.id.input_buscador)).setText("xyzzy");
        search.findViewById(R.id.btn_buscar).performClick();
        assertTrue(AppDriver.waitUntil(() -> queued.get() == finished.get()));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void homeShowsTheRetryCardAndStopsTheSpinnerWhenTheBackendIsUnreachable() throws Exception {
        // With the server stopped, requests fail even though the device still reports a network.
        AppDriver.backendDown();
        Activity main = Robolectric.buildActivity(CategoriasBlogActivity.class).setup().get();
        View retryCard = main.findViewById(R.id.cardview_not_connection);
        assertTrue(AppDriver.waitUntil(() -> retryCard.getVisibility() == View.VISIBLE));
        // After the failure the loading card must not stay visible.
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.loading_bar_cardview).getVisibility());

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshHome);
        pull(swipe);
        // A pull with the server down must still end the spinner.
        assertTrue(AppDriver.waitUntil(() -> !swipe.isRefreshing()));
    }

    @Test
    public void aCategoryWhoseFirstPageFailsOnTheServerStaysOpen() throws Exception {
        Activity main = Robolectric.buildActivity(CategoriasBlogActivity.class).setup().get();
        // A post without categories makes the stand-in answer every category query with 500.
        BackendServer.state().posts.add(new JSONObject());
        // Two categories in turn: after the first fails, the second must still open, show its
        // toast and stay empty.
        for (int item : new int[]{R.id.nav_apple, R.id.nav_apps_softwares}) {
            ShadowToast.reset();
            drawer(main, item);
            assertTrue(AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null));
            assertEquals(0, feed(main).getAdapter().getItemCount());
        }
    }

    @Test
    public void aCategoryRetriedAfterALaterPageFailsStartsAgainFromItsFirstPage() throws Exception {
        Activity main = Robolectric.buildActivity(CategoriasBlogActivity.class).setup().get();
        RecyclerView previous = null;
        for (int[] entry : CATEGORY_ENTRIES) {
            // Every post in this category, so it runs to three pages.
            for (JSONObject p : BackendServer.state().posts) p.put("categories", new JSONArray().put(entry[1]));
            // With every post in the category, the expected titles are all posts, about three
            // pages.
            List<String> expected = titles(p -> true);
            drawer(main, entry[0]);
            RecyclerView before = previous;
            assertTrue(AppDriver.waitUntil(() -> feed(main) != before && feed(main).getAdapter().getItemCount() == 10));
            RecyclerView list = previous = feed(main);
            // The retry card belongs to the category page, the list's parent, not to the activity.
            View page = (View) list.getParent();

            // Stopping the server after page one makes the page-two request fail.
            AppDriver.backendDown();
            list.scrollToPosition(9);
            assertTrue(AppDriver.waitUntil(() -> page.findViewById(R.id.cardview_not_connection).getVisibility() == View.VISIBLE));
            // The failure keeps the ten loaded posts and drops the loading row.
            assertEquals(10, list.getAdapter().getItemCount());
            assertNoLoadingRow(list);

            // Categories are set again after the restart, so the retried requests see every post
            // in this category.
            BackendServer.start();
            for (JSONObject p : BackendServer.state().posts) p.put("categories", new JSONArray().put(entry[1]));
            page.findViewById(R.id.button_retry_connection).performClick();
            // After the retry the list is shown again; scrolling then brings page two, for exactly
            // 20 items with a post at index 19.
            assertTrue(AppDriver.waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() >= 10));
            list.scrollToPosition(9);
            assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getItemCount() == 20 && list.getAdapter().getItemViewType(19) == 1));
            // Adapter position of the top laid-out row, where the expected slice must start, so
            // skipped or doubled posts would show up.
            int first = list.getChildAdapterPosition(list.getChildAt(0));
            List<String> shown = shownTitles(list);
            assertEquals(expected.subList(first, first + shown.size()), shown);
        }
    }

    /**
     * The filter may throw, because JSONObject getters throw the checked JSONException.
     */
    private interface PostFilter {
        boolean test(JSONObject post) throws Exception;
    }

    /** Titles of the stand-in's posts that pass, newest first as it serves them. */
    private static List<String> titles(PostFilter filter) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject p : BackendServer.state().posts) {
            if (filter.test(p)) out.add(p.getJSONObject("title").getString("rendered"));
        }
        return out;
    }

    /** A pull: the layout shows its spinner and calls the listener the fragment gave it. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // setRefreshing alone does not notify the listener, so the private field mListener is read
        // by reflection and called.
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static RecyclerView feed(Activity main) {
        // Finds the category list currently attached under this id anywhere in the activity.
        return main.findViewById(R.id.recyclerview_articles);
    }

    private static List<String> shownTitles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String title = text(list.getChildAt(i), R.id.textview_article_title);
            // Rows without a title view, such as a loading row, are skipped.
            if (title != null) out.add(title);
        }
        return out;
    }

    private static void assertNoLoadingRow(RecyclerView list) {
        // Every adapter item must be of type 1, the post row, and no laid-out row may hold a
        // progress bar.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) assertEquals(1, list.getAdapter().getItemViewType(i));
        for (int i = 0; i < list.getChildCount(); i++) assertEquals(null, list.getChildAt(i).findViewById(R.id.progressBar));
    }
}
