/*
 * Shows Mail rows from mail_list through MailListViewHolder, either from an initial list or empty.
 * Unlike the other fixed adapters here, hasMoreData follows a flag the caller sets through
 * setHasMoreItem. Each holder receives the activity, the mail-selected callback and the adapter
 * itself.
 */
package jp.lanmezo.android.freeml.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.adapter.viewholder.MailListViewHolder;
import jp.lanmezo.android.freeml.adapter.common.NormalFixedAdapter;
import jp.lanmezo.android.freeml.vo.Mail;

public class MailListAdapter extends NormalFixedAdapter<Mail> {
    private MailListViewHolder.OnMailSelected listener;
    private Activity activity;
    /**
     * Defaults to false until setHasMoreItem is called.
     */
    private boolean hasMore;

    public MailListAdapter(Activity activity, ArrayList<Mail> mlList, MailListViewHolder.OnMailSelected listener) {
        super(activity, mlList, false);
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Starts with no initial list; items come later through the base class.
     */
    public MailListAdapter(Activity activity, MailListViewHolder.OnMailSelected listener) {
        super(activity, false);
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    protected MailListViewHolder onActualCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mail_list, parent, false);
        // The holder is also handed this adapter.
        return new MailListViewHolder(activity, v, listener, this);
    }


    @Override
    protected void onActualBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof  MailListViewHolder) {
            MailListViewHolder mailHolder = (MailListViewHolder) holder;
            mailHolder.setUpWith(getItem(position));
        }

    }

    @Override
    public boolean hasMoreData() {
        // Reports whatever setHasMoreItem last stored.
        return hasMore;
    }

    public void setHasMoreItem(boolean hasMore) {
        this.hasMore = hasMore;
    }

    @Override
    protected int getActualItemViewType(int position) {
        return 0;
    }
}
