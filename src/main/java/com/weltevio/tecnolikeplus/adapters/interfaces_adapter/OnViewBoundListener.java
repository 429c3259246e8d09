package com.weltevio.tecnolikeplus.adapters.interfaces_adapter;

import android.view.View;

import com.weltevio.tecnolikeplus.tools.ViewTypes;

/**
 *
 *
 * This interface will be used for the Adapter of the cardViews to know when they were created, and with which type inside the adapter
 */
public interface OnViewBoundListener {
    /**
     * <p>The parameters represent
     *
     * <ul>
     *     <li>The item that was bound</li>
     *     <li>The viewType of the card (it's the code=type used inside the adapter)</li>
     * </ul>
     * </p>
     *
     * @param viewBound the card bound
     * @param viewType the viewType of the card bound
     */
    void onViewBound(View viewBound, ViewTypes viewType);
}
