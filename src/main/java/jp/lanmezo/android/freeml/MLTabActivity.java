/*
 * Hosts a mailing list's screen as four tabs (mail or chat, shared photos, members, settings)
 * under a custom header whose buttons change with the active tab and view. onCreate reads the
 * launch intent and extras, restores saved session parameters when needed, wires the header
 * buttons, builds the tabs and asks the server whether photo upload is allowed. That answer
 * arrives later in onGetSharePhotoDefaultRequestResult. Camera and gallery results come back
 * through onActivityResult: a worker thread decodes and shrinks the image, saves it under
 * TEMP_DIR, then on the UI thread posts a PhotoSelectEvent on the default EventBus and closes the
 * progress dialog.
 */
package jp.lanmezo.android.freeml;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;

import jp.lanmezo.android.freeml.api.GetSharePhotoDefaultRequest;
import jp.lanmezo.android.freeml.component.wysiwyginputview.event.PhotoSelectEvent;
import jp.lanmezo.android.freeml.component.wysiwyginputview.event.RetryPickImageEvent;
import jp.lanmezo.android.freeml.component.wysiwyginputview.inputbar.InputBarFragment;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.DebugLog;
import jp.lanmezo.android.freeml.util.ImageManager;
import jp.lanmezo.android.freeml.util.Logger;
import jp.lanmezo.android.freeml.util.NetworkUtil;
import jp.lanmezo.android.freeml.util.PackageUtil;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.PrefUtil;
import jp.lanmezo.android.freeml.vo.SharePhotoAlbumListWithDefault;

public class MLTabActivity extends TabActivity implements GetSharePhotoDefaultRequest.GetSharePhotoDefaultRequestOnResult {

    /**
     * Log tag used by Log.d and Logger.d calls in this class.
     */
    private final String TAG = "MLTabActivity";
    private int current_tab_id;
    /**
     * Starts true in onCreate and is overwritten by the share-photo default result; it drives
     * sendPhoto's visibility and the photo_upload_enable extra handed to the first two tabs when
     * they are built.
     */
    private boolean isUploadEnable;
    /**
     * Read from the "ml_admin" extra; forwarded to the upload, member and settings screens, and
     * lets an admin upload when the share rule code is "1".
     */
    private boolean isMLAdmin;
    /**
     * Restored from a per-list preference in onCreate and flipped by the header chat button; it
     * selects header mode 1 (chat) or 0 (mail).
     */
    private boolean isChatView;

    /**
     * Analytics tracker that every button handler reports events to through
     * AnalyticsUtil.setupEvent.
     */
    private Tracker tracker;

    // Intentで受け取った検索ワード
    private String searchWord = null;

    // 以下、画像のサイズ用の定数。
    private final static float LONG_LENGTH = 1024f;
    /**
     * An image no wider than LONG_LENGTH and no taller than SHORT_LENGTH counts as small, and
     * smallFlg is set for it.
     */
    private final static float SHORT_LENGTH = 768f;
    /**
     * Only images with a side of at least MAX_LENGTH are decoded with a sample size above 1; sizes
     * between the two limits decode at full size.
     */
    private final static float MAX_LENGTH = 2048f;
    /**
     * Built once when the class loads, from the external storage root plus a hidden folder name;
     * both image branches save into it and build the posted path from it.
     */
    private final static String TEMP_DIR = Environment.getExternalStorageDirectory().getPath()
            + "/.freeml_tmp"; // 画像の一時保存用
    /**
     * Reset and recomputed on each decode, then passed to ImageManager.saveImage with the bitmap.
     */
    private boolean smallFlg = false;
    /**
     * Reused by the worker threads for both the bounds pass and the full decode, and closed after
     * each.
     */
    private InputStream imageInputStream;

    /**
     * Made anew by each startProgressDialog call and nulled once dismissed.
     */
    private ProgressDialog mProgress;

