/*
 * Supplies the cells of one emoticon page grid, each a TextView showing an entity's text. A tap
 * reports the cell's position plus startIndex to the listener. The creator sets startIndex after
 * construction, as EmoticonsPagerAdapter does, so indices refer to the full emoticon list.
 */
package jp.lanmezo.android.freeml.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.entity.EmoticonEntity;

public class EmoticonsGridAdapter extends BaseAdapter {
    Context mContext;
    private List<EmoticonEntity> emoticons;
    /**
     * Offset of this page's first entity in the full list; at 0 the grid reports page-local
     * positions.
     */
    public int startIndex = 0;
    private int pageNumber;
    EmoticonClickListener mListener;

    public View getView(final int pos, View inView, ViewGroup parent) {

        if (inView == null) {
            LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inView = inflator.inflate(R.layout.emoticons_item, null);
        }

        String t = emoticons.get(pos).text;

        TextView tv = inView.findViewById(R.id.item);
        // Text and listener are set on every call, so a recycled cell never keeps a previous
        // entity's text or index.
        tv.setText(t);

        // set the click listener
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Example: page 1 with 9 per page has startIndex 9, so pos 4 reports 13.
                mListener.onClicked(pos + startIndex);
            }
        });

        return inView;
    }

    /**
     * Keeps the given list reference; getCount and getView read it at call time.
     */
    public EmoticonsGridAdapter(Context c, List<EmoticonEntity> items,
                                int pageNumber, EmoticonClickListener mListener) {
        mContext = c;
        emoticons = items;
        this.pageNumber = pageNumber;
        this.mListener = mListener;
    }

    @Override
    public int getCount() {
        return emoticons.size();
    }

    @Override
    public EmoticonEntity getItem(int position) {
        return emoticons.get(position);
    }

    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface EmoticonClickListener{
        void onClicked(int index);
    }

}
