/*
 * Loads one image per Attachment into a caller-chosen row layout, showing a progress bar that is
 * handed to ImageLoaderUtil. An attachment with a URI loads from that URI directly. Any other
 * attachment loads from its path, with ai, au and ak query parameters appended from ParamUtil.
 */
package jp.lanmezo.android.freeml.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.List;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.util.ImageLoaderUtil;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.vo.Attachment;

public class MailAttachAdapter extends RecyclerView.Adapter<MailAttachAdapter.ViewHolder> {
    /**
     * Layout resource used for every row; the holder looks up image_attach and pb_loading in it.
     */
    private int rowLayout;
    private Context mContext;
    private List<Attachment> mItems;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public  ImageView image;
        public ProgressBar pbLoading;
        public ViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.image_attach);
            pbLoading = (ProgressBar) v.findViewById(R.id.pb_loading);
        }
    }

    public MailAttachAdapter(List<Attachment> items, int rowLayout, Context context) {
        this.mItems = items;
        this.rowLayout = rowLayout;
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Attachment item = mItems.get(i);
        if(item != null) {

            // Obtained for every non-null item, though only the path branch uses it.
            ParamUtil param   = ParamUtil.getParams();

            // Example for the path branch: path "p" with values A, U and K becomes
            // "p?ai=A&au=U&ak=K".
            if(item.getUri() != null)
                ImageLoaderUtil.loadImage(item.getUri(), viewHolder.image,
                        viewHolder.pbLoading);
            else
            ImageLoaderUtil.loadImage(
                    new StringBuffer(item.getPath()).append("?ai=")
                            .append(param.getAi()).append("&au=")
                            .append(param.getAu()).append("&ak=")
                            .append(param.getAk()).toString(), viewHolder.image,
                    viewHolder.pbLoading);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return mItems == null ? 0 : mItems.size();
    }
}
