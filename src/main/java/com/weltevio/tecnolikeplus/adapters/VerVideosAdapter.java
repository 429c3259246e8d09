/*
 * Lists a video's details followed by video rows in one RecyclerView, and asks for more items as
 * the user nears the end. Each CustomView is shown either as a description card or as a video row.
 * getItemViewType chooses the row type, onCreateViewHolder inflates the layout and reports it to
 * an OnViewBoundListener, and onBindViewHolder fills the text and loads the thumbnail with
 * Picasso. A scroll listener added in the constructor shares the loading flag with setLoaded: it
 * fires onLoadMore once and then stays quiet until the caller calls setLoaded after adding items.
 */
package com.weltevio.tecnolikeplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.OnLoadMoreListener;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.OnViewBoundListener;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterClickListener;
import com.weltevio.tecnolikeplus.models.CustomView;
import com.weltevio.tecnolikeplus.tools.TextTools;
import com.weltevio.tecnolikeplus.tools.ViewTypes;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class VerVideosAdapter extends RecyclerView.Adapter {

    private List<CustomView> customViewsList;
    private RecyclerViewAdapterClickListener listener;
    private OnLoadMoreListener onLoadMoreListener;
    private OnViewBoundListener viewBoundListener;
    /**
     * Written only by the scroll listener, on each scroll event.
     */
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * True from the moment more items are requested until setLoaded is called; it starts false and
     * keeps a single page from being requested repeatedly.
     */
    private boolean loading;
    private final int VIEW_DESCRIPTION = 1;
    private final int VIEW_VIDEO = 0;
    /**
     * How close to the end of the list the last visible item must be before the next load is
     * requested.
     */
    private int visibleThreshold = 5;

    public VerVideosAdapter(List<CustomView> customViewsList, Context context, int layout, RecyclerView recyclerView) {
        this.customViewsList = customViewsList;

        // Infinite scroll is only wired up when a LinearLayoutManager is already attached; with a
        // null view or another manager, rows still display but onLoadMore is never called.
        if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager){
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Fires when the last visible position is within visibleThreshold of the end.
                    // With 20 items and position 15 visible, 20 <= 15 + 5 triggers; at position
                    // 14, 20 <= 19 does not. loading is set even when no listener is registered,
                    // so later scrolls stay quiet until setLoaded is called.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)){
                        if (onLoadMoreListener != null)
                            onLoadMoreListener.onLoadMore();
                        loading = true;
                    }
                }
            });
        }
    }

    /**
     * Nos permite obtener de que tipo son los elementos de nuestra lista:
     * descripcion o video.
     */
    @Override
    public int getItemViewType(int position) {
        return customViewsList.get(position).getViewType() == ViewTypes.Description ?
                VIEW_DESCRIPTION : VIEW_VIDEO;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_DESCRIPTION)
        {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_video_description, parent, false);
            // Called for each newly inflated view, before its holder is built, so the caller can
            // adjust it; setOnViewBound must be called before the first rows are created, or this
            // throws NullPointerException.
            viewBoundListener.onViewBound(view, ViewTypes.Description);
            return new DescriptionViewHolder(view, listener);
        }
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_youtube_video_list_video, parent, false);
        viewBoundListener.onViewBound(view, ViewTypes.Video);
        // Video holders keep the click listener current at this moment, so
        // setRecyclerViewAdapterClickListener must come before rows are created.
        return new VideoViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CustomView customView = customViewsList.get(position);
        if (holder instanceof DescriptionViewHolder)
        {
            DescriptionViewHolder descriptionHolder = (DescriptionViewHolder) holder;
            try {
                descriptionHolder.textViewTitle.setText(customView.getVideoTitle());
                descriptionHolder.textViewDescription.setText(customView.getVideoDescription());
                // Counts are formatted as plain integers in the device locale; the view count is
                // followed by the fixed word "vistas".
                descriptionHolder.textViewDislikes.setText(String.format(Locale.getDefault(), "%d",customView.getDislikes()));
                descriptionHolder.textViewLikes.setText(String.format(Locale.getDefault(), "%d", customView.getLikes()));
                descriptionHolder.textViewViews.setText(String.format(Locale.getDefault(), "%d vistas", customView.getViews()));
            }
            catch (Exception ex){}
        }
        else
        {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            videoHolder.textViewTitle.setText(customView.getVideoTitle());
            videoHolder.textViewChannel.setText(customView.getChannel());
            // The model's raw date is converted to display text by
            // TextTools.formatDateFromJSONObject.
            videoHolder.textViewDate.setText(TextTools.formatDateFromJSONObject(customView.getVideoDate()));
            // fit() scales the thumbnail to the ImageView's measured size; Picasso loads it
            // asynchronously, so the image appears after binding returns.
            Picasso.get().load(customView.getVideoImage()).fit().into(videoHolder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        return customViewsList.size();
    }

    /**
     * Call this after new items have been added, so that the scroll listener may request the next
     * page; until then onLoadMore is not called again.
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

    public void setOnViewBound(OnViewBoundListener viewBound){
        this.viewBoundListener = viewBound;
    }

    /**
     * View Holder para los videos de la lista
     */
    private static class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textViewTitle, textViewChannel, textViewDate;
        private ImageView imageView;
        RecyclerViewAdapterClickListener listener;

        private VideoViewHolder(View itemView, RecyclerViewAdapterClickListener listener) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageViewThumbnail);
            textViewTitle = itemView.findViewById(R.id.title_video);
            textViewChannel = itemView.findViewById(R.id.textview_channel);
            textViewDate = itemView.findViewById(R.id.textview_date);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the whole row and its current adapter position to the listener that was set
            // when this holder was created.
            listener.onRecyclerViewItemClicked(itemView, getAdapterPosition(), itemView);
        }
    }

    /**
     * View Holder para la descripcion del video
     */
    private static class DescriptionViewHolder extends RecyclerView.ViewHolder {
        TextView textViewTitle, textViewViews, textViewLikes, textViewDislikes;
        HtmlTextView textViewDescription;
        CardView cardViewTitle;
        RecyclerViewAdapterClickListener listener;

        private DescriptionViewHolder(View itemView, RecyclerViewAdapterClickListener listener) {
            super(itemView);
            cardViewTitle = itemView.findViewById(R.id.card_video_title);
            textViewTitle = itemView.findViewById(R.id.title_video);
            textViewViews = itemView.findViewById(R.id.textview_views);
            textViewLikes = itemView.findViewById(R.id.textview_likes);
            textViewDislikes = itemView.findViewById(R.id.textview_dislikes);
            textViewDescription = itemView.findViewById(R.id.desc_video);
        }
    }
}
