/*
 * Lets the user pick a gallery image or take a camera photo, give it a title and description,
 * choose an existing or new album, and post it as a multipart request on a worker thread. onCreate
 * restores album and credential state and opens a take/choose/cancel menu; permission results and
 * onActivityResult route into the gallery or camera flows. A chosen image sets PostImagePath and
 * makes the upload button clickable. The upload listener checks the input and hands off to
 * getOrders, which reads PostImagePath, createNewAlbum and the album ID. On success it opens
 * MLTabActivity and finishes.
 */
package jp.lanmezo.android.freeml;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.nio.charset.Charset;

import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.BitmapResizeManager;
import jp.lanmezo.android.freeml.util.DebugLog;
import jp.lanmezo.android.freeml.util.FileManager;
import jp.lanmezo.android.freeml.util.ImageManager;
import jp.lanmezo.android.freeml.util.KeyboardUtil;
import jp.lanmezo.android.freeml.util.MimeTypeUtil;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.PermissionUtils;
import jp.lanmezo.android.freeml.util.UrlUtil;
import jp.lanmezo.android.freeml.util.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageUploadActivity extends BaseActivity {
	private EditText titleEdit;
	private EditText titleEditForAlbum;
	private EditText descEdit;

	private ImageView imageView;
	/**
	 * Local file path of the image to upload. It is null until onActivityResult resolves one from
	 * the gallery or camera, and getOrders replaces it with a converted copy's path when the file
	 * is a png.
	 */
	String PostImagePath = null;

	private Button selectAlbumBtn;
	private Button uploadBtn;
	private Button cancelBtn;
	private Button changeBtn;
	private Button cameraBtn;

	private ImageView newAlbumDivider;
    private LinearLayout newAlbumTitleLayout;

    private boolean isMLAdmin;
    /**
     * Album name and ID come from the intent or ParamUtil and are replaced by the album picker
     * result. The ID is sent as album_select_id only when no new album is being created.
     */
    String selectAlbum;
    String selectAlbumID;
	/**
	 * Request code 0 for the album picker. onActivityResult tests it first, so that branch runs
	 * for any result code.
	 */
	int DialogListForSelectAlbumActivityReqNo=0;

	/**
	 * Request codes that let onActivityResult tell a gallery pick from a camera capture.
	 */
	int SELECT_IMAGE = 1;
	int TAKE_PICTURE = 2;

	/**
	 * MediaStore row that the camera app writes into. It is saved in onSaveInstanceState and
	 * restored in onCreate.
	 */
	private Uri mImageUri;
	private Intent pickerIntent;

	private Intent returnIntent;

    private ProgressDialog m_ProgressDialog = null;

    /**
     * Set only from the album picker result. When true, the upload sends album_type 2 with a new
     * album title instead of an existing album ID.
     */
    Boolean createNewAlbum=false;

    /**
     * Computed once when the class loads. Converted jpg copies of png images are written here.
     */
    private static final String TEMP_DIR = Environment.getExternalStorageDirectory().getPath() + "/.freeml_tmp";

    /**
     * Activity handed to PermissionUtils. It is set in onCreate and again in
     * onRequestPermissionsResult.
     */
    private ImageUploadActivity activity = null;


	/**
	 * Reports RESULT_CANCELED with returnIntent to the caller before closing.
	 */
	private View.OnClickListener mCancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			AnalyticsUtil.setupEvent(tracker, "ImageUpload","button", "/upload_cancel");

			setResult(RESULT_CANCELED, returnIntent);
    		finish();
		}
    };

	/**
	 * The checks run in order: title, new album title, file size, connectivity. The first failure
	 * shows a toast and returns before any dialog or thread is started.
	 */
	private View.OnClickListener mUploadListener = new View.OnClickListener() {
		public void onClick(View v){
			AnalyticsUtil.setupEvent(tracker, "ImageUpload","button", "/upload_photo");

        	//ソフトキーボードを閉じる
    		KeyboardUtil.hideSoftKeyboard(ImageUploadActivity.this);
			
			String title = titleEdit.getText().toString();
		    // Only an empty title is rejected. Nothing trims the text, so a title of spaces
		    // passes.
		    if (title==null || title!=null && title.length() == 0) {
		    	Toast.makeText(ImageUploadActivity.this, getResources().getString(R.string.image_uploader_title_error), Toast.LENGTH_LONG).show();
		        return;
		    }
		    // The album title field is visible and required only after the album picker returned
		    // result code 1.
		    if (createNewAlbum == true) {
		    	String albumTitle = titleEditForAlbum.getText().toString();
		    	if (albumTitle==null || albumTitle!=null && albumTitle.length() == 0) {
			    	Toast.makeText(ImageUploadActivity.this, getResources().getString(R.string.image_uploader_album_title_error), Toast.LENGTH_LONG).show();
			        return;
			    }
		    }
		    
			// The limit applies to the original file before any png-to-jpg conversion. For
			// example, 2,999,999 bytes passes and 3,000,000 bytes is rejected.
			File file = new File(PostImagePath);
		    if (file.length() >= 3000000) {
		    	Toast.makeText(ImageUploadActivity.this, getResources().getString(R.string.image_uploader_filesize_error), Toast.LENGTH_LONG).show();
		        return;
		    }
		    if (Utils.checkInternetConnectivity(ImageUploadActivity.this) == false) {
		    	Toast.makeText(ImageUploadActivity.this, getResources().getString(R.string.image_uploader_network_error), Toast.LENGTH_LONG).show();
		        return;
		    }

            // The indeterminate dialog stays up until getOrders dismisses it on success, on an
            // error status, or in its catch block.
            m_ProgressDialog = ProgressDialog.show(ImageUploadActivity.this,
                    getResources().getString(R.string.uploading),
                    getResources().getString(R.string.loading_wait_message), true);
        	// The network call runs on a new thread, off the UI thread. getOrders catches its own
        	// exceptions, and anything else that escapes is dropped here.
        	Thread thread = new Thread(new Runnable(){
            	public void run() {
            		try {
            			getOrders();
            		}catch(Exception e) {
            		}
            	}
           	});
            thread.start();
		}
    };

    /**
     * Posted with runOnUiThread after a response below 400, because getOrders runs on the worker
     * thread.
     */
    private Runnable callBack=new Runnable(){
		public void run(){
            Toast.makeText(ImageUploadActivity.this, getString(R.string.image_uploader_send_complete), Toast.LENGTH_LONG).show();
		}
	};
	/**
	 * Posted from both failure paths in getOrders: an error status or a thrown exception.
	 */
	private Runnable callError=new Runnable(){
		public void run(){
        	//UIスレッドからの呼び出し
			Toast.makeText(ImageUploadActivity.this, getString(R.string.image_uploader_send_error), Toast.LENGTH_LONG).show();
		}
	};


    /**
     * Builds the form, restores album and credentials, and always ends by showing the
     * take/choose/cancel menu, including when the activity is recreated.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGoogleAnalytics("/ImageUpload");

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.image_upload);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_header);

        /* ヘッダーの制御 */
        Button sendMessageBtn = (Button)findViewById(R.id.header_mail_send_button);
        // This screen hides the header buttons that start other send or upload actions.
        sendMessageBtn.setVisibility(View.INVISIBLE);
        Button uploadPhotoBtn = (Button)findViewById(R.id.header_photo_up_button);
        uploadPhotoBtn.setVisibility(View.INVISIBLE);
        Button chatBtn = (Button)findViewById(R.id.header_chat_button);
        chatBtn.setVisibility(View.INVISIBLE);

        //インテントから値を取得し控え用の変数に代入する
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The initial album comes from the launching intent extras albumTitle and mlc_album_id.
		selectAlbum = extras.getString("albumTitle");
		selectAlbumID = extras.getString("mlc_album_id");

		//サービス終了後の再立ち上げ対応
		if (selectAlbumID == null || selectAlbumID!=null && selectAlbumID.length() == 0) {
			ParamUtil paramUtil = ParamUtil.getSingleton();
			selectAlbum = paramUtil.getAlbumTitle();
			selectAlbumID = paramUtil.getMlc_album_id();
		}
		
		// The admin flag is not used here. It is passed on to MLTabActivity after a successful
		// upload.
		isMLAdmin = extras.getBoolean("ml_admin");
		// The camera's row outlives a recreation while the camera app is open.
		if (savedInstanceState != null) {
			mImageUri = savedInstanceState.getParcelable("mImageUri");
		}

        //イメージの関連付け
        imageView = (ImageView)findViewById(R.id.upload_image_view);

        //タイトルとディスクリプションのエディテキストの関連付け
        titleEdit = (EditText)findViewById(R.id.image_title);
        titleEditForAlbum = (EditText)findViewById(R.id.titleEditForAlbum);
        descEdit = (EditText)findViewById(R.id.image_description);

        //イメージクリックのリスナーの登録
        imageView.setOnClickListener(mGalleryListener);
        changeBtn = (Button)findViewById(R.id.button1);
        changeBtn.setOnClickListener(mGalleryListener);

        cameraBtn = (Button)findViewById(R.id.button2);
        cameraBtn.setOnClickListener(mCameraListener);

        selectAlbumBtn = (Button)findViewById(R.id.button4);
        selectAlbumBtn.setOnClickListener(mSelectAlbumListener);

        uploadBtn = (Button)findViewById(R.id.send);
        uploadBtn.setOnClickListener(mUploadListener);
        // The upload stays unclickable until onActivityResult has a usable image path and preview.
        uploadBtn.setClickable(false);
        cancelBtn = (Button)findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(mCancelListener);

        newAlbumDivider = (ImageView)findViewById(R.id.newAlbumDivider);
        // The new-album divider and title row stay hidden until the album picker returns result
        // code 1.
        newAlbumDivider.setVisibility(View.GONE);
        newAlbumTitleLayout = (LinearLayout)findViewById(R.id.newAlbumLayout);
        newAlbumTitleLayout.setVisibility(View.GONE);

        //初期アルバム名を設定する
        selectAlbumBtn.setText(selectAlbum);

        ImageButton logoButton = (ImageButton) findViewById(R.id.logo_button);
        logoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker, "ImageUpload","button", "/return_to_ml_list");

                Intent newIntent = new Intent(getApplicationContext(), MLListActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing MLListActivity to the front and
                // clears the activities above it. This screen then finishes.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(newIntent, 3 /* unused */);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                finish();
            }
        });

    	//戻り値設定のセットアップ
		returnIntent = new Intent();
        // Cancel is the default result, so leaving by any route other than a finished upload
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED, returnIntent);

        //デバイスID・ア・イユー　エイケイの取得
        ParamUtil paramUtil = ParamUtil.getSingleton();
    	String au;
    	String ak;
    	String localPart;
    	String email;
        //サービス停止中に復帰した時
        if(paramUtil.getAk() == null) {

        	au = FreemlPreferenceActivity.getString(getApplicationContext(), "au");
        	ak = FreemlPreferenceActivity.getString(getApplicationContext(), "ak");
        	localPart = FreemlPreferenceActivity.getString(getApplicationContext(), "localPart");
        	email = FreemlPreferenceActivity.getString(getApplicationContext(), "email");
        	if (ak.length() != 0) {
        		paramUtil.setAu(au);
        		paramUtil.setAk(ak);
        		paramUtil.setLocalPart(localPart);
        		paramUtil.setEmail(email);
				ParamUtil.getSingleton().getStorageManager().clearWithBasic();
        	}
        }

        TextView mlTitle = (TextView)findViewById(R.id.ml_title);
        mlTitle.setText(paramUtil.getMlName());

		// Item order fixes the indexes the listener tests: 0 takes a photo, 1 chooses an existing
		// image, 2 cancels.
		final CharSequence[] menu_items = {
            getString(R.string.image_uploader_menu_take_photo),
            getString(R.string.image_uploader_menu_choose_existing),
            getString(R.string.image_uploader_menu_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.image_uploader_menu_title));

        // Set before the menu is shown, so the listener below can pass it to the permission calls.
        activity = this;

        builder.setItems(menu_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    AnalyticsUtil.setupEvent(tracker, "ImageUpload","button", "/take_photo");
                    cameraWithPermission();
                } else if (which == 1) {
                    AnalyticsUtil.setupEvent(tracker, "ImageUpload","button", "/choose_photo");
                    // If read permission is missing, PermissionUtils requests it and
                    // galleryLibrary runs later from onRequestPermissionsResult once it is
                    // granted.
                    if (ActivityCompat.checkSelfPermission(ImageUploadActivity.this.activity,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        PermissionUtils.checReadExternalStorage(activity);
                    } else {
                        galleryLibrary();
                    }
                } else if (which == 2) {
                    AnalyticsUtil.setupEvent(tracker, "ImageUpload","button", "/cancel");
                    //REQNOとしてcanceledを戻してダイアログを閉じる
                    setResult(RESULT_CANCELED, returnIntent);
                    finish();
                }
            }
        });

        builder.show();
    }

    /**
     * 拡張子をjpgに置換し, jpgとして保存しなおします
     */
    private String saveConvertToJpg(String path) {
        // Decodes the whole image and saves it under TEMP_DIR, with every "png" in the file name
        // replaced by "jpg". For example, png_a.png becomes jpg_a.jpg. getOrders uses the returned
        // value as the new upload path.
        File file = new File(path);
        Bitmap source = BitmapFactory.decodeFile(path);
        return ImageManager.saveImage(TEMP_DIR, file.getName().replace("png", "jpg"), source, null, false);
    }

	/**
	 * Runs on the worker thread and sends the form fields and image as one multipart POST. A
	 * status of 400 or above, or any exception, posts callError and returns. Otherwise callBack is
	 * posted and MLTabActivity is started with the current album and sequence.
	 */
	@TargetApi(5) @SuppressWarnings("deprecation")
	private void getOrders(){
    	try {
    		// パラメータ
    		ParamUtil paramUtil = ParamUtil.getSingleton();
			String ai = paramUtil.getAi();
    		String au = paramUtil.getAu();
        	String ak = paramUtil.getAk();
    		String localPart = paramUtil.getLocalPart();

    		String title = titleEdit.getText().toString();
    		String albumTitle = titleEditForAlbum.getText().toString();
    		String desc = descEdit.getText().toString();
    		String albumID = selectAlbumID;

    		// HTTPのオブジェクトを生成
    		HttpClient httpClient = new DefaultHttpClient();
    		HttpParams params = httpClient.getParams();
    		// Connections time out after 15 seconds, and waiting for data after 30 seconds.
    		HttpConnectionParams.setConnectionTimeout(params, 15000);
    		HttpConnectionParams.setSoTimeout(params, 30000);
    		httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");

    		// URL
    		String postURL = UrlUtil.getApiUrl() + "mlcphotoupload.xml?ai="+ai+"&au=" + au + "&ak=" + ak;
    		Log.d("freeml","---++++-- postURL " + UrlUtil.getApiUrl() + "mlcphotoupload.xml");
    		HttpPost httpPost = new HttpPost(postURL);

    		// The extension is lowercased, so "a.PNG" also takes the png branch. The image is
    		// re-encoded as jpg and its MIME type switched to match.
    		String extension = FileManager.getExtension(PostImagePath).toLowerCase();
    		String contentType = MimeTypeUtil.getMimeType(extension);
    		if (extension.equalsIgnoreCase("png")) {
                PostImagePath = saveConvertToJpg(PostImagePath);
                contentType = MimeTypeUtil.getMimeType("jpg");
    		}

    		File file = new File(PostImagePath);
    		FileBody bin = new FileBody(file, contentType);
            DebugLog.i("file: " + file.getPath() + "  mimeType: " + contentType);

    		// マルチパートでデータを渡す場合のエンティティ
    		MultipartEntity reqEntity = new MultipartEntity();
    		// These part names and the album_type values 1 (existing album ID) and 2 (new album
    		// title) are the fields the upload endpoint receives.
    		reqEntity.addPart("file", bin);
    		reqEntity.addPart("local_part", new StringBody(localPart, Charset.forName("UTF-8")));
    		reqEntity.addPart("title", new StringBody(title, Charset.forName("UTF-8")));
    		reqEntity.addPart("description", new StringBody(desc, Charset.forName("UTF-8")));
    		if(createNewAlbum == false){
    			reqEntity.addPart("album_type", new StringBody("1", Charset.forName("UTF-8")));
    			reqEntity.addPart("album_select_id", new StringBody(albumID, Charset.forName("UTF-8")));
    		}else{
    			reqEntity.addPart("album_type", new StringBody("2", Charset.forName("UTF-8")));
    			reqEntity.addPart("album_title", new StringBody(albumTitle, Charset.forName("UTF-8")));
    		}
    		httpPost.setEntity(reqEntity);
    		HttpResponse response = httpClient.execute(httpPost);
    		Log.d("freeml","---++++--"+response.getStatusLine());

			// The dialog closes as soon as any response arrives, before the status is examined.
			m_ProgressDialog.dismiss();
    		// Only 400 and above count as failure, so a 204 or 302 follows the success path. The
    		// error body is read just to log it.
    		if(response.getStatusLine().getStatusCode()>=HttpStatus.SC_BAD_REQUEST){
    			InputStream in = response.getEntity().getContent();
    			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    			StringBuilder builder = new StringBuilder();
    			for (String line = null; (line = reader.readLine()) != null;) {
    				builder.append(line);
    			}
    			Log.d("freeml", "-!!!!-!!-!!!!!-"+builder.toString());

                runOnUiThread(callError);   //UIスレッドからの呼び出し
                return;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		if (m_ProgressDialog != null) {
    			m_ProgressDialog.dismiss();
    		}
			// UIスレッドからの呼び出し
            runOnUiThread(callError);
            return;
    	}
    	// Reached only when the status was below 400. A null sequence number is sent as an empty
    	// string, and open_activity 26 is passed to MLTabActivity.
    	runOnUiThread(callBack);
    	Intent newIntent = new Intent(getApplicationContext(), MLTabActivity.class);
    	newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	ParamUtil paramUtils = ParamUtil.getSingleton();
    	if(paramUtils.getSeqNum()!=null){
    		newIntent.putExtra("ml_sequence", paramUtils.getSeqNum());
    	}else{
    		newIntent.putExtra("ml_sequence", "");
    	}
    	newIntent.putExtra("mail_force_read", false);
    	newIntent.putExtra("albumTitle", selectAlbum);
    	newIntent.putExtra("mlc_album_id", selectAlbumID);
    	newIntent.putExtra("ml_admin", isMLAdmin);
    	newIntent.putExtra("open_activity", 26);
    	startActivityForResult(newIntent, 26 /* unused */);
    	overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    	finish();
	}
	
    public void galleryLibrary() {
    	// The pick result returns under SELECT_IMAGE, and EXTRA_LOCAL_ONLY asks the picker for
    	// items on the device only.
    	Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.INTERNAL_CONTENT_URI);
    	intent.setType("image/*");
    	//端末内のデータのみを対象にする
    	intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, SELECT_IMAGE);
	}
    /**
     * The camera needs CAMERA plus WRITE_EXTERNAL_STORAGE because the capture is written to an
     * external MediaStore URI. Without both they are asked for, and the camera starts from
     * onRequestPermissionsResult.
     */
    private void cameraWithPermission() {
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            cameraLibrary();
        } else {
            PermissionUtils.checkCameraPermission(this);
        }
    }
    /**
     * A MediaStore row named after the current time in milliseconds plus .jpg is inserted first.
     * The capture intent then tells the camera to write into that row, and its URI is kept in
     * mImageUri for the TAKE_PICTURE result.
     */
    public void cameraLibrary() {
    	String fname = System.currentTimeMillis() + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fname);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Log.v("freeml", "mImageUri\u3000\u30fc\u30fc"+mImageUri);

		pickerIntent = new Intent();
		pickerIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		pickerIntent.putExtra( MediaStore.EXTRA_OUTPUT, mImageUri );
		startActivityForResult(pickerIntent, TAKE_PICTURE);
	}

    /**
     * Repeats the steps of cameraLibrary, with its own log text. It is called when a camera result
     * arrives while mImageUri is null.
     */
    private void retry(){
    	String fname = System.currentTimeMillis() + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fname);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Log.d("freeml", "mImageUri\u3000retry\u3000\u30fc\u30fc"+mImageUri);

		pickerIntent = new Intent();
		pickerIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		pickerIntent.putExtra( MediaStore.EXTRA_OUTPUT, mImageUri );
 		startActivityForResult(pickerIntent, TAKE_PICTURE);
 	}

    /**
     * Resolves only content URIs, by reading the DATA column of the first row the query returns.
     * Other schemes, a null URI, or a missing column (IllegalArgumentException from
     * getColumnIndexOrThrow) yield null.
     */
    private String uri2string(Uri uri) {
        try {
            if (uri != null && uri.getScheme().equals("content")) {
                ContentResolver resolver = getContentResolver();
                Cursor cursor = resolver.query(uri, null, null, null, null);
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * Tapping the preview or the change button opens the picker directly, without the
	 * read-permission check the menu performs.
	 */
	public View.OnClickListener mGalleryListener = new View.OnClickListener() {
			public void onClick(View v){
            	AnalyticsUtil.setupEvent(tracker,"ImageUpload","button", "/select_photo"); 
            	galleryLibrary();
	        }
	    };

	/**
	 * Goes through cameraWithPermission, so the capture starts at once or after the permission
	 * result.
	 */
	public View.OnClickListener mCameraListener = new View.OnClickListener() {
	        public void onClick(View v){
	        	AnalyticsUtil.setupEvent(tracker, "ImageUpload","button", "/take_photo"); 
	        	cameraWithPermission();
	        }
	    };

	/**
	 * The picker activity returns the chosen album under request code 0 and signals a new album
	 * with result code 1.
	 */
	private View.OnClickListener mSelectAlbumListener = new View.OnClickListener() {
		    public void onClick(View v){
			    AnalyticsUtil.setupEvent(tracker, "ImageUpload", "button", "/select_album"); 

		    	/* アルバムリストをポップアップで開く */
		        Intent newIntent = new Intent(ImageUploadActivity.this,DialogListForSelectAlbumActivity.class);
		        startActivityForResult(newIntent, DialogListForSelectAlbumActivityReqNo);
		    }
		};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REQ NOで返値をわける
        if(requestCode==DialogListForSelectAlbumActivityReqNo){
            selectAlbum = data.getStringExtra(getString(R.string.select_album));
            selectAlbumID = data.getStringExtra(getString(R.string.select_album_id));
        	selectAlbumBtn.setText(selectAlbum);
            //新規アルバム作成だった場合タイトル欄を表示する
            if (resultCode == 1) {
            	createNewAlbum = true;
            	newAlbumDivider.setVisibility(View.VISIBLE);
                newAlbumTitleLayout.setVisibility(View.VISIBLE);
                // The new album title is cleared each time a new album is chosen again.
                titleEditForAlbum.setText("");
            } else {
            	createNewAlbum = false;
                newAlbumDivider.setVisibility(View.GONE);
                newAlbumTitleLayout.setVisibility(View.GONE);
            }

        }else if (requestCode==SELECT_IMAGE && resultCode==RESULT_OK) {
            Uri uri = data.getData();
            // A null path, for example from a non-content URI, shows a toast. The previous path
            // then stays null and the button state is left as it was.
            PostImagePath = uri2string(uri);
            if (PostImagePath != null) {
                try {
                	// The downsized bitmap is wrapped in a SoftReference and read back at once. If
                	// decoding throws OutOfMemoryError, the preview is not set and the button is
                	// not enabled.
                	SoftReference<Bitmap> ref = new SoftReference<Bitmap>(BitmapResizeManager.decodeLargeFile(PostImagePath));
                    imageView.setImageBitmap(ref.get());
                    uploadBtn.setClickable(true);
                } catch (OutOfMemoryError err) {
                }
            } else {
                Toast.makeText(this, "\u9078\u629e\u3057\u305f\u753b\u50cf\u306f\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u3067\u304d\u307e\u305b\u3093", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode==TAKE_PICTURE && resultCode==RESULT_OK) {
        	Log.d("freeml", "mImageUri2\u3000\u30fc\u30fc"+mImageUri);
        	// A null URI, for example when the MediaStore insert returned null, shows a memory
        	// toast and relaunches the camera through retry.
        	if (mImageUri == null) {
                Toast.makeText(this, getString(R.string.image_uploader_memory_error), Toast.LENGTH_LONG).show();
                retry();
                return;
            } else {
            	Log.v("freeml", "mImageUri2-not null\u3000\u30fc\u30fc"+mImageUri);
                // The upload path is read from the MediaStore row that the camera wrote into.
                PostImagePath = uri2string(mImageUri);
            	SoftReference<Bitmap> ref = new SoftReference<Bitmap>(BitmapResizeManager.decodeLargeFile(PostImagePath));
                imageView.setImageBitmap(ref.get());
                uploadBtn.setClickable(true);
             }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera row's URI across recreation. onCreate reads it back under the same key.
        outState.putParcelable("mImageUri", mImageUri);
    }

    protected void onStart() {
        super.onStart();
        // Activity start and stop are reported to Google Analytics in pairs from onStart and
        // onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //LocalStorage保存
        ParamUtil.getSingleton().getStorageManager().saveWithBasic();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Reset so the alert dialogs below are attached to this instance.
        activity = ImageUploadActivity.this;
        // 102 is handled as the camera request and 101 as the storage-read request. They must
        // match the codes PermissionUtils requests with. 102 needs both CAMERA and
        // WRITE_EXTERNAL_STORAGE, requested together; 101 examines only the first grant result.
        if (requestCode == 102) {
            // Both results must be present and neither denied. For example, {GRANTED, DENIED}
            // shows the camera permission alert instead of starting the capture.
            if (grantResults.length < 2 || grantResults[0] == PackageManager.PERMISSION_DENIED
                    || grantResults[1] == PackageManager.PERMISSION_DENIED) {
                // Permission is denied
                PermissionUtils.showAlertDialog(activity, getString(R.string.request_permission_camera));
            } else{
                // Permission has been granted.
                cameraLibrary();
            }
        }
        if (requestCode == 101) {
            // An empty result array, as when the request is interrupted, is treated the same as a
            // denial.
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Permission is denied
                PermissionUtils.showAlertDialog(activity, getString(R.string.request_permission_external_storage));
            } else{
                // Permission has been granted.
                galleryLibrary();
            }
        }
    }
}
