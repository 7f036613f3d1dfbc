/*
 * Binds SharePhotoAlbum items into RecyclerView rows through the NormalFixedAdapter hooks. Each
 * new row inflates one layout and gets a SharePhotoViewHolder that carries the caller's
 * OnItemSelected callback. hasMoreData answers with a flag that the caller sets through
 * setHasMoreItem.
 */
package jp.lanmezo.android.freeml.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.adapter.viewholder.SharePhotoViewHolder;
import jp.lanmezo.android.freeml.adapter.common.NormalFixedAdapter;
import jp.lanmezo.android.freeml.vo.SharePhotoAlbum;

public class SharePhotoAdapter extends NormalFixedAdapter<SharePhotoAlbum> {

    /**
     * Starts false, so hasMoreData reports false until setHasMoreItem(true) is called.
     */
    private boolean hasMore;
    private OnItemSelected onItemSelected;

    public SharePhotoAdapter(Activity activity, OnItemSelected onItemSelected) {
        super(activity, false);
        this.onItemSelected = onItemSelected;
    }

    @Override
    protected void onActualBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only SharePhotoViewHolder instances are filled with the item at this position; any other
        // holder is left untouched.
        if (holder instanceof SharePhotoViewHolder)
            ((SharePhotoViewHolder) holder).setUpWith(getItem(position));
    }

    @Override
    protected SharePhotoViewHolder onActualCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);

        return new SharePhotoViewHolder(view, onItemSelected);
    }

    @Override
    public boolean hasMoreData() {
        return hasMore;
    }

    @Override
    protected int getActualItemViewType(int position) {
        // Every row shares view type 0, matching the single layout inflated in
        // onActualCreateViewHolder.
        return 0;
    }

    public void setHasMoreItem(boolean hasMore) {
        this.hasMore = hasMore;
    }

}