    /**
     * Set to false at creation; other screens read and change it through the accessors below.
     */
    private boolean unreadReset;
    /**
     * Shared session parameters; onCreate may refill them from preferences, and onPause writes
     * them back.
     */
    ParamUtil param;

    private Button search;
    private Button sendMail;
    private Button sendPhoto;
    private View btnSwitchChatView;
    private ImageButton logoBtn;
    private RelativeLayout layout_chatguide;
    private ImageButton btnCloseChatGuide;

    public boolean isUnreadReset() {
        return unreadReset;
    }

    public void setUnreadReset(boolean unreadReset) {
        this.unreadReset = unreadReset;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker =((ApplicationUtil)getApplication()).getTracker(ApplicationUtil.TrackerName.APP_TRACKER);

        // Remembered so the header can switch to mode 2 after the tabs are built.
        boolean isSearchRequestFromIntent = false;
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            // SEARCH時のIntentの受け取り
            doSearchWithIntent(intent);
            isSearchRequestFromIntent = true;
        }

        // Matches only when the flags equal FLAG_ACTIVITY_NEW_TASK exactly; a VIEW intent carrying
        // any other flag combination is not treated as a search.
        if (Intent.ACTION_VIEW.equals(action) && intent.getFlags() == Intent.FLAG_ACTIVITY_NEW_TASK) {
            doSearchWithIntent(intent);
            isSearchRequestFromIntent = true;
        }

        unreadReset = false; // 未読を更新するかどうか

        // Android needs the custom title feature requested before setContentView and the title
        // layout set after it; that title layout holds the progress bar, title text and header
        // buttons looked up below.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.ml_tab);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_header);

        mTitleProgressBar = (ProgressBar) findViewById(R.id.title_progress_bar);

        Bundle bundle = getIntent().getExtras();
        String mlSequence = bundle.getString("ml_sequence", "");
        boolean mailForceRead = bundle.getBoolean("mail_force_read");
        isMLAdmin = bundle.getBoolean("ml_admin");

        // Bundle.getInt returns 0 for a missing key, so -1 stays only if the read throws; only the
        // value 26 changes which tab opens and what the photo tab receives.
        int openActivity = -1;

        try {
            openActivity = bundle.getInt("open_activity");
        } catch (Exception e) {
        }

        String albumTitle = bundle.getString("albumTitle");
        String mlcAlbumId = bundle.getString("mlc_album_id");

        isUploadEnable = true;

        param = ParamUtil.getParams();
        // Runs only when no access key is in memory; if the saved key is empty nothing is restored
        // and the params stay as they are.
        if (param.getAk() == null) {
            String speAU = FreemlPreferenceActivity.getString(getApplicationContext(), "au");
            String speAK = FreemlPreferenceActivity.getString(getApplicationContext(), "ak");
            String localPart = FreemlPreferenceActivity.getString(getApplicationContext(), "localPart");
            String email = FreemlPreferenceActivity.getString(getApplicationContext(), "email");
            String mlName = FreemlPreferenceActivity.getString(getApplicationContext(), "ml_title");

            // 保存済みのパラメータを復元
            if (speAK.length() != 0) {
                param.setAu(speAU);
                param.setAk(speAK);
                param.setLocalPart(localPart);
                param.setEmail(email);
                param.setMlName(mlName);
                // Called only after a restore, just after the saved values are put back into the
                // params.
                ParamUtil.getSingleton().getStorageManager().clearWithBasicAndTitle();
            }
        }

        /*      ウィンドウのタイトルを設定     */
        ParamUtil params = ParamUtil.getParams();
        TextView headerLabel = (TextView) findViewById(R.id.ml_title);
        // Shows whatever list name the params hold, restored or not.
        headerLabel.setText(params.getMlName());

