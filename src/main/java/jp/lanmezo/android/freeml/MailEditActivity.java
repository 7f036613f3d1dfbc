/*
 * Composes a new mailing-list post or a quoted reply and sends it with up to ten photo
 * attachments. Photos from the camera or gallery are decoded, downscaled and written as PhotoN.jpg
 * into a hidden temp directory on external storage; the adapter lists those files, and post reads
 * them back into bytes on a worker thread before calling FreemlAPIManager.postTopic. onPause saves
 * the draft and basic params to preferences, and onCreate restores them when the shared params
 * have no ak. The temp directory is wiped on a fresh start, after a successful send and in
 * onDestroy.
 */
package jp.lanmezo.android.freeml;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.android.freeml.adapter.MailAttListAdapter;
import jp.lanmezo.android.freeml.api.FreemlAPIManager;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.FileManager;
import jp.lanmezo.android.freeml.util.ImageManager;
import jp.lanmezo.android.freeml.util.KeyboardUtil;
import jp.lanmezo.android.freeml.util.Logger;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.vo.Attachment;

import org.apache.commons.lang3.StringUtils;

public class MailEditActivity extends BaseActivity {
	
	/**
	 * Pixel limits used by onActivityResult: a photo with width at most 1024 and height at most
	 * 768 counts as small, and one reaching 2048 on either side is subsampled.
	 */
	private static final float MAX_LENGTH = 2048;
	private static final float LONG_LENGTH = 1024;
	private static final float SHORT_LENGTH = 768;
	/**
	 * Attachments are staged here as PhotoN.jpg; the methods below create, list, measure and wipe
	 * this directory.
	 */
	private static final String TEMP_DIR = Environment.getExternalStorageDirectory().getPath() + "/.freeml_tmp";
	
	private static final String EX = ".jpg";
	
	private ProgressDialog mProgress = null;
    private final Handler mHandler = new Handler();
    private String		seqNum = null;
    /**
     * Reset on each activity result and set when a decoded photo is within the small limits; it is
     * then passed to ImageManager.saveImage.
     */
    private Boolean		smallFlg = false;
    ListView attListView;
    
    private MailAttListAdapter	mAdapter;
    
