package com.weltevio.tecnolikeplus.adapters.interfaces_adapter;

/**
 *
 *
 * <p>This interface is intended to manage when the user has scrolled to the end of the list</p>
 */
public interface OnLoadMoreListener {
    /**
     * This method is launched when this action is detected
     */
    void onLoadMore();
}
