/*
 * Uses the same footer scheme as LoadMoreAdapter, but each hook has a default: no items, view type
 * 0, a null holder and an empty bind, so a subclass overrides only what it needs. A constructor
 * flag chooses the footer. With false, load_more is inflated into a DefaultLoadMoreViewHolder
 * whose visibility follows hasMoreData. With true, onCreateLoadMoreViewHolder and
 * onBindLoadMoreViewHolder create and bind it. loadMore takes a list here, and this class never
 * calls it.
 */
package jp.lanmezo.android.freeml.common.list.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.common.list.viewholder.DefaultLoadMoreViewHolder;
import jp.lanmezo.android.freeml.util.DebugLog;

public abstract class LoadMoreAdapterWithObject<D> extends RecyclerView.Adapter{
    private final Context context;
    /**
     * Set once in the constructor; it decides both how the footer is created and how binding is
     * routed.
     */
    private boolean hasCustomLoadMoreHolder = false;

    /**
     * Starts at the largest int, above every real view type, as in LoadMoreAdapter.
     */
    public int loadMoreViewType = Integer.MAX_VALUE;

    public abstract boolean hasMoreData();
    public abstract void loadMore(List<D> dataSet);

    /**
     * With this default and hasMoreData true, the list shows the footer alone.
     */
    public int getDefaultItemCount() {
        return 0;
    };

    protected int getDefaultItemViewType(int position) {
        return 0;
    }

    protected RecyclerView.ViewHolder onDefaultCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    protected void onDefaultBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Override function
    }

    protected RecyclerView.ViewHolder onCreateLoadMoreViewHolder(ViewGroup parent) {
        //Custom function
        return null;
    }

    protected void onBindLoadMoreViewHolder(RecyclerView.ViewHolder holder, int position) {
        // custom function
    }

    @Override
    public int getItemCount() {
        // The footer row is counted only while hasMoreData is true.
        return getDefaultItemCount() + (hasMoreData() ? 1 : 0);
    }


    @Override
    public int getItemViewType(int position) {
        if (hasMoreData() && position == getDefaultItemCount()) {
            return loadMoreViewType;
        }
        final int actualViewType = getDefaultItemViewType(position);
        if (actualViewType < 0) {
            throw new RuntimeException("viewType must be > 0");
        }
        // Moves the footer type above any real type that reaches it, so the two never share a
        // value.
        if (actualViewType >= loadMoreViewType) {
            loadMoreViewType = actualViewType + 1;
        }
        return actualViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A null from the subclass is only logged; it is not replaced.
        RecyclerView.ViewHolder viewHolder = onDefaultCreateViewHolder(parent, viewType);
        if (viewHolder == null) {
            DebugLog.e("onDefaultCreateViewHolder null");
        }
        // The footer type goes to getLoadMoreViewHolder, and every other type goes to the
        // subclass.
        return viewType == loadMoreViewType ? getLoadMoreViewHolder(parent) : onDefaultCreateViewHolder(parent, viewType);
    }

    protected RecyclerView.ViewHolder getLoadMoreViewHolder(ViewGroup parent) {
        // With the flag set and onCreateLoadMoreViewHolder not overridden, the footer holder is
        // null.
        if (!hasCustomLoadMoreHolder) {
            View view = LayoutInflater.from(context).inflate(R.layout.load_more, parent, false);
            return new DefaultLoadMoreViewHolder(view);
        } else {
            return onCreateLoadMoreViewHolder(parent);
        }
    }

    public LoadMoreAdapterWithObject(Context context, boolean hasCustomLoadMoreHolder)  {
        this.context = context;
        this.hasCustomLoadMoreHolder = hasCustomLoadMoreHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (hasCustomLoadMoreHolder) {

            // A custom footer holder has no known class, so this checks the position's view type
            // and not the holder's class.
            if (loadMoreViewType == getItemViewType(position)) {
                onBindLoadMoreViewHolder(holder, position);
            } else {
                onDefaultBindViewHolder(holder, position);
            }

        } else {

            // by default, this support view.
            if (holder instanceof DefaultLoadMoreViewHolder) {
                // When no more data remains, the default footer is hidden with GONE.
                holder.itemView.setVisibility(hasMoreData() ? View.VISIBLE : View.GONE);
            } else {
                onDefaultBindViewHolder(holder, position);
            }

        }

    }

}
