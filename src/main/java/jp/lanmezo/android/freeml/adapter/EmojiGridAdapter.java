/*
 * Supplies the cells of one emoji page grid, each an ImageView. An entity with a null path gets a
 * fixed background and reports -1 when tapped. Any other entity is decoded from the app's assets
 * or from a file path, depending on save_type, and reports its position plus startIndex. The
 * creator sets startIndex after construction, as EmojiPagerAdapter does, so that reported indices
 * refer to the full emoji list and not to this page's slice.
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
import jp.lanmezo.android.freeml.entity.EmojiEntity;

public class EmojiGridAdapter extends BaseAdapter {
    Context mContext;
    AssetManager mngr;
    private List<EmojiEntity> emoji;
    /**
     * Offset of this page's first entity in the full list, added to the local position in click
     * callbacks; left at 0, the grid reports page-local positions.
     */
    public int startIndex = 0;
    private int pageNumber;
    EmojiClickListener mListener;

    public View getView(final int pos, View inView, ViewGroup parent) {

        if (inView == null) {
            LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Only runs for a fresh cell; a recycled cell keeps its inflated layout and is
            // refilled below.
            inView = inflator.inflate(R.layout.emoji_item, null);
        }

        ImageView iv = inView.findViewById(R.id.item);

        // A null path marks a cell with no image; its tap passes -1 so the listener can tell it
        // apart from any real emoji index, which is never negative.
        if (emoji.get(pos).path == null) {
            iv.setBackgroundResource(R.drawable.talk_image_back_emoji_back);
            // set the click listener
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0)
                {
                    mListener.onClicked(-1);
                }
            });
        }else {
            // Compared case-insensitively with "assert"; every other value is treated as a
            // file-system path.
            if (emoji.get(pos).save_type.equalsIgnoreCase("assert")) {
                try {
                    // On IOException the stack trace is printed and the ImageView's image is not
                    // set by this call.
                    iv.setImageBitmap(getImageAssert(emoji.get(pos).path));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                iv.setImageBitmap(getImageFile(emoji.get(pos).path));
            }

            // set the click listener
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Example: on page 2 with 21 per page, startIndex is 42, so the cell at pos 3
                    // reports 45.
                    mListener.onClicked(pos + startIndex);
                }
            });

        }
        return inView;
    }

    /**
     * Keeps the given list reference, so getCount and getView read whatever that list holds at
     * call time.
     */
    public EmojiGridAdapter(Context c, List<EmojiEntity> items, int pageNumber, AssetManager mngr, EmojiClickListener mListener) {
        mContext = c;
        emoji = items;
        this.pageNumber = pageNumber;
        this.mListener = mListener;
        this.mngr = mngr;
    }

    @Override
    public int getCount() {
        return emoji.size();
    }

    @Override
    public EmojiEntity getItem(int position) {
        return emoji.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Receives -1 for a null-path cell, otherwise a position plus startIndex.
     */
    public interface EmojiClickListener{
        void onClicked(int index);
    }

    /**
     * load the Bitmap from Asset using inputstream
     */
    private Bitmap getImageAssert(String name) throws IOException {
        // The name resolves to "emoji/<name>.png" inside the app's assets.
        InputStream istr = mngr.open("emoji/"+ name +".png");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4, halving bitmap memory but dropping
        // transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap img = BitmapFactory.decodeStream(istr, null, options);
        istr.close();

        return img;
    }

    private Bitmap getImageFile(String name) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // decodeFile returns null when the file is missing or cannot be decoded, and the ImageView
        // then shows no bitmap.
        return BitmapFactory.decodeFile(name, options);
    }

}
