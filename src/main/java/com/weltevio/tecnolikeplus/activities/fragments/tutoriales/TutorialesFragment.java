/*
 * Lists posts from one category of a WordPress REST endpoint page by page and opens a tapped post
 * in ReadArticleActivity. onCreateView wires the views and calls checkAppEnvironment, which, when
 * a connection exists, empties articles and asks for page 1 before the ArticlesAdapter is attached
 * over that list. When the adapter calls onLoadMore, a null loading row is appended and the next
 * page is requested. The Volley listeners drop that row, add the posts that pass the filter and
 * switch the loading, list and no-connection views. Retries go through loadInitialData, which
 * resets both articles and currentPage.
 */
package com.weltevio.tecnolikeplus.activities.fragments.tutoriales;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class TutorialesFragment extends Fragment implements RecyclerViewAdapterClickListener, OnLoadMoreListener {
    /**
     * Category ID used both in the query string and in the filter that keeps a post only if its
     * first listed category equals it.
     */
    private final int TUTORIALES_ID = 1;
    private static final String CORREO_USUARIO = "correo.usuario";
    /**
     * Preferences file name, read together with CORREO_USUARIO to choose whether the login menu
     * item is shown.
     */
    private static final String STRING_PREFERENS = "com.weltevio.tecnolikeplus";
    /**
     * Last page requested; loadInitialData sets it back to 1.
     */
    private int currentPage = 1;
    private ArticlesAdapter adapter;
    /**
     * Loaded articles plus at most one trailing null loading row while a later page is in flight;
     * the 100 sets the initial capacity only.
     */
    private ArrayList<Article> articles = new ArrayList<>(100);

    private RecyclerView recyclerView;
    private CardView cardViewLoading;
    private ConstraintLayout cardViewNotConnection;
    private Button buttonRetryConnection;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public TutorialesFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_apple, container, false);

        // A stored value shorter than two characters counts as empty and shows the login item;
        // otherwise the item is hidden.
        if((cargarDatosLocales()).length() < 1) {
            UITools.showActionbarMenuItem(ObjectHolder.itemLogin);
        } else {
            UITools.hideActionbarMenuItem(ObjectHolder.itemLogin);
        }

        cardViewLoading = root.findViewById(R.id.loading_bar_cardview);
        recyclerView = root.findViewById(R.id.recyclerview_articles);
        cardViewNotConnection = root.findViewById(R.id.cardview_not_connection);
        buttonRetryConnection = root.findViewById(R.id.button_retry_connection);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Called before adapter is set, while the callbacks of the request it may start use
        // adapter; this relies on the response arriving only after onCreateView returns.
        checkAppEnvironment();

        adapter = new ArticlesAdapter(articles, getContext(), R.layout.item_articulo, recyclerView);
        adapter.setOnLoadMoreListener(this);
        adapter.setRecyclerViewAdapterClickListener(this);
        recyclerView.setAdapter(adapter);

        // The search item is shown whatever the login state is.
        UITools.showActionbarMenuItem(ObjectHolder.itemSearch);

        return root;
    }

    private void loadInitialData() {
        // A retry or a new view starts the list again from page 1.
        articles.clear();
        currentPage = 1;
        requestArticles(1);
    }

    @Override
    public void onRecyclerViewItemClicked(View v, int position, View descripcion) {
        // Indexes articles directly by the clicked position, which must be a row holding an
        // article.
        Article item = articles.get(position);
        Intent intent = new Intent(getContext(), ReadArticleActivity.class);
        // Each key names one field for ReadArticleActivity; that activity receives these values
        // under exactly these names.
        intent.putExtra("id", item.getId());
        intent.putExtra("title", item.getTitle());
        intent.putExtra("author", item.getAutor());
        intent.putExtra("date", item.getDate());
        intent.putExtra("image", item.getImageUrl());
        intent.putExtra("content", item.getContent());
        intent.putExtra("link", item.getLink());
        intent.putExtra("category", item.getCategory());
        intent.putExtra("slug", item.getSlug());
        startActivity(intent);
    }

    private void requestArticles(int page) {
        // With TUTORIALES_ID 1 and page 3, the query is categories=1&per_page=10&page=3, asking
        // for up to 10 posts per page.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                String.format(Locale.getDefault(), "%s?%s%d", "https://technews.example/wp-json/wp/v2/posts", "categories=" + TUTORIALES_ID +"&per_page=10&page=", page), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Only pages above 1 carry the loading row. With 20 articles plus that row, the
                // size is 21; index 20 is removed, and notifyItemRemoved(20) names that index.
                if (page > 1) {
                    articles.remove(articles.size() - 1);
                    adapter.notifyItemRemoved(articles.size());
                }
                for (int i = 0; i < response.length(); i++) {
                    // A JSONException from any lookup below skips just this post and leaves the
                    // rest of the page to be processed.
                    try {
                        JSONObject articuloJSON = response.getJSONObject(i);
                        JSONObject title = articuloJSON.getJSONObject("title");
                        JSONObject content = articuloJSON.getJSONObject("content");
                        JSONArray jsonCategories = articuloJSON.getJSONArray("categories");
                        int idAuthor = articuloJSON.getInt("author");
                        // An empty categories array throws here, so that post is skipped; only
                        // index 0 is ever read.
                        int category = jsonCategories.getInt(0);

                        String date = articuloJSON.getString("date");
                        String htmlContent = content.getString("rendered");
                        String articleTitle = title.getString("rendered");
                        String link = articuloJSON.getString("link");
                        String imageUrl = articuloJSON.getString("jetpack_featured_media_url");
                        String slug = articuloJSON.getString("slug");
                        String type = articuloJSON.getString("type");
                        String format = articuloJSON.getString("format");

                        // Posts that are not of type post, not standard format, or whose first
                        // category differs are dropped, so a page can add anywhere from zero to
                        // ten rows.
                        if (jsonCategories.getInt(0) == TUTORIALES_ID && type.trim().equals("post") && format.trim().equals("standard")) {
                            articles.add(new Article(
                                    articuloJSON.getInt("id"),
                                    articleTitle,
                                    htmlContent,
                                    date,
                                    category,
                                    idAuthor,
                                    imageUrl,
                                    link,
                                    slug
                            ));
                            adapter.notifyItemInserted(articles.size() - 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Called on every successful response, empty or not; the full notifyDataSetChanged
                // then refreshes all rows after the per-item inserts.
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
                // A later page past the last one returns a server error.
                if (error instanceof ServerError) {
                    Toast.makeText(recyclerView.getContext(), "No hay más artículos disponibles en esta categoría", Toast.LENGTH_LONG).show();
                }
                // NetworkError and TimeoutError are distinct Volley types with matching handling
                // here; any other error type only loses the loading row.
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
        // An 8000 ms timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(8000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppStart.getInstance().addToRequestQueue(request);
    }

    private void checkAppEnvironment() {
        // With a connection, the list restarts at page 1 and the loading card shows until a
        // callback hides it. Without one, no request is made: the list and the loading card are
        // hidden, and the retry button is set to repeat this check.
        if (ConnectionTools.isConnectedToInternet(requireContext())) {
            loadInitialData();
            cardViewNotConnection.setVisibility(View.INVISIBLE);
            cardViewLoading.setVisibility(View.VISIBLE);
        } else {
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
        // Appends the placeholder row before the request so the loading row shows at once;
        // onResponse or an error removes it.
        articles.add(null);
        adapter.notifyItemInserted(articles.size() - 1);
        // getNextPage advances currentPage before the request, so the page sent is one past the
        // last one asked for.
        requestArticles(getNextPage());
    }

    /**
     * Pre-increments, so a first call from 1 returns 2; a page that fails leaves the counter
     * advanced.
     */
    private int getNextPage() {
        currentPage++;
        return currentPage;
    }

    private String cargarDatosLocales() {

        // Private preferences file; an absent key falls back to the empty default.
        SharedPreferences sharedPreference = requireContext().getSharedPreferences(STRING_PREFERENS, Context.MODE_PRIVATE);

        String resultado = "";
        String correoUsuario = sharedPreference.getString(CORREO_USUARIO, "");

        // Requires at least two characters, so a one-character stored value is returned as "", the
        // same as no value.
        if (correoUsuario.length() > 1) {
            resultado = correoUsuario;
        }
        return resultado;
    }
}
