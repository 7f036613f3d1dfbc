/*
 * Plain RecyclerView holder that exposes R.layout.layout_empty_view as LAYOUT_ID and adds no
 * binding logic of its own.
 */
package jp.lanmezo.android.freeml.common.list.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.lanmezo.android.freeml.R;

public class SimpleViewHolder extends RecyclerView.ViewHolder {
    public static final int LAYOUT_ID = R.layout.layout_empty_view;

    public SimpleViewHolder(View itemView) {
        super(itemView);
    }
}
