package com.weltevio.tecnolikeplus.adapters.interfaces_adapter;

import android.view.View;

/**
 *
 *
 * This interface will manage the actions we want to do when we click in one item of the RecyclerView
 *
 */
public interface RecyclerViewAdapterClickListener {
    /**
     * This action wil happen when we click in one card
     *
     * <p>The parameters represent</p>
     *
     * <ul>
     *     <li>The item that was bound</li>
     *     <li>The position of the item in the recyclerview</li>
     *     <li>The second item that was bound (it's not an element completly necessary)</li>
     * </ul>
     *
     *
     * @param parent the item clicked
     * @param position the position of the item
     * @param child extra clicked item
     *
     */

    void onRecyclerViewItemClicked(View parent, int position, View child);

}