        logoBtn = (ImageButton)findViewById(R.id.logo_button);
        // The logo goes back to the list of mailing lists and finishes this activity, so Back will
        // not return here.
        logoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker,"MLTabActivity","button", "/logo_button");

                Intent intent = new Intent(getApplicationContext(), MLListActivity.class);
                startActivity(intent);
                finish();
            }
        });

        search = (Button) findViewById(R.id.header_search_button);
        // Search is ignored while the chat view is showing; otherwise onSearchRequested opens the
        // platform search UI.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isChatView){
                    AnalyticsUtil.setupEvent(tracker,"MLTabActivity","button","/click_search");
                    onSearchRequested();
                }
            }
        });

        // The preference key carries the list's local part, so each list keeps its own choice;
        // with no local part isChatView keeps its default of false.
        if(params.getLocalPart()!= null ){
            isChatView = PrefUtil.getBoolean(ApplicationUtil.getContext(), "pref_ishow_chatview || "+params.getLocalPart());
        }
        btnSwitchChatView = findViewById(R.id.header_chat_button);
        // Acts only while the mail tab's group is the current activity; it flips isChatView, tells
        // the group to change view, then sets header mode 1 for chat or 0 for mail.
        btnSwitchChatView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(getCurrentActivity() instanceof MailChatActivityGroup ){
                    if(!isChatView){
                        AnalyticsUtil.setupEvent(tracker,"MLTabActivity","button","/switch_to_chatview");
                        isChatView = true;

                        MailChatActivityGroup mailChatActivityGroup = (MailChatActivityGroup)getCurrentActivity();
                        mailChatActivityGroup.switchToChatView();

                        setHeaderButtonVisible(1);
                    }else{
                        AnalyticsUtil.setupEvent(tracker,"MLTabActivity","button","/switch_to_maillist");
                        isChatView = false;

                        MailChatActivityGroup mailChatActivityGroup = (MailChatActivityGroup)getCurrentActivity();
                        mailChatActivityGroup.switchToMailList();

                        setHeaderButtonVisible(0);
                    }
                }
            }

        });

        sendMail = (Button)findViewById(R.id.header_mail_send_button);
        sendMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker,"MLTabActivity","button","/switch_to_mail_edit");
                Intent intent = new Intent(getApplicationContext(), MailEditActivity.class);
                startActivity(intent);
            }
        });

        sendPhoto = (Button)findViewById(R.id.header_photo_up_button);
        // Starts the upload screen with empty album fields and the admin flag.
        sendPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsUtil.setupEvent(tracker,"MLTabActivity","button","/switch_to_image_upload");
                Intent imageUploadIntent = new Intent(getApplicationContext(), ImageUploadActivity.class);
                imageUploadIntent.putExtra("albumTitle", "");
                imageUploadIntent.putExtra("mlc_album_id", "");
                imageUploadIntent.putExtra("ml_admin", isMLAdmin);

                // 3: not the camera's 1 nor the gallery's 2, whose results onActivityResult handles.
                startActivityForResult(imageUploadIntent, 3);
            }
        });
        // isUploadEnable was set to true just above, so the button starts visible until the server
        // answer arrives.
        if (isUploadEnable) {
            sendPhoto.setVisibility(View.VISIBLE);
        } else {
            sendPhoto.setVisibility(View.GONE);
        }
        // Runs asynchronously and reports back to this activity through the callback interface it
        // implements; the result can hide sendPhoto again.
        GetSharePhotoDefaultRequest getSharePhotoDefaultRequest = new GetSharePhotoDefaultRequest(1);
        getSharePhotoDefaultRequest.setGetSharePhotoDefaultRequestOnResult(this);
        getSharePhotoDefaultRequest.execute();

        getResources();

        // The tabs are added in order, so "tab0" to "tab3" sit at indexes 0 to 3, matching the
        // tabId given to each MyTabView and the indexes used by switchTab and setCurrentTab.
        tabHost = getTabHost();

        Intent intent1 = new Intent().setClass(this,MailChatActivityGroup.class);
        intent1.putExtra("ml_sequence", mlSequence);
        intent1.putExtra("mail_force_read", mailForceRead);
        intent1.putExtra("photo_upload_enable",isUploadEnable);

        // The header buttons are all assigned above, so setting the header mode here cannot reach
        // an unassigned field.
        if(isChatView){
            intent1.putExtra("is_chatview",true);
            setHeaderButtonVisible(1);
        }else{
            intent1.putExtra("is_chatview",false);
            setHeaderButtonVisible(0);
        }

        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("tab0").
                setIndicator(new MyTabView(this, 0,
                        R.drawable.selector_head_nav_mail)).setContent(intent1);
        tabHost.addTab(tabSpec1);

        Intent intent2 = new Intent().setClass(this, SharePhotoActivityGroup.class);
        // The album title and id go to the photo tab only when open_activity is 26, and that case
        // also makes the photo tab the first one shown.
        if (openActivity == 26) {
            intent2.putExtra("open_activity", 26);
            intent2.putExtra("albumTitle", albumTitle);
            intent2.putExtra("mlc_album_id", mlcAlbumId);
        }
        intent2.putExtra("photo_upload_enable",isUploadEnable);
        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("tab1").
                setIndicator(new MyTabView(this, 1,
                        R.drawable.selector_head_nav_photo)).setContent(intent2);
        tabHost.addTab(tabSpec2);


        Intent intent3 = new Intent().setClass(this, MemberListActivity.class);
        intent3.putExtra("ml_admin", isMLAdmin);
        TabHost.TabSpec tabSpec3 = tabHost.newTabSpec("tab2").
                setIndicator(new MyTabView(this, 2,
                        R.drawable.selector_head_nav_member)).setContent(intent3);
        tabHost.addTab(tabSpec3);

        Intent intent4 = new Intent().setClass(this, ConfigPreferenceActivity.class);
        intent4.putExtra("ml_admin", isMLAdmin);
        TabHost.TabSpec tabSpec4 = tabHost.newTabSpec("tab3").
                setIndicator(new MyTabView(this, 3,
                        R.drawable.selector_head_nav_setting)).setContent(intent4);
        tabHost.addTab(tabSpec4);

        Intent intent5 = new Intent().setClass(this, ChatActivity.class);
        if (openActivity == 26) {
            tabHost.setCurrentTab(1);
        } else {
            tabHost.setCurrentTab(0);
        }

        // Only logs the new tab id; header updates happen in MyTabView's click handler.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                Log.d(TAG, "TabActivity tabChange:" + tabId);
            }
        });

        // 検索リクエストのIntentから起動した場合は検索ボタンとチャット切替ボタンを隠す
        if (isSearchRequestFromIntent) {
            // Runs after the mode picked from isChatView, so a search launch always ends in mode
            // 2, with search and the chat switch hidden.
            setHeaderButtonVisible(2);
        }

        // Overlay guide for the chat feature, hidden unless the check below shows it.
        layout_chatguide = (RelativeLayout)findViewById(R.id.layout_guide);
        btnCloseChatGuide = (ImageButton)findViewById(R.id.img_close);

        // ガイド表示中のクリックを下のビューに通さないため、何もしない
        layout_chatguide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


            }
        });
        // Closing stores true under pref_ishow_chat_guide, which keeps the guide from showing
        // again on later launches.
        btnCloseChatGuide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker,"MLTabActivity","button","/close_chat_guide");

                layout_chatguide.setVisibility(View.GONE);
                PrefUtil.putBoolean(ApplicationUtil.getContext(), "pref_ishow_chat_guide", true);
            }
        });

        boolean isShowChatGuide = PrefUtil.getBoolean(ApplicationUtil.getContext(), "pref_ishow_chat_guide");
        int versionApp = PackageUtil.getVersionCode();
        // Shown only while that preference is still false and the app's version code is at least
        // 38.
        if(!isShowChatGuide && versionApp>=38){
            AnalyticsUtil.setupEvent(tracker,"MLTabActivity","ChatGuide","/show_chat_guide");
            layout_chatguide.setVisibility(View.VISIBLE);
        }

    }

    /**
     * tabId is an index from 0 to 3, in the order the tabs were added.
     */
    public void switchTab(int tabId){
        tabHost.setCurrentTab(tabId);
    }

    /**
     * The current activity must be the mail tab's MailChatActivityGroup, or the cast throws; it
     * starts ChatActivity inside that group and leaves the header alone.
     */
    public void switchToChatView(){
        isChatView = true;
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("is_chatview",isChatView);
        ((MailChatActivityGroup)getCurrentActivity()).startChildActivity("ChatActivity", intent, false);
    }

    /**
     * 通信中ツールバーの表示を設定
     * @param show
     */
    public void setProgressBar(boolean show){
        // INVISIBLE, not GONE, so the title layout keeps its space and nothing shifts when the bar
        // toggles.
        if(show){
            mTitleProgressBar.setVisibility(View.VISIBLE);
        }else{
            mTitleProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Tab indicator made of an inflated icon view; its click listener both switches the tab and
     * resets the header, since the tab change listener only logs.
     */
    private class MyTabView extends FrameLayout{
        private LayoutInflater inflater;
        private final int tabId;
        private View indicator;
        private TabHost tabHost;

        /**
         * The context must be a TabActivity because its TabHost is fetched through a cast.
         */
        public MyTabView(Context context, int tabId) {
            super(context);
            this.tabId = tabId;
            inflater = LayoutInflater.from(context);

            tabHost = ((TabActivity)context).getTabHost();
        }

        public MyTabView(Context context, int tabId, int icon) {
            this(context, tabId);

            indicator = inflater.inflate(R.layout.tabwidget, null);

            // An icon id of 0 gives the indicator zero size; the image resource is still set with
            // 0.
            if(icon == 0){
                indicator.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
            }
            ImageView iconImage = (ImageView)indicator.findViewById(R.id.icon);
            iconImage.setImageResource(icon);

            indicator.setFocusable(true);
            indicator.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Read before switching so that tapping the photo tab while it is already
                    // showing can be told apart from arriving at it.
                    int oldCurrentTab = tabHost.getCurrentTab();

                    tabHost.setCurrentTab(tabId);


                    // For the mail tab the header follows the group's own isChatView field, not
                    // this activity's, and the group is told to show the matching view again.
                    if (tabId == 0) {
                        Log.d("TAG","TabActivity MyTabView");

                        MailChatActivityGroup mailChatActivityGroup = (MailChatActivityGroup)getCurrentActivity();
                        if(mailChatActivityGroup.isChatView){
                            mailChatActivityGroup.switchToChatView();
                            setHeaderButtonVisible(1);
                        }else{
                            mailChatActivityGroup.switchToMailList();
                            setHeaderButtonVisible(0);
                        }
                    }
                    else if(tabId == 1){
                        // Tapping the photo tab again while it is current refreshes it; both cases
                        // then use header mode 2.
                        if(oldCurrentTab ==1){

                            SharePhotoActivityGroup sphag= (SharePhotoActivityGroup) getCurrentActivity();
                            sphag.refresh();
                        }
                        setHeaderButtonVisible(2);
                    } else{
                        setHeaderButtonVisible(2);
                    }


                }
            });

            addView(indicator);
        }

        public View getIndicator() {
            return indicator;
        }
    }

    /**
     * Assigned in onCreate; used by switchTab and indirectly by every MyTabView, which fetches its
     * own reference.
     */
    private TabHost tabHost;
    private ProgressBar mTitleProgressBar;

    /**
     * The id must belong to a Button, or the cast throws.
     */
    public void commonHeaderInvisible(int id) {
        ((Button)findViewById(id)).setVisibility(View.INVISIBLE);
    }

    public void commonHeaderVisible(int id) {
        ((Button)findViewById(id)).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Intentから検索ワードを取得して保持する
     */
    private void doSearchWithIntent(Intent intent) {
        // A null or empty query returns early, so searchWord keeps its old value, which is null on
        // a normal launch.
        String query = intent.getStringExtra(SearchManager.QUERY);
        if (query == null || query.length() == 0) {
            return;
        }
        searchWord = query;
        Logger.d(TAG, "doSearchWithIntent searchWord:" + query);
    }

    /**
     * Null unless a SEARCH or matching VIEW intent carried a non-empty query.
     */
    public String getSearchWord() {
        return searchWord;
    }

    /**
     * ResultCallBack。アルバム開放設定を取得
     */
    @Override
    public void onGetSharePhotoDefaultRequestResult(boolean isRequestSuccess, SharePhotoAlbumListWithDefault sharePhotoAlbumListWithDefault) {


        // On a failed request or a null result nothing changes, and sendPhoto keeps the visibility
        // it already had.
        if (isRequestSuccess) {
            if (sharePhotoAlbumListWithDefault != null) {
                // A rule code of "1" lets only admins upload; any other code enables upload for
                // everyone. Only the header button is updated, not the extras the tabs already
                // received.
                if (sharePhotoAlbumListWithDefault.getShareRuleCode().equals("1")) {
                    if(isMLAdmin){
                        isUploadEnable=true;
                    }else{
                        isUploadEnable = false;
                    }
                } else {
                    isUploadEnable = true;
                }

                // Visibility is set directly, whatever header mode is showing, so it can override
                // what setHeaderButtonVisible chose.
                if (isUploadEnable) {
                    sendPhoto.setVisibility(View.VISIBLE);
                } else {
                    sendPhoto.setVisibility(View.GONE);
                }
            }
        }
    }

   /**
    * Request code 1 is the input bar's camera capture. The photo button starts ImageUploadActivity
    * with 3, so its result does not enter this branch.
    */
   static final private int TAKE_PHOTO = 1;
   @Override
   protected void onActivityResult(int requestCode, int resultCode,
           final Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       // Only requests 1 (camera) and 2 (gallery) are handled; other codes, such as 3 from the
       // photo button, fall through with nothing done.
       switch (requestCode) {
           case TAKE_PHOTO :
               // A cancelled capture does nothing; on success the dialog opens on the UI thread
               // before the worker starts, and each path of the worker closes it through
               // runOnUiThread.
               if (resultCode == RESULT_OK) {
                   startProgressDialog();
                   new Thread() {
                       @Override
                       public void run() {
                           // Static field on InputBarFragment holding the pending capture's image
                           // uri and file name.
                           final PhotoSelectEvent captureFile = InputBarFragment.pending_path_take_photo;
                           try {
                               Uri uri = Uri.parse(captureFile.getImageUri());
                               ContentResolver content = getContentResolver();
                               imageInputStream = content.openInputStream(uri);

                               //はじめにサイズだけ取得
                               BitmapFactory.Options options = new BitmapFactory.Options();
                               options.inJustDecodeBounds = true;
                               BitmapFactory.decodeStream(imageInputStream, null, options);
                               imageInputStream.close();

                               //画像のサイズを取得
                               float width = (float)options.outWidth;
                               float height = (float)options.outHeight;
                               float ratio = 1;
                               int scale = 1;
                               options.inSampleSize = 1;
                               smallFlg = false;
                               // For landscape images the width is halved until it is at most
                               // LONG_LENGTH, doubling scale each time; for example 4000x3000
                               // halves twice to 1000, so scale is 4.
                               if (width > height) {
                                   if (width <= LONG_LENGTH && height <= SHORT_LENGTH) {
                                       smallFlg = true;
                                   } else if (width >= MAX_LENGTH || height >= MAX_LENGTH) {
                                       ratio = height / width;
                                       float tempWidth = width;
                                       while (tempWidth > LONG_LENGTH) {
                                           tempWidth /= 2;
                                           scale *= 2;
                                       }
                                       // Half the counted scale is used, so the 4000x3000 example
                                       // decodes with inSampleSize 2 to about 2000x1500, larger
                                       // than LONG_LENGTH.
                                       options.inSampleSize = scale >= 2 ? scale/2 : scale;
                                   }
                               } else {
                                   if (width <= LONG_LENGTH && height <= SHORT_LENGTH) {
                                       smallFlg = true;
                                   } else if (width >= MAX_LENGTH || height >= MAX_LENGTH) {
                                       // Portrait images repeat the same halving on the height;
                                       // 3000x4000 also ends with inSampleSize 2.
                                       ratio = width / height;
                                       float tempHeight = height;
                                       while (tempHeight > LONG_LENGTH) {
                                           tempHeight /= 2;
                                           scale *= 2;
                                       }
                                       options.inSampleSize = scale >= 2 ? scale/2 : scale;
                                   }
                               }

                               //Bitmap本体を取得
                               options.inJustDecodeBounds = false;
                               // Opened again because the bounds pass consumed the first stream.
                               imageInputStream = content.openInputStream(uri);
                               Bitmap bitmap = BitmapFactory.decodeStream(imageInputStream, null, options);
                               imageInputStream.close();

                               // 取得したBitmapを一時ディレクトリへ保存
                               ImageManager.saveImage(TEMP_DIR, captureFile.getImageName(), bitmap, null, smallFlg);
                           } catch (Exception | OutOfMemoryError e) {
                               // With no capture pending, or when opening, decoding or saving
                               // stopped, no event is posted: the user is told and the dialog
                               // closes.
                               runOnUiThread(new Runnable() {
                                   public void run() {
                                       Toast.makeText(MLTabActivity.this, getString(R.string.image_uploader_memory_error), Toast.LENGTH_LONG).show();
                                       stopProgressDialog();
                                   }
                               });
                               return;
                           }
                           // Built from the same folder and name passed to saveImage, so the event
                           // points at the saved file.
                           final String pathImage = TEMP_DIR + "/" +  captureFile.getImageName();
                           runOnUiThread(new Runnable() {
                               public void run() {
                                   if (captureFile != null) {
                                       EventBus.getDefault().post(PhotoSelectEvent.newInstance(pathImage, captureFile.getImageName()));
                                   }
                                   stopProgressDialog();
                               }
                           });
                       }
                   }.start();
               }
               break;
           // The gallery result carries the picked image's uri in data; the saved copy is named
           // after the current time in milliseconds plus ".jpg".
           case 2 : {
               if (resultCode == RESULT_OK) {
                   startProgressDialog();
                   new Thread() {
                       @Override
                       public void run() {
                           final String imageName = "" + System.currentTimeMillis() + ".jpg";
                           try {
                               Uri uri = data.getData();
                               File file = new File(TEMP_DIR);
                               // Creates only the last folder level, before anything is written
                               // into it.
                               if (!file.exists()) {
                                   file.mkdir();
                               }
                               ContentResolver content = getContentResolver();
                               imageInputStream = content.openInputStream(uri);

                               //はじめにサイズだけ取得
                               BitmapFactory.Options options = new BitmapFactory.Options();
                               options.inJustDecodeBounds = true;
                               BitmapFactory.decodeStream(imageInputStream, null, options);
                               imageInputStream.close();

                               //画像のサイズを取得
                               float width = options.outWidth;
                               float height = options.outHeight;
                               options.inJustDecodeBounds = false;
                               smallFlg = false;
                               // Here the small test and the 2048 test ignore orientation, and the
                               // sample size is fixed at 2; for example 3000x4000 decodes to about
                               // 1500x2000, while 1500x1000 decodes at full size.
                               if (width <= LONG_LENGTH && height <= SHORT_LENGTH) {
                                   smallFlg = true;
                               } else if (width >= MAX_LENGTH || height >= MAX_LENGTH) {
                                   options.inSampleSize = 2;
                               }


                               //Bitmap本体を取得
                               imageInputStream = content.openInputStream(uri);
                               Bitmap bitmap = BitmapFactory.decodeStream(imageInputStream, null, options);
                               imageInputStream.close();

                               // 取得したBitmapを一時ディレクトリへ保存
                               ImageManager.saveImage(TEMP_DIR, imageName, bitmap, null, smallFlg);

                               final String pathImage = TEMP_DIR + "/" +  imageName;
                               // Logs the saved file's path.
                               DebugLog.e(pathImage);
                               runOnUiThread(new Runnable() {
                                   public void run() {
                                       EventBus.getDefault().post(PhotoSelectEvent.newInstance(pathImage, imageName));
                                       stopProgressDialog();
                                   }
                               });
                           } catch (Exception | OutOfMemoryError e) {
                               e.printStackTrace();
                               // メモリーエラーを知らせる
                               runOnUiThread(new Runnable() {
                                   public void run() {
                                       Toast.makeText(MLTabActivity.this, getString(R.string.image_uploader_memory_error), Toast.LENGTH_LONG).show();
                                       EventBus.getDefault().post(new RetryPickImageEvent());
                                       stopProgressDialog();
                                   }
                               });
                           }
                       }
                   }.start();
               }
           }
       }
   }

    /**
     * Only stores the flag; the header and the displayed view are not updated.
     */
    public void setIsChatView(boolean isChatView) {
        this.isChatView = isChatView;
    }

    public boolean getIsChatView() {
        return isChatView;
    }

    // mode 0:メール 1:チャット 2:その他の画面
    public void setHeaderButtonVisible(int mode) {
        switch (mode) {
            case 0: //メール
                search.setVisibility(View.VISIBLE);
                sendMail.setVisibility(View.VISIBLE);
                sendPhoto.setVisibility(View.VISIBLE);
                btnSwitchChatView.setVisibility(View.VISIBLE);
                // The switch button's background alternates between the chat and list selectors to
                // match the current mode.
                btnSwitchChatView.setBackgroundResource(R.drawable.head_chat_btn_selector);
                logoBtn.setVisibility(View.VISIBLE);
                break;
            case 1: //チャット
                search.setVisibility(View.GONE);
                sendMail.setVisibility(View.GONE);
                sendPhoto.setVisibility(View.GONE);
                btnSwitchChatView.setVisibility(View.VISIBLE);
                btnSwitchChatView.setBackgroundResource(R.drawable.head_list_btn_selector);
                logoBtn.setVisibility(View.VISIBLE);
                break;
            case 2: // フォト、メンバー、設定
                search.setVisibility(View.GONE);
                sendMail.setVisibility(View.VISIBLE);
                sendPhoto.setVisibility(View.VISIBLE);
                btnSwitchChatView.setVisibility(View.GONE);
                logoBtn.setVisibility(View.VISIBLE);
                break;
            case 3:
                search.setVisibility(View.GONE);
                sendMail.setVisibility(View.VISIBLE);
                sendPhoto.setVisibility(View.VISIBLE);
                btnSwitchChatView.setVisibility(View.GONE);
                logoBtn.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void startProgressDialog() {
        // Each call builds a new, non-cancelable dialog and replaces the reference, so only the
        // most recent dialog can be closed by stopProgressDialog.
        mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getResources().getString(R.string.loading));
        mProgress.setCancelable(false);
        mProgress.show();
    }

    public void stopProgressDialog() {
        // Does nothing when no dialog exists or it is no longer showing; in that second case the
        // reference is kept.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the session parameters under the same keys onCreate reads back when the access key
        // is missing.
        FreemlPreferenceActivity.setString(getApplicationContext(), "au", param.getAu());
        FreemlPreferenceActivity.setString(getApplicationContext(), "ak", param.getAk());
        FreemlPreferenceActivity.setString(getApplicationContext(), "localPart", param.getLocalPart());
        FreemlPreferenceActivity.setString(getApplicationContext(), "email", param.getEmail());
        FreemlPreferenceActivity.setString(getApplicationContext(), "ml_title", param.getMlName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!NetworkUtil.isConnecting(this)) {
            return;
        }

    } // onResume()
}
