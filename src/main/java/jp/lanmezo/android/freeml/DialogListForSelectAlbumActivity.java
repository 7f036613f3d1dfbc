/*
 * Shows a dialog-styled list of share-photo albums and returns the chosen album's title and id to
 * the caller through setResult. onCreate shows a progress dialog and starts
 * GetSharePhotoAlbumListRequest. The result callback appends the albums to allList and posts
 * callBack, which adds a trailing "create album" entry, binds the adapter and closes the dialog.
 * Picking that trailing entry returns result code 1, and any other entry returns 0. The OK button
 * and the back key both return 0 with the default "select album" title and an empty id.
 */
package jp.lanmezo.android.freeml;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.lanmezo.android.freeml.api.FreemlAPIManager;
import jp.lanmezo.android.freeml.api.GetSharePhotoAlbumListRequest;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.vo.SharePhotoAlbumSimple;

public class DialogListForSelectAlbumActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, GetSharePhotoAlbumListRequest.GetSharePhotoAlbumListRequestOnResult {

    /**
     * Filled by the request callback and read by callBack and onItemClick; the adapter wraps this
     * same list, so list positions index it directly.
     */
    private ArrayList<SharePhotoAlbumSimple> allList = new ArrayList<SharePhotoAlbumSimple>();
    private ProgressDialog m_ProgressDialog = null;
    private ListItemsAdapter adapter = null;
    ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.initGoogleAnalytics("/DialogListForSelectAlbum");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.dialoglistviewforselectalbum);

        list = (ListView) findViewById(R.id.celllist);
        list.setOnItemClickListener(this);

        Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker,
                        "DialogListForSelectAlbum", "button", "/ok");
                Intent data = new Intent();

                data.putExtra(getString(R.string.select_album),
                        getString(R.string.image_uploader_select_alubum));
                data.putExtra(getString(R.string.select_album_id), "");
                setResult(0, data);
                finish();
            }
        });

        // Indeterminate and not cancelable; callBack dismisses it whether or not any albums
        // arrived.
        m_ProgressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.loading_wait_message), true);

        GetSharePhotoAlbumListRequest request = new GetSharePhotoAlbumListRequest();
        // The result comes back through onGetSharePhotoAlbumListRequestResult, which posts
        // callBack.
        request.setGetSharePhotoAlbumListRequestOnResult(this);
        request.execute();
    }

    /**
     * バックグランドの処理だけを別スレッドで行う
     * 完成後に runOnUiThread(callBack) によってUIスレッドで残りの処理を実行
     */
    private Runnable callBack = new Runnable() {
        @Override
        public void run() {

            // Only a non-empty result gets the create entry and an adapter; with no albums the
            // list stays without an adapter and only OK or back can close the dialog.
            if (allList != null && allList.size() > 0) {
                SharePhotoAlbumSimple create = new SharePhotoAlbumSimple();
                create.setTitle(getString(R.string.image_uploader_menu_create_album));
                create.setMlc_album_id("");
                // Appended last with an empty id, and onItemClick relies on that position: with 3
                // albums the create entry sits at index 3, size is 4, so tapping position 3
                // returns code 1.
                allList.add(create);

                adapter = new ListItemsAdapter(allList);
                list.setAdapter(adapter);
            }
            m_ProgressDialog.dismiss();
        }
    };

    /**
     * アルバム一覧を取得し、UIスレッドで反映する
     */
    private void getOrders() {
        try {
            allList.addAll(FreemlAPIManager.getSharePhotoAlbumListSimple());
        } catch (Exception e) {
            Log.e("BACKGROUND_PROC", e.getMessage());
        }
        runOnUiThread(callBack);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        AnalyticsUtil.setupEvent(tracker, "DialogListForSelectAlbum",
                "list", "/select_album");
        // Safe to index allList by position because the adapter was built over this same list in
        // callBack.
        SharePhotoAlbumSimple sharePhotoAlbum = allList.get(position);

        String title = sharePhotoAlbum.getTitle();
        String mlc_album_id = sharePhotoAlbum.getMlc_album_id();

        Toast.makeText(this, String.format(getString(R.string.image_uploader_album_selected), title), Toast.LENGTH_LONG).show();

        Intent data = new Intent();
        data.putExtra(getString(R.string.select_album), title);
        data.putExtra(getString(R.string.select_album_id), mlc_album_id);

        // The last position is the create-album entry, so code 1 tells the caller to create an
        // album; real albums return 0 with their title and id.
        if (position == allList.size() - 1) {
            setResult(1, data);
        } else {
            setResult(0, data);
        }
        finish();

    }

    private class ListItemsAdapter extends ArrayAdapter<SharePhotoAlbumSimple> {
        private ArrayList<SharePhotoAlbumSimple> AdapterItems;

        public ListItemsAdapter(ArrayList<SharePhotoAlbumSimple> items) {
            super(DialogListForSelectAlbumActivity.this,
                    android.R.layout.simple_list_item_1, items);
            this.AdapterItems = items;
        }

        /**
         * Inflates a new row from dialoglistviewitemsforselectalbum on each call and shows the
         * item's title; a null title is shown as "null" because of the string concatenation.
         */
        public View getView(int position, View scrView, ViewGroup parent) {

            final LayoutInflater inflater = getLayoutInflater();
            View celllist = inflater.inflate(
                    R.layout.dialoglistviewitemsforselectalbum, null);

            ViewHolder holder = new ViewHolder();
            holder.text = (TextView) celllist.findViewById(R.id.celltext);
            celllist.setTag(holder);

            String title = AdapterItems.get(position).getTitle();
            holder.text.setText(title + "");

            return celllist;
        }

        private class ViewHolder {
            TextView text;
        }

    }

    @Override
    public void onGetSharePhotoAlbumListRequestResult(boolean isSuccess, ArrayList<SharePhotoAlbumSimple> list) {
        // On failure or a null list nothing is added, and callBack still closes the dialog.
        if (isSuccess && list != null) {
            allList.addAll(list);
        }
        // Posted to the UI thread because callBack changes the list view and dismisses the dialog.
        runOnUiThread(callBack);

    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Sets the same code-0 result as the OK button, so backing out tells the caller that no
        // album was chosen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent data = new Intent();

            data.putExtra(getString(R.string.select_album),
                    getString(R.string.image_uploader_select_alubum));
            data.putExtra(getString(R.string.select_album_id), "");
            setResult(0, data);
        }

        // super handles the back key itself, finishing the activity with the result set above.
        return super.onKeyDown(keyCode, event);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


    }

}
