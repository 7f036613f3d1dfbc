/*
 * Screen that previews a cached photo and saves the original from the network. onCreate reads
 * link, photo_title and saved_cache_filename from the intent extras and decodes the cached file at
 * reduced size into save_image. It then starts a worker thread that runs save, which downloads the
 * image at link and stores it under photo_title. The outcome is posted to handler, where callback
 * or callback_failed closes the spinner, sets RESULT_OK or RESULT_CANCELED and finishes.
 */
package jp.lanmezo.android.freeml;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.FileInputStream;
import java.io.IOException;

import jp.lanmezo.android.freeml.util.HttpClient;
import jp.lanmezo.android.freeml.util.ImageManager;
import jp.lanmezo.android.freeml.util.Logger;

/**
 * 写真保存Activityクラス
 */
public class SavePhotoActivity extends BaseActivity {
	private static final String TAG = "SavePhotoActivity";

	private String link;
	private String photo_title;
	private ProgressDialog mDialog;
	private Handler handler = new Handler();
	private String savedCacheFileName;

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

		initGoogleAnalytics("/SavePhoto");
		setContentView(R.layout.save_photo);

		Bundle extras = getIntent().getExtras();
		link = extras.getString("link");
		photo_title = extras.getString("photo_title");
		savedCacheFileName = extras.getString("saved_cache_filename");
		Logger.d(TAG,"savedCacheFileNameAAA:"+ savedCacheFileName);

		Bitmap bitmap = null;
		try {
			DisplayMetrics dispMet = getResources().getDisplayMetrics();

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at half width and height with 2 bytes per pixel: a 2000x1500 file becomes
			// 1000x750, about 1.5 MB.
			options.inSampleSize = 2;
			options.inDensity = dispMet.densityDpi;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;

			FileInputStream fis = new FileInputStream(savedCacheFileName);

			bitmap = BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			ImageView imageView = (ImageView) findViewById(R.id.save_image);
			imageView.setImageBitmap(bitmap);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		mDialog = new ProgressDialog(SavePhotoActivity.this);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setMessage(getResources().getString(R.string.save_dialog_msg));
		// Cancelable, but cancelling only closes the spinner; the save thread keeps running and
		// still finishes the activity.
		mDialog.setCancelable(true);
		mDialog.show();

		Thread t = new Thread()
		{
			public void run(){
				try{
					save(photo_title);
					handler.post(callback);
				} catch (OutOfMemoryError e) {
					Log.v("freeml", "Out of memory error");
					handler.post(callback_failed);

				} catch (Exception e) {
					Log.v("freeml", "" + e.getMessage());
					handler.post(callback_failed);

				}
			}
		};
		t.start();

	}

	/**
	 * Any failure in download or storage is logged and rethrown as a plain Exception, which run
	 * turns into callback_failed.
	 */
	public void save(String fileName) throws Exception {
		String imagePathUrl = link;
		Log.v("freeml","save Photo-"+imagePathUrl);
		try{
            Bitmap data = HttpClient.getImage(imagePathUrl);
            
            ImageManager.saveTheImage(fileName, data, getApplicationContext());
			
       } catch (Exception e) {
             Log.v("freeml","Exception -"+e.getMessage());             
             throw new Exception("can't save.");
       }
	}

	private final Runnable callback = new Runnable() {
		@Override
		public void run() {
			mDialog.dismiss();
			SavePhotoActivity.this.setResult(RESULT_OK);
			SavePhotoActivity.this.finish();
		}
	};

	private final Runnable callback_failed = new Runnable() {
		@Override
		public void run() {
			mDialog.dismiss();
			SavePhotoActivity.this.setResult(RESULT_CANCELED);
			SavePhotoActivity.this.finish();
		}
	};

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

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
