/*
 * Shows one member in a list row with a nickname, an email and a small avatar, and passes that
 * member to a listener on tap or long press. The constructor binds the views and sets both click
 * handlers. setUpWith stores the member the handlers read, then fills the views. The avatar comes
 * from the memory cache first, then from a stored file. Only if both miss is a download started,
 * with a placeholder shown meanwhile.
 */
package jp.lanmezo.android.freeml.adapter.viewholder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.adapter.OnItemSelected;
import jp.lanmezo.android.freeml.task.DownloadTask;
import jp.lanmezo.android.freeml.util.ImageCache;
import jp.lanmezo.android.freeml.util.ImageManager;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.vo.Member;

public class MemberListViewHolder extends RecyclerView.ViewHolder {
    public static final int LAYOUT_ID = R.layout.member_list;

    private Activity activity;
    /**
     * Stays null until setUpWith runs, so taps before the first bind do nothing.
     */
    private Member member;
    private final ParamUtil param = ParamUtil.getSingleton();

    @BindView(R.id.mlr_profile)
    ImageView imgAvatar;

    @BindView(R.id.mlr_name)
    TextView tvName;

    @BindView(R.id.mlr_email)
    TextView tvEmail;

    public MemberListViewHolder(Activity activity, View itemView, final OnItemSelected listener) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        this.activity = activity;

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && member != null) {
                    listener.onItemSelected(member);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null && member != null) {
                    listener.onItemLongClicked(member);
                }
                // Returns true even when nothing was reported, so the long press is consumed and
                // no ordinary click follows it.
                return true;
            }
        });
    }

    public void setUpWith(Member member) {
        this.member = member;

        String nickname = member.getNickname();
        if (nickname != null) {
            // A name longer than 28 characters keeps its first 27 plus an ellipsis, so a
            // 30-character name shows as 27 + 3 = 30 characters. A null nickname leaves tvName
            // unchanged.
            if (nickname.length() > 28) {
                nickname = nickname.substring(0, 27) + "...";
            }
            tvName.setText(String.format(activity.getString(R.string.nickname), nickname));
        }
        String mail = member.getEmail();

        // The exact value "***" shows as blank. An address over 45 characters keeps its first 44
        // plus an ellipsis. A null address clears the field.
        if (mail != null && mail.equals("***")) {
            tvEmail.setText("");
        } else if (mail != null && mail.length() > 45) {
            tvEmail.setText(mail.substring(0, 44) + "...");
        } else if (mail != null) {
            tvEmail.setText(mail);
        }else{
            tvEmail.setText(null);
        }

        String url = member.getIcon().getS();
        // The account email and local part from ParamUtil, together with the URL, key both the
        // memory cache and the file store.
        String[] params = new String[]{param.getEmail(), param.getLocalPart()};
        Bitmap _bmpImage = ImageCache.getImage(url, params);

        if (_bmpImage == null) {
            if (ImageManager.exists(url, params)) {
                _bmpImage = ImageManager.getFile(url, params);
                // Caching the file's bitmap lets the next bind of the same URL skip the file read.
                ImageCache.setImage(url, params, _bmpImage);
                imgAvatar.setImageBitmap(_bmpImage);
            } else {
                // The placeholder goes up before the task starts. The task gets the ImageView,
                // plus the URL and the same two key parts.
                imgAvatar.setImageResource(R.drawable.nophoto_s);
                String[] vs = new String[]{url, param.getEmail(), param.getLocalPart()};
                DownloadTask dt = new DownloadTask(imgAvatar, 0);
                dt.execute(vs);
            }
        } else {
            imgAvatar.setImageBitmap(_bmpImage);
        }
    }

}
