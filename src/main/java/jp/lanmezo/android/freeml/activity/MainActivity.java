/*
 * Runs the main screen header for a mailing list. preSetContentView sets the layout, initView
 * looks up the header views and routes the buttons to onClick, and initData then reads the
 * launching intent. That order matters: initView needs the layout, and initData uses views found
 * in initView. initData stores a search query, restores saved login data into the ParamUtil
 * singleton when it holds no key, and sets the title. It also requests photo-share settings, whose
 * callback decides whether the upload button shows. onPause writes the basic data and the list
 * title back so the next restore finds them.
 */
package jp.lanmezo.android.freeml.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.lanmezo.android.freeml.BaseActivity;
import jp.lanmezo.android.freeml.FreemlPreferenceActivity;
import jp.lanmezo.android.freeml.ImageUploadActivity;
import jp.lanmezo.android.freeml.MLListActivity;
import jp.lanmezo.android.freeml.MLTabActivity;
import jp.lanmezo.android.freeml.MailEditActivity;
import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.api.GetSharePhotoDefaultRequest;
import jp.lanmezo.android.freeml.customview.SegmentedView;
import jp.lanmezo.android.freeml.util.KeyboardUtil;
import jp.lanmezo.android.freeml.util.Logger;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.PrefUtil;
import jp.lanmezo.android.freeml.vo.SharePhotoAlbumListWithDefault;

