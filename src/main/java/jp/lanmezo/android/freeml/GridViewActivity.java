/*
 * Shows one album's shared photos in a four-column RecyclerView grid and loads them page by page
 * through GetSharePhotoListRequest. It must run inside a SharePhotoActivityGroup whose parent is
 * an MLTabActivity, whose progress bar it shows while loading. Scrolling calls loadNextPage, which
 * raises page and requests again; the result callback either fills or appends to the adapter and
 * then posts callBack to hide the progress bar. Tapping a photo opens SharePhotoDetailsActivity,
 * and the menu opens the uploader or switches to list view. An OK result from a started activity
 * marks this one OK and reloads from page 1.
 */
package jp.lanmezo.android.freeml;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

import jp.lanmezo.android.freeml.adapter.GridImageAdapter;
import jp.lanmezo.android.freeml.adapter.OnItemSelected;
import jp.lanmezo.android.freeml.api.GetSharePhotoListRequest;
import jp.lanmezo.android.freeml.common.list.listener.LoadMoreListener;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.ImageManager;
import jp.lanmezo.android.freeml.util.Utils;
import jp.lanmezo.android.freeml.vo.SharePhoto;

public class GridViewActivity extends BaseActivity implements GetSharePhotoListRequest.GetSharePhotoListRequestOnResult {

    /**
     * Page number sent with each request. It starts at 1, loadNextPage raises it, a failed page
     * steps it back and a reload sets it to 1 again. Page 1 replaces the adapter contents and later
     * pages append.
     */
    int page = 1;
    /**
     * Album id, photo count and title come from the launch extras and are passed on to the detail,
     * upload and list-view screens.
     */
    private String mlc_album_id;
    private String photoCount;
    private Intent returnIntent;
    private boolean photoUploadEnable;
    private String title;

    /**
     * Each value serves as group, item id and order of a menu item; onOptionsItemSelected matches
     * them by the literal values 0 and 1.
     */
    private int group0Id = 0;
    private int group1Id = 1;

    /**
     * バックグランドの処理だけを別スレッドで行う
     * 完成後に runOnUiThread(callBack) によってUIスレッドで残りの処理を実行
     */
    private Runnable callBack = new Runnable() {
        @Override
        public void run() {
            // Only hides the tab's progress bar. It is posted after each page result.
            MLTabActivity parentActivity = (MLTabActivity) ((SharePhotoActivityGroup) getParent())
                    .getParent();
            parentActivity.setProgressBar(false);
        }
    };
    /**
     * 画像を格納するアダプター
     */
    GridImageAdapter adapter;
    private OnItemSelected<SharePhoto> photoOnItemSelected = new OnItemSelected<SharePhoto>() {
        @Override
        public void onItemSelected(SharePhoto item) {
            onPhotoClick(item);
        }

        @Override
        public void onItemLongClicked(SharePhoto item) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initGoogleAnalytics("/GridView");
        this.setContentView(R.layout.gridview);
        this.onCreateAd(this);

        Utils.addLegacyOverflowButton(getWindow());

        // Casts up two levels, so launching this activity outside the group and tab hierarchy
        // throws here.
        MLTabActivity parentActivity = (MLTabActivity) ((SharePhotoActivityGroup) getParent())
                .getParent();
        parentActivity.setProgressBar(true);
        parentActivity.setHeaderButtonVisible(3);

        // The launch intent must carry extras; a missing bundle makes the getString calls below
        // throw.
        Bundle bundle = getIntent().getExtras();
        mlc_album_id = bundle.getString("mlc_album_id");
        photoCount = bundle.getString("photoCount");
        title = bundle.getString("title");

        photoUploadEnable = bundle.getBoolean("photo_upload_enable", false);

        returnIntent = new Intent();
        // Stays CANCELED unless a started activity later returns RESULT_OK.
        setResult(RESULT_CANCELED, returnIntent);

        RecyclerView gv = (RecyclerView) findViewById(R.id.list);
        adapter = new GridImageAdapter(this, photoOnItemSelected);

        GridLayoutManager layoutManager;
        layoutManager = new GridLayoutManager(this, 4);
        gv.setLayoutManager(layoutManager);
        // loadNextPage runs whenever the listener decides more items are needed.
        gv.addOnScrollListener(
                new LoadMoreListener(layoutManager, 0) {
                    @Override
                    public void onLoadMore() {
                        loadNextPage();
                    }
                }
        );

        gv.setAdapter(adapter);
        getOrders();
    }

