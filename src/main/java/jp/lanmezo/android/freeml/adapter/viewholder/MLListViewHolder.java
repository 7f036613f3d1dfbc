/*
 * Shows one ML row with name, local part, unread count and icon, and reports taps to an
 * OnItemSelected listener once setUpWith has stored the ML.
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
import jp.lanmezo.android.freeml.vo.ML;

public class MLListViewHolder extends RecyclerView.ViewHolder {
    public static final int LAYOUT_ID = R.layout.ml_list_row;

    @BindView(R.id.ml_image)
    ImageView mlImage;
    @BindView(R.id.ml_name)
    TextView mlName;
    @BindView(R.id.ml_localpart)
    TextView localPart;
    @BindView(R.id.ml_count)
    TextView mlCount;

    private ML ml;

    public MLListViewHolder(View itemView, final OnItemSelected onItemSelected) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ml != null && onItemSelected != null) {
                    onItemSelected.onItemSelected(ml);
                }
            }
        });
    }

    public void setUpWith(ML ml) {
        this.ml = ml;
        mlName.setTypeface(Typeface.DEFAULT_BOLD);
        // Each null value skips its update, so a reused holder keeps the previous row's text,
        // count or image for that field.
        if(ml.getName() != null) {
            mlName.setText(ml.getName());
        }
        if(ml.getLocalPart() != null) {
            localPart.setText(ml.getLocalPart());
        }
        if(ml.getUnreadlCount() != null) {
            // A non-null count must be an integer string, or parseInt throws
            // NumberFormatException. Values of zero or less clear the text and the background.
            if(Integer.parseInt(ml.getUnreadlCount()) > 0) {
                mlCount.setText(ml.getUnreadlCount());
                mlCount.setBackgroundResource(R.drawable.round_corner_unread);
            } else {
                mlCount.setText("");
                mlCount.setBackgroundResource(0);
            }
        }

        if(ml.getIcon() != null && ml.getIcon().getS() != null) {
            // Only the S icon is loaded, using the application instance with no placeholder or
            // error image.
            ImageLoader.with(ApplicationUtil.getInstance()).load(ml.getIcon().getS()).into(mlImage);
        }
    }
}
