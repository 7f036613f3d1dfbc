/*
 * Plain RecyclerView holder for a load-more row; it exposes R.layout.load_more as LAYOUT_ID and
 * adds no binding logic.
 */
package jp.lanmezo.android.freeml.common.list.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.lanmezo.android.freeml.R;

public class DefaultLoadMoreViewHolder extends RecyclerView.ViewHolder {
    public static final int LAYOUT_ID = R.layout.load_more;

    public DefaultLoadMoreViewHolder(View itemView) {
        super(itemView);
    }
}
