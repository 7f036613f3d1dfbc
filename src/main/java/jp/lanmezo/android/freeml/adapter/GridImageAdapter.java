/*
 * Shows SharePhoto items through GridViewHolder by filling in the creation and binding hooks of
 * NormalFixedAdapter. Each holder receives the activity and the selection callback, and every
 * position uses a single view type. hasMoreData is always false.
 */
package jp.lanmezo.android.freeml.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.adapter.common.NormalFixedAdapter;
import jp.lanmezo.android.freeml.adapter.viewholder.GridViewHolder;
import jp.lanmezo.android.freeml.vo.SharePhoto;

public class GridImageAdapter extends NormalFixedAdapter<SharePhoto> {

    private Activity activity;
    private OnItemSelected onItemSelected;

    public GridImageAdapter(Activity activity, OnItemSelected onItemSelected) {
        super(activity, false);
        this.activity = activity;
        this.onItemSelected = onItemSelected;
    }

    @Override
    protected GridViewHolder onActualCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_view, parent, false);
        // The holder receives the activity and the callback used when an item is selected.
        return new GridViewHolder(activity,view, onItemSelected);
    }

    @Override
    protected void onActualBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are left unbound.
        if(holder instanceof GridViewHolder) {
            GridViewHolder gridHolder = (GridViewHolder) holder;
            gridHolder.setUpWith(getItem(position));
        }
    }

    @Override
    protected int getActualItemViewType(int position) {
        // All items share view type 0, so every row uses the item_grid_view layout.
        return 0;
    }

    @Override
    public boolean hasMoreData() {
        // Always false: this adapter reports no further data beyond its current items.
        return false;
    }
}
