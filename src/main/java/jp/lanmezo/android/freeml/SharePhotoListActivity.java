/*
 * Lists an album's shared photos page by page and opens detail, upload and grid screens from it.
 * onCreate checks the network, reads the album extras, wires a LoadMoreListener to loadMoreData
 * and calls getOrders for page "1". Every caller of getOrders first turns on the tab progress bar
 * two parents up, which requires the parent to be a SharePhotoActivityGroup inside an
 * MLTabActivity. onGetSharePhotoListRequestResult replaces the rows for page "1", appends them for
 * later pages and then runs callBack to turn the bar off. Child screens that return RESULT_OK make
 * onActivityResult set RESULT_OK and reload from page "1".
 */
package jp.lanmezo.android.freeml;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.lanmezo.android.freeml.adapter.OnItemSelected;
import jp.lanmezo.android.freeml.adapter.SharePhotoListAdapter;
import jp.lanmezo.android.freeml.api.GetSharePhotoListRequest;
import jp.lanmezo.android.freeml.common.list.listener.LoadMoreListener;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.ImageManager;
import jp.lanmezo.android.freeml.util.Utils;
import jp.lanmezo.android.freeml.vo.SharePhoto;

public class SharePhotoListActivity extends BaseActivity implements GetSharePhotoListRequest.GetSharePhotoListRequestOnResult{

	Tracker tracker;
	/**
	 * Current page number kept as a decimal string; loadMoreData raises it, a failed later page
	 * lowers it again, and "1" selects the replace branch of the result handler.
	 */
	private String page = "1";
	private RecyclerView recyclerView;

	private LinearLayoutManager linearLayoutManager;
	private LoadMoreListener loadMoreListener;
	private SharePhotoListAdapter adapter;
	/**
	 * From the "mlc_album_id" extra; names the album in every list request and is passed to each
	 * screen started here.
	 */
	private String mlc_album_id;
	private String photoCount;
	private String title;
	// used as groupId, itemId and order of the menu items
	private int group0Id = 0;
	private int group1Id= 1;

	private Intent returnIntent;

	/**
	 * Read from "photo_upload_enable" with default false; decides whether the upload menu item
	 * exists and is forwarded to the grid view.
	 */
	private boolean photoUploadEnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracker = ((ApplicationUtil) this.getApplication()).getTracker(ApplicationUtil.TrackerName.APP_TRACKER);
		AnalyticsUtil.setupScreen(tracker, "/SharePhotoList");

		// HttpTest only shows a dialog and returns, so onCreate goes on to request the list even
		// without a network; the dialog's OK button finishes this activity.
		HttpTest(SharePhotoListActivity.this);
		Bundle bundle = this.getIntent().getExtras();
		mlc_album_id = bundle.getString("mlc_album_id");
		title = bundle.getString("title");
		photoCount = bundle.getString("photoCount");
		photoUploadEnable = bundle.getBoolean("photo_upload_enable", false);

		this.setContentView(R.layout.sharephotolist);
		Utils.addLegacyOverflowButton(getWindow());

		returnIntent = new Intent();
		// Starts as RESULT_CANCELED; only a RESULT_OK from a child screen changes it.
		setResult(RESULT_CANCELED, returnIntent);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		adapter = new SharePhotoListAdapter(this, photoOnItemSelected);

		linearLayoutManager = new LinearLayoutManager(SharePhotoListActivity.this);
		recyclerView.setLayoutManager(linearLayoutManager);
		// Each onLoadMore from the scroll listener becomes a loadMoreData call for the next page.
		loadMoreListener = new LoadMoreListener(linearLayoutManager, 0) {
			@Override
			public void onLoadMore() {
				loadMoreData();
			}
		};
		recyclerView.addOnScrollListener(loadMoreListener);
		recyclerView.setAdapter(adapter);

