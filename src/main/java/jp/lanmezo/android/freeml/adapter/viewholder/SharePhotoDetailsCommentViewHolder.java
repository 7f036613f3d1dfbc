/*
 * Shows one comment on a shared photo: a heading with the author's nickname and time, the comment
 * body and the author's avatar. The constructor only binds views. setUpWith fills them and uses
 * the application context for the format string and the image loader.
 */
package jp.lanmezo.android.freeml.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.common.imageloader.ImageLoader;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.vo.SharePhotoDetailsComment;

public class SharePhotoDetailsCommentViewHolder extends RecyclerView.ViewHolder {

    public static final int LAYOUT_ID = R.layout.itemcomment;

    @BindView(R.id.title)
    TextView tvTitle;
    @BindView(R.id.body)
    TextView tvBody;
    @BindView(R.id.image)
    ImageView ivAvatar;


    public SharePhotoDetailsCommentViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void setUpWith(SharePhotoDetailsComment sharePhotoDetailsComment) {
        final String name = String.format(ApplicationUtil.getContext().getString(R.string.nickname), sharePhotoDetailsComment
                .getComment_nickname());

        // Concatenating with an empty string turns a null body into the text "null" rather than
        // throwing.
        final String comment = "" + sharePhotoDetailsComment.getComment_body();
        // Every dash in the insert time becomes a slash for display.
        final String date = sharePhotoDetailsComment.getInsert_time().replace("-", "/");

        // Name and time are joined by one full-width space.
        tvTitle.setText(name + "　" + date);
        tvBody.setText(comment);

       ImageLoader.with( ApplicationUtil.getInstance()).load(sharePhotoDetailsComment.getProf_file_name()).into(ivAvatar);
    }
}
