/*
 * Lists the posts of one blog category page by page, loaded as JSON from a WordPress REST endpoint
 * through Volley, and opens ReadArticleActivity when a row is tapped. onCreateView sets up the
 * RecyclerView, calls checkAppEnvironment to test connectivity and load page 1 through
 * loadInitialData, and then attaches an ArticlesAdapter that shares the articles list. Scrolling
 * further makes the adapter call onLoadMore, which appends a null placeholder and requests the
 * page counted by currentPage. The response listener drops the placeholder and adds the posts that
 * pass the filter. The error listener drops it too and, for timeouts and network errors, shows the
 * no-connection card with a retry button that starts over from page 1.
 */
package com.weltevio.tecnolikeplus.activities.fragments.apps_softwares;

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

public class App_SoftwaresFragment extends Fragment implements RecyclerViewAdapterClickListener, OnLoadMoreListener {

    /**
     * Built once per fragment and shared with the adapter, which renders it as is; while a later
     * page loads its last entry is a null placeholder. 100 is only the starting capacity.
     */
    private ArrayList<Article> articles;
    private RecyclerView recyclerView;
    private ConstraintLayout cardViewNotConnection;
    private CardView cardViewLoading;
    private ArticlesAdapter adapter;
    private Button buttonRetryConnection;
    /**
     * Category id used in the request's categories parameter and again to keep only posts whose
     * first category matches it.
     */
    private final int APP_AND_SOFWARE_ID = 21;

    // Variable for pagination
    private int currentPage = 1;

    /**
     * Private preference file and key holding a stored user email, read by cargarDatosLocales to
     * toggle the login menu item.
     */
    private static final String STRING_PREFERENS = "com.weltevio.tecnolikeplus";
    private static final String CORREO_USUARIO = "correo.usuario";

    public App_SoftwaresFragment() {

        // The list lives with the fragment, so a recreated view reuses it until loadInitialData
        // clears it.
        this.articles = new ArrayList<>(100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the fragment_apple layout resource, whose ids are looked up just below.
        View view = inflater.inflate(R.layout.fragment_apple, container, false);
        // No stored email longer than one character shows the login item; otherwise it is hidden.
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

        // Runs before adapter is assigned below; it only clears the list and queues page 1, and
        // the listeners that call adapter run after onCreateView returns.
        checkAppEnvironment();

        // This fragment becomes the adapter's load-more and click listener, and the adapter also
        // gets the RecyclerView.
        adapter = new ArticlesAdapter(articles, getContext(), R.layout.item_articulo, recyclerView);
        adapter.setOnLoadMoreListener(this);
        adapter.setRecyclerViewAdapterClickListener(this);
        recyclerView.setAdapter(adapter);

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

        // position is read straight from the list the adapter shows, so it has to be a real
        // article, not the null placeholder.
        Article articulo = articles.get(position);
        Intent intent = new Intent(getContext(), ReadArticleActivity.class);
        // Every article field is put into the intent as a separate extra; id holds the post's JSON
        // "id" value.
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
                "categories=" + APP_AND_SOFWARE_ID + "&per_page=10&page=", page);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // Page 1 never had a placeholder, since only onLoadMore appends one, so the last
                // row is removed only for later pages.
                if (page > 1) {
                    articles.remove(articles.size() - 1);
                    // Removal leaves size equal to the placeholder's former index: with 20
                    // articles and the placeholder at 20, size drops to 20 and row 20 is reported.
                    adapter.notifyItemRemoved(articles.size());
                }
                int arrayLenght = response.length();
                for (int i = 0; i < arrayLenght; i++) {
                    // Parsing is per post: any missing field throws JSONException, which skips
                    // just that post and moves on to the next.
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

                        // Keeps only standard-format posts whose type is post and whose first
                        // category is 21; a post listing 21 second is dropped, so every kept
                        // article's idCategory is 21.
                        if ((jsonCategories.getInt(0) == APP_AND_SOFWARE_ID) && (type.trim().equals("post"))
                                && (format.trim().equals("standard"))) {
                            articles.add(new Article(jsonArticle.getInt("id"), title, //Identificador del artículo
                                    content, fecha, idCategory,
                                    idAuthor, imageUrl, link, slug));
                            adapter.notifyItemInserted(articles.size() - 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // setLoaded runs on the success path only; the error listener does not call it.
                adapter.setLoaded();
                cardViewLoading.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                // Refreshes all rows after the per-row notifications; a page with no accepted
                // posts still hides the spinner and shows the list.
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
                    // On a timeout the list and spinner are hidden, the no-connection card is
                    // shown and the retry button is armed.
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
                // The toast treats a ServerError as having no more pages.
                if (error instanceof ServerError) {
                    Toast.makeText(recyclerView.getContext(), "No hay más artículos disponibles en esta categoría",
                            Toast.LENGTH_LONG).show();
                }

                // NoConnectionError is a Volley NetworkError subclass, so it is handled here, with
                // the card alone and no toast; unmatched kinds such as ParseError only lose the
                // placeholder.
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
        // 8000 ms first attempt and one retry; the default multiplier of 1 doubles the retry's
        // wait to 16000 ms, about 24 seconds before the error listener sees a timeout.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Added to the app-wide queue from AppStart; the listeners run later on the main thread.
        AppStart.getInstance().addToRequestQueue(jsonArrayRequest);
    }


    private void checkAppEnvironment() {

        // requireContext throws IllegalStateException if the fragment is not attached, which holds
        // from onCreateView and from retry clicks on its own views.
        if (ConnectionTools.isConnectedToInternet(requireContext())) {
            cardViewLoading.setVisibility(View.VISIBLE);
            // Shows the loading card, then queues the page-1 request; the response cannot come
            // back before this method finishes.
            loadInitialData();
            cardViewNotConnection.setVisibility(View.INVISIBLE);
        } else {
            // Offline, this hides the list and spinner and arms the retry button, which calls this
            // method again to recheck connectivity.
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

        // The null row is the loading placeholder that onResponse or onErrorResponse removes from
        // the end of the list.
        articles.add(null);
        adapter.notifyItemInserted(articles.size() - 1);
        requestArticles(getNextPage());
    }

    /**
     * Pre-increments from 1, so the first load-more asks for page 2. loadInitialData sets it back
     * to 1.
     */
    private int getNextPage() {
        return ++currentPage;
    }

    /**
     * Gives back the stored email only if it is longer than one character; no key, an empty value
     * or a single character yields "".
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