		((MLTabActivity) ((SharePhotoActivityGroup) getParent()).getParent()).setProgressBar(true);
		this.getOrders();
	}

	public static void HttpTest(final Activity mActivity) {

		Log.v("freeml", " -------------------------");
		// With no connected network an alert is shown whose single button finishes mActivity; with
		// one, only a log line is written.
		if (!isNetworkAvailable(mActivity)) {
			Log.d("HttpTest", " network is not aviavalable");
			final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(mActivity.getResources().getString(R.string.network_connection_error));
			builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					mActivity.finish();
				}
			});

			builder.show();

		} else {
			Log.v("freeml", " --------The network is available-----------------");

		}
	}

	/**
	 * Returns true as soon as any entry of getAllNetworkInfo is CONNECTED, and false when the
	 * ConnectivityManager or the array is null or no entry is connected.
	 */
	public static boolean isNetworkAvailable(final Activity activity) {

		final ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			Log.v("freeml", " connectivity is null");
			return false;
		}
		Log.v("freeml", " connectivity is not null");
		NetworkInfo[] info = cm.getAllNetworkInfo();

		if (info != null) {
			Log.v("freeml", " info is not null");
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				} else {
					Log.v("freeml", " info[" + i + "] is not connected");
				}
			}
		} else {
			Log.d("isNetworkAvailable", " info is null");
		}
		return false;
	}

	/**
	 * Requests the current page of mlc_album_id and routes the result to
	 * onGetSharePhotoListRequestResult; callers set page and turn on the progress bar before
	 * calling.
	 */
	private void getOrders() {
				GetSharePhotoListRequest request = new GetSharePhotoListRequest(mlc_album_id, page);
				request.setGetSharePhotoListRequestOnResult(SharePhotoListActivity.this);
				request.execute();
	}

	/**
	 * Taps go to onPhotoItemClick; long clicks do nothing.
	 */
	private OnItemSelected<SharePhoto> photoOnItemSelected = new OnItemSelected<SharePhoto>() {
		@Override
		public void onItemSelected(SharePhoto selectedSharePhoto) {
			onPhotoItemClick(selectedSharePhoto);
		}

		@Override
		public void onItemLongClicked(SharePhoto selectedSharePhoto) {

		}
	};

	private void onPhotoItemClick(SharePhoto photo) {
		if (photo == null) {
			return;
		}
		// sending event report of GA
		AnalyticsUtil.setupEvent(tracker, "SharePhotoList", "list", "/select_photo");

		// The "" + prefix turns each value into text, so a comment count of 5 becomes "5" and a
		// null nickname becomes the text "null".
		Map<String, String> dic1 = new HashMap<String, String>();
		dic1.put("mlc_photo_id", "" + photo.getMlc_photo_id());
		dic1.put("nickname", "" + photo.getNickname());
		dic1.put("comment_count", "" + photo.getComment_count());

		// The photo-detail cache is cleared before a detail screen opens, and a dummy activity is
		// pushed onto the parent group.
		ImageManager.removeCacheDirPhotoDetail(this);

		((SharePhotoActivityGroup) getParent()).pushDummyActivity();
		// Request code 0 brings the detail screen's result back to onActivityResult.
		final Intent intent = new Intent(SharePhotoListActivity.this, SharePhotoDetailsActivity.class);
		intent.putExtra("mlc_album_id", mlc_album_id);
		intent.putExtra("albumTitle", title);
		intent.putExtra("photoid", dic1.get("mlc_photo_id"));
		intent.putExtra("nick", dic1.get("nickname"));
		intent.putExtra("commentCount", dic1.get("comment_count"));
		startActivityForResult(intent, 0);
	}

	private void loadMoreData() {
		// Page "2" is parsed to 2, raised to 3 and stored as "3" before the request; the progress
		// bar is turned on first.
		int pageCount = Integer.parseInt(page);

		pageCount = pageCount + 1;
		page = Integer.toString(pageCount);
		((MLTabActivity) ((SharePhotoActivityGroup) getParent()).getParent()).setProgressBar(true);

		getOrders();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if ( photoUploadEnable) {
			// Uses id 0 as group, item id and order, matching case 0 in onOptionsItemSelected.
			menu.add(group0Id, group0Id, group0Id, R.string.menu_photo_upload).setIcon(R.drawable.ic_menu_camera);
		}
		// The thumbnail item is always added, with id 1.
		menu.add(group1Id, group1Id, group1Id, R.string.menu_photo_thumbnail_view).setIcon(android.R.drawable.ic_menu_slideshow);

		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// Called when MenuItem is clicked
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// The superclass result is ignored; this method returns false for every item.
		super.onOptionsItemSelected(item);
		Intent intent;

		switch (item.getItemId()) {
			//写真追加
		case 0:
			AnalyticsUtil.setupEvent(tracker, "SharePhotoList", "menu", "/upload_photo");

			// Request code 1 routes the upload screen's RESULT_OK to a reload in onActivityResult.
			intent = new Intent(SharePhotoListActivity.this, ImageUploadActivity.class);
			// コメント：ボタンがどこから投げられたかをコメントで渡す
			intent.putExtra("SharePhotoActivity", "");
			intent.putExtra("albumTitle", title);
			intent.putExtra("mlc_album_id", mlc_album_id);
			startActivityForResult(intent, 1);
			//サムネイル
		} if (item.getItemId() == group1Id) {
			AnalyticsUtil.setupEvent(tracker, "SharePhotoList", "menu", "/grid_view");

			// The grid view is started through the parent SharePhotoActivityGroup's
			// startChildActivity under the key "GridViewActivity", not through
			// startActivityForResult.
			intent = new Intent(SharePhotoListActivity.this, GridViewActivity.class);
			intent.putExtra("mlc_album_id", mlc_album_id);
			intent.putExtra("title", title);
			intent.putExtra("photoCount", photoCount);
			intent.putExtra("photo_upload_enable", photoUploadEnable);
			((SharePhotoActivityGroup) getParent()).startChildActivity("GridViewActivity", intent, true);
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK reports RESULT_OK upward and reloads the list from page "1", which replaces
		// the rows shown.
		if(requestCode ==0){
			if (resultCode == RESULT_OK) {
				returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);

				((MLTabActivity) ((SharePhotoActivityGroup) getParent()).getParent()).setProgressBar(true);
				page = "1";
				getOrders();
			}
		}else if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);

				((MLTabActivity) ((SharePhotoActivityGroup) getParent()).getParent()).setProgressBar(true);
				page = "1";
				getOrders();
			}
		}
		else if (requestCode == 2) {
			// Code 2 is handled the same way as codes 0 and 1.
			if (resultCode == RESULT_OK) {
				returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);

				((MLTabActivity) ((SharePhotoActivityGroup) getParent()).getParent()).setProgressBar(true);
				page = "1";
				getOrders();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Hides the tab progress bar. It runs after each list result.
	 */
	private Runnable callBack = new Runnable() {
		@Override
		public void run() {

			((MLTabActivity) ((SharePhotoActivityGroup) getParent()).getParent()).setProgressBar(false);

		}
	};

	@Override
	public void onGetSharePhotoListRequestResult(boolean result, ArrayList<SharePhoto> sharePhotos) {

		// A page counts as loaded only with a true result and a non-null list. If page "3" fails,
		// page goes back to "2" so the next scroll asks for "3" again; a failed page "1" leaves
		// page at "1".
		if (result == true && sharePhotos != null) {
			if (page.equals("1")) {
				adapter.loadInitialDataSet(sharePhotos);
			} else {
				// Later pages are appended below the rows already shown.
				adapter.loadMore(sharePhotos);
			}
		} else if (!page.equals("1")) {
			// The failed page is asked for again by the next loadMoreData.
			page = Integer.toString(Integer.parseInt(page) - 1);
		}
		runOnUiThread(callBack);

	}
}
