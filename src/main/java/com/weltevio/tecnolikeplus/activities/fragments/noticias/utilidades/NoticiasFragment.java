/*
 * Shows news posts of one category, fetched ten at a time from a WordPress REST posts endpoint,
 * and opens ReadArticleActivity with a tapped post's fields as extras. checkAppEnvironment gates
 * each start or retry on connectivity and, when online, clears the list and requests page 1.
 * requestArticles parses each reply into Article objects and appends them to the articles list
 * that ArticlesAdapter shows. When the adapter calls onLoadMore, a null loading row is appended
 * and the next page is requested; the reply or error handler for that page removes the row.
 * Timeouts and network errors show a retry card whose button runs the connectivity check again.
 */
package com.weltevio.tecnolikeplus.activities.fragments.noticias.utilidades;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class NoticiasFragment extends Fragment implements RecyclerViewAdapterClickListener, OnLoadMoreListener {

    /**
     * Used twice: as the categories filter in the request URL and as the required first category
     * when a post is kept. A post that lists this category only second is fetched but dropped.
     */
    private final int NOTICIAS_ID = 22;
    private RecyclerView recyclerView;
    private ArticlesAdapter adapter;
    /**
     * Last page requested; getNextPage advances it before each load-more request and
     * loadInitialData puts it back to 1.
     */
    private int currentPage = 1;
    private CardView cardViewLoading;
    private ConstraintLayout cardViewNotConnection;
    private Button buttonRetryConnection;
    /**
     * Same list instance the adapter draws, so every add or remove here is followed by a matching
     * notify call on the adapter. A null entry is the loading row for a page in flight.
     */
    private ArrayList<Article> articles = new ArrayList<>(100);
    private static final String STRING_PREFERENS = "com.weltevio.tecnolikeplus";

    private static final String CORREO_USUARIO = "correo.usuario";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_apple, container, false);

        // cargarDatosLocales returns an empty string unless the stored email has two or more
        // characters, so the login item shows for a missing, empty or one-character value.
        if (cargarDatosLocales().length() < 1) {
            UITools.showActionbarMenuItem(ObjectHolder.itemLogin);
        } else
            UITools.hideActionbarMenuItem(ObjectHolder.itemLogin);

        cardViewLoading = rootView.findViewById(R.id.loading_bar_cardview);
        recyclerView = rootView.findViewById(R.id.recyclerview_articles);
        cardViewNotConnection = rootView.findViewById(R.id.cardview_not_connection);
        buttonRetryConnection = rootView.findViewById(R.id.button_retry_connection);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(llm);

        // When online this only queues the first request, and Volley delivers its reply later on
        // the main thread, by which time the adapter below is in place.
        checkAppEnvironment();

        adapter = new ArticlesAdapter(articles, getContext(), R.layout.item_articulo, recyclerView);

        adapter.setOnLoadMoreListener(this);
        adapter.setRecyclerViewAdapterClickListener(this);

        recyclerView.setAdapter(adapter);
        UITools.showActionbarMenuItem(ObjectHolder.itemSearch);
        return rootView;
    }

    private void loadInitialData() {
        // A retry or a new view starts the list again from page 1.
        articles.clear();
        currentPage = 1;
        requestArticles(1);
    }

    @Override
    public void onRecyclerViewItemClicked(View v, int position, View v2) {
        // position indexes articles directly, the same list the adapter draws, so the extras below
        // belong to the tapped row.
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

    /**
     * Fetches one page of ten posts; for page 2 the formatted URL ends in
     * posts?categories=22&per_page=10&page=2. Each reply appends its kept posts after what the
     * list already holds.
     */
    private void requestArticles(final int page) {
        //this line sends the required data for the json response
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                String.format(Locale.getDefault(), "%s?%s%d",
                        "https://news-portal.example/wp-json/wp/v2/posts",
                        "categories=" + NOTICIAS_ID + "&per_page=10&page=",
                        page), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                //this part is the json handling
                if (page > 1) {
                    // For page 2 with ten posts shown, the list holds 11 entries and the last is
                    // the null row; removing index 10 leaves size 10, which is the position
                    // notified.
                    articles.remove(articles.size() - 1);
                    adapter.notifyItemRemoved(articles.size());
                }

                int jsonResponseLength = response.length();
                JSONObject jsonObject;
                JSONObject jsonObjectContent;
                JSONObject jsonObjectTitle;
                JSONArray jsonArrayCategories;

                // A JSONException on any field, including an empty categories array at getInt(0),
                // skips only that post; the rest of the page is still read.
                for (int i = 0; i < jsonResponseLength; i++) {
                    try {
                        jsonObject = response.getJSONObject(i);
                        jsonObjectTitle = jsonObject.getJSONObject("title");
                        jsonObjectContent = jsonObject.getJSONObject("content");
                        jsonArrayCategories = jsonObject.getJSONArray("categories");

                        int idPost = jsonObject.getInt("id");
                        int autor = jsonObject.getInt("author");
                        int category = jsonArrayCategories.getInt(0);

                        String date = jsonObject.getString("date");
                        String content = jsonObjectContent.getString("rendered");
                        String title = jsonObjectTitle.getString("rendered");
                        String link = jsonObject.getString("link");
                        String imageUrl = jsonObject.getString("jetpack_featured_media_url");
                        String slug = jsonObject.getString("slug");


                        String type = jsonObject.getString("type");
                        String format = jsonObject.getString("format");




                        int firstCategory = jsonArrayCategories.getInt(0);

                        // Only standard-format entries of type post whose first category is
                        // NOTICIAS_ID are kept, so a page may add fewer than ten rows or none.
                        if ( firstCategory == NOTICIAS_ID && type.trim().equals("post") && format.trim().equals("standard")) {

                            articles.add(new Article(idPost, title, content, date, category, autor, imageUrl, link, slug));
                            adapter.notifyItemInserted(articles.size() - 1);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Called on each successful reply so the adapter can raise onLoadMore for the next
                // page.
                adapter.setLoaded();
                cardViewLoading.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A later page that fails takes its loading placeholder off, and the retry button
                // starts again from page 1.
                if (page > 1) {
                    articles.remove(articles.size() - 1);
                    adapter.notifyItemRemoved(articles.size());
                }
                // The toasts take the list's context, which stays set after the fragment leaves.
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

                // In Volley, ClientError for 4xx replies extends ServerError, so those replies
                // also land here; only a toast shows, and the list and counter stay as they are.
                if (error instanceof ServerError) {
                    Toast.makeText(recyclerView.getContext(), "No hay más artículos disponibles en esta categoría", Toast.LENGTH_LONG).show();
                }

                // Handled like a timeout but without a toast.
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

        // The first try waits 8000 ms and one retry is allowed; with the default backoff
        // multiplier of 1, the retry waits 8000 + 8000 × 1 = 16000 ms.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppStart.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Always requests page 1 on a cleared list. The retry buttons run this method again rather
     * than repeating the page that failed.
     */
    private void checkAppEnvironment() {
        boolean connectionStatus = ConnectionTools.isConnectedToInternet(requireContext());

        if (connectionStatus) {
            loadInitialData();
            cardViewNotConnection.setVisibility(View.INVISIBLE);
            cardViewLoading.setVisibility(View.VISIBLE);
        } else {
            // Offline: the list and loading card are hidden and the retry button is armed to run
            // this check again.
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
        // This null entry is the loading row; whichever of the response or error handlers runs for
        // this page removes it as the list's last element.
        articles.add(null);
        adapter.notifyItemInserted(articles.size() - 1);
        requestArticles(getNextPage());
    }

    private int getNextPage() {
        // Pre-increment: with currentPage at 1, the first load-more stores and asks for page 2.
        // The new value is stored before the request is sent.
        return ++currentPage;
    }

    private String cargarDatosLocales() {
        // Reads the app's private preferences; a missing key yields the empty default.
        String correoUsuario = requireContext().getSharedPreferences(STRING_PREFERENS, Context.MODE_PRIVATE).getString(CORREO_USUARIO, "");
        // A value of zero or one character is treated as no email.
        if (correoUsuario.length() > 1)
            return correoUsuario;
        else return "";
    }
}