public class MainActivity extends BaseActivity implements
        View.OnClickListener,
        SegmentedView.SegmentedViewOnSelect, GetSharePhotoDefaultRequest.GetSharePhotoDefaultRequestOnResult {

    /**
     * Log tag used by doSearchWithIntent.
     */
    private final String TAG = "MLTabActivity";
    private Button btnSearch;
    private Button btnMailSend;
    private Button btnPhotoUp;
    private Button btnChatView;
    private ImageButton imBtnLogo;
    private TextView tvMailTile;
    private ProgressBar mTitleProgressBar;
    private SegmentedView segmentedView;
    private TextView tvHeaderTitle;

    /**
     * Set to false on each initData run and afterwards changed only through setUnreadReset.
     */
    private boolean unreadReset;
    /**
     * Read from the launching intent's ml_admin extra. It decides upload visibility when the share
     * rule code is 1, and it is passed on to the upload screen.
     */
    private boolean isMLAdmin;
    /**
     * Set true in initData and possibly lowered by the share-settings callback; both places that
     * set it also apply it to btnPhotoUp's visibility.
     */
    private boolean isUploadEnable;//アップロード可能かないか

    public boolean isUnreadReset() {
        return unreadReset;
    }

    public void setUnreadReset(boolean unreadReset) {
        this.unreadReset = unreadReset;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void preSetContentView() {
        super.preSetContentView();
        // The layout must be set here, before initView, because initView finds every header view
        // in it.
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initView() {
        // initData relies on tvMailTile and btnPhotoUp being assigned here, and every header
        // button and the tab selector report back to this activity.
        imBtnLogo = ((ImageButton) findViewById(R.id.logo_button));
        tvHeaderTitle = (TextView) findViewById(R.id.header_title);
        btnSearch = (Button) findViewById(R.id.header_search_button);
        // Search is forced visible in code, whatever the layout says.
        btnSearch.setVisibility(View.VISIBLE);
        btnMailSend = (Button) findViewById(R.id.header_mail_send_button);
        btnPhotoUp = (Button) findViewById(R.id.header_photo_up_button);
        tvMailTile = (TextView) findViewById(R.id.ml_title);
        segmentedView = (SegmentedView) findViewById(R.id.ml_tab_layout);
        mTitleProgressBar = (ProgressBar) findViewById(R.id.title_progress_bar);
        btnChatView = (Button) findViewById(R.id.header_chat_button);

        segmentedView.setSegmentedViewOnSelect(this);

        imBtnLogo.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnMailSend.setOnClickListener(this);
        btnPhotoUp.setOnClickListener(this);
        btnChatView.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        final String action = intent.getAction();
        // A search launch hides the soft keyboard before storing the query.
        if (Intent.ACTION_SEARCH.equals(action)) {
            KeyboardUtil.hideSoftKeyboard(this);
            doSearchWithIntent(intent);
        }
        // The flags must equal FLAG_ACTIVITY_NEW_TASK exactly, not merely include it, so a view
        // intent that carries NEW_TASK plus CLEAR_TOP is not treated as a search.
        if (Intent.ACTION_VIEW.equals(action)
                && intent.getFlags() == Intent.FLAG_ACTIVITY_NEW_TASK) {
            doSearchWithIntent(intent);
        }

        unreadReset = false;

        Bundle bundle = getIntent().getExtras();

        bundle.getString("ml_sequence");
        bundle.getBoolean("mail_force_read");
        isMLAdmin = bundle.getBoolean("ml_admin");
        // A failure while reading open_activity is swallowed so setup carries on.
        try {
            bundle.getInt("open_activity");
        } catch (Exception e) {
            // Empty
        }
        bundle.getString("albumTitle");
        bundle.getString("mlc_album_id");
        isUploadEnable = true;
        // The result comes back through onGetSharePhotoDefaultRequestResult, which may change
        // isUploadEnable and the upload button.
        GetSharePhotoDefaultRequest getSharePhotoDefaultRequest = new GetSharePhotoDefaultRequest(1);
        getSharePhotoDefaultRequest.setGetSharePhotoDefaultRequestOnResult(this);
        getSharePhotoDefaultRequest.execute();
        //Restore the login data from the preferences.
        ParamUtil paramUtil = ParamUtil.getSingleton();
        // Saved login data is loaded only when the singleton holds no key. When the stored key is
        // empty, nothing is copied into the singleton and the storage manager is not cleared.
        if (paramUtil.getAk() == null) {
            String au = FreemlPreferenceActivity.getString(getApplicationContext(), "au");
            String ak = FreemlPreferenceActivity.getString(getApplicationContext(), "ak");
            String localPart = FreemlPreferenceActivity.getString(getApplicationContext(), "localPart");
            String email = FreemlPreferenceActivity.getString(getApplicationContext(), "email");
            String mlTitle = FreemlPreferenceActivity.getString(getApplicationContext(), "ml_title");
            if (ak.length() != 0) {
                //User has been logged in at previous
                paramUtil.setAu(au);
                paramUtil.setAk(ak);
                paramUtil.setLocalPart(localPart);
                paramUtil.setEmail(email);
                paramUtil.setMlName(mlTitle);
                //Reset the basic information.
                ParamUtil.getSingleton().getStorageManager().clearWithBasicAndTitle();
            }
        }

        //set title.
        tvMailTile.setText(paramUtil.getMlName());
        // Applies the current upload flag at once, so the button has a state before the share
        // settings arrive.
        if (isUploadEnable) {
            btnPhotoUp.setVisibility(View.VISIBLE);
        } else {
            btnPhotoUp.setVisibility(View.GONE);
        }
    }

    /**
     * このActivityのProgressBarを制御する為のメソッドです。<br/>
     *
     * @param canSee TrueなProgressBar表示、falseはProgressBar非表示。
     */
    public void setProgressBar(boolean canSee) {
        if (canSee) {
            mTitleProgressBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the bar's space, so the header does not shift when
            // progress toggles.
            mTitleProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.logo_button: {
                //To ML page.
                intent = new Intent(getApplicationContext(), MLListActivity.class);
                startActivity(intent);
                // This screen closes after opening the list, so going back from the list does not
                // return here.
                finish();
                break;
            }
            case R.id.header_search_button: {
                onSearchRequested();
                break;
            }
            case R.id.header_chat_button: {
                // Chat runs inside the list's workspace, which opens in the view its preference names.
                PrefUtil.putBoolean(getApplicationContext(), "pref_ishow_chatview || " + ParamUtil.getParams().getLocalPart(), true);
                // The preference written above is keyed by the current local part, and the new
                // screen gets a copy of every extra this activity was launched with.
                intent = new Intent(getApplicationContext(), MLTabActivity.class);
                intent.putExtras(getIntent());
                startActivity(intent);
                break;
            }
            case R.id.header_mail_send_button: {
                intent = new Intent(getApplicationContext(), MailEditActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.header_photo_up_button: {
                intent = new Intent(getApplicationContext(), ImageUploadActivity.class);
                // The upload screen opens with empty album fields, the admin flag and request code
                // 0x01.
                intent.putExtra("albumTitle", "");
                intent.putExtra("mlc_album_id", "");
                intent.putExtra("ml_admin", isMLAdmin);
                startActivityForResult(intent, 0x01);
                break;
            }
        }
    }


    @Override
    public void onSegmentedViewSelect(int position) {
    }

    @Override
    public void onGetSharePhotoDefaultRequestResult(boolean result, SharePhotoAlbumListWithDefault sharePhotoAlbumListWithDefault) {
        // A failed request or a null result leaves isUploadEnable and the button as they were.
        if (result && sharePhotoAlbumListWithDefault != null) {
            // Rule code 1 limits uploading to admins. For example, result true, code 1 and
            // isMLAdmin false give isUploadEnable false and the button GONE; any other code
            // enables uploading for everyone.
            if (sharePhotoAlbumListWithDefault.getShareRuleCode().equals("1")) {
                if (isMLAdmin) {
                    isUploadEnable = true;
                } else {
                    isUploadEnable = false;
                }
            } else {
                isUploadEnable = true;
            }
            if (isUploadEnable) {
                btnPhotoUp.setVisibility(View.VISIBLE);
            } else {
                btnPhotoUp.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Basic information persistence.
        ParamUtil.getSingleton().getStorageManager().saveWithBasic();
        // Saves the basic data, and writes the list title to the ml_title preference that initData
        // reads back when the singleton has no key.
        FreemlPreferenceActivity.setString(getApplicationContext(), "ml_title", ParamUtil.getSingleton().getMlName());
    }

    /**
     * The id must name a Button, since the view is cast before it is hidden; INVISIBLE keeps its
     * layout space.
     */
    public void commonHeaderInvisible(int resourceId) {
        ((Button) findViewById(resourceId)).setVisibility(View.INVISIBLE);
    }

    public void commonHeaderVisible(int resourceId) {
        ((Button) findViewById(resourceId)).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private String searchWord = null;

    /**
     * A null or empty query leaves searchWord holding its earlier value.
     */
    private void doSearchWithIntent(Intent intent) {
        String searchQuery = intent.getStringExtra(SearchManager.QUERY);
        if (searchQuery == null || searchQuery.length() == 0) return;
        searchWord = searchQuery;
        Logger.d(TAG, "doSearchWithIntent searchWord:" + searchWord);
    }

    /**
     * メール検索キーワード
     *
     * @return 　検索キーワード
     */
    public String getSearchWord() {
        // Stays null until a non-empty query arrives through a search or view launch.
        return searchWord;
    }
}
