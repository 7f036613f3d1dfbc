/*
 * Shows one page of stamps in a GridView from a list that StampPagerAdapter has already reordered
 * and padded with null slots. Each cell decodes its stamp bitmap either from the app's assets or
 * from a file path. A tap reports the stamp's index in the full group list, computed from the cell
 * position and startIndex. The cell-to-index mapping in getView must stay the inverse of the slot
 * order that StampPagerAdapter.instantiateItem uses.
 */
package jp.lanmezo.android.freeml.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.entity.StampEntity;

public class StampGridAdapter extends BaseAdapter {
    public interface StampClickListener {
        void onClicked(int key);
    }

    /**
     * Index in the full stamp list of this page's first stamp. The pager sets it after
     * construction, and it is added to the in-page index on each tap.
     */
    public int startIndex = 0;

    Context mContext;
    private List<StampEntity> stamps;
    private int pageNumber;
    StampClickListener mListener;
    AssetManager mngr;
    /**
     * True loads images from assets by picture key; false decodes them from the entity's file
     * path.
     */
    boolean isAssert;

    public StampGridAdapter(Context context, List<StampEntity> stamps, int page,
                            StampClickListener listener, AssetManager mngr, boolean isAssert) {
        mContext = context;
        this.stamps = stamps;
        this.pageNumber = page;
        mListener = listener;
        this.mngr = mngr;
        this.isAssert = isAssert;

    }

    @Override
    public int getCount() {
        return stamps.size();
    }

    @Override
    public StampEntity getItem(int position) {
        return stamps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.stamp_item, null);
        }

        ImageView iv = (ImageView) v.findViewById(R.id.item);
        int pos = position;
        // Worked example: cell 4 holds the page's second stamp, so pos becomes 1, and on page 1
        // (startIndex 8) a tap reports 9; cells 0 and 7 keep their own index.
        switch (position) {
            /* Maps the grid cell back to the stamp's index within the page,
             * since the pager lays the stamps out column by column.
             * */
            case 1:
                pos = 2;
                break;
            case 2:
                pos = 4;
                break;
            case 3:
                pos = 6;
                break;
            case 4:
                pos = 1;
                break;
            case 5:
                pos = 3;
                break;
            case 6:
                pos = 5;
                break;
        }
        if (stamps.get(position) != null) {
            if(isAssert){
                try {
                    iv.setImageBitmap(getImageAssert(stamps.get(position).picture_key));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                iv.setImageBitmap(getImageFile(stamps.get(position).path));
            }
            // Copied into a final local so the click handler captures this cell's index.
            final int p = pos;
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mListener.onClicked(p + startIndex);
                }
            });
        } else {
            // Padding slots show no image and ignore taps, which also clears any state left on a
            // recycled view.
            iv.setImageBitmap(null);
            iv.setOnClickListener(null);
        }

        return v;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Opens stamp/<name>.png through the asset manager and decodes it as RGB_565, which uses two
     * bytes per pixel and has no alpha channel.
     */
    private Bitmap getImageAssert(String name) throws IOException {
        InputStream istr;
        istr = mngr.open("stamp/"+name+".png");

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeStream(istr, null, options);
        istr.close();
        return bitmap;
    }

    /**
     * Uses the same RGB_565 option; BitmapFactory returns null when the file cannot be decoded,
     * which leaves the ImageView empty.
     */
    private Bitmap getImageFile(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }

}
