/*
 * Shows the mailing list's albums in a RecyclerView, fetching them one page at a time through
 * GetSharePhotoDefaultRequest and appending each result to SharePhotoAdapter. onCreate asks for
 * page 1, and the scroll listener raises page and asks again when the end is reached and the
 * adapter reports more data. Each successful reply also stores the default album's title and id in
 * ParamUtil. Tapping an album opens GridViewActivity as a child of the hosting
 * SharePhotoActivityGroup, passing the album's id, photo count and title, plus the upload flag
 * this activity received.
 */
package jp.lanmezo.android.freeml;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import jp.lanmezo.android.freeml.adapter.OnItemSelected;
import jp.lanmezo.android.freeml.adapter.SharePhotoAdapter;
import jp.lanmezo.android.freeml.api.GetSharePhotoDefaultRequest;
import jp.lanmezo.android.freeml.common.list.listener.LoadMoreListener;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.vo.SharePhotoAlbum;
import jp.lanmezo.android.freeml.vo.SharePhotoAlbumListWithDefault;

/**
 * Album list of the current mailing list, the first child of SharePhotoActivityGroup. Albums come
 * 20 to a page; a tap opens the album's photo grid in the group.
 */
public class SharePhotoActivity extends BaseActivity implements GetSharePhotoDefaultRequest.GetSharePhotoDefaultRequestOnResult {

	/**
	 * A reply with at least this many albums is taken to mean more may follow.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Page number sent with each request; it starts at 1 and is only ever incremented.
	 */
	private int page = 1;
	private boolean photoUploadEnable;
	private SharePhotoAdapter adapter;

	private OnItemSelected<SharePhotoAlbum> albumOnItemSelected = new OnItemSelected<SharePhotoAlbum>() {
		@Override
		public void onItemSelected(SharePhotoAlbum album) {
			// Started through the hosting group so the grid shows inside the same tab; false keeps
			// this list as the entry below it.
			Intent intent = new Intent(SharePhotoActivity.this, GridViewActivity.class);
			intent.putExtra("mlc_album_id", album.getMlc_album_id());
			intent.putExtra("photoCount", album.getPhoto_count());
			intent.putExtra("title", album.getTitle());
			intent.putExtra("photo_upload_enable", photoUploadEnable);
			((SharePhotoActivityGroup) getParent()).startChildActivity("GridViewActivity", intent, false);
		}

		@Override
		public void onItemLongClicked(SharePhotoAlbum album) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGoogleAnalytics("/SharePhoto");
		setContentView(R.layout.sharephoto);
		// Read once here and forwarded to every album opened from this list.
		photoUploadEnable = getIntent().getBooleanExtra("photo_upload_enable", false);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// With a threshold of 0, loading starts only when the last row is visible, e.g. with 20
		// rows once position 19 shows (19 + 0 >= 20 - 1).
		recyclerView.addOnScrollListener(new LoadMoreListener(layoutManager, 0) {
			@Override
			public void onLoadMore() {
				if (adapter.hasMoreData()) {
					page++;
					getOrders();
				}
			}
		});
		// Assigned before getOrders runs, so the first result has an adapter to append to.
		adapter = new SharePhotoAdapter(this, albumOnItemSelected);
		recyclerView.setAdapter(adapter);
		getOrders();
	}

	private void getOrders() {
		GetSharePhotoDefaultRequest request = new GetSharePhotoDefaultRequest(page);
		request.setGetSharePhotoDefaultRequestOnResult(this);
		request.execute();
	}

	@Override
	public void onGetSharePhotoDefaultRequestResult(boolean result, SharePhotoAlbumListWithDefault list) {
		if (result && list != null) {
			// The default album is where ImageUploadActivity sends a photo when no album is given.
			ParamUtil.getSingleton().setAlbumTitle(list.getDefaultTitle());
			ParamUtil.getSingleton().setMlc_album_id(list.getDefaultMlcAlbumId());

			// A full page means there may be more albums.
			adapter.setHasMoreItem(list.getAlbumList().size() >= PAGE_SIZE);
			// Appends this page's albums after the rows already shown.
			adapter.loadMore(list.getAlbumList());
		}
	}
}
