package jp.lanmezo.android.freeml;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;

/**
 * The photo tab of MLTabActivity. It hosts the album list first, then the album screens
 * (GridViewActivity, SharePhotoListActivity), and records each started child id in mIdList like
 * MailChatActivityGroup. With open_activity 26 (after an upload) it opens the album uploaded to.
 */
public class SharePhotoActivityGroup extends ActivityGroup {
	private ArrayList<String> mIdList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showAlbumList();

		Bundle data = getIntent().getExtras();
		String albumId = data.getString("mlc_album_id");
		// A new album has no id yet, so it is left to be picked from the album list.
		if (data.getInt("open_activity") == 26 && albumId != null && albumId.length() > 0) {
			Intent intent = new Intent(this, GridViewActivity.class);
			intent.putExtra("mlc_album_id", albumId);
			intent.putExtra("title", data.getString("albumTitle"));
			intent.putExtra("photo_upload_enable", data.getBoolean("photo_upload_enable", false));
			startChildActivity("GridViewActivity", intent, false);
		}
	}

	private void showAlbumList() {
		Intent intent = new Intent(this, SharePhotoActivity.class);
		intent.putExtra("photo_upload_enable", getIntent().getBooleanExtra("photo_upload_enable", false));
		startChildActivity("SharePhotoActivity", intent, false);
	}

	public void startChildActivity(String name, Intent intent, boolean replaceLast) {
		try {
			LocalActivityManager activityManager = getLocalActivityManager();
			Window window = activityManager.startActivity(name, intent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			if (window != null) {
				if (replaceLast && mIdList.size() > 1) {
					mIdList.remove(mIdList.size() - 1);
				}
				mIdList.add(name);
				setContentView(window.getDecorView());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when the photo tab is tapped again: every child is destroyed and the album list is
	 * shown afresh.
	 */
	public void refresh() {
		LocalActivityManager activityManager = getLocalActivityManager();
		for (int i = mIdList.size() - 1; i >= 0; i--) {
			activityManager.destroyActivity(mIdList.get(i), true);
		}
		mIdList.clear();
		showAlbumList();
	}

	public void pushDummyActivity() {
		mIdList.add("dummyActivity");
	}
}
