/*
 * Shows one Mail row with sequence number, bold subject, a date-and-sender line, an attachment
 * clip and an unread background. A tap reports the mail and its adapter position to
 * OnMailSelected. It then marks the mail read and asks the adapter to rebind this row so the read
 * background takes effect.
 */
package jp.lanmezo.android.freeml.adapter.viewholder;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.util.DateManager;
import jp.lanmezo.android.freeml.util.NicknameUtil;
import jp.lanmezo.android.freeml.vo.Mail;

public class MailListViewHolder extends RecyclerView.ViewHolder {

    public static final int LAYOUT_ID = R.layout.mail_list;

    @BindView(R.id.mlr_seq)
    TextView tvSeq;
    @BindView(R.id.mlr_title)
    TextView tvTitle;
    @BindView(R.id.mlr_desc)
    TextView tvDes;
    @BindView(R.id.mail_list_clip)
    ImageView ivClip;

    private Mail mail;

    /**
     * Same View as itemView; setUpWith swaps its background between the read and unread selectors.
     */
    View rootView;

    private Context context;

    public MailListViewHolder(final Context context, View itemView, final OnMailSelected onMailSelected, final RecyclerView.Adapter adapter) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        this.rootView = itemView;
        this.context = context;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mail != null && onMailSelected != null) {
                    // The listener runs before the unread flag is cleared, so it still sees an
                    // unread mail as unread; the rebind through notifyItemChanged then picks the
                    // read selector.
                    onMailSelected.onItemSelected(mail, getAdapterPosition());
                    if (mail.getUnreadFlg()) {
                        mail.setUnreadFlg(false);
                    }
                    adapter.notifyItemChanged(getAdapterPosition());
                }
            }
        });
    }

    public void setUpWith(Mail mail) {
        this.mail = mail;

        if (mail.getSeq() != null) {
            tvSeq.setText(mail.getSeq());
        }
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        if (mail.getSubject() != null) {
            tvTitle.setText(mail.getSubject());
        }

        // A missing author or date leaves an empty string in its slot of the mail_desc format,
        // which receives the date first and the sender second.
        String sender = "";
        if (mail.getAuthor() != null) {
            sender = NicknameUtil.getNickname(mail.getAuthor());
        }

        String mailDate = "";
        if (mail.getDate() != null) {
            mailDate = DateManager.parseDateMailItem(mail.getDate());
        }

        tvDes.setText(String.format(context.getString(R.string.mail_desc), mailDate, sender));

        // Any count other than the exact string "0" shows the clip, and the count must not be
        // null. Resource 0 clears the image.
        if (mail.getAttachementsCount().equals("0")) {
            ivClip.setImageResource(0);
        } else {
            ivClip.setImageResource(R.drawable.clip);
        }

        if (mail.getUnreadFlg()) {
            rootView.setBackgroundResource(R.drawable.selector_list_reverse);
        } else {
            rootView.setBackgroundResource(R.drawable.selector_list);
        }
    }

    /**
     * Callback for row taps, given the tapped mail and the holder's adapter position at tap time.
     */
    public interface OnMailSelected {
        void onItemSelected(Mail mail, int adapterPosition);
    }
}
