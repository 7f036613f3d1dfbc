/*
 * Hosts one child screen at a time inside the tab parent: either ChatActivity or MailListActivity,
 * started through the LocalActivityManager so that the child's window becomes this group's
 * content. onCreate picks the first child from the auto_drill_down preference and the is_chatview
 * extra. switchToChatView and switchToMailList swap children and store the mode for each
 * localpart, and refresh rebuilds the current child. mIdList records the ids of started children,
 * and it is what killAllStack and refresh destroy, so a child is torn down only if it was started
 * through startChildActivity.
 */
package jp.lanmezo.android.freeml;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import java.util.ArrayList;

import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.Logger;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.PrefUtil;
import jp.lanmezo.android.freeml.util.Utils;

public class MailChatActivityGroup extends ActivityGroup {
	private final String TAG = "MailChatActivityGroup";
	private String localpart;
	private String mlMaxSequence;
	private boolean mlForceRead;
	public boolean isChatView;
	private ArrayList<String> mIdList;
	private boolean isAutoDrillDown;
	private boolean isUploadEnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mIdList == null)
			mIdList = new ArrayList<String>();

		// The cast requires the parent activity to be an MLTabActivity; the button goes on the
		// parent's window, not this group's.
		Utils.addLegacyOverflowButton(((MLTabActivity) getParent()).getWindow());

		localpart = ParamUtil.getParams().getLocalPart();
		Bundle data = this.getIntent().getExtras();
		mlMaxSequence = data.getString("ml_sequence");
		mlForceRead = data.getBoolean("mail_force_read", false);
		isUploadEnable = data.getBoolean("photo_upload_enable", false);
		isChatView = data.getBoolean("is_chatview", false);

		Log.e(TAG, "onCreate is_chatview:" + isChatView);

		// 自動メール直接取得設定
		String auto_drill_down = FreemlPreferenceActivity.getString(
				this.getApplicationContext(), "auto_drill_down");
		// A value of "1" forces the mail list even when is_chatview is set, and isAutoDrillDown
		// then keeps switchToMailList from overwriting the stored chat-view choice.
		if (auto_drill_down.equals("1")) {
			isAutoDrillDown = true;
			switchToMailList();
		} else if (isChatView) {
			switchToChatView();
		} else {
			switchToMailList();
		}

	}

	public void switchToChatView() {
		// The key joins a fixed prefix with localpart, so the chat or list choice is stored
		// separately for each localpart.
		PrefUtil.putBoolean(ApplicationUtil.getContext(),
				"pref_ishow_chatview" + " || " + localpart, true);
		isChatView = true;
		// Nothing happens if the chat child is already current; otherwise every tracked child is
		// destroyed before the new one starts.
		if (!(getCurrentActivity() instanceof ChatActivity)) {
			killAllStack();
			startChildActivity("ChatActivity", new Intent().setClass(this,
					ChatActivity.class), true);
		}

	}

	public void switchToMailList() {
		if (!isAutoDrillDown)
			PrefUtil.putBoolean(ApplicationUtil.getContext(),
					"pref_ishow_chatview" + " || " + localpart, false);
		isChatView = false;
		if (!(getCurrentActivity() instanceof MailListActivity)) {
			killAllStack();

			Intent intent = new Intent().setClass(this, MailListActivity.class);
			// Passes on the three extras this group received, so the list child gets the same
			// sequence, read flag and upload flag.
			intent.putExtra("ml_sequence", mlMaxSequence);
			intent.putExtra("mail_force_read", mlForceRead);
			intent.putExtra("photo_upload_enable", isUploadEnable);

			startChildActivity("MailListActivity", intent, true);
		}

	}

	void killAllStack() {
		try {
			LocalActivityManager activityManager = getLocalActivityManager();
			for (String id : mIdList) {
				activityManager.destroyActivity(id, true);
			}
			// Emptied after the loop so the next startChildActivity begins from an empty stack.
			mIdList.clear();
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	public void startChildActivity(String name, Intent intent,
			boolean replaceLast) {
		try {
			LocalActivityManager activityManager = getLocalActivityManager();
			Window window = activityManager.startActivity(name, intent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			// A null window leaves both the id list and the content view unchanged.
			if (window != null) {
				if (replaceLast) {
					int csize = mIdList.size();
					// With replaceLast, the newest id is dropped only when at least two are
					// tracked; e.g. ["A","B"] plus "C" gives ["A","C"], while ["A"] plus "C" gives
					// ["A","C"] with nothing dropped.
					if (csize > 1) {
						mIdList.remove(csize - 1);
					}
				}
				mIdList.add(name);
				setContentView(window.getDecorView());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refresh() {
		LocalActivityManager activityManager = getLocalActivityManager();
		int csize = mIdList.size();
		if (csize >= 1) {
			// Destroys from newest to oldest, then restarts whichever mode isChatView currently
			// holds.
			for (int i = csize - 1; i >= 0; i--) {
				activityManager.destroyActivity(mIdList.get(i), true);
			}
			mIdList.clear();
		}

		if (isChatView)
			switchToChatView();
		else
			switchToMailList();
	}

	public void pushDummyActivity() {
		// Adds an id with no started activity behind it; killAllStack and refresh still pass it to
		// destroyActivity, and a later replaceLast start can drop it.
		mIdList.add("dummyActivity");
	}

	@Override
	public void finishFromChild(Activity activity) {
		super.finishFromChild(activity);
	}

}
