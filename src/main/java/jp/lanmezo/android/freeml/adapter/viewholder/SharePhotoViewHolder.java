/*
 * Shows one shared photo album with its title and photo count, its last update time and a cover
 * image, and passes the album to a listener on tap or long press. setUpWith records the album that
 * both handlers read. Until it has run, or when no listener was given, taps do nothing.
 */
package jp.lanmezo.android.freeml.adapter.viewholder;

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
import jp.lanmezo.android.freeml.vo.SharePhotoAlbum;

public class SharePhotoViewHolder extends RecyclerView.ViewHolder {
    public static final int LAYOUT_ID = R.layout.item;

    @BindView(R.id.title)
    TextView tvTitle;
    @BindView(R.id.date)
    TextView tvDate;
    @BindView(R.id.image)
    ImageView imageView;

    private SharePhotoAlbum sharePhotoAlbum;


    public SharePhotoViewHolder(View itemView, final OnItemSelected listener) {
        super(itemView);
        ButterKnife.bind(this, itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null && sharePhotoAlbum != null) {
                    listener.onItemSelected(sharePhotoAlbum);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null && sharePhotoAlbum != null) {
                    listener.onItemLongClicked(sharePhotoAlbum);
                }
                // Always returns true, so the long press is consumed and no click follows, even
                // when nothing was reported.
                return true;
            }
        });
    }

    public void setUpWith(SharePhotoAlbum sharePhotoAlbum) {
        this.sharePhotoAlbum = sharePhotoAlbum;

        // The count goes in full-width parentheses after the title, so an album titled Trip with
        // 12 photos shows Trip（12）.
        final String title = sharePhotoAlbum.getTitle() + "（" + sharePhotoAlbum.getPhoto_count() + "）";
        // Uses the update time, not the insert time, with each dash turned into a slash.
        final String date = sharePhotoAlbum.getUpdate_time().replace("-", "/");

        tvTitle.setText(title);
        tvDate.setText(date);

        // The cover loads through the application instance instead of an activity, and no error
        // image is given here.
        ImageLoader.with(ApplicationUtil.getInstance()).load(sharePhotoAlbum.getFile_name()).into(imageView);
    }
}
