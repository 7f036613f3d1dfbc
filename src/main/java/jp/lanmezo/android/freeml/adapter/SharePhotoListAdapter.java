/*
 * Displays SharePhoto items in RecyclerView rows through the NormalFixedAdapter hooks. Each row
 * inflates the item layout and gets a SharePhotoListViewHolder built with the activity and the
 * OnItemSelected callback given to the constructor. There is a single view type, and the adapter
 * always reports that no more data follows.
 */
package jp.lanmezo.android.freeml.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.adapter.viewholder.SharePhotoListViewHolder;
import jp.lanmezo.android.freeml.adapter.common.NormalFixedAdapter;
import jp.lanmezo.android.freeml.vo.SharePhoto;

public class SharePhotoListAdapter extends NormalFixedAdapter<SharePhoto> {

    /**
     * Kept so that each new view holder can be handed the activity.
     */
    private Activity activity;

    private OnItemSelected onItemSelected;

    public SharePhotoListAdapter(Activity activity, OnItemSelected onItemSelected) {
        super(activity, false);
        this.activity = activity;
        this.onItemSelected = onItemSelected;
    }

    @Override
    protected SharePhotoListViewHolder onActualCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);

        return new SharePhotoListViewHolder(activity, view, onItemSelected);
    }

    @Override
    protected void onActualBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding happens only for SharePhotoListViewHolder; holders of other types are skipped.
        if (holder instanceof SharePhotoListViewHolder)
            ((SharePhotoListViewHolder) holder).setUpWith(getItem(position));
    }

    @Override
    protected int getActualItemViewType(int position) {
        return 0;
    }

    @Override
    public boolean hasMoreData() {
        // Always false, so the list never signals that more items should be loaded.
        return false;
    }
}
