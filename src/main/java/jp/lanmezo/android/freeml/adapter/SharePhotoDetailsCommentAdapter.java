/*
 * Shows SharePhotoDetailsComment items in RecyclerView rows through the NormalFixedAdapter hooks.
 * Each row inflates the itemcomment layout and is filled by a SharePhotoDetailsCommentViewHolder.
 * It takes no selection callback and always reports that no further data follows.
 */
package jp.lanmezo.android.freeml.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.adapter.viewholder.SharePhotoDetailsCommentViewHolder;
import jp.lanmezo.android.freeml.adapter.common.NormalFixedAdapter;
import jp.lanmezo.android.freeml.vo.SharePhotoDetailsComment;

public class SharePhotoDetailsCommentAdapter extends NormalFixedAdapter<SharePhotoDetailsComment> {

    public SharePhotoDetailsCommentAdapter(Activity activity) {
        super(activity, false);
    }

    @Override
    protected void onActualBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are passed over without binding.
        if (holder instanceof SharePhotoDetailsCommentViewHolder)
            ((SharePhotoDetailsCommentViewHolder) holder).setUpWith(getItem(position));
    }

    @Override
    protected SharePhotoDetailsCommentViewHolder onActualCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemcomment, parent, false);

        return new SharePhotoDetailsCommentViewHolder(view);
    }

    @Override
    protected int getActualItemViewType(int position) {
        // All rows use the single view type 0.
        return 0;
    }

    @Override
    public boolean hasMoreData() {
        // Fixed at false, so the list is treated as complete with whatever items it already holds.
        return false;
    }
}
