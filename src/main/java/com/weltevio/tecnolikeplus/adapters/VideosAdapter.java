/*
 * Shows a paged list of Video records in a RecyclerView, in which a null entry in the list stands
 * for a loading row with a progress spinner. getItemViewType tells the two apart, and
 * onCreateViewHolder inflates either the caller-supplied item layout or the loading layout.
 * onBindViewHolder fills the title, channel and date, plus a thumbnail chosen by connection type
 * and the saved data mode. A scroll listener built in the constructor requests onLoadMore once
 * near the end of the list and again only after setLoaded. The click listener must be set before
 * rows are created, because each item holder keeps the listener that was current when it was
 * created.
 */
package com.weltevio.tecnolikeplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.OnLoadMoreListener;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterClickListener;
import com.weltevio.tecnolikeplus.models.realm_models.Video;
import com.weltevio.tecnolikeplus.tools.ConnectionMode;
import com.weltevio.tecnolikeplus.tools.TextTools;
import com.squareup.picasso.Picasso;

import java.util.List;

public class VideosAdapter extends RecyclerView.Adapter {

    private List<Video> videosList;
    private Context context;
    private RecyclerViewAdapterClickListener listener;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Layout resource id for item rows, supplied by the caller; any layout works as long as it
     * contains the view ids that MyViewHolder looks up.
     */
    private int layout;
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * Set when onLoadMore is requested and cleared only by setLoaded; it stops repeated requests
     * while a page loads.
     */
    private boolean loading;
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    private int visibleThreshold = 5;

    public VideosAdapter(List<Video> videosList, Context context, int layout, RecyclerView recyclerView) {
        this.videosList = videosList;
        this.context = context;
        this.layout = layout;

        // Without a LinearLayoutManager attached at construction time, no scroll listener is added
        // and onLoadMore never fires.
        if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager){
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // With 30 items, the request fires once the last visible position reaches 25,
                    // because 30 <= 25 + 5.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)){
                        if (onLoadMoreListener != null)
                            onLoadMoreListener.onLoadMore();
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null element gets the progress row; any non-null Video gets an item row.
        return videosList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_ITEM)
        {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false);
            holder = new MyViewHolder(view, listener);
        }
        else
        {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recyclerview_loading, parent, false);
            holder = new ProgressViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof MyViewHolder)
        {
            MyViewHolder myViewHolder = (MyViewHolder) holder;
            try {
                myViewHolder.textViewTitle.setText(videosList.get(position).getTitle());
                myViewHolder.textViewChannel.setText(videosList.get(position).getChannel());
                myViewHolder.textViewDate.setText(TextTools.formatDateFromJSONObject(videosList.get(position).getDate()));
                // The data mode is read again from shared preferences on every bind, so a change
                // applies to rows bound afterwards; it defaults to "disable" when unset.
                String dataMode = context.getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE)
                        .getString("data.mode", "disable");

                // On mobile data the default image is loaded unless the data mode is "disable" or
                // "min"; in those two modes the medium image is loaded. On Wi-Fi or any other
                // connection the medium image is always used.
                if (ConnectionMode.isConnectedMobile(context)) {
                    if (!dataMode.equals("disable") && !dataMode.equals("min"))
                        Picasso.get().load(videosList.get(position).getDefaultImage()).fit().into(myViewHolder.imageView);
                    else
                        Picasso.get().load(videosList.get(position).getMediumImage()).fit().into(myViewHolder.imageView);
                }
                else {
                    Picasso.get().load(videosList.get(position).getMediumImage()).fit().into(myViewHolder.imageView);
                }
            }catch (Exception ex){}
        }else {
            ProgressViewHolder progressHolder = (ProgressViewHolder) holder;
            // Makes the spinner animate continuously, since the load reports no measurable
            // progress.
            progressHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {

        return videosList.size();
    }

    /**
     * Call this once new items are in the list; until then the scroll listener will not request
     * another page.
     */
    public void setLoaded(){
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener){
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setRecyclerViewAdapterClickListener(RecyclerViewAdapterClickListener listener){
        this.listener = listener;
    }

    private static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textViewTitle, textViewChannel, textViewDate;
        ImageView imageView;
        RecyclerViewAdapterClickListener listener;

        private MyViewHolder(View itemView, RecyclerViewAdapterClickListener listener) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageviewVideo);
            textViewTitle = itemView.findViewById(R.id.textview_video_title);
            textViewChannel = itemView.findViewById(R.id.textview_channel);
            textViewDate = itemView.findViewById(R.id.textview_date);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Forwards the row and its current adapter position to the listener captured when this
            // holder was created.
            listener.onRecyclerViewItemClicked(itemView, getAdapterPosition(), itemView);
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        ProgressViewHolder(View vi) {
            super(vi);
            progressBar = vi.findViewById(R.id.progressBar);
        }
    }
}
