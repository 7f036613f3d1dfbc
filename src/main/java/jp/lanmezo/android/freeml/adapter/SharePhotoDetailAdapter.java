/*
 * Fills list rows from SharePhotoDetail items using an ArrayAdapter. The photodetail layout is
 * inflated only when no view is recycled, and its three TextViews are cached in a ViewHolder
 * stored as the view's tag. Recycled views reuse that tag, so the findViewById lookups happen once
 * per inflated view rather than once per bind.
 */
package jp.lanmezo.android.freeml.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.vo.SharePhotoDetail;

public class SharePhotoDetailAdapter extends ArrayAdapter<SharePhotoDetail> {
	private ArrayList<SharePhotoDetail> items;
	/**
	 * Static, so every instance shares it, and each new adapter's constructor replaces it.
	 */
	private static LayoutInflater inflater = null;

	public SharePhotoDetailAdapter(Activity a, int textViewResourceId, ArrayList<SharePhotoDetail> object) {
		super(a, textViewResourceId, object);
		this.items = object;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.photodetail, null);
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) v.findViewById(R.id.photoName);
			holder.date = (TextView) v.findViewById(R.id.date);
			holder.desc = (TextView) v.findViewById(R.id.desc);
			v.setTag(holder);
		}
		SharePhotoDetail item = items.get(position);
		// A null entry skips binding, so a recycled view keeps the text of the row it showed
		// before.
		if (item != null) {
			ViewHolder holder = (ViewHolder) v.getTag();
			// The title view is given the item's album id value.
			holder.title.setText(item.getMlc_album_id());
			holder.date.setText(item.getInsert_time());
			holder.desc.setText(item.getDescription());

		}
		return v;
	}


	public static class ViewHolder {
		public TextView title;
		public TextView date;
		public TextView desc;
	}
}
