/*
 * Splits the full emoticon list into pages of 9 and builds a GridView for each page the ViewPager
 * requests, backed by a new EmoticonsGridAdapter over that page's slice. Each grid adapter gets
 * startIndex set to the slice start, so taps reach the shared listener as full-list positions.
 * Page Views are added to and removed from the ViewPager container and matched by identity.
 */
package jp.lanmezo.android.freeml.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.entity.EmoticonEntity;

public class EmoticonsPagerAdapter extends PagerAdapter {

    Context context;
    EmoticonsGridAdapter.EmoticonClickListener mListener;
    List<EmoticonEntity> emoticons;

    /**
     * Sets both the page count and the slice offsets.
     */
    private static final int NO_OF_EMOTICONS_PER_PAGE = 9;

    public EmoticonsPagerAdapter(Context context, List<EmoticonEntity> emoticons,
                                 EmoticonsGridAdapter.EmoticonClickListener mListener) {
        this.emoticons = emoticons;
        this.context = context;
        this.mListener = mListener;
    }

    @Override
    public int getCount() {
        // Rounds up: 9 emoticons give exactly 1 page, 10 give 2, and an empty list gives 0.
        double pageCount = (emoticons.size() / (double) NO_OF_EMOTICONS_PER_PAGE);
        return (int) Math.ceil(pageCount);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // The page View returned by instantiateItem is its own key object.
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(View container, final int position ) {
        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflate.inflate(R.layout.emoticons_grid, null);

        int start = 0;
        int end = 0;
        // Page 3 covers indices 27 up to 35; the loop also stops at the list size, so the last
        // page may be shorter.
        start = (position * NO_OF_EMOTICONS_PER_PAGE);
        end = start + NO_OF_EMOTICONS_PER_PAGE;
        List<EmoticonEntity> list = new ArrayList<>();

        for (int i = start; (i < end) && (i < emoticons.size()); i++) {
            list.add(emoticons.get(i));

        }

        GridView gridView = view.findViewById(R.id.emoticons_grid);

        // A new grid adapter is built on every instantiation; nothing is cached between pages.
        EmoticonsGridAdapter gridAdapter = new EmoticonsGridAdapter(
                context.getApplicationContext(), list, position, mListener);
        gridAdapter.startIndex = start;
        gridView.setAdapter(gridAdapter);

        ((ViewPager) container).addView(view);

        return view;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);

    }

}
