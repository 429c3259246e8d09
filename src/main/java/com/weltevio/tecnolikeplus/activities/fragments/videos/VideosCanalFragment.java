/*
 * On each view creation, shows the login menu item when no user email is stored and hides it
 * otherwise. checkAppEnvironment then either clears the list and fetches the first page or shows
 * the no-connection card; the retry button calls it again. For later pages, onLoadMore appends a
 * null placeholder and requests with nextPageToken. Either callback removes that placeholder
 * before anything else, then the success path appends the parsed videos. The videos list,
 * nextPageToken and the adapter's loading flag are shared by these callbacks. A tap opens
 * VerVideoActivity with the chosen video's id.
 */
package com.weltevio.tecnolikeplus.activities.fragments.videos;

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
import com.android.volley.toolbox.JsonObjectRequest;
import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.activities.VerVideoActivity;
import com.weltevio.tecnolikeplus.adapters.VideosAdapter;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.OnLoadMoreListener;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterClickListener;
import com.weltevio.tecnolikeplus.app.AppStart;
import com.weltevio.tecnolikeplus.models.realm_models.Video;
import com.weltevio.tecnolikeplus.tools.ConnectionTools;
import com.weltevio.tecnolikeplus.tools.ConstantStrings;
import com.weltevio.tecnolikeplus.tools.ObjectHolder;
import com.weltevio.tecnolikeplus.tools.UITools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the channel's newest videos, ten a page; the next page is asked for with the
 * nextPageToken of the last answer, which is absent on the last page.
 */
public class VideosCanalFragment extends Fragment implements RecyclerViewAdapterClickListener, OnLoadMoreListener {

    private VideosAdapter adapter;
    /**
     * Holds parsed videos plus, while a later page loads, one trailing null row.
     */
    private ArrayList<Video> videos = new ArrayList<>(100);
    /**
     * Null before the first answer and after the last page.
     */
    private String nextPageToken;

