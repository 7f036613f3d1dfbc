/*
 * Lists mail search results, showing at most dispRecMax rows and optionally disabling every row.
 * Each row shows the sequence number and a bold subject, plus a line with the reformatted date and
 * a shortened nickname. A clip icon marks mail with attachments, and unread mail gets a reversed
 * background.
 */
package jp.lanmezo.android.freeml.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.util.NicknameUtil;
import jp.lanmezo.android.freeml.vo.Mail;

public class MailSearchListAdapter extends ArrayAdapter<Mail> {

	private ArrayList<Mail> mItems;

	private LayoutInflater  mInflater;

	/**
	 * Applied by isEnabled to every position at once.
	 */
	private boolean mListViewEnableFlag = true;

	/**
	 * Starts at 0, so getCount returns 0 until setDispRecMax is called.
	 */
	private int dispRecMax = 0;

	public int linesByPage = 20;


	/**
	 * Returns the smaller of the list size and dispRecMax: 35 items with dispRecMax 20 give 20,
	 * and 12 items give 12.
	 */
	public int getCount() {
		if (mItems == null) {
			return 0;
		} else {
			if (mItems.size() < dispRecMax) {
				return mItems.size();
			} else {
				return dispRecMax;
			}
		}
	}

	/**
	 * @return dispRecMax
	 */
	public int getDispRecMax() {
		return dispRecMax;
	}

	/**
	 * @param dispRecMax セットする dispRecMax
	 */
	public void setDispRecMax(int dispRecMax) {
		this.dispRecMax = dispRecMax;
	}

	/**
	 * listViewEnableFlg
	 * @param flg true/false
	 */
	public void setEnableListView(boolean flg) {
		mListViewEnableFlag = flg;
	}

	@Override
	public boolean isEnabled(int position) {
	    // The same flag answers for every position.
	    return mListViewEnableFlag;
	}

    /**
    * リストアイテム用引数付きコンストラクタ<br>
    *
    * @param context
    * @param textViewResId
    * @param rowItem
    */
    public MailSearchListAdapter(Context context, int textViewResId,
        ArrayList<Mail> rowItem) {
        super(context, textViewResId, rowItem);

        // Same list as given to super; getView reads rows from it directly.
        this.mItems = rowItem;
        mInflater   = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListViewEnableFlag = true;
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
			row = mInflater.inflate(R.layout.mail_search_list, null);
		}

		Mail item = mItems.get(position);
		if (item != null) {
			String displayData = "";

			//番号
			TextView tv = (TextView)row.findViewById(R.id.mlr_seq);
			if (tv != null) {
	            tv.setText(item.getSeq());
			}

			//件名
			tv = (TextView)row.findViewById(R.id.mlr_title);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			if (tv != null) {
	            tv.setText(item.getSubject());
			}

			//日時と投稿者
			tv = (TextView)row.findViewById(R.id.mlr_desc);
			if (tv != null) {
				displayData = NicknameUtil.getNickname(item.getAuthor());
				// A nickname longer than 10 characters keeps its first 9 and gains "...", so a
				// 12-character name shows 9 plus "..."; exactly 10 is kept whole.
				if (displayData != null && displayData.length() > 10) {
					displayData = displayData.substring(0, 9) + "...";
				}

				// Parses the stored date in a year-month-day pattern with literal 年, 月 and 日
				// markers, then rewrites it as yyyy/MM/dd HH:mm; if parsing fails, s stays empty.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy'年'MM'月'dd'日' HH:mm");
				Date date = null;
				String s	= "";
				try {
					date = sdf.parse(item.getDate());

					s = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}

	            // The mail_desc format string receives the date first, then the nickname.
	            tv.setText(String.format(getContext().getString(R.string.mail_desc),
	            		s, displayData));
			}

			//クリップ
			ImageView iv = (ImageView)row.findViewById(R.id.mail_list_clip);
			if (iv != null) {
				// The count is compared as a string; "0" clears the image with resource id 0, and
				// any other value shows the clip.
				if (item.getAttachementsCount().equals("0")) {
					iv.setImageResource(0);
				} else {
					iv.setImageResource(R.drawable.clip);
				}
			}

			// The background is set on both branches, so a recycled row never keeps the other
			// state.
			if (item.getUnreadFlg()) {
	        	//未読の場合は色反転
	        	row.setBackgroundResource(R.drawable.selector_list_reverse);
	        } else {
	        	row.setBackgroundResource(R.drawable.selector_list);
	        }
		}

		return row;
	}

}
