/*
 * Shows one shared photo with its title, date and image, and reports a tap on it to a listener.
 * The constructor binds views and sets the click handler. setUpWith records the photo that handler
 * passes on and fills the views.
 */
package jp.lanmezo.android.freeml.adapter.viewholder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.adapter.OnItemSelected;
import jp.lanmezo.android.freeml.common.imageloader.ImageLoader;
import jp.lanmezo.android.freeml.vo.SharePhoto;

public class SharePhotoListViewHolder extends RecyclerView.ViewHolder {

    public static final int LAYOUT_ID = R.layout.item;

    @BindView(R.id.title)
    TextView tvTitle;
    @BindView(R.id.date)
    TextView tvDate;
    @BindView(R.id.image)
    ImageView imageView;

    /**
     * Set by setUpWith, so a tap before the first bind, or with no listener, does nothing.
     */
    private SharePhoto sharePhoto;
    private Activity activity;

    public SharePhotoListViewHolder(Activity activity, View itemView, final OnItemSelected listener) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        this.activity = activity;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sharePhoto != null) {
                    if (listener != null) {
                        listener.onItemSelected(sharePhoto);
                    }
                }
            }
        });
    }

    public void setUpWith(SharePhoto sharePhoto) {
        this.sharePhoto = sharePhoto;

        // Every dash in the insert time becomes a slash.
        final String date = sharePhoto.getInsert_time().replace("-", "/");

        tvTitle.setText(sharePhoto.getTitle());
        tvDate.setText(date);

        // Loads the photo file through the loader tied to the activity, with
        // R.drawable.nophoto_photo passed as the error image.
        ImageLoader.with(activity).load(sharePhoto.getFile_name()).error(R.drawable.nophoto_photo).into(imageView);
    }
}
