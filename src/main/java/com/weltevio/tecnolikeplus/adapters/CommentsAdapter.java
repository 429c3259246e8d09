/*
 * Shows a comment thread as a header row, one row per comment and an optional footer, all placed
 * by position arithmetic on the comment list. getItemViewType maps each position to a ViewTypes
 * ordinal, onCreateViewHolder turns that ordinal back into the enum and inflates the matching
 * layout, and onBindViewHolder fills only comment rows. loggedIn is fixed at construction, so the
 * kind of header cannot change for the life of the adapter. setLoading adds or removes the footer
 * and redraws the whole list.
 */
package com.weltevio.tecnolikeplus.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.OnViewBoundListener;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterLongClickListener;
import com.weltevio.tecnolikeplus.models.Comment;
import com.weltevio.tecnolikeplus.tools.TextTools;
import com.weltevio.tecnolikeplus.tools.ViewTypes;

import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Adapter for the comments of an article. Row 0 is the row to write a comment (Post) or, without
 * an account, the row that asks to log in (MustLoginForComment); the comments follow, so comment
 * i sits at position i + 1, and a Loading row closes the list while comments are being fetched.
 */
public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Not copied; count and bind read the owner's list directly.
     */
    private List<Comment> commentList;
    private boolean loggedIn;
    /**
     * While true, the count includes one extra footer row.
     */
    private boolean loading;
    private OnViewBoundListener viewBoundListener;
    private RecyclerViewAdapterLongClickListener longClickListener;

    public CommentsAdapter(List<Comment> commentList, boolean loggedIn) {
        this.commentList = commentList;
        this.loggedIn = loggedIn;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            // The enum ordinal serves as the view type id and is turned back into the enum in
            // onCreateViewHolder.
            return (loggedIn ? ViewTypes.Post : ViewTypes.MustLoginForComment).ordinal();
        }
        // With 3 comments, positions 1 to 3 are comments, and position 4, which exists only while
        // loading, is the Loading row.
        if (position > commentList.size()) {
            return ViewTypes.Loading.ordinal();
        }
        return ViewTypes.Comment.ordinal();
    }

    /**
     * The owner wires the Post and MustLoginForComment rows in onViewBound, called once per
     * created view.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewTypes type = ViewTypes.values()[viewType];
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        RecyclerView.ViewHolder holder;
        switch (type) {
            case Post:
                view = inflater.inflate(R.layout.item_comentario_publicar, parent, false);
                holder = new RowViewHolder(view);
                break;
            case MustLoginForComment:
                view = inflater.inflate(R.layout.item_comentario_iniciar_sesion, parent, false);
                holder = new RowViewHolder(view);
                break;
            case Loading:
                view = inflater.inflate(R.layout.item_recyclerview_loading, parent, false);
                holder = new RowViewHolder(view);
                break;
            // Of the types getItemViewType returns, only Comment reaches this branch.
            default:
                view = inflater.inflate(R.layout.item_comentario, parent, false);
                holder = new CommentViewHolder(view);
        }
        // Runs once for each created holder and not again on rebinding, so a recycled row keeps
        // whatever the listener set up.
        if (viewBoundListener != null) {
            viewBoundListener.onViewBound(view, type);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommentViewHolder) {
            CommentViewHolder commentHolder = (CommentViewHolder) holder;
            // Subtracting one skips the header row at position 0.
            Comment comment = commentList.get(position - 1);
            commentHolder.textViewName.setText(comment.getUserName());
            commentHolder.textViewDate.setText(TextTools.formatDateFromJSONObject(comment.getDate()));
            // Comment content is rendered as HTML.
            commentHolder.textViewContent.setHtml(comment.getContent());
        }
    }

    @Override
    public int getItemCount() {
        // Header, then comments, then the optional footer; an empty list still yields the header
        // row.
        return commentList.size() + 1 + (loading ? 1 : 0);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        // Refreshes the whole list, because the footer row appears or disappears.
        notifyDataSetChanged();
    }

    public void setOnViewBound(OnViewBoundListener viewBound) {
        this.viewBoundListener = viewBound;
    }

    public void setRecyclerViewAdapterLongClickListener(RecyclerViewAdapterLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    private static class RowViewHolder extends RecyclerView.ViewHolder {
        private RowViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Not static, so it reads longClickListener at click time; a listener set later still reaches
     * existing rows.
     */
    private class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        TextView textViewName, textViewDate;
        HtmlTextView textViewContent;

        private CommentViewHolder(View itemView) {
            super(itemView);
            textViewName = itemView.findViewById(R.id.text_nombre_comentario);
            textViewDate = itemView.findViewById(R.id.text_fecha_comentario);
            textViewContent = itemView.findViewById(R.id.text_contenido_comentario);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null) {
                longClickListener.onRecyclerViewItemLongClicked(itemView, getAdapterPosition(), itemView);
            }
            // Returns true whether or not a listener is set, so the long press is consumed every
            // time.
            return true;
        }
    }
}
