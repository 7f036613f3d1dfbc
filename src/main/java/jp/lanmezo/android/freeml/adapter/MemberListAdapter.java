/*
 * Shows Member items in rows from member_list through MemberListViewHolder by filling in the hooks
 * of NormalFixedAdapter. Each holder receives the activity and the selection callback. Every
 * position uses one view type, and hasMoreData is always false.
 */
package jp.lanmezo.android.freeml.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.adapter.viewholder.MemberListViewHolder;
import jp.lanmezo.android.freeml.adapter.common.NormalFixedAdapter;
import jp.lanmezo.android.freeml.vo.Member;

public class MemberListAdapter  extends NormalFixedAdapter<Member> {
    private OnItemSelected onItemSelected;
    private Activity activity;

    public MemberListAdapter(Activity activity, OnItemSelected onItemSelected) {
        super(activity, false);
        this.onItemSelected = onItemSelected;
        this.activity = activity;
    }

    @Override
    protected void onActualBindViewHolder(RecyclerView.ViewHolder holder, int position) {
       // Holders of any other type are left unbound.
       if(holder instanceof MemberListViewHolder) {
           MemberListViewHolder memberViewHolder = (MemberListViewHolder) holder;
           memberViewHolder.setUpWith(getItem(position));
       }
    }

    @Override
    protected MemberListViewHolder onActualCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_list, parent, false);
        // Each new holder gets the activity and the selection callback.
        return new MemberListViewHolder(activity, v, onItemSelected);
    }

    @Override
    protected int getActualItemViewType(int position) {
        // All rows share view type 0.
        return 0;
    }

    @Override
    public boolean hasMoreData() {
        // Always false: no further member data is reported.
        return false;
    }
}
