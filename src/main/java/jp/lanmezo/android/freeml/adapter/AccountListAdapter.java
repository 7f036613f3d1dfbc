/*
 * Shows a fixed list of accounts in a RecyclerView through NormalFixedAdapter. Each row inflates
 * account_list into an AccountListViewHolder, which receives the selection listener given to the
 * constructor and is filled from the account at its position.
 */
package jp.lanmezo.android.freeml.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.adapter.viewholder.AccountListViewHolder;
import jp.lanmezo.android.freeml.adapter.common.NormalFixedAdapter;
import jp.lanmezo.android.freeml.vo.Account;

public class AccountListAdapter extends NormalFixedAdapter<Account> {

    private OnItemSelected mOnItemSelected;

    public AccountListAdapter(Activity parentActivity, List<Account> itemList, OnItemSelected onItemSelected) {
        super(parentActivity, itemList, false);
        mOnItemSelected = onItemSelected;
    }

    @Override
    protected AccountListViewHolder onActualCreateViewHolder(ViewGroup parent,
                                                            int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.account_list,
                        parent, false);
        // Each holder gets the same listener, so a selection on any row reaches the constructor's
        // callback.
        return new AccountListViewHolder(itemView,mOnItemSelected);
    }

    @Override
    protected void onActualBindViewHolder(RecyclerView.ViewHolder holder,
                                          int position) {
        // Holders of other types are left unbound.
        if (holder instanceof AccountListViewHolder) {

            AccountListViewHolder viewHolder = (AccountListViewHolder) holder;
            viewHolder.setUpWith(getItem(position));
        }
    }

    @Override
    protected int getActualItemViewType(int position) {
        // Every position reports view type 0, so all rows share one layout.
        return 0;
    }

    @Override
    public boolean hasMoreData() {
        // Always returns false, reporting no further data.
        return false;
    }
}
