/*
 * Scroll listener that decides when a subclass's loadMore should fetch the next page. onScroll
 * tracks the adapter's item count to detect that a requested load has finished, and it bumps the
 * page counter then. A new load is requested only while the user scrolls upward. setFirstLoadItem
 * resets every counter, so the caller should invoke it whenever the list is reloaded from scratch.
 */
package jp.lanmezo.android.freeml.listener;

import android.widget.AbsListView;

/**
 * Listenerから追加読み込み（ページング）を行う
 * <p/>
 * 要注意：
 * 複数のListviewに1つのListenerが連動しない為、必ずListviewと一対一で紐づけを行う事
 */

public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {

    /**
     * Index of the first visible row that triggers a load on the later upward scrolls; the
     * constructor replaces the default of 5.
     */
    private int bufferItemCount = 5;
    /**
     * Count of loads that have finished; loadMore always receives currentPage + 1.
     */
    private int currentPage = 0;
    /**
     * Total item count seen when the last load finished; growth beyond it marks that the pending
     * load has arrived.
     */
    private int itemCount = 0;
    /**
     * Starts true, so the first non-empty data set counts as a finished load and moves currentPage
     * from 0 to 1.
     */
    private boolean isLoading = true;
    /**
     * Nonzero means the next upward scroll loads at once, whatever its position; it is then
     * cleared to 0.
     */
    private int firstLoadItem = 3;

    public InfiniteScrollListener(int bufferItemCount) {
        this.bufferItemCount = bufferItemCount;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        //リストアイテム件数が保持している件数よりも少なくなったら件数を合わせる
        if (totalItemCount < itemCount) {
            this.itemCount = totalItemCount;
            if (totalItemCount == 0) {
                // An emptied list waits for data again, so nothing loads until rows reappear.
                this.isLoading = true;
            }
        }
        // Example: loadMore(2, 20) was sent and the adapter grows to 40, so loading clears,
        // itemCount becomes 40 and currentPage becomes 2.
        if (isLoading && (totalItemCount > itemCount)) {
            isLoading = false;
            itemCount = totalItemCount;
            currentPage++;
        }

        //上方向へスクロールした場合、追加読み込みを行う
        if (mLastFirstVisibleItem > firstVisibleItem) {
            if (!isLoading && firstLoadItem != 0) {
                loadMore(currentPage + 1, totalItemCount);
                isLoading = true;
                firstLoadItem = 0;
            } else if (!isLoading && firstVisibleItem == bufferItemCount) {
                loadMore(currentPage + 1, totalItemCount);
                isLoading = true;
            }
        }

        mLastFirstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public abstract void loadMore(int page, int totalItemCount);

    /*
    * 読み込み状態を初期化する
     */
    public void setFirstLoadItem(int firstLoad) {
        this.firstLoadItem = firstLoad;
        this.isLoading = true;
        this.currentPage = 0;
        this.mLastFirstVisibleItem = 0;
        this.itemCount = 0;
    }

    private int mLastFirstVisibleItem;

}
