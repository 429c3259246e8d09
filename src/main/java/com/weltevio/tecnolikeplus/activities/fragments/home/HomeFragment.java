/*
 * Shows a pull-to-refresh list of articles fetched as a JSON array over HTTP with Volley, and
 * opens the tapped article in ReadArticleActivity. onCreateView wires the list, adapter and
 * refresh listener, then calls checkAppEnvironment. That method either shows the loading card and
 * starts requestDataFromJSON, or shows the retry card. The response listener fills
 * articleArrayList, the same list the adapter draws from and onRecyclerViewItemClicked indexes
 * into. onRefresh clears that list, suppresses layout and drops the cached response before
 * fetching again, and the response and error listeners turn layout back on.
 */
package com.weltevio.tecnolikeplus.activities.fragments.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.activities.ReadArticleActivity;
import com.weltevio.tecnolikeplus.adapters.ArticlesAdapter;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterClickListener;
import com.weltevio.tecnolikeplus.app.AppStart;
import com.weltevio.tecnolikeplus.models.realm_models.Article;
import com.weltevio.tecnolikeplus.tools.ConnectionTools;
import com.weltevio.tecnolikeplus.tools.ObjectHolder;
import com.weltevio.tecnolikeplus.tools.UITools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements RecyclerViewAdapterClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Private preferences file and the key under which cargarDatosLocales reads the signed-in
     * user's email.
     */
    private static final String STRING_PREFERENS = "com.weltevio.tecnolikeplus";
    private static final String CORREO_USUARIO = "correo.usuario";

    private RecyclerView recyclerHome;
    private CardView cardView;
    private ArticlesAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Filled by the response listener, emptied by onRefresh and read by position in
     * onRecyclerViewItemClicked.
     */
    private ArrayList<Article> articleArrayList;
    private Button buttonRetryConnection;
    private ConstraintLayout cardViewNotConnection;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        cardView = view.findViewById(R.id.loading_bar_cardview);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshHome);
        swipeRefreshLayout.setOnRefreshListener(this);

        cardViewNotConnection = view.findViewById(R.id.cardview_not_connection);
        buttonRetryConnection = view.findViewById(R.id.button_retry_connection);

        // 100 is only the starting capacity; the list grows past it if the response has more
        // articles.
        articleArrayList = new ArrayList<>(100);
        recyclerHome = view.findViewById(R.id.recyclerview_articles_home);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // The adapter receives this same list instance, so its positions match the indices used in
        // onRecyclerViewItemClicked.
        adapter = new ArticlesAdapter(articleArrayList, getContext(), R.layout.item_articulo, null);
        adapter.setRecyclerViewAdapterClickListener(this);

        recyclerHome.setAdapter(adapter);
        recyclerHome.setLayoutManager(linearLayoutManager);

        // Runs before the view is returned, so the first fetch or the retry card is decided while
        // the screen is being built.
        checkAppEnvironment();

        // With no stored email, cargarDatosLocales returns "" and the login menu item is shown;
        // any stored email longer than one character hides it.
        if (cargarDatosLocales().length() < 1) {
            UITools.showActionbarMenuItem(ObjectHolder.itemLogin);
        } else {
            UITools.hideActionbarMenuItem(ObjectHolder.itemLogin);
        }

        // Search is shown again here because InformacionFragment hides it when its menu is
        // created.
        UITools.showActionbarMenuItem(ObjectHolder.itemSearch);

        return view;
    }

    /**
     * Chooses between fetching and the offline state. When connected, the loading card shows and
     * the list stays hidden until a listener reveals it. When offline, the retry card shows and
     * its button calls back into this same method, so each tap re-checks the connection.
     */
    private void checkAppEnvironment() {
        if (ConnectionTools.isConnectedToInternet(requireContext())) {
            cardView.setVisibility(View.VISIBLE);
            cardViewNotConnection.setVisibility(View.INVISIBLE);
            recyclerHome.setVisibility(View.INVISIBLE);
            requestDataFromJSON();
        } else {
            cardViewNotConnection.setVisibility(View.VISIBLE);
            cardView.setVisibility(View.INVISIBLE);
            recyclerHome.setVisibility(View.VISIBLE);

            buttonRetryConnection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkAppEnvironment();
                }
            });
        }
    }

    @Override
    public void onRecyclerViewItemClicked(View v, int position, View adaptedView_clicked) {
        // The adapter position indexes the shared list directly, so the list must not change
        // between display and tap.
        Article article = articleArrayList.get(position);
        Intent intent = new Intent(getContext(), ReadArticleActivity.class);
        // Each article field travels as its own string-keyed extra for ReadArticleActivity to
        // read.
        intent.putExtra("id", article.getId());
        intent.putExtra("title", article.getTitle());
        intent.putExtra("author", article.getAutor());
        intent.putExtra("date", article.getDate());
        intent.putExtra("image", article.getImageUrl());
        intent.putExtra("content", article.getContent());
        intent.putExtra("link", article.getLink());
        intent.putExtra("category", article.getCategory());
        intent.putExtra("slug", article.getSlug());
        startActivity(intent);
    }

    /**
     * Builds a GET request for the posts array and queues it. The response listener appends the
     * articles that pass its checks and reveals the list. The error listener ends the refresh and
     * shows the retry card.
     */
    private void requestDataFromJSON() {


        String url = "https://blog-site.example/wp-json/wp/v2/posts";

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                Log.w("JSON Response", response.toString());

                // Each element is parsed inside its own try, so one malformed post is skipped and
                // the loop carries on with the rest.
                for (int i = 0; i < response.length(); i++) {

                    try {
                        JSONObject articleJSONObject = response.getJSONObject(i);
                        JSONObject title_JSONObject = articleJSONObject.getJSONObject("title");
                        JSONObject content_JSONObject = articleJSONObject.getJSONObject("content");

                        // A post whose categories array is empty makes getInt(0) throw; that post
                        // is skipped, and only the first category of any other post is kept.
                        JSONArray categoryJSONArray = articleJSONObject.getJSONArray("categories");

                        int author = articleJSONObject.getInt("author");
                        int category = categoryJSONArray.getInt(0);

                        String date = articleJSONObject.getString("date");
                        String link = articleJSONObject.getString("link");
                        String content = content_JSONObject.getString("rendered");
                        String title = title_JSONObject.getString("rendered");
                        // getString throws when a key is absent, so a post without a featured
                        // image URL, slug, type or format is dropped by the catch below.
                        String imageURL = articleJSONObject.getString("jetpack_featured_media_url");
                        String slug = articleJSONObject.getString("slug");
                        String type_post = articleJSONObject.getString("type");
                        String format_post = articleJSONObject.getString("format");

                        if (!TextUtils.isEmpty(date) || !TextUtils.isEmpty(content) || !TextUtils.isEmpty(title) || !TextUtils.isEmpty(imageURL)) {

                            // Only entries of type "post" with format "standard" are added; other
                            // formats are parsed and then discarded.
                            if (type_post.trim().equals("post") && format_post.trim().equals("standard")) {

                                articleArrayList.add(new Article(articleJSONObject.getInt("id"), title, content, date, category, author, imageURL, link, slug));
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Runs once after all elements, even if none were added. It stops the spinner,
                // tells the adapter the data changed and swaps the loading card for the list.
                swipeRefreshLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();
                cardView.setVisibility(View.INVISIBLE);
                // Undoes the suppressLayout(true) set in onRefresh; on a first load it has no
                // effect.
                recyclerHome.suppressLayout(false);
                recyclerHome.setVisibility(View.VISIBLE);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Any error ends a pull to refresh and lets the list lay out again.
                swipeRefreshLayout.setRefreshing(false);
                recyclerHome.suppressLayout(false);
                // Every error other than a server error (timeout, no connection, network, parse)
                // shows the retry card.
                if (!(error instanceof ServerError)) {
                    cardViewNotConnection.setVisibility(View.VISIBLE);
                    recyclerHome.setVisibility(View.INVISIBLE);
                    cardView.setVisibility(View.INVISIBLE);

                    buttonRetryConnection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkAppEnvironment();
                        }
                    });
                }

                // The toast takes the list's context, which stays set after the fragment leaves.
                if (error instanceof ServerError) {
                    Toast.makeText(recyclerHome.getContext(), "El servidor no responde en estos momentos, inténtelo más tarde", Toast.LENGTH_LONG).show();
                    cardViewNotConnection.setVisibility(View.VISIBLE);
                    recyclerHome.setVisibility(View.INVISIBLE);
                    cardView.setVisibility(View.INVISIBLE);

                    buttonRetryConnection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkAppEnvironment();
                        }
                    });
                }

            }
        });

        // With caching on, a repeated request can be answered from the queue's cache, which is why
        // onRefresh removes the entry first.
        jsonArrayRequest.setShouldCache(true);
        Log.d("StringCacheKey: ", jsonArrayRequest.getCacheKey());
        // An 8000 ms timeout with Volley's default retry count and backoff multiplier. When the
        // retries run out, the error listener shows the retry card.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(8000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request is handed to the app-wide queue under the tag "home".
        AppStart.getInstance().addToRequestQueue(jsonArrayRequest, "home");

    }

    /**
     * Returns the stored email only when it is longer than one character. A missing key or a
     * one-character value such as "a" gives "", which onCreateView reads as nobody logged in.
     */
    private String cargarDatosLocales() {
        SharedPreferences sharedPreferences = requireContext().getSharedPreferences(STRING_PREFERENS, Context.MODE_PRIVATE);
        // A missing key (nobody logged in, or signed out) yields "", as on the other screens.
        String email = sharedPreferences.getString(CORREO_USUARIO, "");

        if (email.length() > 1) {
            return email;
        } else {
            return "";
        }
    }

    @Override
    public void onRefresh() {
        // Hides the list and freezes layout before clearing, so the RecyclerView doesn't lay out
        // against the emptied list before the adapter is notified in the response listener.
        recyclerHome.setVisibility(View.INVISIBLE);
        recyclerHome.suppressLayout(true);
        // Clearing first keeps the new response from being appended after the old articles.
        articleArrayList.clear();
        // The removed key is the request URL, which Volley uses as the cache key for GET requests,
        // so the next fetch goes to the network instead of the cache.
        AppStart.getInstance().getRequestQueue().getCache().remove("https://blog-site.example/wp-json/wp/v2/posts");
        requestDataFromJSON();
    }
}
