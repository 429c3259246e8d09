/*
 * Loads one category's posts from a WordPress REST endpoint page by page with Volley and shows
 * them in a list that asks for the next page when the adapter signals load-more. onCreateView
 * builds the list and calls checkAppEnvironment, which, when connected, clears the list and
 * requests page 1, and otherwise hides the list and arms a retry button that calls it again. Each
 * later page first adds a null placeholder row in onLoadMore, and the response or error handler
 * removes it before appending filtered articles or showing the error state. The articles list and
 * currentPage are shared by these steps, and the adapter shows that same list. The login menu item
 * is shown only when no email is stored in shared preferences.
 */
package com.weltevio.tecnolikeplus.activities.fragments.referencias.reflexiones;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.activities.ReadArticleActivity;
import com.weltevio.tecnolikeplus.adapters.ArticlesAdapter;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.OnLoadMoreListener;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterClickListener;
import com.weltevio.tecnolikeplus.app.AppStart;
import com.weltevio.tecnolikeplus.models.realm_models.Article;
import com.weltevio.tecnolikeplus.tools.ConnectionTools;
import com.weltevio.tecnolikeplus.tools.ObjectHolder;
import com.weltevio.tecnolikeplus.tools.UITools;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflexionesFragment extends Fragment implements RecyclerViewAdapterClickListener, OnLoadMoreListener {

    private ArticlesAdapter adapter;
    private CardView cardViewLoading;
    private ConstraintLayout cardViewNotConnection;
    private Button buttonRetryConnection;
    private RecyclerView recyclerView;
    /**
     * The last page requested; pages are 1-based, and getNextPage raises it before each later
     * request.
     */
    private int currentPage = 1;
    /**
     * Used both as the category filter in the request URL and to check each returned post's first
     * category.
     */
    private final int REFLEXIONES_ID = 47;

    private static final String STRING_PREFERENS = "com.weltevio.tecnolikeplus";
    private static final String CORREO_USUARIO = "correo.usuario";

    /**
     * The list the adapter displays; while a later page loads, its last entry is a null
     * placeholder. 100 is only the starting capacity.
     */
    private ArrayList<Article> articles = new ArrayList<>(100);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_apple, container, false);
        // cargarDatosLocales returns an empty string unless the stored email is longer than one
        // character, so the login item shows exactly when no usable email is saved.
        if (cargarDatosLocales().length() < 1) {
            UITools.showActionbarMenuItem(ObjectHolder.itemLogin);
        }else {
            UITools.hideActionbarMenuItem(ObjectHolder.itemLogin);
        }

        cardViewLoading = view.findViewById(R.id.loading_bar_cardview);
        recyclerView = view.findViewById(R.id.recyclerview_articles);
        cardViewNotConnection = view.findViewById(R.id.cardview_not_connection);
        buttonRetryConnection = view.findViewById(R.id.button_retry_connection);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // This only queues a request; Volley runs the callbacks later on the main thread, after
        // the adapter below is assigned.
        checkAppEnvironment();
        // The adapter holds this same list, so every add or remove in this class is followed by a
        // notify call at the matching index.
        adapter = new ArticlesAdapter(articles, getContext(), R.layout.item_articulo, recyclerView);
        adapter.setOnLoadMoreListener(this);
        adapter.setRecyclerViewAdapterClickListener(this);
        recyclerView.setAdapter(adapter);
        // The search item is shown here, undoing the hide done by PorLeerFragment's menu.
        UITools.showActionbarMenuItem(ObjectHolder.itemSearch);
        return view;
    }

    private void loadInitialData() {
        // A retry or a new view starts the list again from page 1.
        articles.clear();
        currentPage = 1;
        requestArticles(1);
    }

    @Override
    public void onRecyclerViewItemClicked(View v, int position, View viewChild) {
        Article article = articles.get(position);
        Intent intent = new Intent(getContext(), ReadArticleActivity.class);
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

    private void requestArticles(final int page) {
        String POSTS_URL = "https://tecnolikeplus.com/wp-json/wp/v2/posts";
        String REFLEXIONES_CONTENT = "?categories=" + REFLEXIONES_ID + "&per_page=10" + "&page=";
        String URL_TEMPLATE = "%s%s%d";
        // For page 2 the URL is the posts endpoint followed by
        // "?categories=47&per_page=10&page=2".
        final String url = String.format(Locale.getDefault(), URL_TEMPLATE, POSTS_URL, REFLEXIONES_CONTENT, page);

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // A page above 1 was started by onLoadMore, which left a null row last; with 10
                // articles plus the placeholder, index 10 is removed and notifyItemRemoved(10) is
                // sent, because the size is then 10.
                if (page > 1) {
                    articles.remove(articles.size() - 1);
                    adapter.notifyItemRemoved(articles.size());
                }
                // Each post is parsed in its own try block, so a malformed one is skipped and the
                // rest of the page still loads.
                for (int i = 0, j = response.length(); i < j; i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        JSONObject title = jsonObject.getJSONObject("title");
                        JSONObject content = jsonObject.getJSONObject("content");
                        JSONArray category = jsonObject.getJSONArray("categories");

                        int id = jsonObject.getInt("id");
                        int authorId = jsonObject.getInt("author");
                        // A post with an empty categories array throws JSONException here and is
                        // skipped.
                        int categoryId = category.getInt(0);

                        String date = jsonObject.getString("date");
                        String contentRendered = content.getString("rendered");
                        String titleRendered = title.getString("rendered");
                        String link = jsonObject.getString("link");
                        String imageUrl = jsonObject.getString("jetpack_featured_media_url");
                        String slug = jsonObject.getString("slug");
                        String type = jsonObject.getString("type");
                        String format = jsonObject.getString("format");

                        // Only posts whose first category matches, with type "post" and format
                        // "standard" after trimming, are added, so a page of 10 can add fewer
                        // rows.
                        if (category.getInt(0) == REFLEXIONES_ID && type.trim().equals("post") && format.trim().equals("standard")) {
                            articles.add(new Article(id, titleRendered, contentRendered, date, categoryId, authorId, imageUrl, link, slug));
                            adapter.notifyItemInserted(articles.size() - 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The adapter is told the page is done, the loading card is hidden and the whole
                // list is redrawn after the per-item notifications.
                adapter.setLoaded();
                cardViewLoading.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A later page that fails takes its loading placeholder off.
                if (page > 1) {
                    articles.remove(articles.size() - 1);
                    adapter.notifyItemRemoved(articles.size());
                }
                // A timeout or network error hides the list and shows the retry card; retry goes
                // through checkAppEnvironment, which starts the list again from page 1. The toasts
                // take the list's context, which stays set after the fragment leaves.
                if (error instanceof TimeoutError) {
                    Toast.makeText(recyclerView.getContext(), "El tiempo de espera se ha agotado", Toast.LENGTH_LONG).show();
                    cardViewNotConnection.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    cardViewLoading.setVisibility(View.INVISIBLE);
                    buttonRetryConnection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkAppEnvironment();
                        }
                    });
                }
                // Volley raises ServerError for an error status from the server; it is read as the
                // end of the category, and the list stays visible.
                if (error instanceof ServerError) {
                    Toast.makeText(recyclerView.getContext(), "No hay más artículos disponibles en esta categoría", Toast.LENGTH_LONG).show();
                }
                if (error instanceof NetworkError) {
                    cardViewNotConnection.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    cardViewLoading.setVisibility(View.INVISIBLE);
                    buttonRetryConnection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkAppEnvironment();
                        }
                    });
                }
            }
        });
        // Each attempt waits 8000 ms, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(8000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Requests go through the shared queue held by the AppStart singleton.
        AppStart.getInstance().addToRequestQueue(request);
    }

    private void checkAppEnvironment() {
        // requireContext throws IllegalStateException if the fragment is no longer attached when a
        // retry click calls this.
        if (ConnectionTools.isConnectedToInternet(requireContext())) {
            // The initial load clears the list and asks for page 1.
            loadInitialData();
            cardViewNotConnection.setVisibility(View.INVISIBLE);
            cardViewLoading.setVisibility(View.VISIBLE);
        } else {
            // The no-connection card keeps its current visibility here; the list and loading card
            // are hidden and retry checks connectivity again.
            recyclerView.setVisibility(View.INVISIBLE);
            cardViewLoading.setVisibility(View.INVISIBLE);
            buttonRetryConnection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkAppEnvironment();
                }
            });
        }
    }

    @Override
    public void onLoadMore() {
        // null entry is shown as the loading row until the next page arrives
        articles.add(null);
        // The placeholder's index is the new last position, size minus one.
        adapter.notifyItemInserted(articles.size() - 1);
        requestArticles(getNextPage());
    }

    private int getNextPage() {
        // Starts at 1, so the first scroll to the end asks for page 2; loadInitialData sets it
        // back to 1.
        return ++currentPage;
    }

    private String cargarDatosLocales() {
        // The email is read from a private preferences file under a fixed key, with an empty
        // string when nothing is stored.
        SharedPreferences mSharedPreference = requireContext().getSharedPreferences(STRING_PREFERENS, Context.MODE_PRIVATE);
        String CORREO = mSharedPreference.getString(CORREO_USUARIO, "");
        // A stored value of one character or less counts as no email.
        if (CORREO.length() > 1) {
            return CORREO;
        } else {
            return "";
        }
    }
}
