/*
 * Adds pull-to-refresh. The adapter registers itself as the layout's listener, and each refresh
 * has the subclass fill a new empty list. That list replaces dataSet completely, then all rows are
 * redrawn and the spinner stops.
 */
package jp.lanmezo.android.freeml.common.list.adapter;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.android.freeml.common.list.callback.DataSetLoadedCallback;

public abstract class ManagedAdapterWithSwipeRefresh<D, T extends RecyclerView.ViewHolder> extends
        ManagedAdapter<D,T> implements SwipeRefreshLayout.OnRefreshListener {
    private final SwipeRefreshLayout refresh;

    protected abstract void loadRefreshDataSet(List<D> dataSet, DataSetLoadedCallback<D> callback);

    public ManagedAdapterWithSwipeRefresh(Context context, SwipeRefreshLayout refresh, Class<D> dataClazz, Class<T> clazz) {
        super(context, dataClazz, clazz);

        this.refresh = refresh;
        // The listener is attached only after the superclass constructor has asked for the initial
        // load.
        this.refresh.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        loadRefreshDataSet(new ArrayList<D>(), new DataSetLoadedCallback<D>() {
            @Override
            public void dataSetLoaded(List<D> dataSet) {
                ManagedAdapterWithSwipeRefresh.this.dataSet = dataSet;

                notifyDataSetChanged();

                // The spinner stops only when the subclass calls the callback; until then the
                // layout stays in its refreshing state.
                refresh.setRefreshing(false);
            }
        });
    }
}
