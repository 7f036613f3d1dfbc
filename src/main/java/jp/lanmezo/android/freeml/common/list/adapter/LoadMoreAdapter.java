/*
 * RecyclerView adapter that adds one footer row after the real rows while hasMoreData is true, and
 * hands every other position to subclass methods for count, type, creation and binding. The footer
 * has its own view type, which is kept above every real type seen so far, and this class inflates
 * its view from the load_more layout. Binding chooses by holder class: the footer is shown or
 * hidden to match hasMoreData, and real holders are cast to the holder class given to the
 * constructor. loadMore is declared for subclasses, and this class never calls it.
 */
package jp.lanmezo.android.freeml.common.list.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.android.freeml.R;

public abstract class LoadMoreAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter{
    private final Context context;
    /**
     * Class of the subclass holders, used to check and cast a holder before
     * onActualBindViewHolder, because the base adapter is raw-typed.
     */
    private final Class<T> clazz;

    /**
     * Footer view type. It starts at the largest int, above the real types, so it is fixed before
     * any real row shows and footer holders are never reused for real rows.
     */
    private int loadMoreViewType = Integer.MAX_VALUE;

    public abstract boolean hasMoreData();

    public abstract void loadMore();

    @Override
    public int getItemCount() {
        // Example: 10 real items with more to load gives 11, and the eleventh row is the footer.
        return getActualItemCount() + (hasMoreData() ? 1 : 0);
    }

    public abstract int getActualItemCount();

    @Override
    public int getItemViewType(int position) {
        // The footer is always at index getActualItemCount, just after the last real row.
        if (hasMoreData() && position == getActualItemCount()) {
            return loadMoreViewType;
        }
        final int actualViewType = getActualItemViewType(position);
        // Negative real types are rejected, while 0 is accepted.
        if (actualViewType < 0) {
            throw new RuntimeException("viewType must be > 0");
        }
        if (actualViewType >= loadMoreViewType) {
            // Only a real type of Integer.MAX_VALUE gets here.
            loadMoreViewType = actualViewType + 1;
        }
        return actualViewType;
    }

    protected abstract int getActualItemViewType(int position);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This test depends on loadMoreViewType never being equal to a real type.
        return viewType == loadMoreViewType ? getLoadMoreViewHolder(parent) : onActualCreateViewHolder(parent, viewType);
    }

    protected abstract T onActualCreateViewHolder(ViewGroup parent, int viewType);

    protected RecyclerView.ViewHolder getLoadMoreViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.load_more, parent, false);
            return new LoadMoreViewHolder(view);
    }

    public LoadMoreAdapter(Context context, Class<T> clazz)  {
        this.context = context;
        this.clazz = clazz;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadMoreViewHolder) {
            // GONE hides the footer and removes its space once no more data remains.
            holder.itemView.setVisibility(hasMoreData() ? View.VISIBLE : View.GONE);
        } else if (clazz.isInstance(holder)) {
            onActualBindViewHolder(clazz.cast(holder),position);
        }
    }

    protected abstract void onActualBindViewHolder(T holder, int position);

    static class LoadMoreViewHolder extends RecyclerView.ViewHolder {
		public LoadMoreViewHolder(View itemView) {
			super(itemView);
		}
	}

}
