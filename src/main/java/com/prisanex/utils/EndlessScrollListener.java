package com.prisanex.utils;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once for each new item count when the grid is scrolled down to within a few
 * items of its end.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private GridLayoutManager layoutManager;
    private int currentPage = 1;
    private int previousTotal = 0;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy <= 0) {
            return;
        }
        int totalItemCount = layoutManager.getItemCount();
        // a shorter list means it was reloaded from the start
        if (totalItemCount < previousTotal) {
            previousTotal = 0;
            currentPage = 1;
        }
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (totalItemCount > previousTotal && lastVisible + VISIBLE_THRESHOLD >= totalItemCount) {
            previousTotal = totalItemCount;
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
