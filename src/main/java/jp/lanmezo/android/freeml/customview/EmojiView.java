/*
 * Builds a picker that switches one ViewPager between emoji pages, emoticon pages and the stamps
 * of one group, all read through ActiveAndroid queries. initView inflates the layout, builds the
 * group strip through initStamp and opens on the emojis. The emoji and emoticon lists are queried
 * once and kept, but a group's stamps are queried again each time it is chosen. The strip is
 * backed by three lists kept index for index (groups, color icons, gray icons), and each strip
 * view's tag is its index into them. selectedView and selectedIndex track the highlighted group,
 * and showing emojis or emoticons clears them.
 */
package jp.lanmezo.android.freeml.customview;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.activeandroid.query.Select;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.adapter.EmojiGridAdapter;
import jp.lanmezo.android.freeml.adapter.EmojiPagerAdapter;
import jp.lanmezo.android.freeml.adapter.EmoticonsGridAdapter;
import jp.lanmezo.android.freeml.adapter.EmoticonsPagerAdapter;
import jp.lanmezo.android.freeml.adapter.StampGridAdapter;
import jp.lanmezo.android.freeml.adapter.StampPagerAdapter;
import jp.lanmezo.android.freeml.entity.EmojiEntity;
import jp.lanmezo.android.freeml.entity.EmoticonEntity;
import jp.lanmezo.android.freeml.entity.StampEntity;
import jp.lanmezo.android.freeml.entity.StampGroupEntity;
import jp.lanmezo.android.freeml.util.DebugLog;
import jp.lanmezo.android.freeml.util.Utils;

/**
 * Emoji and stamp picker. The ViewPager shows the emoji pages, the emoticon pages or the stamps of
 * one stamp group, and a horizontal strip of group icons chooses the group. At most one group is
 * selected at a time.
 */
public class EmojiView extends LinearLayout implements View.OnClickListener {
	private AssetManager mngr;
	private View rootView;
	private ViewPager mainPage;
	private CirclePageIndicator indicator;
	private LinearLayout stampScrollView;
	private HorizontalScrollView scrollView;
	private Context context;
	private EmojiPagerAdapter emojiPagerAdapter;
	private String stampGroupId;

	private StampPagerAdapter stampPagerAdapter;
	/**
	 * Color icons, one per entry of arrayStampGroup at the same index; an entry is null when its
	 * image could not be loaded.
	 */
	private List<Bitmap> stampGroup;
	/**
	 * Gray copies of stampGroup at the same index, shown for groups that are not selected.
	 */
	private List<Bitmap> stampGroupGrayScale;
	private ImageView imgEmoji;
	private LinearLayout.LayoutParams stampGroupLayoutParams;

	public List<StampGroupEntity> arrayStampGroup;
	public List<StampEntity> stampArray;
	public List<EmojiEntity> arrayEmoji;
	public List<EmoticonEntity> arrayEmoticon;
	private EmoticonsPagerAdapter emoticonsPagerAdapter;

	public interface AddMoreStampClickListener {
		public void onClicked();
	}

	/**
	 * クリックリスナー
	 */
	private StampGridAdapter.StampClickListener stampClickListener;
	private EmojiGridAdapter.EmojiClickListener emojiListener;
	private AddMoreStampClickListener addMoreStampClickListener;
	private EmoticonsGridAdapter.EmoticonClickListener emoticonListener;

	// スタンプ数
	private int arrayStampGroupSize;

	/**
	 * The strip view now highlighted, or null; selectedIndex below holds its tag and is -1 when
	 * nothing is selected.
	 */
	private ImageView selectedView;
	// 選択インデックス
	private int selectedIndex = -1;

	/**
	 * Both start at 30dp in pixels; the width is rewritten from each icon's aspect ratio by
	 * getImageAssert and getImageFile, while the height stays fixed.
	 */
	private static int ICON_STAMP_WIDTH_PX = Utils.dpToPx(30);
	private static int ICON_STAMP_HEIGHT_PX = Utils.dpToPx(30);

	public EmojiView(Context context) {
		super(context);
		initView(context, null);
	}

