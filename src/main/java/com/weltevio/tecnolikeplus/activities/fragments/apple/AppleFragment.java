/*
 * Shows a paged, vertically scrolling list of posts from one blog category and opens
 * ReadArticleActivity for the tapped post. The posts come as JSON from a WordPress REST endpoint,
 * fetched with Volley. onCreateView wires an ArticlesAdapter to the articles list, then
 * checkAppEnvironment checks connectivity and loadInitialData clears the list and asks for page 1.
 * When the adapter calls onLoadMore, a null placeholder row is appended and requestArticles
 * fetches the next page counted by currentPage. Each response removes that placeholder and appends
 * the posts that pass the category, type and format filter, while timeouts and network errors swap
 * in the no-connection card. The articles list is shared with the adapter, so each change to it is
 * followed by a matching notify call.
 */
package com.weltevio.tecnolikeplus.activities.fragments.apple;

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

public class AppleFragment extends Fragment implements RecyclerViewAdapterClickListener, OnLoadMoreListener {
    private RecyclerView recyclerView;
    private ConstraintLayout cardViewNotConnection;
    private CardView cardViewLoading;
    private Button buttonRetryConnection;
    /**
     * Created once in the constructor and handed to the adapter, which draws it directly; while a
     * later page loads it ends with one null placeholder row. The capacity of 100 is only a
     * starting size, not a limit.
     */
    private ArrayList<Article> articles;
    private ArticlesAdapter adapter;
    /**
     * Category id sent as the categories query parameter, and checked again against each returned
     * post's first category before the post is kept.
     */
    private final int APPLE_ID = 76;

    /**
     * Private preference file and key under which a user email is stored; cargarDatosLocales reads
     * them to decide whether the login menu item shows.
     */
    private static final String STRING_PREFERENS = "com.weltevio.tecnolikeplus";
    private static final String CORREO_USUARIO = "correo.usuario";

    // Variable for pagination
    private int currentPage = 1;

