/*
 * Shows ML items in rows from ml_list_row through MLListViewHolder by filling in the hooks of
 * NormalFixedAdapter. The initial list goes to the base constructor, and the selection callback
 * goes to each holder. Every position uses one view type, and hasMoreData is always false.
 */
package jp.lanmezo.android.freeml.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.adapter.viewholder.MLListViewHolder;
import jp.lanmezo.android.freeml.adapter.common.NormalFixedAdapter;
import jp.lanmezo.android.freeml.vo.ML;

public class MLListAdapter extends NormalFixedAdapter<ML> {

    private OnItemSelected listener;

    public MLListAdapter(Activity activity, ArrayList<ML> lstData, OnItemSelected listener) {
        super(activity, lstData, false) ;
        this.listener = listener;
    }


    @Override
    protected void onActualBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are left unbound.
        if(holder instanceof MLListViewHolder) {
            MLListViewHolder mlListHolder = (MLListViewHolder) holder;
            mlListHolder.setUpWith(getItem(position));
        }
    }

    @Override
    protected MLListViewHolder onActualCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ml_list_row, parent, false);
        // Each new holder gets the selection callback passed to the constructor.
        return new MLListViewHolder(v, listener);
    }

    @Override
    protected int getActualItemViewType(int position) {
        // All rows share view type 0.
        return 0;
    }

    @Override
    public boolean hasMoreData() {
        // Always false: no further ML data is reported.
        return false;
    }
}
