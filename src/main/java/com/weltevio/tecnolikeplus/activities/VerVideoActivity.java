/*
 * Shows the video passed in the "id" extra by sending two independent requests. One fetches the
 * video's snippet and statistics and becomes the description row at index 0. The other fetches a
 * page of channel videos and appends them as video rows. Both write the shared customViews list
 * that the adapter displays, and their answers can arrive in either order. onLoadMore pages on
 * with nextPageToken. A tap on a video row swaps videoId and fetches details again, so only row 0
 * changes while the loaded list stays. Both requests share one error listener that also releases
 * the adapter's loading state.
 */
package com.weltevio.tecnolikeplus.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.adapters.VerVideosAdapter;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.OnLoadMoreListener;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.OnViewBoundListener;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterClickListener;
import com.weltevio.tecnolikeplus.app.AppStart;
import com.weltevio.tecnolikeplus.models.CustomView;
import com.weltevio.tecnolikeplus.tools.ConstantStrings;
import com.weltevio.tecnolikeplus.tools.ViewTypes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video's screen: its description row (title, description, views, likes, dislikes) first, then
 * the channel's videos. A tap on one of them shows that one; a tap on the description card opens
 * the video itself, since the app holds no player.
 */
public class VerVideoActivity extends AppCompatActivity implements RecyclerViewAdapterClickListener, OnLoadMoreListener, OnViewBoundListener {

    /**
     * Replaced on each tap. The description card's click reads it at click time, so it opens the
     * video whose details were requested last.
     */
    private String videoId;
    /**
     * Null before the first channel answer and after the last page; either way onLoadMore does
     * nothing.
     */
    private String nextPageToken;
    /**
     * 100 is only the starting capacity; the list grows with every page.
     */
    private ArrayList<CustomView> customViews = new ArrayList<>(100);
    private VerVideosAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_video);

        videoId = getIntent().getStringExtra("id");

        recyclerView = findViewById(R.id.recyclerview_ver_video);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter holds this same list instance, so every change to customViews shows after a
        // notify call.
        adapter = new VerVideosAdapter(customViews, this, R.layout.item_youtube_video_list_video, recyclerView);
        adapter.setOnViewBound(this);
        adapter.setOnLoadMoreListener(this);
        adapter.setRecyclerViewAdapterClickListener(this);
        recyclerView.setAdapter(adapter);

        // Sent in this order, but the answers may arrive in any order.
        requestVideoDetails();
        requestChannelVideos(null);
    }

    private void requestVideoDetails() {
        String url = ConstantStrings.YOUTUBE_VIDEO + "?part=snippet,statistics&id=" + videoId + "&key=" + ConstantStrings.YOUTUBE_API_KEY;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // An empty items array, as for an unknown id, throws here and no description
                    // row is added.
                    JSONObject item = response.getJSONArray("items").getJSONObject(0);
                    JSONObject snippet = item.getJSONObject("snippet");
                    JSONObject statistics = item.getJSONObject("statistics");

                    CustomView description = new CustomView(ViewTypes.Description,
                            snippet.getString("title"),
                            snippet.getString("description"),
                            statistics.getInt("viewCount"),
                            statistics.getInt("likeCount"),
                            statistics.getInt("dislikeCount"));

                    // The channel's videos may have arrived first; the description row is always
                    // the first one.
                    if (!customViews.isEmpty() && customViews.get(0).getViewType() == ViewTypes.Description) {
                        // Example: with [A, B] the description is inserted to give [D, A, B];
                        // after a tap, [D, A, B] becomes [D2, A, B] instead of gaining a second
                        // description row.
                        customViews.set(0, description);
                    } else {
                        customViews.add(0, description);
                    }
                    adapter.notifyDataSetChanged();
                    // After a tap on a row further down, this brings the new description into
                    // view.
                    recyclerView.scrollToPosition(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, errorListener);
        AppStart.getInstance().addToRequestQueue(request);
    }

    private void requestChannelVideos(String pageToken) {
        // The base constant already holds a query string, which is why the token is joined with
        // "&".
        String url = ConstantStrings.YOUTUBE_VIDEOS_CANAL + (pageToken != null ? "&pageToken=" + pageToken : "");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A missing key yields null, which is what stops onLoadMore.
                nextPageToken = response.optString("nextPageToken", null);
                try {
                    JSONArray items = response.getJSONArray("items");
                    // A JSONException partway keeps the rows added before the failing item.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        JSONObject snippet = item.getJSONObject("snippet");

                        customViews.add(new CustomView(ViewTypes.Video,
                                item.getJSONObject("id").getString("videoId"),
                                snippet.getString("title"),
                                snippet.getString("description"),
                                snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url"),
                                snippet.getString("publishedAt"),
                                snippet.getString("channelTitle")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a parse failure, so the adapter can ask for more again.
                adapter.setLoaded();
                adapter.notifyDataSetChanged();
            }
        }, errorListener);
        AppStart.getInstance().addToRequestQueue(request);
    }

    /**
     * Shared by both requests, so a failed details request also calls setLoaded.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            adapter.setLoaded();
            if (error instanceof TimeoutError) {
                Toast.makeText(VerVideoActivity.this, "El tiempo de espera se ha agotado", Toast.LENGTH_LONG).show();
            }
            if (error instanceof NetworkError) {
                Toast.makeText(VerVideoActivity.this, "Ha ocurrido un error de red", Toast.LENGTH_LONG).show();
            }
            if (error instanceof ServerError) {
                Toast.makeText(VerVideoActivity.this, "El servidor no responde", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onLoadMore() {
        // No token: the channel's last page is already shown.
        if (nextPageToken != null) {
            requestChannelVideos(nextPageToken);
        }
    }

    @Override
    public void onRecyclerViewItemClicked(View parent, int position, View child) {
        // Only the video rows are clickable; the chosen one takes the description row.
        videoId = customViews.get(position).getVideoId();
        requestVideoDetails();
    }

    @Override
    public void onViewBound(View viewBound, ViewTypes viewType) {
        if (viewType == ViewTypes.Description) {
            // setOnClickListener replaces any earlier listener, so rebinding the row does not
            // stack clicks.
            viewBound.findViewById(R.id.card_video_title).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
                }
            });
        }
    }
}
