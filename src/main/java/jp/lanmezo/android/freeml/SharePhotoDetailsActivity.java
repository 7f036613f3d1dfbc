/*
 * Shows one shared photo with its name, sender, date, description and comment count, and lets the
 * user page to the previous or next photo, open its comments or save it. Each load runs the same
 * chain: photoID is set, a thread calls getOrders, which starts a GetSharePhotoDetailsRequest with
 * this activity as its callback, a successful result goes to handleResponse, whose background task
 * picks and decodes the image, and updateUI then fills the views. allList holds the loaded records
 * with the current photo at index 0. inLoading, the progress dialog and the orientation lock all
 * last from the start of a load until updateUI ends it. Taps, flings, double taps and long presses
 * reach the gesture methods through a GestureDetector fed from dispatchTouchEvent.
 */
package jp.lanmezo.android.freeml;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.android.freeml.adapter.SharePhotoDetailAdapter;
import jp.lanmezo.android.freeml.api.GetSharePhotoDetailsRequest;
import jp.lanmezo.android.freeml.api.GetSharePhotoDetailsRequest.GetSharePhotoDetailsRequestOnResult;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.ImageManager;
import jp.lanmezo.android.freeml.util.Logger;
import jp.lanmezo.android.freeml.util.MatrixImageView;
import jp.lanmezo.android.freeml.util.Utils;
import jp.lanmezo.android.freeml.vo.SharePhotoDetail;

/**
 * The activity is its own gesture listener, double-tap listener and result callback for the detail
 * request, so all input and network results land on the same fields.
 */
