/*
 * Backs a RecyclerView of attached photos with the caller's own ArrayList, which it keeps rather
 * than copies, so adds, clears and removals here change that list too. getListImage hands the same
 * list back. Each bound row loads its thumbnail from the photo's file path and wires the remove
 * button.
 */
package jp.lanmezo.android.freeml.component.wysiwyginputview.inputbar.sub;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.component.wysiwyginputview.RemoveItem;
import jp.lanmezo.android.freeml.component.wysiwyginputview.inputbar.Photo;
import jp.lanmezo.android.freeml.util.ImageLoaderUtil;

/**
 * Rows of the attached photos: a thumbnail and a remove button. Removing a row drops it here and
 * posts RemoveItem(position, remaining count), on which InputBarFragment drops the same position
 * from its own list and deletes the file.
 */
public class CustomAdapter<T extends Photo> extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {

    private final ArrayList<T> mItems;

    /**
     * Keeps the given list itself; its current contents become the first rows.
     */
    public CustomAdapter(ArrayList<T> items) {
        mItems = items;
    }

    public void addItem(T item) {
        mItems.add(item);
        // Only the new last row is announced, so the existing rows are not rebound.
        notifyItemInserted(mItems.size() - 1);
    }

    public void clearItems() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public List<T> getListImage() {
        return mItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attach_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // getImageUri holds a file path, which is turned into a file Uri for the loader.
        ImageLoaderUtil.loadImage(Uri.fromFile(new File(mItems.get(position).getImageUri())), holder.image, null);
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time rather than the bound one, because earlier
                // removals shift rows without rebinding them; e.g. after row 0 is removed, the row
                // bound at 2 reports 1.
                int current = holder.getAdapterPosition();
                // NO_POSITION means the row is being removed or its position is not yet known, so
                // the click is ignored.
                if (current == RecyclerView.NO_POSITION) {
                    return;
                }
                mItems.remove(current);
                notifyItemRemoved(current);
                // Posted after the removal, so the count is what remains: removing one of three
                // photos posts the position and 2.
                EventBus.getDefault().post(new RemoveItem(current, mItems.size()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View remove;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            remove = itemView.findViewById(R.id.btn_remove);
        }
    }
}
