package jp.lanmezo.android.freeml.common.list.listener;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView counterpart of InfiniteScrollListener: calls onLoadMore once when the list is
 * scrolled down to within visibleThreshold items of its end, then waits until the item count grows
 * before it can call again.
 */
public abstract class LoadMoreListener extends RecyclerView.OnScrollListener {

    private final RecyclerView.LayoutManager layoutManager;
    private final int visibleThreshold;
    private int previousTotal = 0;
    private boolean loading = false;

    public LoadMoreListener(RecyclerView.LayoutManager layoutManager, int visibleThreshold) {
        this.layoutManager = layoutManager;
        this.visibleThreshold = visibleThreshold;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy <= 0) {
            return;
        }
        int totalItemCount = layoutManager.getItemCount();
        if (loading && totalItemCount > previousTotal) {
            loading = false;
        }
        if (loading) {
            return;
        }
        if (getLastVisibleItemPosition() + visibleThreshold >= totalItemCount - 1) {
            previousTotal = totalItemCount;
            loading = true;
            onLoadMore();
        }
    }

    private int getLastVisibleItemPosition() {
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return layoutManager.getItemCount() - 1;
    }

    public abstract void onLoadMore();
}
