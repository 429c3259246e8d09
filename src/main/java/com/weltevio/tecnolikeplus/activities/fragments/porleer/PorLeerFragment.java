/*
 * Shows the articles saved in the local Realm database with readLater set, in a vertical list, and
 * opens the reading screen for a tapped one. The Realm instance opened in onCreateView backs the
 * RealmResults that both the adapter and the click handler read, and onDestroyView closes it, so
 * those results are only used between the two calls. When a shared path flag in ObjectHolder says
 * the user is coming back from reading, onResume detaches and reattaches the fragment, which
 * rebuilds the view and runs the query again. It also inflates an empty menu and hides the login
 * and search items kept in ObjectHolder.
 */
package com.weltevio.tecnolikeplus.activities.fragments.porleer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.activities.ReadArticleActivity;
import com.weltevio.tecnolikeplus.adapters.ArticlesAdapter;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterClickListener;
import com.weltevio.tecnolikeplus.models.realm_models.Article;
import com.weltevio.tecnolikeplus.tools.ObjectHolder;
import com.weltevio.tecnolikeplus.tools.Path;
import com.weltevio.tecnolikeplus.tools.UITools;

import io.realm.Realm;
import io.realm.RealmResults;

public class PorLeerFragment extends Fragment implements RecyclerViewAdapterClickListener {

    private Realm realm;
    private RealmResults<Article> articles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_porleer, container,
                false);

        // Open while the view shows the results; onDestroyView closes it.
        realm = Realm.getDefaultInstance();
        // Only articles whose readLater field is true are kept; the same results object is handed
        // to the adapter and indexed on click, so a row position and a list index match.
        articles = realm.where(Article.class)
                .equalTo("readLater", true)
                .findAll();

        CardView cardViewNoSaved = root.findViewById(R.id.cardview_no_saved);
        RecyclerView recyclerView = root.findViewById(R.id.recyclerview_articles_offline);
        // The "no saved articles" card keeps its layout visibility when the query finds nothing
        // and is hidden only when at least one article matches.
        if (articles.size() > 0) {
            cardViewNoSaved.setVisibility(View.GONE);
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // This list gets no RecyclerView argument and no load-more listener, so every saved
        // article comes from the single query above.
        ArticlesAdapter adapter = new ArticlesAdapter(articles, getContext(), R.layout.item_articulo, null);
        adapter.setRecyclerViewAdapterClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(linearLayoutManager);

        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is reset before the detach and attach, so the resume that follows the reattach
        // does not repeat them.
        if (ObjectHolder.path == Path.ComeFromReading){
            ObjectHolder.path = Path.ComeFromeHome;
            // Two transactions: the fragment library drops a detach and attach made in one.
            getParentFragmentManager().beginTransaction().detach(this).commit();
            getParentFragmentManager().beginTransaction().attach(this).commit();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_empty, menu);
        UITools.hideActionbarMenuItem(ObjectHolder.itemLogin);
        UITools.hideActionbarMenuItem(ObjectHolder.itemSearch);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onRecyclerViewItemClicked(View v, int position, View viewChild) {
        try {
            // Any exception here, such as an index past the end of the results, is swallowed, so a
            // stale tap just does nothing.
            Article article = articles.get(position);
            Intent intent = new Intent(getContext(), ReadArticleActivity.class);
            // The article's fields are copied into extras as plain values, so the reading screen
            // needs nothing from this fragment's Realm, which closes with the view.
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
        } catch (Exception ignored) {
        }
    }
}