    private RecyclerView recyclerView;
    private CardView cardViewLoading;
    private ConstraintLayout cardViewNotConnection;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_videos_canal, container, false);

        // cargarDatosLocales returns "" unless the stored email is longer than one character.
        // Example: a stored "a" gives "", so the login item is shown.
        if (cargarDatosLocales().length() < 1) {
            UITools.showActionbarMenuItem(ObjectHolder.itemLogin);
        } else {
            UITools.hideActionbarMenuItem(ObjectHolder.itemLogin);
        }

        cardViewLoading = root.findViewById(R.id.loading_bar_cardview);
        recyclerView = root.findViewById(R.id.recyclerviewPodcast);
        cardViewNotConnection = root.findViewById(R.id.cardview_not_connection);
        Button buttonRetryConnection = root.findViewById(R.id.button_retry_connection);
        buttonRetryConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAppEnvironment();
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Shares the videos list, so adds and removals here are what the adapter draws.
        adapter = new VideosAdapter(videos, getContext(), R.layout.item_video_canal, recyclerView);
        adapter.setOnLoadMoreListener(this);
        adapter.setRecyclerViewAdapterClickListener(this);
        recyclerView.setAdapter(adapter);

        // Because this clears the list, a recreated view starts again from the first page even if
        // the fragment kept earlier items.
        checkAppEnvironment();

        UITools.showActionbarMenuItem(ObjectHolder.itemSearch);

        return root;
    }

    private void checkAppEnvironment() {
        if (ConnectionTools.isConnectedToInternet(requireContext())) {
            // A retry starts again from the first page.
            videos.clear();
            nextPageToken = null;
            // Redraws the emptied list before the first page arrives.
            adapter.notifyDataSetChanged();
            cardViewNotConnection.setVisibility(View.GONE);
            cardViewLoading.setVisibility(View.VISIBLE);
            requestVideos(null);
        } else {
            cardViewNotConnection.setVisibility(View.VISIBLE);
            cardViewLoading.setVisibility(View.GONE);
            // The list is shown again only by a successful answer.
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * A null pageToken asks for the first page; any other comes from onLoadMore, which has added
     * the null loading row that the answer removes.
     */
    private void requestVideos(final String pageToken) {
        // The base constant already holds a query string, so the token is joined with "&".
        String url = ConstantStrings.YOUTUBE_VIDEOS_CANAL + (pageToken != null ? "&pageToken=" + pageToken : "");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Must run before the new items are appended, while the placeholder is still the
                // last element. Done afterwards, it would drop the last real video instead.
                removeLoadingRow(pageToken);
                // A missing key yields null, which marks the last page for onLoadMore.
                nextPageToken = response.optString("nextPageToken", null);
                try {
                    JSONArray items = response.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        JSONObject snippet = item.getJSONObject("snippet");
                        JSONObject thumbnails = snippet.getJSONObject("thumbnails");

                        Video video = new Video();
                        video.setId(item.getJSONObject("id").getString("videoId"));
                        video.setTitle(snippet.getString("title"));
                        video.setChannel(snippet.getString("channelTitle"));
                        video.setDate(snippet.getString("publishedAt"));
                        // Both the default and medium thumbnails are required. A missing one
                        // throws, ending the loop but keeping the videos already added.
                        video.setDefaultImage(thumbnails.getJSONObject("default").getString("url"));
                        video.setMediumImage(thumbnails.getJSONObject("medium").getString("url"));
                        videos.add(video);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Clears the adapter's loading state, so scrolling can trigger onLoadMore again.
                adapter.setLoaded();
                adapter.notifyDataSetChanged();
                cardViewLoading.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The placeholder is removed on failure too, so no loading row stays behind.
                removeLoadingRow(pageToken);
                adapter.setLoaded();
                cardViewLoading.setVisibility(View.GONE);

                if (error instanceof TimeoutError) {
                    Toast.makeText(getContext(), "El tiempo de espera se ha agotado", Toast.LENGTH_LONG).show();
                }
                if (error instanceof NetworkError) {
                    Toast.makeText(getContext(), "Ha ocurrido un error de red", Toast.LENGTH_LONG).show();
                }
                if (error instanceof ServerError) {
                    Toast.makeText(getContext(), "El servidor no responde", Toast.LENGTH_LONG).show();
                }
                // Only a failed first page leaves the screen empty, so only then the retry card.
                if (videos.isEmpty()) {
                    cardViewNotConnection.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        });
        // Raises the per-attempt timeout to 8000 ms and keeps Volley's default retry count and
        // backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(8000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppStart.getInstance().addToRequestQueue(request);
    }

    private void removeLoadingRow(String pageToken) {
        // Only later pages add a placeholder; the first page is requested with a null token and
        // has none to remove.
        if (pageToken != null) {
            // Relies on the placeholder being last: onLoadMore appends it and nothing else adds to
            // the list until the answer. Example: 10 videos plus null is 11 elements; index 10 is
            // removed, and the new size, 10, is the removed position.
            videos.remove(videos.size() - 1);
            adapter.notifyItemRemoved(videos.size());
        }
    }

    @Override
    public void onLoadMore() {
        // No token: the last page is already shown.
        if (nextPageToken == null) {
            return;
        }
        // The null row is the loading placeholder that the answer or the error removes.
        videos.add(null);
        // After the add, size minus one is the new row's index.
        adapter.notifyItemInserted(videos.size() - 1);
        requestVideos(nextPageToken);
    }

    @Override
    public void onRecyclerViewItemClicked(View v, int position, View child) {
        Intent intent = new Intent(getContext(), VerVideoActivity.class);
        // The position indexes the videos list directly.
        intent.putExtra("id", videos.get(position).getId());
        startActivity(intent);
    }

    private String cargarDatosLocales() {
        // A missing email reads as "".
        String correoUsuario = requireContext().getSharedPreferences(ConstantStrings.STRING_PREFERENS, Context.MODE_PRIVATE)
                .getString(ConstantStrings.CORREO_USUARIO, "");
        // A one-character value is treated the same as no stored email.
        if (correoUsuario.length() > 1)
            return correoUsuario;
        else return "";
    }
}
