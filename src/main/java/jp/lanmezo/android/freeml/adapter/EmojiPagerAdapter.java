/*
 * Splits the full emoji list into pages of 21 and, for each page the ViewPager requests, builds a
 * GridView backed by a new EmojiGridAdapter over that page's slice. Every grid adapter gets
 * startIndex set to the slice's first index, so taps reach the shared listener as positions in the
 * full list. Pages are plain Views added to and removed from the ViewPager container, and
 * isViewFromObject matches them by identity.
 */
package jp.lanmezo.android.freeml.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.entity.EmojiEntity;

public class EmojiPagerAdapter extends PagerAdapter {

    Context context;
    EmojiGridAdapter.EmojiClickListener listener;
    List<EmojiEntity> emoji;
    EmojiEntity deleteEnity;
    AssetManager mngr;

    /**
     * Sets both the page count and the slice offsets.
     */
    private static final int NO_OF_EMOJI_PER_PAGE = 21;

    public EmojiPagerAdapter(Context context, List<EmojiEntity> emoji,
                             EmojiGridAdapter.EmojiClickListener listener, AssetManager mngr) {
        this.emoji = emoji;
        this.context = context;
        this.listener = listener;
        deleteEnity = new EmojiEntity();
        deleteEnity.picture = null;
        deleteEnity.path = null;

        this.mngr = mngr;
    }

    @Override
    public int getCount() {

        // Rounds up so a partial last page counts: 43 emoji give 43/21 ≈ 2.05, so 3 pages; an
        // empty list gives 0 pages.
        double pageCount = (emoji.size() / (double) NO_OF_EMOJI_PER_PAGE);
        return (int) Math.ceil(pageCount);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the page View itself as its key object, so identity comparison
        // is enough.
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflate.inflate(R.layout.emoji_grid, null);

        int start = 0;
        int end = 0;
        // Page 2 covers indices 42 up to 62; the loop also stops at emoji.size(), so the last page
        // may hold fewer than 21.
        start = (position * NO_OF_EMOJI_PER_PAGE);
        end = start + NO_OF_EMOJI_PER_PAGE;
        List<EmojiEntity> list = new ArrayList<>();
        for (int i = start; (i < end) && (i < emoji.size()); i++) {
            list.add(emoji.get(i));
        }
        GridView gridView = view.findViewById(R.id.emoji_grid);

        // A fresh grid adapter is built for every instantiated page; nothing is cached between
        // calls.
        EmojiGridAdapter gridAdapter = new EmojiGridAdapter(
                context.getApplicationContext(), list, position,  mngr, listener);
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
