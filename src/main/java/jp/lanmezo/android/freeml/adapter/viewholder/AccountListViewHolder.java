/*
 * Shows one Account row with name, email, unread badge and icon, and reports taps and long presses
 * on the whole row to an OnItemSelected listener. The listeners read the account field that
 * setUpWith assigns, so taps before the first setUpWith do nothing.
 */
package jp.lanmezo.android.freeml.adapter.viewholder;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.adapter.OnItemSelected;
import jp.lanmezo.android.freeml.common.imageloader.ImageLoader;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.vo.Account;

public class AccountListViewHolder extends RecyclerView.ViewHolder {

    public static final int LAYOUT_ID = R.layout.account_list;

    @BindView(R.id.tvName)
    TextView tvName;
    @BindView(R.id.tvEmail)
    TextView tvEmail;
    @BindView(R.id.tvMailCount)
    TextView tvMailCount;
    @BindView(R.id.imgIcon)
    ImageView imgIcon;

    private Account account;

    public AccountListViewHolder(View itemView, final OnItemSelected onItemSelected) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onItemSelected != null && account != null) {
                    onItemSelected.onItemSelected(account);
                }
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(onItemSelected != null && account != null) {
                    onItemSelected.onItemLongClicked(account);
                }
                // Returns true even when no listener or account is set, so the long press is
                // always consumed and no click follows it.
                return true;
            }
        });
    }

    public void setUpWith(Account account) {
        this.account = account;
        tvName.setTypeface(Typeface.DEFAULT_BOLD);
        String newName = account.getName();
        // Names longer than 35 characters become their first 34 plus "...": a 40-character name
        // shows 37 characters, while a 35-character name is shown whole.
        if( null != newName && newName.length() > 35 ) {
        	newName = newName.substring(0, 34) + "...";
        }
        
        tvName.setText(newName);
        tvEmail.setText(account.getEmail());
        // A null or zero count clears the text and removes the badge background through resource
        // 0. A non-null count must parse as an int, or parseInt throws NumberFormatException.
        if(account.getUnreadCount() == null) {
            tvMailCount.setText("");
            tvMailCount.setBackgroundResource(0);
        } else {
            if(Integer.parseInt(account.getUnreadCount()) > 0) {
                tvMailCount.setText(account.getUnreadCount());
                tvMailCount.setBackgroundResource(R.drawable.round_corner_unread);
            } else {
                tvMailCount.setText("");
                tvMailCount.setBackgroundResource(0);
            }
        }

        // Loads with the application instance rather than a view context, showing nophoto_s both
        // while loading and on failure.
        ImageLoader.with(ApplicationUtil.getInstance())
                .load(account.getIcon())
                .setPlaceholderResId(R.drawable.nophoto_s)
                .error(R.drawable.nophoto_s)
                .into(imgIcon);
    }
}
