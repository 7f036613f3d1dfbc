/*
 * Displays one SharePhoto as a square, center-cropped thumbnail and passes taps on the row to an
 * OnItemSelected listener once setUpWith has stored the photo.
 */
package jp.lanmezo.android.freeml.adapter.viewholder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.adapter.OnItemSelected;
import jp.lanmezo.android.freeml.common.imageloader.ImageLoader;
import jp.lanmezo.android.freeml.vo.SharePhoto;

public class GridViewHolder extends RecyclerView.ViewHolder {

    public static final int LAYOUT_ID = R.layout.item_grid_view;

    @BindView(R.id.image_item)
    ImageView imageView;

    private SharePhoto sharePhoto;

    private Activity activity;

    public GridViewHolder(Activity activity, View itemView, final OnItemSelected onItemSelected) {
        super(itemView);

        ButterKnife.bind(this, itemView);

        this.activity = activity;

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onItemSelected != null && sharePhoto != null){
                    onItemSelected.onItemSelected(sharePhoto);
                }
            }
        });

        // Converts 100 dp to pixels, rounded to nearest: density 2.0 gives 200.5, cast to 200, and
        // density 1.5 gives 150.5, cast to 150.
        int size = (int)(100.0 * activity.getResources().getDisplayMetrics().density + 0.5);

        imageView.setLayoutParams(new AbsListView.LayoutParams(size,size));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public void setUpWith(SharePhoto sharePhoto) {
        this.sharePhoto = sharePhoto;

        // Loads through the holder's Activity. nophoto_photo is shown on failure, and no
        // placeholder is set while loading.
        ImageLoader.with(activity)
                .load(sharePhoto.getFile_name())
                .error(R.drawable.nophoto_photo)
                .into(imageView);
    }
}
