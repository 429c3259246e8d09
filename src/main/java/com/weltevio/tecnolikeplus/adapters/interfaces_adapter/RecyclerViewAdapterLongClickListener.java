package com.weltevio.tecnolikeplus.adapters.interfaces_adapter;

import android.view.View;

/**
 *
 *
 * This interface will manage the long click actions we want to do when we click in one item of the RecyclerView
 *
 */
public interface RecyclerViewAdapterLongClickListener {
    /**
     * This action wil happen when we long click in one card
     *
     * <p>The parameters represent</p>
     *
     * <ul>
     *     <li>The item that was bound</li>
     *     <li>The position of the item in the recyclerview</li>
     *     <li>The second item that was bound (it's not an element completly necessary)</li>
     * </ul>
     *
     * @param parent the item clicked
     * @param position the position of the item
     * @param child extra clicked item
     *
     */
    void onRecyclerViewItemLongClicked(View parent, int position, View child);
}
