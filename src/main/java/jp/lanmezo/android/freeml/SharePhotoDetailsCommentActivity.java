/*
 * Lets the user read and post comments on one shared photo. onCreate reads the photo's extras,
 * fills the header, shows a loading dialog and calls getOrders. The list result lands in
 * onGetSharePhotoCommentListResult and, on success, in callBack, which dismisses the dialog and
 * sets RESULT_OK with the adapter's comment count. Sending goes through postComment, which shows
 * its own dialog and, after a successful post, refreshes the adapter and calls getOrders again, so
 * the same result path reloads the list. The edit field's focus listener shows the send and cancel
 * buttons; cancel, the back key and a successful post hide them again.
 */
package jp.lanmezo.android.freeml;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import jp.lanmezo.android.freeml.adapter.SharePhotoDetailsCommentAdapter;
import jp.lanmezo.android.freeml.api.GetSharePhotoCommentListRequest;
import jp.lanmezo.android.freeml.api.PostPhotoCommentRequest;
import jp.lanmezo.android.freeml.common.imageloader.ImageLoader;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.vo.SharePhotoDetailsComment;

public class SharePhotoDetailsCommentActivity extends BaseActivity implements
		GetSharePhotoCommentListRequest.GetSharePhotoCommentListOnResult {

	/**
	 * Read from the "photoID" extra in onCreate and used by both the comment-list request and
	 * postComment.
	 */
	private String photoID;
	private String iconUrl;
	private RecyclerView recyclerView;
	private SharePhotoDetailsCommentAdapter adapter;
	private Intent returnIntent;
	private ProgressDialog m_ProgressDialog;
	TextView commentTitle;
	EditText editText;
	LinearLayout btnLinearLayout;
	Button sendBtn;
	Button cancelBtn;
	LinearLayout headerView;
	Tracker tracker;
	/**
	 * Y of the last ACTION_DOWN on the header; the header listener compares it with currentY on
	 * release to detect a downward swipe.
	 */
	private float lastTouchY;
	private float currentY;

	/**
	 * Each successful list load replaces the activity result with RESULT_OK and a "comment_count"
	 * extra holding the adapter's actual item count after that load, so the caller sees the latest
	 * count. It dismisses whichever dialog m_ProgressDialog refers to at that moment.
	 */
	private Runnable callBack = new Runnable() {
		@Override
		public void run() {
			int items = adapter.getActualItemCount();

			returnIntent = new Intent();
			returnIntent.putExtra("comment_count", items);
			setResult(RESULT_OK, returnIntent);

			m_ProgressDialog.dismiss();
		}
	};

	Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = ((ApplicationUtil) this.getApplication()).getTracker(ApplicationUtil.TrackerName.APP_TRACKER);
		AnalyticsUtil.setupScreen(tracker, "/SharePhotoDetailsComment");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.sharecomment);

		// Starts as RESULT_CANCELED so that leaving before any successful load reports no count;
		// callBack overwrites it.
		returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);

		// UI
		editText = (EditText) findViewById(R.id.editText1);
		this.btnLinearLayout = (LinearLayout) findViewById(R.id.linearLayout3);
		this.cancelBtn = (Button) findViewById(R.id.button1);
		this.sendBtn = (Button) findViewById(R.id.button2);
		headerView=(LinearLayout)findViewById(R.id.header_layout);
		// swiping down on the header closes the screen
		headerView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:{
					lastTouchY=event.getY();
					break;
				}
				case MotionEvent.ACTION_UP:{
					currentY=event.getY();
					// Y grows downward, so a release below the press point (down at 100, up at
					// 140) finishes the screen; any positive difference is enough, however small.
					if(lastTouchY<currentY)
						finish();
					break;
				}
				// A cancelled gesture is judged the same way as a release.
				case MotionEvent.ACTION_CANCEL:{
					currentY=event.getY();
					if(lastTouchY<currentY)
						finish();
					break;
				}
				default:
					break;
				}

				// Returning true consumes ACTION_DOWN, which the header needs in order to receive
				// the later ACTION_UP or ACTION_CANCEL.
				return true;
			}

		});
		// hasFocus is ignored, so the buttons are also shown when focus is lost; cancel, back and
		// post success call clearFocus first and only then hide the buttons, so they end up
		// hidden.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				btnLinearLayout.setVisibility(View.VISIBLE);
				cancelBtn.setVisibility(View.VISIBLE);
				sendBtn.setVisibility(View.VISIBLE);
			}
		});

		this.cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtil.setupEvent(tracker, "SharePhotoDetailsComment","button", "/cancel");
				editText.clearFocus();
				editText.setText("");

				// Closes the soft keyboard together with clearing the text.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

				btnLinearLayout.setVisibility(View.GONE);
				cancelBtn.setVisibility(View.GONE);
				sendBtn.setVisibility(View.GONE);
			}
		});
		this.sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String comment = editText.getText().toString();

				// Only a comment of length at least one is posted; an empty field shows the
				// comment_error toast. A comment of only spaces, such as " ", has length 1 and is
				// posted.
				if (comment != null && (comment == null || comment.length() != 0)) {
					AnalyticsUtil.setupEvent(tracker, "SharePhotoDetailsComment","button", "/send_comment");
					postComment(photoID, comment);
				} else {
					Toast.makeText(SharePhotoDetailsCommentActivity.this,getString(R.string.comment_error),Toast.LENGTH_LONG).show();
				}
			}
		});

		// Expects the extras photoID, photoname, nickname, inserttime and icon in the starting
		// intent.
		Bundle bundle = getIntent().getExtras();
		photoID = bundle.getString("photoID");

		String photoName = bundle.getString("photoname");
		((TextView) findViewById(R.id.photo_name)).setText(photoName);

		String nickname = bundle.getString("nickname");
		// Every '-' in inserttime becomes '/' before the time is joined to the formatted nickname
		// with a full-width space.
		String time = bundle.getString("inserttime");
		((TextView) findViewById(R.id.nick_and_date)).setText(String.format(this.getApplicationContext().getString(R.string.nickname), nickname) + "　" + time.replace("-", "/"));

		ImageView thumbnailImageView = (ImageView) findViewById(R.id.photo_icon);

		iconUrl = bundle.getString("icon");

		this.recyclerView = (RecyclerView) findViewById(R.id.list);
		// The adapter starts empty and is filled only by the list result.
		adapter = new SharePhotoDetailsCommentAdapter(SharePhotoDetailsCommentActivity.this);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(SharePhotoDetailsCommentActivity.this));
		this.recyclerView.setAdapter(adapter);

		ImageLoader.with(this).load(iconUrl).into(thumbnailImageView);

		// This dialog is closed by callBack when the list load succeeds with a non-null list, and
		// by onGetSharePhotoCommentListResult when it fails.
		m_ProgressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.loading_wait_message), true);
		getOrders();
	}

	/**
	 * Starts one comment-list request for photoID with this activity as its listener; used both
	 * for the first load and for the reload after a post.
	 */
	private void getOrders() {
		GetSharePhotoCommentListRequest request = new GetSharePhotoCommentListRequest(photoID);
		request.setGetSharePhotoCommentListOnResult(this);
		request.execute();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Hides the editing buttons on release of back, then lets the superclass handle the key as
		// usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			editText.clearFocus();
			btnLinearLayout.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.GONE);
			sendBtn.setVisibility(View.GONE);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish(){
		super.finish();
		// Applied right after finish, so a close through this method leaves with the push-down
		// animation, matching the swipe-down gesture.
		overridePendingTransition(R.anim.hold, R.anim.push_down_out);

	}
	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with reportActivityStop in onStop for Google Analytics activity tracking.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onGetSharePhotoCommentListResult(boolean result, ArrayList<SharePhotoDetailsComment> comments) {
		// Success needs both a true result and a non-null list; the list replaces the adapter's
		// rows rather than being appended.
		if (result == true && comments != null) {
			adapter.loadInitialDataSet(comments);
			// runOnUiThread runs callBack at once when already on the UI thread and otherwise
			// posts it there.
			runOnUiThread(callBack);
		} else {
			// On failure only the dialog is closed; the activity result stays as last set.
			m_ProgressDialog.dismiss();
		}
	}

	private void postComment(final String photoID, final String comment) {
		// Replaces the loading dialog reference. On success it is closed after the reload; on
		// failure it is closed in the else branch.
		m_ProgressDialog = ProgressDialog.show(this, getString(R.string.sending), getString(R.string.loading_wait_message), true);

		PostPhotoCommentRequest request = new PostPhotoCommentRequest(photoID, comment);
		request.setPostPhotoCommentRequestOnResult(new PostPhotoCommentRequest.PostPhotoCommentRequestOnResult() {

			@Override
			public void onPostPhotoCommentRequestResult(boolean result, String message) {

				// A post counts as successful only with a true result and a non-null message. The
				// sending dialog is not closed here: callBack closes it when the reload started
				// below succeeds, or the list result's else branch closes it if the reload fails.
				if (result == true && message != null) {
					Toast.makeText(SharePhotoDetailsCommentActivity.this, "送信しました", Toast.LENGTH_LONG).show();

					editText.clearFocus();
					editText.setText("");

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

					btnLinearLayout.setVisibility(View.GONE);
					cancelBtn.setVisibility(View.GONE);
					sendBtn.setVisibility(View.GONE);
					if (adapter != null) {
						// Called before getOrders, whose result then loads the full list back into
						// the adapter.
						adapter.refreshData();
					}
					getOrders();

				} else {
					m_ProgressDialog.dismiss();
				}

			}

		}

		);

		request.execute();

	}

}
