/*
 * Splits a stamp group's list into ViewPager pages of eight, each a GridView backed by its own
 * StampGridAdapter. instantiateItem places each page's stamps into fixed slots and pads the rest
 * with null, and the grid adapter maps cells back to list indices, so the two mappings must change
 * together. Images come from assets when the group's save_type equals "assert", ignoring case, and
 * from files otherwise.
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
import jp.lanmezo.android.freeml.entity.StampEntity;
import jp.lanmezo.android.freeml.entity.StampGroupEntity;

public class StampPagerAdapter extends PagerAdapter {
	private final static int NO_OF_STAMP_PER_PAGE = 8;

	Context context;
	StampGridAdapter.StampClickListener mListener;
	AssetManager mngr;
	StampGroupEntity stampGroup;
	boolean isAssert;
	/**
	 * Captured once at construction; it stops filling of the last page at the end of the list.
	 */
	int stampArraySize;

	List<StampEntity> stamp;

	public StampPagerAdapter(Context context, StampGroupEntity stampGroup, List<StampEntity> stamp,
								   StampGridAdapter.StampClickListener listener, AssetManager mngr) {
		this.stampGroup = stampGroup;
		this.context = context;
		this.mListener = listener;
		this.mngr = mngr;
		this.stamp = stamp;
		
		if (stampGroup.save_type.equalsIgnoreCase("assert")) {
			isAssert = true;
		} else {
			isAssert = false;
		}
		stampArraySize = stamp.size();
	}

	@Override
	public int getCount() {
		// Rounds up, e.g. 17 stamps give 3 pages and an empty list gives 0.
		return (int) Math.ceil((double) stamp.size() / NO_OF_STAMP_PER_PAGE);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so an identity comparison is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.stamp_grid, null);

		int startIndex = position * NO_OF_STAMP_PER_PAGE;
		// Pre-filled with eight nulls so that set can place a stamp into any slot and slots past
		// the list end stay null; e.g. with 17 stamps, page 2 starts at 16 and only slot 0 is
		// filled.
		List<StampEntity> page = new ArrayList<StampEntity>(NO_OF_STAMP_PER_PAGE);
		for (int i = 0; i < NO_OF_STAMP_PER_PAGE; i++){
			page.add(null);
		}
		for (int i = startIndex; i < (startIndex + NO_OF_STAMP_PER_PAGE) && i < stampArraySize; i++) {
			int index = i - startIndex;
			// Stamps 0 to 7 of a page go to slots 0, 4, 1, 5, 2, 6, 3, 7, so slots 0–3 hold the
			// even-indexed stamps and slots 4–7 the odd ones.
			switch (index) {
				case 1:
					page.set(4, stamp.get(i));
					break;
				case 2:
					page.set(1, stamp.get(i));
					break;
				case 3:
					page.set(5, stamp.get(i));
					break;
				case 4:
					page.set(2, stamp.get(i));
					break;
				case 5:
					page.set(6, stamp.get(i));
					break;
				case 6:
					page.set(3, stamp.get(i));
					break;
				default:
					page.set(index, stamp.get(i));
					break;
			}
		}

		GridView grid = (GridView) v.findViewById(R.id.stamp_grid);
		StampGridAdapter adapter = new StampGridAdapter(
				context.getApplicationContext(), page, position, mListener,
				mngr, isAssert);
		adapter.startIndex = startIndex;
		grid.setAdapter(adapter);

		((ViewPager) container).addView(v);
		return v;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}


}