    private Uri mImageUri;
    private InputStream imageInputStream;
    private String trackerCategory = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = this.getIntent().getExtras();
        // Extras are present when the editor is opened as a reply, so the analytics page and event
        // category tell a reply from a new post.
        if(data!=null){
        	initGoogleAnalytics("/MailEditRes");
        	trackerCategory = "MailEditRes";
        }else{
        	initGoogleAnalytics("/MailEditNew");
        	trackerCategory = "MailEditNew";
        }
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.mail_edit);
    	
        // 共通ヘッダ 
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_header);
        Button mButton;
        // The shared header layout carries send, photo and chat buttons, and all three are hidden
        // on this screen.
        mButton = (Button)findViewById(R.id.header_mail_send_button);
        mButton.setVisibility(View.INVISIBLE);

        mButton = (Button)findViewById(R.id.header_photo_up_button);
        mButton.setVisibility(View.INVISIBLE);
        	
        mButton = (Button)findViewById(R.id.header_chat_button);
        mButton.setVisibility(View.INVISIBLE);
        
        // ロゴクリックイベント
        ((ImageButton)findViewById(R.id.logo_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				AnalyticsUtil.setupEvent(tracker,trackerCategory,"button","/return_to_ml_list");
				Intent mlintent = new Intent(getApplicationContext(), MLListActivity.class);
				mlintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    // Clears the stack back to the list screen and closes this editor.
			    startActivityForResult(mlintent, 3);
			    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			    finish();
			}
		});

        ParamUtil params = ParamUtil.getParams();
        
        // ML名表示
        ((TextView)findViewById(R.id.ml_title)).setText(params.getMlName());
        mAdapter = new MailAttListAdapter(this, R.layout.mail_att_list, new ArrayList<Attachment>());
        attListView = (ListView)findViewById(R.id.me_att_list);
		attListView.setAdapter(mAdapter);
		
        // パラメータ保持
		Logger.dump("MailEditActivity param", params);
        // A null ak in the shared params leads to restoring the draft that onPause saved to
        // preferences; otherwise this is a fresh start, and leftover staged files are deleted.
        if (params.getAk()==null){
        	// プリファレンス取得
	        String au = FreemlPreferenceActivity.getString(this.getApplicationContext(), "au");
	        String ak = FreemlPreferenceActivity.getString(this.getApplicationContext(), "ak");
	        String seqNum = FreemlPreferenceActivity.getString(this.getApplicationContext(), "seqNum");
	        String localPart = FreemlPreferenceActivity.getString(this.getApplicationContext(), "localPart");
	        String email = FreemlPreferenceActivity.getString(this.getApplicationContext(), "email");
	        String mail_title = FreemlPreferenceActivity.getString(this.getApplicationContext(), "title");
			String mail_body = FreemlPreferenceActivity.getString(this.getApplicationContext(), "body");
	        
	        // Restores only when an ak was saved: the saved title and body fill the fields, and
	        // then the stored params and draft text are cleared from storage.
	        if(ak.length()!=0){
	        	// タイトル・本文保持
	        	params.setAu(au);
	        	params.setAk(ak);
	        	
	        	params.setSeqNum(seqNum);
	        	params.setLocalPart(localPart);
	        	params.setEmail(email);
	        	
	        	if(mail_title.length()>0)
	        		((EditText)findViewById(R.id.me_title)).setText(mail_title);
	        	
	        	if(mail_body.length()>0)
	        		((EditText)findViewById(R.id.me_body)).setText(mail_body);
	        	
	        	// プリファレンスクリア
				ParamUtil.getSingleton().getStorageManager().clearWithBasicAndSeqNum();
				
				FreemlPreferenceActivity.setString(this.getApplicationContext(), "title", null);
				FreemlPreferenceActivity.setString(this.getApplicationContext(), "body", null);
	       }
	       // Rebuilds the attachment list from the files still in the temp directory, whether or
	       // not an ak was found.
	       setAttList();
        }
        else{
			tempDirInit();
        }
		
        // キャンセル
        Button mCancel = (Button) findViewById(R.id.cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View arg0) {
        		AnalyticsUtil.setupEvent(tracker, trackerCategory, "button", "/return");
        		finish();
        	}
		});
        
        // 写真を撮る
        Button mTake_photo = (Button) findViewById(R.id.edit_sub_take_photo);
		mTake_photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				AnalyticsUtil.setupEvent(tracker, trackerCategory, "button", "/take_photo");
				String filename;
				
				// Refuses a new photo when ten are attached or the staged files exceed 3,720,000
				// bytes; if the directory size can't be read, it counts as zero.
				File f = new File(TEMP_DIR);
				long f_size;
				try {
					f_size = FileManager.sizeOfDirectory(f);
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
					f_size = 0;
				}
				
				int count = mAdapter.getCount();
				if(count >= 10)
					showToast(R.string.att_count_error);
				else if(f_size > 3720000L)
					showToast(R.string.att_size_error);
				else{
					// ContentValuesのインスタンス生成
			        ContentValues values = new ContentValues();
			        // The MediaStore row is created first so the camera writes the full-size
			        // picture to mImageUri, which onActivityResult reads back for request 100.
			        filename = System.currentTimeMillis() + EX;
			        values.put(MediaStore.Images.Media.TITLE, filename);
			        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			        // 撮影画像の保存先のURIを取得
			        mImageUri = getContentResolver().insert(
			                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			                values
			                );
					Intent i = new Intent();
					i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					i.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
					startActivityForResult(i,100);
				}
			}
		});
		
		// ギャラリーから選択
		Button mCamera_roll = (Button) findViewById(R.id.edit_sub_camera_roll);
		mCamera_roll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AnalyticsUtil.setupEvent(tracker, trackerCategory, "button", "/pick_photo");
				File f = new File(TEMP_DIR);
				long f_size;
				try {
					f_size = FileManager.sizeOfDirectory(f);
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
					f_size = 0;
				}
				
				int count = mAdapter.getCount();

				if(count >= 10)
					showToast(R.string.att_count_error);
				else if(f_size > 3720000L)
					showToast(R.string.att_size_error);
				else{
					Intent intent = new Intent();
					intent.setType("image/*");
					// Request 200 sends the chosen image URI to the gallery branch of
					// onActivityResult.
					intent.setAction(Intent.ACTION_PICK);
					startActivityForResult(intent,200);
				}
			}
		});
		
		// 送信
		Button mSubmit = (Button) findViewById(R.id.me_post);
        mSubmit.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View arg0) {
        		AnalyticsUtil.setupEvent(tracker, trackerCategory, "button", "/send_mail");
        		KeyboardUtil.hideSoftKeyboard(MailEditActivity.this);
        		post();
        	}
		});
        // 返信時は件名・本文を引用形式で設定
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
	        String bundle_title = bundle.getString("title");
			String bundle_body = bundle.getString("body");
			// A reply gets seqNum from the extras, and it is passed to postTopic and saved in
			// onPause; without extras it stays null.
			seqNum = bundle.getString("seqNum");
			if(seqNum != null){
				setResText(bundle_body,bundle_title);
			}
        
        }
    }
    
    private void post(){
		final EditText mEtlTitle = (EditText) findViewById(R.id.me_title);
	    final EditText mEtlBody = (EditText) findViewById(R.id.me_body);
	    // stripEnd with a null character set trims trailing whitespace, so a field holding only
	    // spaces or newlines fails validation.
	    final String subject = StringUtils.stripEnd(mEtlTitle.getText().toString(), null);
	    final String body =  StringUtils.stripEnd(mEtlBody.getText().toString(), null);

	    if(validate(subject, body)){
		    // プログレスダイアログを表示
		    mProgress = new ProgressDialog(this);
		    mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    mProgress.setMessage(getResources().getString(R.string.sending));
		    mProgress.setCancelable(true);
		    mProgress.show();
		    // The file reads and the network call run off the UI thread; mHandler was created on
		    // the UI thread, so its posted runnables can dismiss the dialog and show toasts.
		    new Thread(){
		        @Override
		        public void run() {
			        try{
			        	// 画像
			        	int count = mAdapter.getCount();
			        	List<Attachment> alAtt = new ArrayList<Attachment>();
			        	for(int i = 0 ; i < count ; i++){
				        	Attachment at = mAdapter.getItem(i);
				        	// ファイルオープン
				        	File file = new File(at.getPath());
				        	// An attachment whose file no longer exists is skipped instead of
				        	// failing the whole send.
				        	if(file.exists()){
					        	FileInputStream is = new FileInputStream(file);
								final byte[] b = new byte[1024];
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								int r;
					        	// Copies the file in 1024-byte chunks so the whole image is held
					        	// as a byte array on the Attachment.
					        	while((r = is.read(b)) != -1){
					        		bos.write(b, 0, r);
					        	}
					        	bos.flush();
					        	at.setData(bos.toByteArray());
					        	bos.close();
					        	is.close();
					        	alAtt.add(at);
				        	}
			        	}
			        	FreemlAPIManager.postTopic(seqNum, null, subject, body, alAtt);

			        	// Deletes only the .jpg files, and only after postTopic returns; on an
			        	// exception the staged files stay for another attempt.
			        	FileManager.delete(new File(TEMP_DIR), EX);
		        	
			        	mHandler.post(new Runnable(){
						    public void run() {
						    	mProgress.dismiss();
			        			showToast(R.string.send_complete);
						    	finish();
						    }
							});
			        	
			         }catch(Exception e){
			        	 e.printStackTrace();
			        	 mHandler.post(new Runnable(){
						    public void run() {
						    	mProgress.dismiss();
						    	showToast(R.string.send_error);
						    }
							});
			         }
		        }
		    }.start();
	    }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, Menu.FIRST, 0, R.string.transit_title_transit);
        menu.add(0, Menu.FIRST + 1, 0, R.string.transit_title_directions);
        return true;
    }

    /** Starts the route search in the item's mode ("0" transit, "1" directions); its route comes back as 505. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i = new Intent(getApplicationContext(), TransitActivity.class);
        i.putExtra(getString(R.string.intent_key_transit_mode), String.valueOf(item.getItemId() - Menu.FIRST));
        startActivityForResult(i, 505);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)

    {
    	// Cleared before every result so an earlier small photo does not mark the next one as
    	// small.
    	smallFlg = false;
		Log.d("freeml", "onActivityResult");
    	// Request 500 appends the clipboard text to the body when the returned string is "1".
    	if(requestCode == 500){
    		
    		String result = data.getStringExtra(getString(R.string.intent_key_edit_update));
    		
    		if(result.equals("1")){
		        ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		        final EditText mEtlBody = (EditText) findViewById(R.id.me_body);
		        String value = mEtlBody.getText().toString() + "\n" + cmb.getText() + "\n";
		        mEtlBody.setText(value);
    		}
	        return;
    	}
    	
    	// The route text returned for request 505 is appended to the body on its own line.
    	if(requestCode == 505){
    		if (resultCode == RESULT_OK) {
    			String value = data.getStringExtra(getString(R.string.intent_key_edit_update));
    			if ((value != null) && (value.length() > 0)) {
    				final EditText mEtlBody = (EditText) findViewById(R.id.me_body);
    				value = mEtlBody.getText().toString() + "\n" + value + "\n";
    				mEtlBody.setText(value);
    			}
    		}
    		return;
    	}
        
    	// ディレクトリなければ作成
    	File attF = new File(TEMP_DIR);
    	// Created before numbering because both photo branches write into this directory.
    	if(!attF.exists())
    		attF.mkdir();
    	// Runs before the request code is checked, so even a cancelled capture does the lookup,
    	// which can remove an adapter entry whose file is gone.
    	int attNo = getNextAttFileNo();
    	
        if(requestCode == 100){ // カメラ
        	if(resultCode != RESULT_OK)
        		return;
	        try {	
		    	Uri uri = mImageUri;
		    	Attachment objAtt = new Attachment();
		    	String strfilenm = "Photo" + attNo + ".jpg";
		    	objAtt.setTitle(strfilenm);
		    	objAtt.setPath(TEMP_DIR + "/" + strfilenm);
		        // The entry is listed before decoding, so if the decode or save throws, the entry
		        // has no file until getNextAttFileNo reuses that number and removes it.
		        mAdapter.add(objAtt);    		
		        attListView.setVisibility(View.VISIBLE);
		        ContentResolver cr = getContentResolver();
		        imageInputStream = cr.openInputStream(uri);

		        //画像のサイズを取得
		      	BitmapFactory.Options opts = new BitmapFactory.Options();
				// A bounds-only decode reads the dimensions without allocating pixels; the stream
				// is reopened later for the real decode because this pass has consumed it.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(imageInputStream, null, opts);
				imageInputStream.close();
				
				float rw = opts.outWidth;
				float rh = opts.outHeight;
				opts.inSampleSize = 1;
				
				float ratio;
				int count = 1;
				// Halves the longer side until it is at most 1024, doubling count each time, then
				// halves count once. E.g. 4000x3000 goes 4000→2000→1000 with count 4, so
				// inSampleSize is 2 and the bitmap decodes at 2000x1500. All three ratio branches
				// run the same steps, and sizes between the limits, such as 1600x1200, keep
				// inSampleSize 1.
				if(rw > rh) {
					//横長
					if(rw <= LONG_LENGTH && rh <= SHORT_LENGTH){
						smallFlg = true;
					}else if(rw >= MAX_LENGTH || rh >= MAX_LENGTH) {
						ratio = rh / rw;
						if(ratio > 0.75f){
							while(rw > LONG_LENGTH){
								rw /= 2;
								count = count * 2;
							}
							
							if(count >= 2)
								count = count / 2;
							
							opts.inSampleSize = count;
							
						}else if(ratio == 0.75f){
							while(rw > LONG_LENGTH){
								rw /= 2;
								count = count * 2;
							}
							
							if(count >= 2)
								count = count / 2;
							
							opts.inSampleSize = count;
						}else{
							while(rw > LONG_LENGTH){
								rw /= 2;
								count = count * 2;
							}
							
							if(count >= 2)
								count = count / 2;
							
							opts.inSampleSize = count;
						}
					}
				} else {
					//縦長
					if(rw <= LONG_LENGTH && rh <= SHORT_LENGTH){
						smallFlg = true;
					}else if(rw >= MAX_LENGTH || rh >= MAX_LENGTH){
						// Here the height drives the halving; e.g. 2448x3264 goes 3264→1632→816
						// with count 4, which gives inSampleSize 2.
						ratio = rw / rh;
						if(ratio > 0.75f){
							while(rh > LONG_LENGTH){
								rh /= 2;
								count = count * 2;
							}
							
							if(count >= 2)
								count = count / 2;
							
							opts.inSampleSize = count;
							
						}else if(ratio == 0.75f){
							while(rh > LONG_LENGTH){
								rh /= 2;
								count = count * 2;
							}
							
							if(count >= 2)
								count = count / 2;
							
							opts.inSampleSize = count;
						}else{
							while(rh > LONG_LENGTH){
								rh /= 2;
								count = count * 2;
							}
							
							if(count >= 2)
								count = count / 2;
							
							opts.inSampleSize = count;
						}
					}
				}
				
				opts.inJustDecodeBounds = false;
				
				imageInputStream = cr.openInputStream(uri);
				Bitmap bitmap = BitmapFactory.decodeStream(imageInputStream, null, opts);
				imageInputStream.close();
				// Writes the decoded bitmap under the name already shown in the adapter.
				ImageManager.saveImage(TEMP_DIR, strfilenm, bitmap, null, smallFlg);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
        }else if(requestCode == 200){
        	if(resultCode != RESULT_OK)
        		return;
        	try {
        		Attachment objAtt = new Attachment();
        		Uri uri = data.getData();
 
        		String strfilenm = "Photo" + attNo + ".jpg";
        		objAtt.setTitle(strfilenm);
        		objAtt.setPath(TEMP_DIR + "/" + strfilenm);
			    
        		mAdapter.add(objAtt);    		
        		attListView.setVisibility(View.VISIBLE);
			    ContentResolver cr = getContentResolver();
			    imageInputStream = cr.openInputStream(uri);
			    
			    //画像のサイズを取得
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(imageInputStream, null, o);
				imageInputStream.close();

				float rw = o.outWidth;
				float rh = o.outHeight;
				o.inJustDecodeBounds = false;

				if(rw <= LONG_LENGTH && rh <= SHORT_LENGTH){
					smallFlg = true;
				}else if(rw >= MAX_LENGTH || rh >= MAX_LENGTH){
					// Gallery photos use a fixed rule: inSampleSize 2 once either side reaches
					// 2048, otherwise full size; e.g. 3000x2000 decodes at 1500x1000.
					o.inSampleSize = 2;
				}
				
			    imageInputStream = cr.openInputStream(uri);
			    
		        Bitmap bitmap = BitmapFactory.decodeStream(imageInputStream, null, o);
		        imageInputStream.close();
		        ImageManager.saveImage(TEMP_DIR, strfilenm, bitmap, null, smallFlg);

        	} catch (Exception e) {
        	    e.printStackTrace();
        	}
        }
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	Log.d("freeml", "callback");
    }
     
    /**
     *  レス系のメールを作るときに > を入れて引用状態にする
     */
    private void setResText(String bodyTxt,String subjectTxt){
    	
		final EditText mEtlTitle 	= (EditText) findViewById(R.id.me_title);
	    final EditText mEtlBody 	= (EditText) findViewById(R.id.me_body);
	    // re用
	    mEtlTitle.setText(modifyTitle(subjectTxt));
	    mEtlBody.setText(modifyBody(bodyTxt));
	    mEtlBody.requestFocus();
	    mEtlBody.setSelection(0);
    }
    
    private String modifyTitle(String title){
    	return "Re: " + title;
    }
    
    private String modifyBody(String bodyTxt){
    	// split drops trailing empty strings, so "a\nb\n\n" quotes as "> a\n> b", while an inner
    	// blank line becomes "> ".
    	String []text = bodyTxt.split("\n");
    	
    	//先頭に"> "をつける
    	for(int i=0,len=text.length;i<len;i++){
    		text[i] = "> " + text[i];
    	}
    	
    	//テキストのフォーマット
        StringBuffer strBuf = new StringBuffer();
		for (String line : text) {
			// Every element already starts with "> ", so the buffer is non-empty after the first
			// line and each later line gets a newline before it.
			if (strBuf.length() > 0)
				strBuf.append("\n");
			strBuf.append(line);
		}
		
		return strBuf.toString();
    }
    
    private void showToast(int resId){
    	Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG).show();
    }
    
    private Boolean validate(String title, String body){
    	// The inputs arrive trimmed of trailing whitespace; the title is checked first, so at most
    	// one error toast shows.
    	if (title.length() == 0) {
    		showToast(R.string.send_title_error);
    		return false;
    	}
		if (body.length() == 0) {
    		showToast(R.string.send_body_error);
    		return false;
		}
		return true;
    }
    
    private void tempDirInit(){
    	// Creates the directory if it is missing; otherwise, if it holds any files, it is emptied
    	// through deleteAll.
    	File f = new File(TEMP_DIR);
    	if(!f.exists())
    		f.mkdir();
    	else if(FileManager.countFilesAll(f) > 0){
			FileManager.deleteAll(f);
		}
    }
    
    private void setAttList(){
    	File f = new File(TEMP_DIR);
    	ArrayList fList = null;
		// Only names ending in .jpg become attachments, in the order the file list returns them.
		fList = FileManager.getFileNameList(f, EX);
		if(fList != null){
			int fCount = fList.size();
			if(fCount > 0){
				for(int i = 0 ; i < fCount ; i++){
					fList.get(i);
					Attachment at = new Attachment();
					at.setTitle((String)fList.get(i));
					at.setPath(TEMP_DIR + "/" + (String)fList.get(i));
					mAdapter.add(at);
				}
		        attListView.setVisibility(View.VISIBLE);
			}
		}
    }
    
    private int getNextAttFileNo(){
    	File f = new File(TEMP_DIR);
    	ArrayList fList = null;
		fList = FileManager.getFileNameList(f, EX);
		// An empty or unreadable directory gives number 1.
		if(fList == null || fList.size() <= 0)
			return 1;
		else{
	    	int fCount = fList.size();
	    	String fName;
	    	boolean matchFlg = false;
		    int retCount = 0;
	    	
	    	// Returns the lowest n from 1 to 10 for which PhotoN.jpg is not on disk; e.g. with
	    	// Photo1 and Photo3 present it returns 2. Any adapter entry with that title is removed
	    	// first, because its file is gone and the new photo takes the name. If all ten exist
	    	// it returns -1, and the caller then builds the name Photo-1.jpg.
	    	for(int i = 0 ; i < 10 ; i++){
	    		retCount++;
	    		matchFlg = false;
	    		fName = "Photo" + retCount + ".jpg";
	    		for(int j = 0 ; j < fCount ; j++){
	    			if(fName.equals(fList.get(j))){
	    				matchFlg = true;
	    				break;
	    			}
	    		}
	    		if(!matchFlg){
	    			// リストからも削除
	    			if(mAdapter.getCount() > 0){
		    			int attCount = mAdapter.getCount();
		    			Attachment att;
		    			for(int j = 0 ; j < attCount ; j++){
		    				att = mAdapter.getItem(j);
		    				if(fName.equals(att.getTitle())){
		    					mAdapter.remove(att);
		    					break;
		    				}
		    			}
	    			}
	    			return retCount;
	    		}
	    	}
	    	return -1;
		}
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
    
    
    @Override
    protected void onPause(){
    	super.onPause();

    	final EditText mEtlTitle = (EditText) findViewById(R.id.me_title);
	    final EditText mEtlBody = (EditText) findViewById(R.id.me_body);
	    final String subject = mEtlTitle.getText().toString();
	    final String body =  mEtlBody.getText().toString();
		
		// Saves the basic params and the draft on every pause; onCreate reads them back only when
		// the shared params have no ak.
		ParamUtil.getSingleton().getStorageManager().saveWithBasic();
		
        // 個別に保持
		FreemlPreferenceActivity.setString(this.getApplicationContext(), "seqNum", seqNum);
		FreemlPreferenceActivity.setString(this.getApplicationContext(), "title", subject);
		FreemlPreferenceActivity.setString(this.getApplicationContext(), "body", body);
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	// Deletes the staged photos whenever the activity is destroyed.
    	tempDirInit();
    }
    
	@Override
	protected void onStart() {
		super.onStart();
    	// The start and stop reports to Google Analytics bracket the time this screen is visible.
    	GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