    /**
     * バックグランドの処理を別スレッドで行う
     */
    private void getOrders() {
        // Each request carries the album id and the current page as a string; the result arrives
        // in onGetSharePhotoListRequestResult.
        String page_str = Integer.toString(page);

        GetSharePhotoListRequest request = new GetSharePhotoListRequest(mlc_album_id, page_str);
        request.setGetSharePhotoListRequestOnResult(this);
        request.execute();

    }

    private void onPhotoClick(SharePhoto sharePhoto) {
        if (sharePhoto == null) {
            return;
        }

        AnalyticsUtil.setupEvent(tracker, "GridView", "list",
                "/select_photo");
        // Concatenating with "" turns a null field into the string "null" instead of passing null.
        String mlc_photo_id = "" + sharePhoto.getMlc_photo_id();
        String nick = "" + sharePhoto.getNickname();
        String comment_count = "" + sharePhoto.getComment_count();

        //------------------------------------------------------
        // キャッシュの削除
        //------------------------------------------------------
        ImageManager.removeCacheDirPhotoDetail(getApplicationContext());

        ((SharePhotoActivityGroup) getParent()).pushDummyActivity();

        Intent intent = new Intent(this, SharePhotoDetailsActivity.class);

        intent.putExtra("mlc_album_id", mlc_album_id);
        intent.putExtra("albumTitle", title);
        intent.putExtra("photoid", mlc_photo_id);
        intent.putExtra("nick", nick);
        intent.putExtra("commentCount", comment_count);

        // Request code 0 means a returning RESULT_OK reloads the grid from page 1.
        startActivityForResult(intent, 0);
    }

    public void loadNextPage() {
        // Raised before the request; a failed result steps it back, so if page 3 fails page
        // returns to 2 and the next scroll asks for page 3 again.
        page++;
        MLTabActivity parentActivity = (MLTabActivity) ((SharePhotoActivityGroup) getParent())
                .getParent();
        parentActivity.setProgressBar(true);

        getOrders();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (photoUploadEnable) {
            // The upload item appears only when the launch extra photo_upload_enable was true.
            menu.add(group0Id, group0Id, group0Id, R.string.menu_photo_upload).setIcon(
                    R.drawable.ic_menu_camera);
        }
        menu.add(group1Id, group1Id, group1Id, R.string.menu_photo_list_view).setIcon(
                android.R.drawable.ic_menu_sort_by_size);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        Intent intent = null;

        switch (item.getItemId()) {
            case 0:
                AnalyticsUtil.setupEvent(tracker, "GridView", "menu",
                        "/upload_photo");
                intent = new Intent(this, ImageUploadActivity.class);
                intent.putExtra("SharePhotoActivity", "");
                intent.putExtra("albumTitle", title);
                intent.putExtra("mlc_album_id", mlc_album_id);
                // Request code 1 is handled like code 0 in onActivityResult.
                startActivityForResult(intent, 1);
                break;

            case 1:
                AnalyticsUtil.setupEvent(tracker, "GridView", "menu",
                        "/list_view");
                intent = new Intent(this, SharePhotoListActivity.class);
                intent.putExtra("mlc_album_id", mlc_album_id);
                intent.putExtra("title", title);
                intent.putExtra("photoCount", photoCount);
                intent.putExtra("photo_upload_enable", photoUploadEnable);

                ((SharePhotoActivityGroup) this.getParent()).startChildActivity("SharePhotoListActivity", intent, true);

                break;

        }

        // Returns false in every case, after handling any matched item.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Codes 0, 1 and 2 are handled the same way: on OK the result becomes OK and the list is
        // loaded again from page 1.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);

                // Resetting page to 1 makes the result callback replace the adapter contents
                // instead of appending.
                page = 1;
                getOrders();
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);

                page = 1;
                getOrders();
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);

                page = 1;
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

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onGetSharePhotoListRequestResult(boolean isSuccess, ArrayList<SharePhoto> photoList) {
        // Failure or a null list leaves the adapter as it is, and the failed page is asked for
        // again by the next loadNextPage.
        if (isSuccess && photoList != null) {

            if (page == 1) {
                adapter.loadInitialDataSet(photoList);
            } else {
                adapter.loadMore(photoList);
            }
        } else if (page > 1) {
            page--;
        }
        // Posted for success and failure alike, so the progress bar never stays on after a
        // response.
        runOnUiThread(callBack);
    }

}
