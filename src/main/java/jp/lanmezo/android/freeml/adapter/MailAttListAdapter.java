/*
 * Shows each Attachment's title in bold in a row inflated from mail_att_list. The adapter reads
 * rows from the same list it passes to ArrayAdapter, so counts and rows stay in step.
 */
package jp.lanmezo.android.freeml.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.vo.Attachment;

public class MailAttListAdapter  extends ArrayAdapter<Attachment> {

	private List<Attachment> mItems;

	private LayoutInflater  mInflater;

    /**
    * リストアイテム用引数付きコンストラクタ<br>
    *
    * @param context
    * @param textViewResId
    * @param items
    */
    public MailAttListAdapter(Context context, int textViewResId,
        List<Attachment> items) {
        super(context, textViewResId, items);

        // Same list as given to super, so getView and ArrayAdapter's count refer to one list.
        this.mItems = items;
        mInflater   = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	/**
	 * コンポーネント取得
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//利用可能なビューを再利用
		View row = convertView;

		if (row == null) {
			// Inflated only when no recycled row is offered.
			row = mInflater.inflate(R.layout.mail_att_list, null);
		}

		Attachment item = mItems.get(position);
		// A null entry leaves the row as inflated or recycled.
		if (item != null) {
			//タイトル
			TextView tv = (TextView)row.findViewById(R.id.mal_name);
	        // The bold typeface is applied on every call, so recycled rows stay bold.
	        tv.setTypeface(Typeface.DEFAULT_BOLD);
			if (tv != null) {
	            tv.setText(item.getTitle());
			}
		}
		return row;
	}

}