    public AppleFragment() {
        // The list is built with the fragment rather than the view, so it outlives a recreated
        // view until loadInitialData clears it.
        this.articles = new ArrayList<>(100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_apple, container, false);
        // An empty result, meaning no stored email longer than one character, shows the login
        // item; any other stored email hides it.
        if(cargarDatosLocales().length() < 1) {
            UITools.showActionbarMenuItem(ObjectHolder.itemLogin);
        } else {
            UITools.hideActionbarMenuItem(ObjectHolder.itemLogin);
        }

        cardViewLoading = view.findViewById(R.id.loading_bar_cardview);
        recyclerView = view.findViewById(R.id.recyclerview_articles);
        cardViewNotConnection = view.findViewById(R.id.cardview_not_connection);
        buttonRetryConnection = view.findViewById(R.id.button_retry_connection);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter also gets the RecyclerView, and this fragment registers as both its
        // load-more listener and its click listener.
        adapter = new ArticlesAdapter(articles, getContext(), R.layout.item_articulo, recyclerView);
        adapter.setOnLoadMoreListener(this);
        adapter.setRecyclerViewAdapterClickListener(this);
        recyclerView.setAdapter(adapter);
        // Runs after adapter is assigned, because the response and error listeners of the request
        // it starts call adapter methods.
        checkAppEnvironment();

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
    public void onRecyclerViewItemClicked(View v, int position, View view) {

        // position indexes the same list the adapter draws, so it has to point at a real article,
        // not the null placeholder row.
        Article articulo = articles.get(position);
        Intent intent = new Intent(getContext(), ReadArticleActivity.class);
        // Each article field travels as its own string-keyed extra; id is the post id read from
        // the JSON "id" field.
        intent.putExtra("id", articulo.getId());
        intent.putExtra("title", articulo.getTitle());
        intent.putExtra("author", articulo.getAutor());
        intent.putExtra("date", articulo.getDate());
        intent.putExtra("image", articulo.getImageUrl());
        intent.putExtra("content", articulo.getContent());
        intent.putExtra("link", articulo.getLink());
        intent.putExtra("category", articulo.getCategory());
        intent.putExtra("slug", articulo.getSlug());

        startActivity(intent);
    }

    private void requestArticles(final int page) {
        final String url = String.format(Locale.getDefault(), "%s?%s%d", "https://blog.example/wp-json/wp/v2/posts",
                "categories=" + APPLE_ID + "&per_page=10&page=", page);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // Only later pages come from onLoadMore, which appended a null placeholder; page 1
                // has none, so removing the last row there would drop a real article.
                if (page > 1) {
                    articles.remove(articles.size() - 1);
                    // After the remove, size equals the placeholder's old index: 10 articles plus
                    // the placeholder is size 11, the remove leaves 10, and row 10 is reported
                    // removed.
                    adapter.notifyItemRemoved(articles.size());
                }
                int arrayLenght = response.length();
                for (int i = 0; i < arrayLenght; i++) {
                    // Each post is parsed in its own try, so a post missing any of these fields
                    // throws JSONException and is skipped while the rest of the page still loads.
                    try {
                        JSONObject jsonObjectTitle, jsonObjectContent;
                        JSONObject jsonArticle = response.getJSONObject(i);
                        jsonObjectTitle = jsonArticle.getJSONObject("title");
                        jsonObjectContent = jsonArticle.getJSONObject("content");
                        JSONArray jsonCategories = jsonArticle.getJSONArray("categories");
                        int idAuthor = jsonArticle.getInt("author");
                        int idCategory = jsonCategories.getInt(0);
                        String fecha = jsonArticle.getString("date");
                        String content = jsonObjectContent.getString("rendered");
                        String title = jsonObjectTitle.getString("rendered");
                        String link = jsonArticle.getString("link");
                        String imageUrl = jsonArticle.getString("jetpack_featured_media_url");
                        String slug = jsonArticle.getString("slug");

                        String type = jsonArticle.getString("type");
                        String format = jsonArticle.getString("format");

                        // A post whose first listed category is another one is dropped even if it
                        // lists 76 later, so every kept article has idCategory equal to APPLE_ID.
                        if ((jsonCategories.getInt(0) == APPLE_ID) && (type.trim().equals("post"))
                                && (format.trim().equals("standard"))) {
                            articles.add(new Article(jsonArticle.getInt("id"), title, //Identificador del artículo
                                    content, fecha, idCategory, idAuthor, imageUrl, link, slug));
                            adapter.notifyItemInserted(articles.size() - 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // setLoaded is called only on success; neither branch of the error listener calls
                // it.
                adapter.setLoaded();
                cardViewLoading.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                // Redraws every row after the single-row notifications above; an empty page adds
                // nothing yet still hides the loading card and shows the list.
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Implementar manejo de errores formal
                // A later page that fails takes its loading placeholder off, and the retry button
                // starts again from page 1.
                if (page > 1) {
                    articles.remove(articles.size() - 1);
                    adapter.notifyItemRemoved(articles.size());
                }
                // The toasts take the list's context, which stays set after the fragment leaves.
                if (error instanceof TimeoutError) {
                    Toast.makeText(recyclerView.getContext(), "El tiempo de espera se ha agotado", Toast.LENGTH_LONG).show();
                    // Timeouts and network errors hide the list and spinner, show the
                    // no-connection card and arm the retry button.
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
                // A ServerError is taken as the end of the category: the toast says no more
                // articles.
                if (error instanceof ServerError) {
                    Toast.makeText(recyclerView.getContext(), "No hay más artículos disponibles en esta categoría",
                            Toast.LENGTH_LONG).show();
                }

                // Volley's NoConnectionError extends NetworkError, so a lost connection lands
                // here; error kinds matched by none of these branches, such as ParseError, only
                // lose the placeholder.
                if (error instanceof NetworkError) {
                    Toast.makeText(recyclerView.getContext(), "Ha ocurrido un error de red, " +
                            "verifique su conexión a internet", Toast.LENGTH_LONG).show();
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
        // Eight-second timeout with one retry; with the default backoff multiplier of 1 the retry
        // waits 16000 ms, so a timeout is reported after about 24 seconds.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes on the queue held by AppStart, and both listeners run later on the main
        // thread, after this method has returned.
        AppStart.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    private void checkAppEnvironment() {

        // requireContext throws IllegalStateException when the fragment is detached, so this has
        // to run while attached, as from onCreateView or a retry click.
        if (ConnectionTools.isConnectedToInternet(requireContext())) {
            // The page-1 request is only queued here, so showing the loading card after it still
            // happens before any response arrives.
            loadInitialData();
            cardViewLoading.setVisibility(View.VISIBLE);
            cardViewNotConnection.setVisibility(View.INVISIBLE);
        } else {
            // When offline, only the list and spinner are hidden and the retry button is armed;
            // each click rechecks connectivity through this same method.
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

    /**
     * The null row is the loading placeholder; onResponse or an error removes it from the end of
     * the list.
     */
    @Override
    public void onLoadMore() {

        articles.add(null);
        adapter.notifyItemInserted(articles.size() - 1);
        requestArticles(getNextPage());
    }

    private int getNextPage() {
        // Pre-increments, so from 1 the first load-more asks for page 2 and the next for page 3;
        // loadInitialData sets it back to 1.
        return ++currentPage;
    }

    /**
     * Returns the stored email only when it is longer than one character; a missing key, an empty
     * value or a single character all give "".
     */
    private String cargarDatosLocales() {
        String nombreUsuario;
        SharedPreferences sharedPreferences = requireContext().getSharedPreferences(STRING_PREFERENS, Context.MODE_PRIVATE);
        nombreUsuario = sharedPreferences.getString(CORREO_USUARIO, "");
        if(nombreUsuario.length() > 1) {
            return nombreUsuario;
        } else {
            return "";
        }
    }
}