public class SharePhotoDetailsActivity extends BaseActivity implements
		OnGestureListener, OnDoubleTapListener,
		GetSharePhotoDetailsRequestOnResult {
	/**
	 * Shown at the start of every load and dismissed by updateUI, a failed result, onDestroy or
	 * onSaveInstanceState; goBack and goForward each replace it with a new dialog.
	 */
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Replaced with an empty list before a goBack or goForward load and filled by handleResponse;
	 * index 0 is the photo on screen, and goBack, goForward and the comment button read it there.
	 */
	private ArrayList<SharePhotoDetail> allList = null;
	private SharePhotoDetailAdapter adapter;
	/**
	 * Decoded image of the current photo; handleResponse recycles the old one before decoding the
	 * next, and onDestroy recycles whatever is left.
	 */
	Bitmap bmp;
	Bitmap bmpIcon;

	Dialog dialog;

	private static final int ACTIVITY_SAVE = 2;
	private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;
	private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

	/**
	 * True while the info bars (linearLayout2 and linearLayout3) are visible; flings only navigate
	 * in this mode, and double taps only reset the zoom outside it.
	 */
	private boolean mInfoMode = true;

	private GestureDetector gestureDetector;
	private LinearLayout linearLayout1 = null;
	private MatrixImageView imageView = null;
	private Button btn = null;
	private Button bkBtn = null, fwBtn = null;
	private TextView commentBadge = null;

	/**
	 * Menu.FIRST serves as group, item id and order of the single save item, and
	 * onOptionsItemSelected matches on it.
	 */
	private int group1Id = Menu.FIRST;

	private String photoID;
	String mlc_album_id;
	private String nick;
	String albumTitle;
	String imageURL;
	String imageTitle;
	String commentCount;
	TextView title;
	private Intent returnIntent;

	private int orientation;
	/**
	 * Set when a load starts and cleared by updateUI or a failed result; onFling ignores flings
	 * while it is true.
	 */
	private boolean inLoading = false;

	/**
	 * Path of the cache file the current image was decoded from; it stays null until the first
	 * handleResponse, and onLongPress does nothing while it is null.
	 */
	private String curSavedFileName = null;

	private final String TAG = "SharePhotoDetailsActivity";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved state takes priority over the intent extras, so a recreated activity reloads the
		// photo it last showed, not the one it was started with.
		super.onCreate(savedInstanceState);

		initGoogleAnalytics("/SharePhotoDetails");

		// HttpTest only shows a dialog when no network is connected; onCreate carries on
		// regardless, and the activity closes when the user taps OK.
		HttpTest(this);

		if (savedInstanceState != null) {
			photoID = savedInstanceState.getString("photoid");
			mlc_album_id = savedInstanceState.getString("mlc_album_id");
			nick = savedInstanceState.getString("nick");
			albumTitle = savedInstanceState.getString("albumTitle");
			commentCount = savedInstanceState.getString("commentCount");
		} else {
			Bundle bundle = getIntent().getExtras();
			photoID = bundle.getString("photoid");

			mlc_album_id = bundle.getString("mlc_album_id");
			nick = bundle.getString("nick");
			albumTitle = bundle.getString("albumTitle");
			commentCount = bundle.getString("commentCount");
		}

		// requestWindowFeature must run before setContentView, so it comes ahead of the layout
		// choice below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Portrait and square screens use photodetail and landscape uses photodetail_land; any
		// other value sets no layout.
		orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.photodetail);
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.photodetail_land);
		} else if (orientation == Configuration.ORIENTATION_SQUARE) {
			setContentView(R.layout.photodetail);
		}

		Utils.addLegacyOverflowButton(getWindow());

		onCreateAd(this);

		// The result starts as canceled, so leaving by back or finish reports RESULT_CANCELED
		// unless a later step sets RESULT_OK.
		returnIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, returnIntent);

		linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				FP, FP);

		// updateUI removes this view and adds a new MatrixImageView for each loaded photo, so this
		// one only covers the time before the first load completes.
		imageView = new MatrixImageView(this);
		imageView.setLayoutParams(lp1);
		imageView.setInfoMode(true);
		linearLayout1.addView(imageView);

		// The detector only sees events because dispatchTouchEvent passes each one to it.
		gestureDetector = new GestureDetector(this, this);

		btn = (Button) findViewById(R.id.comment_button);
		btn.setClickable(true);

		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AnalyticsUtil.setupEvent(tracker, "SharePhotoDetails", "button", "/comment");

				Intent intent = new Intent(SharePhotoDetailsActivity.this,
						SharePhotoDetailsCommentActivity.class);

				intent.putExtra("photoID", photoID);
				// The comment screen gets the name, sender, time, description and file name from
				// the record at index 0; request code 0 brings its comment count back to
				// onActivityResult.
				SharePhotoDetail current = allList.get(0);

				intent.putExtra("photoname", current.getMlc_photo_name());
				intent.putExtra("nickname", current.getNickname());
				intent.putExtra("inserttime", current.getInsert_time());
				intent.putExtra("description", current.getDescription());
				intent.putExtra("icon", current.getFile_name());

				startActivityForResult(intent, 0);

				overridePendingTransition(R.anim.push_up_in, R.anim.hold);
			}
		});

		commentBadge = (TextView) (findViewById(R.id.comment_badge));
		// The badge is shown only for a non-null, non-empty count other than "0": "3" shows 3,
		// while "0", "" or null hide it and clear its text. onActivityResult and updateUI repeat
		// the same test.
		if (commentCount != null && commentCount.length() > 0
				&& !commentCount.equals("0")) {
			commentBadge.setVisibility(View.VISIBLE);
			commentBadge.setText(commentCount);
		} else {
			commentBadge.setVisibility(View.INVISIBLE);
			commentBadge.setText("");
		}

		bkBtn = (Button) findViewById(R.id.bkBtn);

		bkBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AnalyticsUtil.setupEvent(tracker, "SharePhotoDetails", "button", "/back");
				goBack();
			}
		});

		fwBtn = (Button) findViewById(R.id.fwBtn);

		fwBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AnalyticsUtil.setupEvent(tracker, "SharePhotoDetails", "button", "/forward");
				goForward();
			}
		});

		// The adapter gets the same list object, so items that handleResponse adds appear in it
		// when onPostExecute calls notifyDataSetChanged.
		this.allList = new ArrayList<SharePhotoDetail>();

		this.adapter = new SharePhotoDetailAdapter(this,
				R.layout.photodetail, allList);

		// Setting inLoading before the thread starts makes onFling ignore flings from this point,
		// not only once getOrders has run.
		inLoading = true;
		// The request is started off the UI thread, and its result returns through
		// onGetSharePhotoDetailsRequestResult.
		final Thread T = new Thread(new Runnable() {
			public void run() {
				try {
					SharePhotoDetailsActivity.this.getOrders();
				} catch (Exception e) {
					System.out.println("XML Parsing Excpetion = " + e);
					Log.e(getClass().getName(), "onCreate", e);
				}
			}
		});
		T.start();

		m_ProgressDialog = ProgressDialog.show(SharePhotoDetailsActivity.this,
				getString(R.string.loading),
				getString(R.string.loading_wait_message), true);
	}

	/**
	 * An empty previous id means the current photo is the first, so only a toast appears.
	 * Otherwise photoID moves to that id, allList and adapter are replaced with empty ones, and
	 * the same load as in onCreate runs. A record must already be loaded at index 0.
	 */
	public void goBack() {

		SharePhotoDetail current = allList.get(0);

		if (current.getPrev_mlc_photo_id().equals("")) {
			Toast.makeText(SharePhotoDetailsActivity.this,
					getString(R.string.nophoto_error), Toast.LENGTH_LONG)
					.show();

		} else {
			photoID = current.getPrev_mlc_photo_id();

			this.allList = new ArrayList<SharePhotoDetail>();

			this.adapter = new SharePhotoDetailAdapter(
					SharePhotoDetailsActivity.this, R.layout.photodetail,
					allList);

			final Thread T = new Thread(new Runnable() {
				public void run() {
					try {
						SharePhotoDetailsActivity.this.getOrders();
					} catch (Exception e) {
						System.out.println("XML Pasing Excpetion = " + e);
						Log.e(getClass().getName(), "onCreate", e);
					}
				}
			});
			T.start();

			m_ProgressDialog = ProgressDialog.show(
					SharePhotoDetailsActivity.this,
					getString(R.string.loading),
					getString(R.string.loading_wait_message), true);

		}

	}

	/**
	 * Same steps as goBack, driven by the next-photo id; the forward button and a fling with
	 * velocityX above 150 call it.
	 */
	public void goForward() {
		Logger.d(TAG, "start");
		SharePhotoDetail current = allList.get(0);

		if (current.getNext_mlc_photo_id().equals("")) {
			Toast.makeText(SharePhotoDetailsActivity.this, getString(R.string.nophoto_error),
					Toast.LENGTH_LONG).show();

		} else {
			photoID =  current.getNext_mlc_photo_id();

			this.allList = new ArrayList<SharePhotoDetail>();

			this.adapter = new SharePhotoDetailAdapter(
					SharePhotoDetailsActivity.this, R.layout.photodetail,
					allList);
			final Thread T = new Thread(new Runnable() {
				public void run() {
					try {
						SharePhotoDetailsActivity.this.getOrders();
					} catch (Exception e) {
						System.out.println("XML Pasing Excpetion = " + e);
						Log.e(getClass().getName(), "onCreate", e);
					}
				}
			});
			T.start();

			m_ProgressDialog = ProgressDialog.show(
					SharePhotoDetailsActivity.this, getString(R.string.loading),
					getString(R.string.loading_wait_message), true);
		}

	}

	/**
	 * Checks connectivity with isNetworkAvailable. When nothing is connected, it shows a dialog
	 * titled with the network error text, and its OK button finishes the given activity. The
	 * dialog does not block, so the caller continues.
	 */
	public static void HttpTest(final Activity mActivity) {

		Log.v("freeml", " -------------------------");

		if (!isNetworkAvailable(mActivity)) {

			Log.d("HttpTest", " network is not aviavalable");

			final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(mActivity.getResources().getString(R.string.network_connection_error)
			);

			LayoutInflater.from(mActivity);
			builder.setPositiveButton(mActivity.getResources().getString(R.string.ok),
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							mActivity.finish();
						}
					});
			builder.show();
		} else {
			Log.v("freeml",
					" --------The network is available-----------------");

		}

	}

	/**
	 * Returns whether any network is connected.
	 * 
	 * @param context
	 * 
	 * @return true if a connected network exists
	 */
	public static boolean isNetworkAvailable(Activity context) {

		// Gets ConnectivityManager through the application context; a null manager and a null
		// network list both count as no network.
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null) {
			Log.v("freeml", " connectivity is null");
			return false;
		} else {
			Log.v("freeml", " connectivity is not null");
			NetworkInfo[] info = cm.getAllNetworkInfo();

			if (info != null) {
				Log.v("freeml", " info is not null");
				// Returns true at the first network in state CONNECTED; an empty array falls
				// through to false.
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
		}

		return false;

	}

	/**
	 * Runs on the thread started by onCreate, goBack or goForward. The orientation is pinned first
	 * so the screen does not rotate while the load runs, and updateUI releases the lock with
	 * lockOrientation(false).
	 */
	private void getOrders() {

		inLoading = true;

		lockOrientation(true);

		Log.d("freeml", "totalSize, freeSize = "
				+ (Runtime.getRuntime().totalMemory() / 1024) + ","
				+ (Runtime.getRuntime().freeMemory() / 1024));

		// The request takes only photoID, so photoID must be set before this call; the result
		// comes back to this activity.
		GetSharePhotoDetailsRequest request = new GetSharePhotoDetailsRequest(
				photoID);
		request.setGetSharePhotoDetailsRequestOnResult(this);
		request.execute();

	}

	/**
	 * With true, pins the requested orientation to the current portrait or landscape one and
	 * leaves it unchanged for any other value. With false, it sets the request back to unspecified
	 * so the system chooses again.
	 */
	public void lockOrientation(boolean flag) {

		Configuration cfg = getResources().getConfiguration();

		if (flag) {
			cfg.orientation = getResources().getConfiguration().orientation;
			if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Adds one save item whose group, id and order are all group1Id.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create and add new menu items.
		menu
				.add(group1Id, group1Id, group1Id,
						getString(R.string.menu_photo_save))
				.setIcon(R.drawable.ic_menu_archive);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// The save item opens SavePhotoActivity with the image URL and title set by updateUI;
		// unlike onLongPress, it passes no cache file name. The method returns false whatever item
		// was chosen.
		if (item.getItemId() == group1Id) {
			AnalyticsUtil.setupEvent(tracker, "SharePhotoDetails",
					"menu", "/save_photo");

			Intent intent = new Intent(getApplicationContext(),
					SavePhotoActivity.class);
			intent.putExtra("link", imageURL);
			intent.putExtra("photo_title", imageTitle);
			startActivityForResult(intent, ACTIVITY_SAVE);
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any returning activity first restores the info bars and info mode, whatever its request
		// code or result.
		LinearLayout layout1 = (LinearLayout) findViewById(R.id.linearLayout2);
		LinearLayout layout2 = (LinearLayout) findViewById(R.id.linearLayout3);
		layout1.setVisibility(View.VISIBLE);
		layout2.setVisibility(View.VISIBLE);

		mInfoMode = true;
		imageView.setInfoMode(true);

		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {

				// The count arrives as an int that defaults to 0 and is turned into a string, so
				// the badge test below hides it at 0; for example, 5 becomes "5" and is shown.
				commentCount = "" + data.getIntExtra("comment_count", 0);

				commentBadge = (TextView) (findViewById(R.id.comment_badge));
				if (commentCount != null && commentCount.length() > 0
						&& !commentCount.equals("0")) {
					commentBadge.setVisibility(View.VISIBLE);
					commentBadge.setText(commentCount);
				} else {
					commentBadge.setVisibility(View.INVISIBLE);
					commentBadge.setText("");
				}

			}
		} else if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {

				returnIntent = new Intent();
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		} else if (requestCode == ACTIVITY_SAVE) {
			// A save result of RESULT_OK shows the success toast and RESULT_CANCELED shows the
			// failure toast; any other code shows nothing.
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(SharePhotoDetailsActivity.this,
						"SD\u30ab\u30fc\u30c9\u306efreeml\u30d5\u30a9\u30eb\u30c0\u306b\u5199\u771f\u3092\u4fdd\u5b58\u3057\u307e\u3057\u305f",
						Toast.LENGTH_LONG).show();
			} else {
				if (resultCode == Activity.RESULT_CANCELED) {
					Toast.makeText(SharePhotoDetailsActivity.this,
							"\u5199\u771f\u306e\u4fdd\u5b58\u306b\u5931\u6557\u3057\u307e\u3057\u305f",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();

		// Recycles the decoded photo when the activity ends and clears the field so nothing reuses
		// the recycled bitmap.
		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}

		m_ProgressDialog.dismiss();
	}

	protected void onStart() {

		super.onStart();

		// Reports activity start and stop to Google Analytics so each visible period is counted.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	protected void onStop() {

		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// These five keys must match the ones read back in onCreate and onRestoreInstanceState.
		outState.putString("photoid", photoID);
		outState.putString("mlc_album_id", mlc_album_id);
		outState.putString("nick", nick);
		outState.putString("albumTitle", albumTitle);
		outState.putString("commentCount", commentCount);

		m_ProgressDialog.dismiss();
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		photoID = savedInstanceState.getString("photoid");
		mlc_album_id = savedInstanceState.getString("mlc_album_id");
		nick = savedInstanceState.getString("nick");
		albumTitle = savedInstanceState.getString("albumTitle");
		commentCount = savedInstanceState.getString("commentCount");
	}

	public void finish() {

		super.finish();
		Log.d("freeml", "SharePhotoDetailActivity finish()");
	}

	public boolean onTouchEvent(MotionEvent event) {
		Logger.d(TAG, "onTouchEvent");
		return super.onTouchEvent(event);
	}

	/**
	 * Lets the view tree handle the event first, then feeds every event to gestureDetector, and
	 * returns onTouchEvent's result in place of the one from super.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		Logger.d(TAG, "dispatchTouchEvent");
		super.dispatchTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return this.onTouchEvent(event);
	}

	/**
	 * Resets the image's zoom and position only when the info bars are hidden; with them shown, a
	 * double tap does nothing.
	 */
	public boolean onDoubleTap(MotionEvent event) {

		if (mInfoMode) {
			return false;
		}
		imageView.reset();
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent event) {

		return false;
	}

	public boolean onDown(MotionEvent event) {

		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	/**
	 * A confirmed single tap switches between info mode, with both bars visible, and full-image
	 * mode, with both invisible. The visibility of linearLayout2 decides the direction, and
	 * mInfoMode and the image view's info mode follow it.
	 */
	public boolean onSingleTapConfirmed(MotionEvent event) {

	    Logger.d(TAG,"onSingleTapConfirmed");

		LinearLayout layout1 = (LinearLayout) findViewById(R.id.linearLayout2);
		LinearLayout layout2 = (LinearLayout) findViewById(R.id.linearLayout3);

		if (layout1.getVisibility() == View.VISIBLE) {
			mInfoMode = false;
			imageView.setInfoMode(false);
			layout1.setVisibility(View.INVISIBLE);
			layout2.setVisibility(View.INVISIBLE);

		} else {
			mInfoMode = true;
			imageView.setInfoMode(true);
			layout1.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.VISIBLE);
		}

		return false;
	}

	/**
	 * Opens SavePhotoActivity with the URL, the title and the cache file the current image came
	 * from, reporting back under ACTIVITY_SAVE; before the first image loads, curSavedFileName is
	 * null and the press is ignored.
	 */
	public void onLongPress(MotionEvent event) {

		// save image

		if (curSavedFileName == null) {
			return;
		}

		Intent intent = new Intent(getApplicationContext(),
				SavePhotoActivity.class);
		intent.putExtra("link", imageURL);
		Logger.d(TAG, "imageURL:" + imageURL);
		intent.putExtra("photo_title", imageTitle);
		Logger.d(TAG, "saved_cache_filename:" + curSavedFileName);
		intent.putExtra("saved_cache_filename", curSavedFileName);
		startActivityForResult(intent, ACTIVITY_SAVE);
	}

	/**
	 * Flings navigate only in info mode with no load running. A horizontal speed below -150 pixels
	 * per second goes back and one above 150 goes forward; for example, -400 calls goBack, while
	 * 90 does nothing but is still consumed because true is returned.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		if (mInfoMode == false) {
			return false;
		}

		if (inLoading == true) {
			return false;
		}

		if (velocityX < -150.0f) {
			AnalyticsUtil.setupEvent(tracker, "SharePhotoDetails",
					"flick", "/back");
			goBack();
		} else if (velocityX > 150.0f) {
			AnalyticsUtil.setupEvent(tracker, "SharePhotoDetails",
					"flick", "/forward");
			goForward();
		}

		return true;
	}

	public void onShowPress(MotionEvent event) {

	}

	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	/**
	 * On success with a list, work continues in handleResponse; otherwise loading ends, the dialog
	 * closes and the activity finishes, so a failed load leaves the screen.
	 */
	@Override
	public void onGetSharePhotoDetailsRequestResult(boolean success,
			ArrayList<SharePhotoDetail> list) {
		if (success && list != null) {
			handleResponse(list);
		} else {
			inLoading = false;
			m_ProgressDialog.dismiss();
			finish();
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute. With a record at index 0, it refreshes the badge,
	 * sets the photo_foot_nav_none background on a nav button whose neighbour id is null or empty,
	 * rebuilds the image view and fills the texts. Whatever the list holds, it then ends the load,
	 * releases the orientation and returns to info mode.
	 */
	private void updateUI() {
		Log.d("freeml","callBack");

		if (allList != null && allList.size() > 0) {
			Log.d("freeml","callBack1");
			SharePhotoDetail current = allList.get(0);

			String comment_count = current.getComment_count();
			commentBadge = (TextView) (findViewById(R.id.comment_badge));
			if (comment_count != null && comment_count.length() > 0
					&& !comment_count.equals("0")) {
				commentBadge.setVisibility(View.VISIBLE);
				commentBadge.setText(comment_count);
			} else {
				commentBadge.setVisibility(View.INVISIBLE);
				commentBadge.setText("");
			}

			String next_mlc_photo_id = current.getNext_mlc_photo_id();
			if (next_mlc_photo_id == null
					|| (next_mlc_photo_id != null && next_mlc_photo_id
							.length() == 0)) {
				fwBtn.setBackgroundResource(R.drawable.photo_foot_nav_none);
			} else {
				fwBtn.setBackgroundResource(R.drawable.selector_button_photo_back);
			}

			String prev_mlc_photo_id = current.getPrev_mlc_photo_id();
			if (prev_mlc_photo_id == null
					|| (prev_mlc_photo_id != null && prev_mlc_photo_id
							.length() == 0)) {
				bkBtn.setBackgroundResource(R.drawable.photo_foot_nav_none);
			} else {
				bkBtn.setBackgroundResource(R.drawable.selector_button_photo_forward);
			}

			// A new MatrixImageView replaces the old one each time, so zoom and other view state
			// from the previous photo do not carry over.
			if (imageView != null) {
				linearLayout1.removeView(imageView);
			}

			linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
					FP, FP);

			imageView = new MatrixImageView(this);
			imageView.setLayoutParams(lp1);
			linearLayout1.addView(imageView);

			// bmp is passed even when null, which leaves the new view empty.
			imageView.setImageBitmap(bmp);

			// bmp is null when the picture could not be fetched or decoded: the texts still show.
			if (bmp != null) {
				// resizeScale is only logged; for example, a 1080-pixel-wide display and a
				// 540-pixel-wide bitmap give 2.0. The view gets the display and bitmap sizes
				// through setViewSize.
				final float scale = getResources().getDisplayMetrics().density;
				float w = getResources().getDisplayMetrics().widthPixels;
				float h = getResources().getDisplayMetrics().heightPixels;
				float resizeScale = w / bmp.getWidth();
				Log.d("freeml",
						"MatrixImageView setImageBitmap width, height, bmp.getWidth(), bmp.getHeight(), resizeScale "
								+ w + "," + h + "," + bmp.getWidth() + ","
								+ bmp.getHeight() + "," + resizeScale);

				imageView
						.setViewSize((int) w, (int) h, bmp.getWidth(), bmp.getHeight());
				imageView.reset();
			}

			TextView photoName = (TextView) findViewById(R.id.photoName);
			photoName.setText(current.getMlc_photo_name());

			TextView userName = (TextView) findViewById(R.id.userName);

			// The sender line is set only for a non-empty nickname; otherwise the text view keeps
			// what it had.
			if (!"".equals(current.getNickname())) {

				userName.setText(String.format(
						getApplicationContext().getString(R.string.photo_sender),
						current.getNickname()));

			}

			TextView date = (TextView) findViewById(R.id.date);
			// Each hyphen in the insert time becomes a slash before the time is appended to the
			// date label.
			String insert_date = current.getInsert_time().replace("-", "/");
			date.setText(getApplicationContext()
					.getString(R.string.photo_send_date)
					+ insert_date);

			EditText desc = (EditText) findViewById(R.id.desc);
			desc.setText(current.getDescription());

			// String concatenation turns a null file name or photo name into "null"; these values
			// feed the save menu item and the long press.
			imageURL = "" + current.getFile_name();
			imageTitle = "" + current.getMlc_photo_name();

		}

		inLoading = false;

		m_ProgressDialog.dismiss();

		lockOrientation(false);

		LinearLayout layout1 = (LinearLayout) findViewById(R.id.linearLayout2);
		LinearLayout layout2 = (LinearLayout) findViewById(R.id.linearLayout3);
		layout1.setVisibility(View.VISIBLE);
		layout2.setVisibility(View.VISIBLE);

		mInfoMode = true;
		// When a record was loaded, imageView is the view just added above; info mode is set on it
		// so the view and onDoubleTap agree.
		imageView.setInfoMode(true);
	}

	private void handleResponse(List<SharePhotoDetail> list) {
		// The background step fills allList, chooses and decodes the image and fetches the user
		// icon; onPostExecute then refreshes the adapter and calls updateUI on the UI thread.
		new AsyncTask<List<SharePhotoDetail>,Void,Void>(){
			@Override
			protected Void doInBackground(List<SharePhotoDetail>... params) {
				try {
					allList.addAll(params[0]);

					SharePhotoDetail current = allList.get(0);
					int l_height = Integer.parseInt(current.getHeight());
					int l_width = Integer.parseInt(current.getWidth());
					Log.d("freeml", "L-image height,width,size = "
							+ current.getHeight() + ","
							+ current.getWidth() + ","
							+ current.getSize());

					// Both sizes are height times width times two; for example, an L image of 1024
					// by 768 gives a limit of 1,572,864.
					long limit_size = l_height * l_width * 2;

					int o_height = Integer.parseInt(current
							.getOriginal_image_height());
					int o_width = Integer.parseInt(current
							.getOriginal_image_width());
					Log.d("freeml", "original image height,width,size = "
							+ current.getOriginal_image_height()
							+ ","
							+ current.getOriginal_image_width()
							+ ","
							+ current.getOriginal_image_size());
					String original_imgURL = current
							.getOriginal_image();

					String imageUrl = "";
					final int min_size = 4194304;
					long new_size = o_height * o_width * 2;
					Logger.d(TAG, "imageUrl:" + original_imgURL);

					// Use the L-size image unless the original, reduced below the limit, is larger
					if (new_size <= limit_size) {
						imageUrl = current.getFile_name();
					} else {
						// An original above 4194304 is divided by 4 until it drops below that
						// value, at most ten times. With the limit above, a 4000 by 3000 original
						// gives 24,000,000, then 6,000,000, then 1,500,000, which ends the loop
						// and is within the limit, so the L image is used. A 1200 by 900 original
						// gives 2,160,000, is not divided, exceeds the limit and selects the
						// original image.
						if (new_size > min_size) {
							for (int i = 0; i < 10; i++) {
								new_size /= 4;
								if (new_size < min_size) {
									break;
								}
							}
						}

						if (new_size <= limit_size) {
							imageUrl = current.getFile_name();
						} else {
							imageUrl = current.getOriginal_image();
						}
					}

					DisplayMetrics metrics = getResources().getDisplayMetrics();
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// inSampleSize 2 decodes at half width and half height, a quarter of the
					// pixels, and RGB_565 stores two bytes per pixel.
					opts.inSampleSize = 2;
					opts.inDensity = metrics.densityDpi;
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
					opts.inPurgeable = true;

					// The previous photo's bitmap is recycled before the new one is decoded, so
					// the two are never held together. It is still shown, so the view lets go of
					// it first, on the UI thread that draws it.
					if (bmp != null && !bmp.isRecycled()) {
						System.gc();
						final Bitmap shown = bmp;
						runOnUiThread(new Runnable() {
							public void run() {
								imageView.setImageBitmap(null);
								shown.recycle();
							}
						});
						bmp = null;
					}

					// The cache path is derived from the chosen URL, so a photo seen before is
					// decoded from disk; the file is only written when missing.
					String cacheDir = getCacheDir().getPath();
					String filePath = ImageManager
							.getSaveCacheFilePathPhotoDetail(imageUrl, cacheDir);
					curSavedFileName = filePath;
					File file = new File(filePath);
					if (!file.exists()) {
						ImageManager.saveCacheFilePhotoDetail(imageUrl, cacheDir);
					}
					try {
						// A missing file is logged and leaves bmp null; other read errors go to
						// the outer catch.
						FileInputStream in = new FileInputStream(filePath);
						bmp = BitmapFactory.decodeStream(in, null, opts);
						in.close();
					} catch (FileNotFoundException e) {
						Logger.d(TAG, e.getMessage());
						Logger.d(TAG, "FileNotFoundException BitmapFactory");
					}
					Logger.d(TAG, "bmp" + bmp);

					// The icon is fetched after the photo is decoded, so a failure here still
					// leaves bmp set.
					URL bmpURL = new URL(current.getUsericon());
					bmpIcon = BitmapFactory.decodeStream(
							(InputStream) bmpURL.getContent());

					Logger.d(TAG, "kokokokokokoko");

				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				adapter.notifyDataSetChanged();
				updateUI();
			}
		}.execute(list);

	}
}