	/**
	 * Like the other constructors except the last, this one gives initView a null emoji listener,
	 * so setEmojiListener must supply one.
	 */
	public EmojiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, null);
	}

	public EmojiView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, null);
	}

	public EmojiView(Context context, EmojiGridAdapter.EmojiClickListener listener) {
		super(context);
		initView(context, listener);
	}
	public void setAddMoreStampClickListener(AddMoreStampClickListener addMoreStampClickListener) {
		this.addMoreStampClickListener = addMoreStampClickListener;
	}

	/**
	 * The emoji adapter is built again with the new listener, and shown at once while the emojis
	 * are shown.
	 */
	public void setEmojiListener(EmojiGridAdapter.EmojiClickListener listener) {
		this.emojiListener = listener;
		// arrayEmoji is already loaded here, because initView always calls showEmoji.
		emojiPagerAdapter = new EmojiPagerAdapter(context, arrayEmoji, listener, mngr);
		// imgEmoji stays selected only while the emoji pages are showing.
		if (imgEmoji.isSelected()) {
			showEmoji();
		}
	}

	public void setEmoticonListener(EmoticonsGridAdapter.EmoticonClickListener listener) {
		this.emoticonListener = listener;
	}

	public void setStampClickListener(StampGridAdapter.StampClickListener stampClickListener) {
		this.stampClickListener = stampClickListener;
	}

	/**
	 * init emoji view
	 * 
	 * @param con
	 * @param listener
	 */
	void initView(Context con, EmojiGridAdapter.EmojiClickListener listener) {
		context = con;
		mngr = context.getAssets();
		// Inflated without a parent and added to this layout at the end of initView, after the
		// strip and the first page are ready.
		rootView = inflate(getContext(), R.layout.view_emoji_icon, null);
		mainPage = (ViewPager) rootView.findViewById(R.id.pager);
		indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
		scrollView = (HorizontalScrollView) rootView.findViewById(R.id.stamp_scrollview);
		stampScrollView = (LinearLayout) rootView.findViewById(R.id.stamp_scrollview_container);
		imgEmoji = (ImageView) rootView.findViewById(R.id.Emoji);
		imgEmoji.setOnClickListener(this);
		rootView.findViewById(R.id.talk_image_tab_kao).setOnClickListener(this);
		this.emojiListener = listener;
		initStamp();
		showEmoji();
		addView(rootView);

	}

	/**
	 * 絵文字を表示します
	 */
	void showEmoji() {
		imgEmoji.setSelected(true);
		// Only restores the gray icon of the old group; changeViewState with false does not touch
		// the pager.
		clearSelectedStamp();

		if (arrayEmoji == null) {
			arrayEmoji = new Select().from(EmojiEntity.class).execute();
			// The list is reversed before the adapter is built, so pages run in the opposite order
			// to the query result.
			Collections.reverse(arrayEmoji);
			emojiPagerAdapter = new EmojiPagerAdapter(context, arrayEmoji, emojiListener, mngr);
		}

		mainPage.setAdapter(emojiPagerAdapter);
		indicator.setViewPager(mainPage);
	}

	/**
	 * Shows the emoticon pages, loaded once like the emojis.
	 */
	void showEmoticon() {
		imgEmoji.setSelected(false);
		clearSelectedStamp();
		if (arrayEmoticon == null) {
			arrayEmoticon = new Select().from(EmoticonEntity.class).execute();
			Collections.reverse(arrayEmoticon);
			emoticonsPagerAdapter = new EmoticonsPagerAdapter(context, arrayEmoticon, emoticonListener);
		}
		mainPage.setAdapter(emoticonsPagerAdapter);
		indicator.setViewPager(mainPage);
	}

	/**
	 * スタンプの初期化です。
	 */
	void initStamp() {
		if (arrayStampGroup == null) {
			initStampGroup();
		}
	}

	void clearSelectedStamp() {
		if (selectedView != null) {
			changeViewState(selectedView, false, selectedIndex);
			selectedView = null;
			selectedIndex = -1;
		}
	}

	void showStampPager(StampGroupEntity group) {
		if (group == null) {
			return;
		}
		imgEmoji.setSelected(false);
		// Stamps of this group whose picture_key matches the group id under LIKE are left out of
		// the pager.
		stampArray = new Select().from(StampEntity.class).where("stamp_group_id = ?  AND picture_key NOT LIKE ?", group.stamp_group_id, group.stamp_group_id).execute();
		stampPagerAdapter = new StampPagerAdapter(context, group, stampArray, stampClickListener, mngr);
		mainPage.setAdapter(stampPagerAdapter);
		indicator.setViewPager(mainPage);
	}

	/**
	 * スタンプ種類の初期化
	 */
	void initStampGroup() {
		arrayStampGroup = new Select().from(StampGroupEntity.class).execute();

		// The strip shows groups in the reverse of the query order, and the icon lists built below
		// follow the same order.
		Collections.reverse(arrayStampGroup);

		arrayStampGroupSize = arrayStampGroup.size();
		stampGroup = new ArrayList<Bitmap>();

		for (int i = 0; i < arrayStampGroupSize; i++) {
			StampGroupEntity group = arrayStampGroup.get(i);
			// Icons with save_type "assert" come from the assets folder; any other value is read
			// as a file path.
			if (group.save_type.equalsIgnoreCase("assert")) {
				try {
					stampGroup.add(getImageAssert(group.icon_path));
				} catch (IOException e) {
					// A null keeps the three lists aligned, and toGrayscale turns it into a null
					// gray icon.
					stampGroup.add(null);
					e.printStackTrace();
				}
			} else {
				stampGroup.add(getImageFile(group.icon_path));
			}
		}
		stampGroupGrayScale = new ArrayList<Bitmap>();
		for (int i = 0; i < arrayStampGroupSize; i++) {
			stampGroupGrayScale.add(toGrayscale(stampGroup.get(i)));
		}
		initStampView();
	}

	public void initStampView() {
		arrayStampGroupSize = arrayStampGroup.size();
		// Every view is rebuilt in the gray state with its index as tag, so this must run after
		// the three lists are changed, as after addNewStamp.
		stampScrollView.removeAllViews();
		stampGroupLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

		for (int i = 0; i < arrayStampGroupSize; i++) {
			// ImageViewを生成
			ImageView view = new ImageView(context);
			view.setBackgroundResource(R.drawable.sodan_tab_00);
			view.setImageBitmap(stampGroupGrayScale.get(i));
			view.setAdjustViewBounds(true);
			view.setTag(i);
			// クリックリスナー
			view.setOnClickListener(stamGroupOnClick);
			// スクロールバーに追加
			stampScrollView.addView(view, stampGroupLayoutParams);
		}
	}

	public void addNewStamp(String stampGroupId) {
		DebugLog.e("stampGroupId: " + stampGroupId);
		// LIKE with no wildcard in the id matches the id itself, and executeSingle gives null when
		// no row matches, which leaves every list unchanged.
		StampGroupEntity stampGroup = new Select().from(StampGroupEntity.class).where("stamp_group_id LIKE ?", stampGroupId).executeSingle();

		if (stampGroup != null) {
			// This only updates the lists, and every group shifts one place to the right. The
			// strip's views and tags are rebuilt by initStampView. Incrementing selectedIndex,
			// when a group is selected, keeps it on the same group.
			arrayStampGroup.add(0, stampGroup);

			if (stampGroup.save_type.equalsIgnoreCase("assert")) {
				try {
					this.stampGroup.add(0,getImageAssert(stampGroup.icon_path));
				} catch (IOException e) {
					this.stampGroup.add(0, null);
					e.printStackTrace();
				}
			} else {
				this.stampGroup.add(0,getImageFile(stampGroup.icon_path));
			}

			// Inserting at index 0 in all three lists keeps a group, its color icon and its gray
			// icon at the same index.
			stampGroupGrayScale.add(0,toGrayscale(this.stampGroup.get(0)));
			if (selectedIndex != -1) {
				selectedIndex++;
			}
		}

	}
	public void selectFirstStamp(){
		// Requires at least one group in the strip; selecting index 0 also loads that group's
		// stamps into the pager.
		ImageView imageView = (ImageView) stampScrollView.getChildAt(0);
		changeViewState(imageView, true, 0);
		selectedView = imageView;
		selectedIndex = 0;
		if (scrollView != null) {
			// Posting the scroll to the UI thread's queue makes it run after the work in progress,
			// so the strip's views are in place.
			scrollView.post(new Runnable() {

				@Override
				public void run() {
					scrollView.fullScroll(View.FOCUS_LEFT);

				}
			});
		}
	}

	/**
	 * スクロールバーのクリックリスナー
	 */
	OnClickListener stamGroupOnClick = new OnClickListener() {

		public void onClick(View v) {
			// The tag is the index set in initStampView, so it points into arrayStampGroup and
			// both icon lists.
			int index = (Integer) v.getTag();

			if (index == selectedIndex) {
				// 選択中のスタンプは、処理しない
				return;
			} else if (index == -1) {
				if (addMoreStampClickListener != null) {
					addMoreStampClickListener.onClicked();
				}
			} else {
				ImageView imageView = (ImageView) v;
				// The new group is highlighted and its pager shown before the old view is turned
				// gray, which only changes that view's look.
				changeViewState(imageView, true, index);

				if (selectedView != null) {
					changeViewState(selectedView, false, selectedIndex);
				}

				selectedView = imageView;
				selectedIndex = index;
			}
		}

	};

	/**
	 * index must be valid for arrayStampGroup, stampGroup and stampGroupGrayScale; selecting also
	 * replaces the pager with that group's stamps.
	 */
	void changeViewState(ImageView imageView, boolean isSelect, int index) {
		if (isSelect) {
			imageView.setBackgroundResource(R.drawable.sodan_tab_01);
			imageView.setImageBitmap(stampGroup.get(index));
			showStampPager(arrayStampGroup.get(index));
		} else {
			imageView.setBackgroundResource(R.drawable.sodan_tab_00);
			imageView.setImageBitmap(stampGroupGrayScale.get(index));
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.Emoji) {
			showEmoji();
		} else if (id == R.id.talk_image_tab_kao) {
			showEmoticon();
		}
	}

	/**
	 * Assertから画像をリサイズする
	 * 
	 * @param nameResource
	 * @return
	 * @throws IOException
	 */
	private Bitmap getImageAssert(String nameResource) throws IOException {
		Bitmap bitmap, bitmapHeight;

		// 画像流を読み取る
		InputStream inputStream = mngr.open("stamp/" + nameResource + ".png");

		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel and no alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		// 画像流を元にして生成
		bitmap = BitmapFactory.decodeStream(inputStream, null, options);
		inputStream.close();

		// 元の画像のをリサイズする
		ICON_STAMP_WIDTH_PX = ICON_STAMP_HEIGHT_PX * bitmap.getWidth() / bitmap.getHeight();

		bitmapHeight = Bitmap.createScaledBitmap(bitmap, ICON_STAMP_WIDTH_PX, ICON_STAMP_HEIGHT_PX, true);
		// The unscaled source is freed once its scaled copy exists; only the copy is returned.
		bitmap.recycle();
		return bitmapHeight;
	}

	/**
	 * ファイルから画像取得
	 * 
	 * @param path
	 * @return bitmap
	 */
	private Bitmap getImageFile(String path) {

		Bitmap bitmap, bitmapHeight;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		// ファイルから画像を生成
		bitmap = BitmapFactory.decodeFile(path, options);
		// A missing or unreadable file gives null, which callers store like a failed asset.
		if (bitmap == null) {
			return null;
		}

		// The same aspect-ratio rule as getImageAssert, and it overwrites the same static width.
		ICON_STAMP_WIDTH_PX = ICON_STAMP_HEIGHT_PX * bitmap.getWidth() / bitmap.getHeight();

		bitmapHeight = Bitmap.createScaledBitmap(bitmap, ICON_STAMP_WIDTH_PX, ICON_STAMP_HEIGHT_PX, true);
		bitmap.recycle();
		return bitmapHeight;
	}

	/**
	 * 画像をグレースケール
	 * 
	 * @param bitmap スケールしたい画像
	 * @return グレースケール画像
	 */
	private Bitmap toGrayscale(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int height = bitmap.getHeight();

		// 画像のをコピーする
		Bitmap bmpGrayscale = Bitmap.createBitmap(bitmap.getWidth(), height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 makes the color matrix map each pixel to a gray level.
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bitmap, 0, 0, paint);
		return bmpGrayscale;
	}

	public boolean checkEmojiByName(String str) {

		boolean result = false;
		// Case-insensitive match against every emoji's text; needs arrayEmoji, which initView
		// always loads.
		for (int i = arrayEmoji.size() - 1; i >= 0; i--) {
			if (arrayEmoji.get(i).text.equalsIgnoreCase(str)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public String textToEmojiData(String in) {
		for (int i = arrayEmoji.size() - 1; i >= 0; i--) {
			EmojiEntity emojiEntity = arrayEmoji.get(i);
			in = in.replace(emojiEntity.text, "<img src ='" + emojiEntity.path + "'/>");
		}
		return in;
	}

}
