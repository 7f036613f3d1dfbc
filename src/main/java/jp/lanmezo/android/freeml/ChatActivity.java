/*
 * Hosts one ChatFragment in the window's content area and restores it from the saved-state bundle
 * when the activity is recreated. onCreate sets up analytics, then watches layout changes on the
 * content view to detect the soft keyboard and forward show and hide events to whichever listener
 * was registered. The options menu can finish the activity, reload the fragment's data, or switch
 * the parent group to the mail list while resetting the outer tab activity's header.
 */
package jp.lanmezo.android.freeml;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import jp.lanmezo.android.freeml.fragment.ChatFragment;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.DebugLog;
import jp.lanmezo.android.freeml.util.SoftKeyboardVisibilityChangeListener;

public class ChatActivity extends FragmentActivity {
	/**
	 * Last known keyboard state, so the listener is called only when the state flips, not on every
	 * layout pass.
	 */
	private boolean isKeyBoardVisible = false;

	public FrameLayout parentLayout;
	SoftKeyboardVisibilityChangeListener softKeyboardVisibilityChangeListener;
	private Tracker tracker;

	private static final String SAVE_STATE_KEY_FOR_CHAT_FRAGMENT = "mChatFragment";

	/**
	 * Fragment
	 */
	private ChatFragment mChatFragment;

	private MLTabActivity mlTabActivity;

	/**
	 * Fragmentを状態復帰してプロセスをまたいでも状態を復帰できるように状態を保存
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores a reference to the fragment under the key that onCreate reads back.
		final FragmentManager fm = getSupportFragmentManager();
		
		if (fm != null && mChatFragment != null) {
			fm.putFragment(outState, SAVE_STATE_KEY_FOR_CHAT_FRAGMENT, mChatFragment);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGa();

		parentLayout = (FrameLayout) findViewById(android.R.id.content);
		checkKeyboardHeight(parentLayout);

		if (savedInstanceState != null) {
			// プロセスが死んでフラグメントを復元できる場合
			mChatFragment = (ChatFragment) getSupportFragmentManager().getFragment(savedInstanceState, SAVE_STATE_KEY_FOR_CHAT_FRAGMENT);
		}

		// Covers both a first launch and a bundle that held no fragment.
		if (mChatFragment == null) {
			mChatFragment = new ChatFragment();
			mChatFragment.isImahima = false;
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Uses replace rather than add, so a fragment restored by the system in the same container
		// is swapped out instead of stacked.
		transaction.replace(android.R.id.content, mChatFragment);
		transaction.commit();

		// Requires this activity to run inside a MailChatActivityGroup whose own parent is an
		// MLTabActivity; otherwise the cast throws.
		mlTabActivity = (MLTabActivity) ((MailChatActivityGroup) getParent()).getParent();

		DebugLog.e("onCreate ChatActivity");
	}

	public void setSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener softKeyboardVisibilityChangeListener) {
		this.softKeyboardVisibilityChangeListener = softKeyboardVisibilityChangeListener;

	}

	private void checkKeyboardHeight(final View parentLayout) {

		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				Rect r = new Rect();
				parentLayout.getWindowVisibleDisplayFrame(r);

				int screenHeight = parentLayout.getRootView().getHeight();
				// The height hidden below the visible frame; for example, a root height of 1920
				// with a visible bottom of 1100 gives 820, which counts as a shown keyboard and is
				// passed to the listener.
				int heightDifference = screenHeight - (r.bottom);

				// Gaps of 100 pixels or less are treated as no keyboard, for example a bar at the
				// bottom of the screen.
				if (heightDifference > 100) {
					if (!isKeyBoardVisible) {
						isKeyBoardVisible = true;
						if (softKeyboardVisibilityChangeListener != null)
							softKeyboardVisibilityChangeListener.onSoftKeyboardShow(heightDifference);
					}
				} else {
					if (isKeyBoardVisible) {
						if (softKeyboardVisibilityChangeListener != null)
							softKeyboardVisibilityChangeListener.onSoftKeyboardHide();
						isKeyBoardVisible = false;
					}
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		DebugLog.e("onCreateOptionsMenu(Menu menu)");
		super.onCreateOptionsMenu(menu);

		// リスト一覧に戻る
		menu.add(0, Menu.FIRST + 6, 1, R.string.menu_return_ml_list).setIcon(R.drawable.ic_menu_revert);

		menu.add(0, Menu.FIRST + 14, 2, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);

		// メール一覧に戻る
		menu.add(0, Menu.FIRST + 39, 4, R.string.menu_switch_to_maillist).setIcon(R.drawable.ic_menu_chat_dashboard);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// The result of super is ignored and every selection reports as handled.
		super.onMenuItemSelected(featureId, item);

		switch (item.getItemId()) {
			/**
			 * リスト一覧に戻る
			 */
			case Menu.FIRST + 6:

				AnalyticsUtil.setupEvent(tracker, "ChatView", "menu", "/return");

				finish();

				break;
			// メール一覧に戻る
			case Menu.FIRST + 39:
				((MailChatActivityGroup) getParent()).switchToMailList();
				// Resets the outer tab activity's chat flag and header buttons to match the mail
				// list view.
				mlTabActivity.setIsChatView(false);
				mlTabActivity.setHeaderButtonVisible(0);
				break;
			case Menu.FIRST + 14:

				AnalyticsUtil.setupEvent(tracker, "ChatView", "menu", "/refresh");

				if (mChatFragment != null) {
					// Reloads the chat data in the current fragment.
					mChatFragment.initData();
				}

				break;
		}

		return true;
	}

	public void goToStampDownload() {

	}

	/**
	 * Googleアナリティクス用
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Paired with reportActivityStop in onStop so the analytics session follows the visible
		// lifetime.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	/**
	 * Googleアナリティクス用
	 */
	@Override
	protected void onStop() {
		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	private void initGa() {
		// Get tracker.
		tracker = ((ApplicationUtil) getApplication()).getTracker(ApplicationUtil.TrackerName.APP_TRACKER);

		// Sends the screen name once per onCreate, including recreation after a restart.
		AnalyticsUtil.setupScreen(tracker, "/ChatView");
	}
}
