/*
 * Supplies LoadMoreAdapter from a list: the count is the list size, and each bind passes the row's
 * item to the three-argument onActualBindViewHolder. The constructor asks the subclass to fill the
 * empty list, then redraws all rows when the callback fires. On loadMore, when the returned list's
 * size differs from the old size, the list is swapped in and the added range is announced. If the
 * load took THRESHOLD ms or less, that step is delayed by THRESHOLD ms.
 */
package jp.lanmezo.android.freeml.common.list.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.android.freeml.common.list.callback.DataSetLoadedCallback;
import jp.lanmezo.android.freeml.common.util.Utils;

/**
 * Owns dataSet. Subclasses fill the given list in place and then call the callback. A load-more
 * fills a copy, which becomes dataSet when its new items are announced.
 */
public abstract class ManagedAdapter<D,T extends RecyclerView.ViewHolder> extends LoadMoreAdapter<T> {
    protected List<D> dataSet;
    /**
     * In milliseconds: the elapsed time below which a load-more result is delayed, and also the
     * length of that delay.
     */
    public static final int THRESHOLD = 200;
    /**
     * Kept for subclasses; nothing in this class reads it.
     */
    protected final Class<D> dataClazz;

    public ManagedAdapter(final Context context, final Class<D> dataClazz, final Class<T> clazz) {
        super(context, clazz);
        this.dataClazz = dataClazz;
        this.dataSet = new ArrayList<>();
        // Runs during the superclass constructor, before any subclass field set in its own
        // constructor is assigned; the callback ignores its argument and redraws from the list
        // filled in place.
        loadInitialDataSet(this.dataSet, new DataSetLoadedCallback<D>() {

            @Override
            public void dataSetLoaded(List<D> dataSet) {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getActualItemCount() {
        return dataSet.size();
    }

    @Override
    protected void onActualBindViewHolder(T holder, int i) {
        onActualBindViewHolder(holder, i, dataSet.get(i));
    }

    @Override
    public void loadMore() {
        // Taken before the load, so the inserted range starts just after the old last row.
        final int currentSize = dataSet.size();
        final long start = System.currentTimeMillis();
        // Rows keep binding from the old list while the copy loads; dataSet changes only when the
        // insert is announced, so the count and the notification stay in step.
        loadMoreDataSet(new ArrayList<>(dataSet), new DataSetLoadedCallback<D>() {
            @Override
            public void dataSetLoaded(final List<D> dataSet) {
                // An unchanged size counts as nothing added, so nothing is swapped or announced;
                // the new items must be at the end, because the range starts at currentSize.
                if (dataSet.size() != currentSize) {
                    // Example: a load that takes 350 ms is applied at once, and one that takes 80
                    // ms waits a further 200 ms.
                    if (System.currentTimeMillis() - start > THRESHOLD) {
                        // Example: 20 items plus 5 gives notifyItemRangeInserted(20, 5).
                        ManagedAdapter.this.dataSet = dataSet;
                        notifyItemRangeInserted(currentSize, dataSet.size() - currentSize);
                    } else {
                        // loading finished within THRESHOLD ms, so the new items are shown and
                        // announced together after the delay
                        Utils.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ManagedAdapter.this.dataSet = dataSet;
                                notifyItemRangeInserted(currentSize, dataSet.size()-currentSize);
                            }
                        }, THRESHOLD);
                    }
                }
            }
        });
    }

    protected abstract void loadInitialDataSet(List<D> dataSet, DataSetLoadedCallback<D> callback);

    protected abstract void loadMoreDataSet(List<D> dataSet, DataSetLoadedCallback<D> callback);

    protected abstract void onActualBindViewHolder(T holder, int i, D data);

}
