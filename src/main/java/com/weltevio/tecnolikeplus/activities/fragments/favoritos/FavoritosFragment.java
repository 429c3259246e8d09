/*
 * Lists the user's favorite articles. The IDs are read from the local Realm database and each
 * article's full data is fetched over the network. Each favorite ID produces one Volley GET
 * request, and each successful response adds one Article to articleArrayList, the list the adapter
 * draws from. Tapping a row opens ReadArticleActivity with that article's fields. When
 * ObjectHolder.path shows the user has come back from reading, onResume clears the list and
 * detaches and reattaches the fragment, which rebuilds the view and fetches the favorites again.
 * The Realm instance lives from onCreateView to onDestroyView.
 */
package com.weltevio.tecnolikeplus.activities.fragments.favoritos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.activities.ReadArticleActivity;
import com.weltevio.tecnolikeplus.adapters.ArticlesAdapter;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterClickListener;
import com.weltevio.tecnolikeplus.app.AppStart;
import com.weltevio.tecnolikeplus.models.realm_models.Article;
import com.weltevio.tecnolikeplus.models.realm_models.FavoritesArticleID;
import com.weltevio.tecnolikeplus.tools.ConnectionTools;
import com.weltevio.tecnolikeplus.tools.ObjectHolder;
import com.weltevio.tecnolikeplus.tools.Path;
import com.weltevio.tecnolikeplus.tools.UITools;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritosFragment extends Fragment implements RecyclerViewAdapterClickListener {

    /**
     * Name of the preferences file and key under which the user's email is read by
     * cargarDatosLocales.
     */
    private static final String STRING_PREFERENS = "com.weltevio.tecnolikeplus";
    private static final String CORREO_USUARIO = "correo.usuario";
    /**
     * The adapter shares this list, so adding or clearing items changes the screen only after
     * notifyDataSetChanged; 50 is just the starting capacity.
     */
    private ArrayList<Article> articleArrayList = new ArrayList<>(50);
    private ArticlesAdapter adapter;
    private Realm realmInstance;
    private RecyclerView recyclerView;
    private CardView cardViewLoading;
    private ConstraintLayout cardViewNotConnection;
    private Button buttonRetryConnection;
    private CardView cardViewNoFavotites;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        View root = inflater.inflate(R.layout.fragment_favoritos, container, false);

        cardViewLoading = root.findViewById(R.id.loading_bar_cardview);
        cardViewNotConnection = root.findViewById(R.id.cardview_not_connection);
        cardViewNoFavotites = root.findViewById(R.id.cardview_no_favorites);
        buttonRetryConnection = root.findViewById(R.id.button_retry_connection);
        // Keeps a Realm instance open for this view's queries; onDestroyView closes it.
        realmInstance = Realm.getDefaultInstance();
        recyclerView = root.findViewById(R.id.recyclerview_articles);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // The adapter gets the same list object that the request callbacks fill.
        adapter = new ArticlesAdapter(articleArrayList, getContext(), R.layout.item_articulo, null);
        adapter.setRecyclerViewAdapterClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setVisibility(View.VISIBLE);

        //Revisar si hay favoritos guardados y conexion para cargarlos
        checkAppEnvironment();
        // Just loaded: a path left by the reader must not load this new view a second time on resume.
        ObjectHolder.path = Path.ComeFromeHome;
        //Revisar si existe usuario para que ponga el icono del menu login(link)
        if (cargarDatosLocales().length() > 1) {
            UITools.showActionbarMenuItem(ObjectHolder.itemLogin);
        } else {
            UITools.hideActionbarMenuItem(ObjectHolder.itemLogin);
        }
        //Habilitar el toolbar , luego desactivar los que no se requieren para esta opcion

        setHasOptionsMenu(true);
        UITools.hideActionbarMenuItem(ObjectHolder.itemSearch);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The path is reset before reattaching, so the resume after the reattach does not trigger
        // another reload.
        if (ObjectHolder.path == Path.ComeFromReading) {
            ObjectHolder.path = Path.ComeFromeHome;
            // Cleared here so that the rebuilt view starts from an empty list before
            // fillWithFavorites runs.
            articleArrayList.clear();
            // Two transactions: the fragment library drops a detach and attach made in one.
            getParentFragmentManager().beginTransaction().detach(this).commit();
            getParentFragmentManager().beginTransaction().attach(this).commit();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the instance opened in onCreateView; a new one is opened when the view is created
        // again.
        realmInstance.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_empty, menu);
        UITools.hideActionbarMenuItem(ObjectHolder.itemLogin);
        UITools.hideActionbarMenuItem(ObjectHolder.itemSearch);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onRecyclerViewItemClicked(View v, int position, View newView) {
        // position indexes the same list the adapter shows. Items are in the order responses
        // arrived, which can differ from the order of the favorite IDs.
        Article article = articleArrayList.get(position);
        Intent intent = new Intent(getContext(), ReadArticleActivity.class);
        // Passes the article's fields as extras under these keys.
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

    private void checkAppEnvironment() {

        // There are three cases. With no favorites, the loading card and list are hidden. With
        // favorites and a connection, the fetch starts. With favorites but no connection, the list
        // and loader are hidden and the retry button runs this check again.
        if (realmInstance.where(FavoritesArticleID.class).findAll().size() > 0) {
            cardViewNoFavotites.setVisibility(View.INVISIBLE);
            if (ConnectionTools.isConnectedToInternet(requireContext())) {
                fillWithFavorites();
                // Shown after the requests are queued; Volley delivers responses later on the main
                // thread, and onResponse hides the card again.
                cardViewLoading.setVisibility(View.VISIBLE);
                cardViewNotConnection.setVisibility(View.INVISIBLE);
            } else {
                recyclerView.setVisibility(View.INVISIBLE);
                cardViewLoading.setVisibility(View.INVISIBLE);
                buttonRetryConnection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkAppEnvironment();
                    }
                });
            }
        } else {
            cardViewLoading.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void requestArticleById(int id) {
        // For example, id 42 gives the posts URL followed by "/42".
        String url = String.format(Locale.getDefault(), "%s/%d", "https://blog.example/wp-json/wp/v2/posts", id);
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject objectResponse) {

                        try {
                            JSONObject titles = objectResponse.getJSONObject("title");
                            JSONObject content = objectResponse.getJSONObject("content");
                            JSONArray categories = objectResponse.getJSONArray("categories");
                            int authorId = objectResponse.getInt("author");
                            // The first listed category is used; an empty array throws
                            // JSONException, so that article is skipped.
                            int categoryId = categories.getInt(0);
                            String date = objectResponse.getString("date");
                            String articleUrl = objectResponse.getString("link");
                            String newContent = content.getString("rendered");
                            String title = titles.getString("rendered");
                            String imagePath = objectResponse.getString("jetpack_featured_media_url");
                            String slug = objectResponse.getString("slug");
                            // Any missing or mistyped field throws before this add, so a malformed
                            // post is left out of the list, while the code below still runs.
                            articleArrayList.add(new Article(objectResponse.getInt("id"),
                                    title, newContent, date, categoryId,
                                    authorId, imagePath, articleUrl,slug));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs on every successful response, even one that failed to parse, so the
                        // first reply reveals the list and later ones only append to it.
                        cardViewLoading.setVisibility(View.INVISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A fragment the user has left has no context for the toast.
                if (!isAdded()) {
                    return;
                }
                // Every error hides the loading card; only timeouts switch to the no-connection
                // card.
                cardViewLoading.setVisibility(View.INVISIBLE);
                // Only a timeout shows the no-connection card and wires the retry button; any
                // other error leaves the current view with the loader hidden.
                if (error instanceof TimeoutError) {
                    Toast.makeText(getContext(), "El tiempo de espera se ha agotado", Toast.LENGTH_LONG).show();
                    cardViewNotConnection.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);

                    buttonRetryConnection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkAppEnvironment();
                        }
                    });
                }

            }
        });

        // Not cached, so each fill fetches the current post data.
        objectRequest.setShouldCache(false);
        // Timeout 8000 ms with one retry and backoff 1: the retry's timeout grows to 8000 + 8000 ×
        // 1 = 16000 ms, so one request can wait about 24 s before the error callback runs.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(
                8000, //milliseconds
                1,  // max retries
                1f));
        AppStart.getInstance().addToRequestQueue(objectRequest);

    }

    private void fillWithFavorites() {
        // Every fill asks for all favorites again, so the list is cleared first: a retry after
        // a timeout does not show the articles already loaded twice.
        articleArrayList.clear();
        adapter.notifyDataSetChanged();
        // With N favorite IDs, N requests are queued at once, and each success adds one row.
        RealmResults<FavoritesArticleID> results = realmInstance.where(FavoritesArticleID.class).findAll();
        for (FavoritesArticleID item : results) {
            requestArticleById(item.getId());
        }
    }

    private String cargarDatosLocales() {
        SharedPreferences preferences = requireContext().getSharedPreferences(STRING_PREFERENS, Context.MODE_PRIVATE);
        String result = preferences.getString(CORREO_USUARIO, "");
        // A stored value of zero or one character, including the "" default, is treated as no user
        // and returned as "".
        if (result.length() > 1) {
            return result;
        } else {
            return "";
        }
    }


}
