/*
 * Shows a paged, vertically scrolling list of posts from one category of a WordPress REST endpoint
 * and opens a tapped post in ReadArticleActivity. onCreateView binds the views and runs
 * checkAppEnvironment, which, when online, clears the list and requests page 1; it then attaches
 * an ArticlesAdapter built over articles. Each onLoadMore call from the adapter appends a null
 * placeholder row and requests the next page. The Volley callbacks remove that row, append the
 * matching posts and switch between the loading, list and no-connection views. articles and
 * currentPage are the state these callbacks share, and every retry resets both through
 * loadInitialData.
 */
package com.weltevio.tecnolikeplus.activities.fragments.review;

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

public class ReviewFragment extends Fragment implements RecyclerViewAdapterClickListener, OnLoadMoreListener {
    /**
     * Category ID sent in the request query and required again as the first category of each kept
     * post, so a post the server returns with a different first category is dropped.
     */
    private final int REVIEW_ID = 23;
    /**
     * Preferences file and key read by cargarDatosLocales, whose result decides whether the login
     * menu item shows.
     */
    private static final String CORREO_USUARIO = "correo.usuario";
    private static final String STRING_PREFERENS = "com.weltevio.tecnolikeplus";
    /**
     * Last page requested. Page 1 is fetched directly, so the first load-more asks for page 2.
     * loadInitialData sets it back to 1.
     */
    private int currentPage = 1;
    private ArticlesAdapter adapter;
    /**
     * Holds the loaded articles and, while a later page loads, one trailing null placeholder; 100
     * is only the starting capacity, not a limit.
     */
    private ArrayList<Article> articles = new ArrayList<>(100);
    private RecyclerView recyclerView;
    private CardView cardViewLoading;
    private ConstraintLayout cardViewNotConnection;
    private Button buttonRetryConnection;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ReviewFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_apple, container, false);
        // An empty result, meaning no stored value of two or more characters, shows the login
        // item; any longer value hides it.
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

        // This runs before adapter is assigned, yet the request it starts uses adapter in its
        // callbacks, so those callbacks depend on the response arriving after onCreateView has
        // returned.
        checkAppEnvironment();

        adapter = new ArticlesAdapter(articles, getContext(), R.layout.item_articulo, recyclerView);
        adapter.setOnLoadMoreListener(this);
        adapter.setRecyclerViewAdapterClickListener(this);
        recyclerView.setAdapter(adapter);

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
        // position is used directly as an index into articles, so it must point at a row that
        // holds an article.
        Article item = articles.get(position);
        Intent intent = new Intent(getContext(), ReadArticleActivity.class);
        // These extra keys are what ReadArticleActivity receives; renaming a key here changes what
        // that activity gets under each name.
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
        // With REVIEW_ID 23 and page 2, the query becomes categories=23&per_page=10&page=2, so
        // each page asks for at most 10 posts.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                String.format(Locale.getDefault(), "%s?%s%d", "https://technews.example/wp-json/wp/v2/posts", "categories=" + REVIEW_ID +"&per_page=10&page=", page), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // On a later page the last row is the placeholder from onLoadMore. With 10
                // articles plus the placeholder, the size is 11, index 10 is removed, and
                // notifyItemRemoved(10) reports that same index. Page 1 has no placeholder, so
                // nothing is removed.
                if (page > 1) {
                    articles.remove(articles.size() - 1);
                    adapter.notifyItemRemoved(articles.size());
                }
                for (int i = 0; i < response.length(); i++) {
                    // A missing or wrongly typed field throws JSONException, which skips only this
                    // item; the loop goes on with the next one.
                    try {
                        JSONObject articuloJSON = response.getJSONObject(i);
                        JSONObject title = articuloJSON.getJSONObject("title");
                        JSONObject content = articuloJSON.getJSONObject("content");
                        JSONArray jsonCategories = articuloJSON.getJSONArray("categories");
                        int idAuthor = articuloJSON.getInt("author");
                        // Only the first category is kept; an empty categories array throws here,
                        // and the item is skipped.
                        int category = jsonCategories.getInt(0);

                        String date = articuloJSON.getString("date");
                        String htmlContent = content.getString("rendered");
                        String articleTitle = title.getString("rendered");
                        String link = articuloJSON.getString("link");
                        String imageUrl = articuloJSON.getString("jetpack_featured_media_url");
                        String slug = articuloJSON.getString("slug");
                        String type = articuloJSON.getString("type");
                        String format = articuloJSON.getString("format");

                        // Keeps only standard-format posts of type post whose first category
                        // matches, so a page of 10 can add fewer rows, or none.
                        if (jsonCategories.getInt(0) == REVIEW_ID && type.trim().equals("post") && format.trim().equals("standard")) {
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
                // Runs after each successful response, even an empty one, then reveals the list;
                // notifyDataSetChanged redraws every row, including those already reported one at
                // a time.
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
                // A server error on a later page is taken to mean there are no more pages;
                // setLoaded is not called here.
                if (error instanceof ServerError) {
                    Toast.makeText(recyclerView.getContext(), "No hay más artículos disponibles en esta categoría", Toast.LENGTH_LONG).show();
                }
                // TimeoutError and NetworkError are separate Volley types and so need separate
                // branches. An error of any other type, such as a ParseError, matches none of the
                // three checks and changes no view.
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
        request.setRetryPolicy(new DefaultRetryPolicy(8000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppStart.getInstance().addToRequestQueue(request);
    }

    private void checkAppEnvironment() {
        // Online, it restarts from page 1, hides the no-connection panel and shows the loading
        // card until a callback hides it. Offline, it sends no request, hides the list and the
        // loading card, and sets the retry button to run this check again.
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
        // The null row goes in before the request is sent, and both callbacks take it off again
        // only for pages above 1, which onLoadMore always asks for.
        articles.add(null);
        adapter.notifyItemInserted(articles.size() - 1);
        requestArticles(getNextPage());
    }

    /**
     * Increments before returning, so from 1 the first call gives 2; a failed page does not roll
     * currentPage back.
     */
    private int getNextPage() {
        currentPage++;
        return currentPage;
    }

    private String cargarDatosLocales() {

        // Reads a private preferences file; a missing key yields the empty default.
        SharedPreferences sharedPreference = requireContext().getSharedPreferences(STRING_PREFERENS, Context.MODE_PRIVATE);

        String resultado = "";
        String correoUsuario = sharedPreference.getString(CORREO_USUARIO, "");

        // A stored value must have at least two characters to count; a one-character value returns
        // "" just as a missing one does.
        if (correoUsuario.length() > 1) {
            resultado = correoUsuario;
        }
        return resultado;
    }
}
