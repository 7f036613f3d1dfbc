/*
 * Shows one mailing-list message by sequence number and lets the user step to the previous or next
 * message by button or horizontal swipe. The layout holds two copies of the page inside a
 * ViewSwitcher: ids with and without a "2" suffix. The draw methods fill whichever copy mBackDisp
 * selects, and the switcher then flips to it. onCreate and the navigation methods fetch topics on
 * worker threads through getTopicInfo and MailLoader, then post Runnables to mHandler so that all
 * drawing and button changes happen on the UI thread. Attachments are downloaded into dirName,
 * opened through a FileProvider URI, and cleared when the activity is destroyed.
 */
package jp.lanmezo.android.freeml;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.lanmezo.android.freeml.adapter.MailAttListAdapter;
import jp.lanmezo.android.freeml.api.FreemlAPIManager;
import jp.lanmezo.android.freeml.api.FreemlHttpClient;
import jp.lanmezo.android.freeml.customview.EmojiconTextView;
import jp.lanmezo.android.freeml.db.UnreadSequenceDAO;
import jp.lanmezo.android.freeml.db.UserAccountDAO;
import jp.lanmezo.android.freeml.task.DownloadTask;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.DebugLog;
import jp.lanmezo.android.freeml.util.FileManager;
import jp.lanmezo.android.freeml.util.ImageCache;
import jp.lanmezo.android.freeml.util.ImageManager;
import jp.lanmezo.android.freeml.util.Logger;
import jp.lanmezo.android.freeml.util.MailLoader;
import jp.lanmezo.android.freeml.util.MimeTypeUtil;
import jp.lanmezo.android.freeml.util.NicknameUtil;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.PermissionUtils;
import jp.lanmezo.android.freeml.util.Utils;
import jp.lanmezo.android.freeml.vo.Action;
import jp.lanmezo.android.freeml.vo.Attachment;
import jp.lanmezo.android.freeml.vo.MailLoaderOperation;
import jp.lanmezo.android.freeml.vo.Topic;
import jp.lanmezo.android.freeml.vo.TopicInfo;

/**
 * メール詳細表示・返信画面
 */
public class MailDetailActivity extends BaseActivity {
    /**
     * Tag passed to the Log and Logger calls in this class.
     */
    private static final String TAG = "MailDetailActivity";
    private ProgressBar mTitleProgressBar;
    /**
     * Handoff between saveFile's worker thread, which stores the attachment title here, and
     * callAtt on the UI thread, which expects the downloaded file at dirName/fileName.
     */
    private String fileName;
    /**
     * Created while the activity is being constructed, which Android does on the main thread.
     * Every Runnable posted to it from the worker threads below therefore runs on the UI thread,
     * in the order it was posted.
     */
    private final Handler mHandler = new Handler();
    /**
     * Built in onCreate, or lazily by showDialog. closeDialog checks it for null and isShowing
     * before dismissing, so calling it repeatedly does no harm.
     */
    private ProgressDialog mProgress = null;
    /**
     * Comes from the intent extras, but the preferences override it when the shared params have
     * lost their ak. onPause writes it back to the preferences.
     */
    private String localPart;
    /**
     * Attachment folder on external storage. saveFile refuses any attachment title that would
     * resolve outside it, callAtt opens files from it, and tempDirInit empties it in onDestroy.
     */
    private final String dirName = Environment.getExternalStorageDirectory().getPath() + "/freeml_att";

    /**
     * Highest sequence number, kept as a String and parsed to an int wherever it is needed. It
     * caps forward navigation, chooses the forward button image in dispDetail, and sizes the
     * MailLoader. A non-numeric extra makes onCreate throw NumberFormatException.
     */
    private String totalSeqForLowposition;
    /**
     * Shared parameter holder for the account email, local part, ML name and the au/ak/ai
     * credentials. It is read on both the UI and worker threads.
     */
    ParamUtil param = ParamUtil.getParams();
    /**
     * Replaced with a new adapter over the current topic's attachments on every drawAttList call.
     */
    private MailAttListAdapter mAdapter;
    /**
     * The message currently being displayed. A worker thread assigns it just before posting
     * dispDetail, which reads it on the UI thread; the posting order guarantees the draw sees the
     * new value.
     */
    private Topic topic;
    /**
     * Created in onCreate from the email, local part and total count. getTopicInfo and
     * waitForQueueClear both go through it.
     */
    private MailLoader mailLoader;
    private ViewSwitcher mViewSwitcher;
    /**
     * Body and subject of the message last drawn. The reply button passes them to
     * MailEditActivity.
     */
    private String body;
    private String title;
    /**
     * Set to this in onCreate before any listener that uses it is attached. It serves as the
     * Context inside anonymous classes, where this would refer to the inner object.
     */
    private MailDetailActivity activity;
    private UnreadSequenceDAO usDAO;
    private UserAccountDAO uaDAO;
    /**
     * dispDetail reads this to choose the flip. 0 plays the right-push animations with
     * showPrevious, 1 plays the left-push ones with showNext, and -1 (the first load) draws in
     * place without flipping.
     */
    private int mDirection = 0;// -1:None 0:Back 1:Forward
    /**
     * Chooses the page copy the draw methods fill: false is the unsuffixed ids, true is the "2"
     * ids. dispDetail toggles it after each draw. Because the switcher has two children and both
     * showNext and showPrevious wrap, each navigation draws into the hidden copy and then reveals
     * it.
     */
    private boolean mBackDisp = false;
    /**
     * dispDetail reassigns both buttons with findViewById to the same views that onCreate bound.
     * They are disabled while a load or download runs.
     */
    Button bkButton;
    Button fwButton;

    private final double statusBarHeight = 25.0;
    private final double titleBarHeight = 25.0;
    /**
     * These dp values are summed in onCreate with a fixed 50 and scaled by density to get the
     * chrome height, which is subtracted from the screen height to give the body's minimum height.
     */
    private double mailHeaderHeight = 82.0;
    private double mailBottomHeight = 51.0;
    private double mailBodyHeightPadding = 10.0;
    /**
     * The sequence the activity was opened with. Navigation changes finalseqNum and backSeqNum
     * instead, and onPause stores this original value.
     */
    private String seqNum;


    /**
     * The four push animations are loaded by setAnimation and picked by dispDetail according to
     * mDirection.
     */
    private Animation inPushLeftAnimation;
    private Animation outPushLeftAnimation;
    private Animation inPushRightAnimation;
    private Animation outPushRightAnimation;
    /**
     * onCreate calls this before the first load thread starts, so dispDetail never sees null
     * animations.
     */
    protected void setAnimation() {
        inPushRightAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        inPushLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        outPushRightAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        outPushLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
    }

    // ダウンロードした添付ファイルを開く
    private final Runnable callAtt = new Runnable() {
        // Posted by saveFile's download thread once the file has been fetched, so it runs on the
        // UI thread.
        public void run() {

            try {
                closeDialog();
                mTitleProgressBar.setVisibility(ProgressBar.INVISIBLE);
                // Rebuilds the same path the download used, from dirName and the title that
                // saveFile stored in fileName.
                File dir = new File(dirName);
                File file = new File(dir, fileName);

                String ext = FileManager.getExtension(file);
                // FileProvider only issues content URIs for an authority declared as a provider
                // for this app; any other authority throws, and that lands in the generic catch
                // below.
                Uri uri = FileProvider.getUriForFile(activity, "jp.lanmezo.android.freeml.provider", file);

                // The MIME type is chosen from the file extension. The viewer app is found by
                // ACTION_VIEW with this type.
                String mimeType = MimeTypeUtil.getMimeType(ext);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Log.d(TAG, "mimeType--" + mimeType);
                intent.setDataAndType(uri, mimeType);
                // Grants the receiving app temporary read access to the content URI, which it
                // could not open otherwise.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.e(e);
                showToast(R.string.att_open_error);
            } catch (Exception e) {
                Logger.e(e);
                showToast(R.string.att_open_error);
            } finally {
                closeDialog();
                mTitleProgressBar.setVisibility(ProgressBar.INVISIBLE);
            }
            // Re-enables navigation, which saveFile disabled for the whole download.
            bkButton.setEnabled(true);
            fwButton.setEnabled(true);
        }
    };

    private final Runnable dispDetail = new Runnable() {
        // Runs on the UI thread after a worker thread has set topic. It fills the hidden copy's
        // panels, then toggles mBackDisp, updates the navigation button images, reveals the views
        // onCreate hid, and flips according to mDirection.
        public void run() {
            DebugLog.d("start");
            drawEnquete(mBackDisp);
            drawDecoMail(mBackDisp);
            drawAttList(mBackDisp);

            drawMainContents(mBackDisp);

            // Flip the target so the next draw lands on the other copy, which is the one not about
            // to be shown.
            mBackDisp = mBackDisp ? false : true;
            fwButton = (Button) findViewById(R.id.button2);

            // Example: with a total of 40, sequence 40 gets the blank forward image and sequence 1
            // gets the blank back image; anything in between gets the active selectors.
            int mTotalSeqNum = Integer.parseInt(totalSeqForLowposition);

            if (finalseqNum == mTotalSeqNum) {
                fwButton.setBackgroundResource(R.drawable.foot_nav_none);
            } else {
                fwButton.setBackgroundResource(R.drawable.selector_button_forward);
            }

            bkButton = (Button) findViewById(R.id.button1);

            if (finalseqNum == 1) {
                bkButton.setBackgroundResource(R.drawable.foot_nav_none);
            } else {
                bkButton.setBackgroundResource(R.drawable.selector_button_back);
            }
            // onCreate hid the profile images and bottom bar until the first message is ready;
            // they are shown from the first draw onward.
            ImageView auth_profile = (ImageView) findViewById(R.id.auth_profile);
            ImageView auth_profile2 = (ImageView) findViewById(R.id.auth_profile2);
            auth_profile.setVisibility(ImageView.VISIBLE);
            auth_profile2.setVisibility(ImageView.VISIBLE);
            LinearLayout md_bottom = (LinearLayout) findViewById(R.id.md_bottom);
            md_bottom.setVisibility(LinearLayout.VISIBLE);

            // mDirection -1 falls through both branches, so the first message is drawn into the
            // already visible copy with no animation.
            if (mDirection == 0) {
                mViewSwitcher.setInAnimation(inPushRightAnimation);
                mViewSwitcher.setOutAnimation(outPushRightAnimation);
                mViewSwitcher.showPrevious();
            } else if (mDirection == 1) {
                mViewSwitcher.setInAnimation(inPushLeftAnimation);
                mViewSwitcher.setOutAnimation(outPushLeftAnimation);
                mViewSwitcher.showNext();
            }

            DebugLog.d("end");
        }


    };

    /**
     * The copy is chosen from the mBackDisp field; dispDetail passes that same value as the
     * argument. The method fills icon, title line, author/date description and body.
     */
    private void drawMainContents(boolean isBackPage) {
        ImageView auth_profile;
        TextView md_title;
        TextView desc;
        ScrollView md_scrollview;
        EmojiconTextView md_body;

        if (!mBackDisp) {
            auth_profile = (ImageView) findViewById(R.id.auth_profile);
            md_title = (TextView) findViewById(R.id.md_title);
            md_scrollview = (ScrollView) findViewById(R.id.md_scrollview);
            md_body = (EmojiconTextView) findViewById(R.id.md_body);
            desc = (TextView) findViewById(R.id.desc);
        } else {
            auth_profile = (ImageView) findViewById(R.id.auth_profile2);
            md_title = (TextView) findViewById(R.id.md_title2);
            md_scrollview = (ScrollView) findViewById(R.id.md_scrollview2);
            md_body = (EmojiconTextView) findViewById(R.id.md_body2);
            desc = (TextView) findViewById(R.id.desc2);
        }
        // Icon lookup tries three sources in order: the in-memory ImageCache keyed by URL plus
        // email, local part and sequence; then a file already stored by ImageManager, which is
        // copied into the memory cache; otherwise a placeholder while a DownloadTask fetches the
        // image in the background using the same keys.
        String iconFileUrl = topic.getAuthor().getIcon().getS();
        String seq = Integer.toString(topic.getSequence());

        String[] iKeys = {param.getEmail(), param.getLocalPart(), seq};
        Bitmap b = ImageCache.getImage(iconFileUrl, iKeys);
        if (b == null) {
            if (ImageManager.exists(iconFileUrl, iKeys)) {
                Bitmap fileBmp = ImageManager.getFile(iconFileUrl, iKeys);
                ImageCache.setImage(iconFileUrl, iKeys, fileBmp);
                auth_profile.setImageBitmap(fileBmp);
            } else {
                auth_profile.setImageResource(R.drawable.nophoto_s);
                new DownloadTask(auth_profile, 0).execute(iconFileUrl, param.getEmail(), param.getLocalPart(), seq);
            }
        } else {
            auth_profile.setImageBitmap(b);
        }

        // The title line is the sequence number, a space, and the subject; for example, sequence
        // 12 gives "12 " followed by the subject. The subject is also kept in title for replies.
        StringBuffer mailTitleSb = new StringBuffer();
        mailTitleSb.append(topic.getSequence()).append(" ");
        title = topic.getSubject();
        mailTitleSb.append(title);
        md_title.setText(mailTitleSb.toString());

        // Names longer than 8 characters are cut to their first 7 plus "...", so a 10-letter name
        // shows as 7 letters and an ellipsis. Names of 8 or fewer characters are unchanged.
        String nickName = NicknameUtil.getNickname(topic.getAuthor());
        if (nickName != null) {
            if (nickName.length() > 8) {
                nickName = nickName.substring(0, 7) + "...";
            }
        }

        // The server's "yyyy-MM-dd'T'HH:mm:ss" text is reformatted as "yyyy/MM/dd HH:mm" in the
        // default time zone. DateFormat.parse ignores any trailing text after the seconds. If
        // parsing fails, the date part stays empty.
        String topicDate = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date date = sdf.parse(topic.getDate());
            sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            topicDate = sdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        desc.setText(String.format(getApplicationContext().getString(R.string.mail_desc), topicDate, nickName));

        // The view is reused across messages, so the scroll position is reset to the top for each
        // new body.
        body = topic.getBody();
        md_body.setText(body);
        md_scrollview.scrollTo(0, 0);
    }

    /**
     * Shows a tappable panel when the topic carries an action of type survey, attendance or vote,
     * with the closing time formatted as "MM/dd HH:mm". Status "done" blanks the date line, and
     * "expired" shows an expired notice in gray. Any other type leaves the panel hidden.
     */
    private void drawEnquete(boolean isBackPage) {
        LinearLayout el;
        TextView et;
        TextView ed;

        if (!isBackPage) {
            el = (LinearLayout) findViewById(R.id.md_enquete);
            et = (TextView) findViewById(R.id.md_enquete_date);
            ed = (TextView) findViewById(R.id.md_enquete_text);
        } else {
            el = (LinearLayout) findViewById(R.id.md_enquete2);
            et = (TextView) findViewById(R.id.md_enquete_date2);
            ed = (TextView) findViewById(R.id.md_enquete_text2);
        }
        // The copies are reused, so the panel is first reset to hidden and empty; otherwise a
        // previous message's action would remain visible.
        el.setVisibility(LinearLayout.GONE);
        et.setText("");
        ed.setText("");
        et.setVisibility(TextView.GONE);
        ed.setVisibility(TextView.GONE);
        et.setTextColor(getResources().getColor(R.color.black));


        Action a = topic.getAction();
        if (a != null) {
            String type = a.getType();
            if (type != null && type.length() > 0) {
                String closing = a.getClosing();
                String topicDate = "";
                // An empty or missing closing time leaves the date line blank instead of
                // attempting a parse.
                if (closing != null && closing.length() > 0) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    try {
                        Date date = sdf.parse(closing);
                        sdf = new SimpleDateFormat("MM/dd HH:mm");
                        topicDate = sdf.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                et.setText(topicDate);
                et.setTextColor(getResources().getColor(R.color.black));

                String status = a.getStatus();

                if (type.equals("survey")) {
                    el.setVisibility(LinearLayout.VISIBLE);
                    et.setVisibility(TextView.VISIBLE);
                    ed.setVisibility(TextView.VISIBLE);
                    ed.setText("アンケートに回答する");
                    if (status.equals("done")) {
                        et.setText(" ");
                    } else if (status.equals("expired")) {
                        et.setText("期限が切れています");
                        et.setTextColor(getResources().getColor(R.color.gray60));
                    }
                } else if (type.equals("attendance")) {
                    el.setVisibility(LinearLayout.VISIBLE);
                    et.setVisibility(TextView.VISIBLE);
                    ed.setVisibility(TextView.VISIBLE);
                    ed.setText("出欠登録する");
                    if (status.equals("done")) {
                        et.setText(" ");
                    } else if (status.equals("expired")) {
                        et.setText("期限が切れています");
                        et.setTextColor(getResources().getColor(R.color.gray60));
                    }
                } else if (type.equals("vote")) {
                    el.setVisibility(LinearLayout.VISIBLE);
                    et.setVisibility(TextView.VISIBLE);
                    ed.setVisibility(TextView.VISIBLE);
                    ed.setText("賛否登録する");
                    if (status.equals("done")) {
                        et.setText(" ");
                    } else if (status.equals("expired")) {
                        et.setText("期限が切れています");
                        et.setTextColor(getResources().getColor(R.color.gray60));
                    }
                }
            }
        } else {
            // With no action at all, the panel keeps the hidden, empty state set above.
            el.setVisibility(LinearLayout.GONE);
            et.setText("");
            ed.setText("");
            et.setVisibility(TextView.GONE);
            ed.setVisibility(TextView.GONE);
        }
    }

    /**
     * Shows the decorated-mail link only when the topic's action has isHtml exactly "1". Otherwise
     * the panel stays hidden after the reset.
     */
    private void drawDecoMail(boolean isBackPage) {
        LinearLayout ml;
        TextView mt;

        if (!isBackPage) {
            ml = (LinearLayout) findViewById(R.id.md_decomail);
            mt = (TextView) findViewById(R.id.md_decomail_text);
        } else {
            ml = (LinearLayout) findViewById(R.id.md_decomail2);
            mt = (TextView) findViewById(R.id.md_decomail_text2);
        }
        ml.setVisibility(LinearLayout.GONE);
        mt.setText("");
        mt.setVisibility(TextView.GONE);

        Action a = topic.getAction();
        if (a != null) {
            String isHtml = a.getIsHtml();
            if (isHtml != null && isHtml.length() > 0 && isHtml.equals("1")) {
                ml.setVisibility(LinearLayout.VISIBLE);
                mt.setVisibility(TextView.VISIBLE);
                mt.setText("デコメを表示する");
            }
        } else {
            ml.setVisibility(LinearLayout.GONE);
            mt.setText("");
            mt.setVisibility(TextView.GONE);
        }
    }

    /**
     * The label becomes INVISIBLE when there are no attachments, which keeps its space, while the
     * list becomes GONE. Clicks on list items are handled by listeners set once in onCreate, which
     * fetch the adapter from the AdapterView, so replacing mAdapter here needs no rebinding.
     */
    private void drawAttList(boolean isBackPage) {
        TextView at;
        ListView mail_list;

        if (!isBackPage) {
            at = (TextView) findViewById(R.id.md_att_label);
            mail_list = (ListView) findViewById(R.id.md_att_list);
        } else {
            at = (TextView) findViewById(R.id.md_att_label2);
            mail_list = (ListView) findViewById(R.id.md_att_list2);
        }
        boolean isAtt = topic.getAttachmentList().size() > 0;
        int visibility = isAtt ? View.VISIBLE : View.INVISIBLE;
        at.setVisibility(visibility);

        mAdapter = new MailAttListAdapter(getApplicationContext(), R.layout.mail_att_list, topic.getAttachmentList());

        if (topic.getAttachmentList().size() == 0) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        mail_list.setVisibility(visibility);
        mail_list.setAdapter(mAdapter);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("freeml", "MailDetailActivity start");
        initGoogleAnalytics("/MailDetail");

        // The extras must carry localPart, seqNum and totalSeqForLowposition. seqNum must parse as
        // an int; it seeds finalseqNum and its String copy backSeqNum.
        Bundle extras = this.getIntent().getExtras();
        localPart = extras.getString("localPart");
        seqNum = extras.getString("seqNum");
        totalSeqForLowposition = extras.getString("totalSeqForLowposition");
        finalseqNum = Integer.parseInt(seqNum);
        backSeqNum = String.valueOf(finalseqNum);

        // A missing flag reads as false, which hides the photo upload button below.
        boolean photo_upload_enable = extras.getBoolean("photo_upload_enable");
        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setMessage(getResources().getString(R.string.loading));
            mProgress.setCancelable(true);
        }

        // The shared params have no ak, for example after the process was recreated. In that case
        // the values that onPause stored are read back, but they are applied only when the stored
        // ak is non-empty. localPart is taken from the preferences even when ak is empty.
        if (param.getAk() == null) {
            String au = FreemlPreferenceActivity.getString(getApplicationContext(), "au");
            String ak = FreemlPreferenceActivity.getString(getApplicationContext(), "ak");
            String prefSeqNum = FreemlPreferenceActivity.getString(getApplicationContext(), "seqNum");
            localPart = FreemlPreferenceActivity.getString(getApplicationContext(), "localPart");
            String email = FreemlPreferenceActivity.getString(getApplicationContext(), "email");
            String ml_title = FreemlPreferenceActivity.getString(getApplicationContext(), "ml_title");
            if (ak.length() != 0) {
                param.setAu(au);
                param.setAk(ak);
                param.setSeqNum(prefSeqNum);
                param.setLocalPart(localPart);
                param.setEmail(email);
                param.setMlName(ml_title);
                ParamUtil.getSingleton().getStorageManager().clearWithBasicAndSeqNumAndTitle();
            }
        }

        String email = param.getEmail();

        // The total must be parsed before the loader is built, because MailLoader receives it as
        // its upper bound.
        int mTotalSeqNum = Integer.parseInt(totalSeqForLowposition);
        mailLoader = new MailLoader(this, email, localPart, mTotalSeqNum);

        // The framework requires window features to be requested before setContentView. The custom
        // title layout is then attached with setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.mail_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_header);

        onCreateAd(this);
        // android2.0以下の場合、menuボタンをシミュレートする処理
        Utils.addLegacyOverflowButton(getWindow());

        Button searchButton = (Button) findViewById(R.id.header_search_button);
        searchButton.setVisibility(View.INVISIBLE);
        Button chatButton = (Button) findViewById(R.id.header_chat_button);
        chatButton.setVisibility(View.INVISIBLE);

        mTitleProgressBar = (ProgressBar) findViewById(R.id.title_progress_bar);
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);

        TextView tvMlName = (TextView) findViewById(R.id.ml_title);
        tvMlName.setText(param.getMlName());

        setAnimation();
        mDirection = 0;
        mBackDisp = false;

        // The logo returns to the list screen. CLEAR_TOP removes the screens above it, and this
        // activity finishes.
        ImageButton logoButton = (ImageButton) findViewById(R.id.logo_button);
        logoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button", "/return_to_ml_list");
                Intent intent = new Intent(getApplicationContext(), MLListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MailDetailActivity.this.startActivityForResult(intent, 3);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                finish();
            }
        });

        final Button mailSendButton = (Button) findViewById(R.id.header_mail_send_button);
        mailSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button", "/create_mail");
                Intent intent = new Intent(getApplicationContext(), MailEditActivity.class);
                MailDetailActivity.this.startActivity(intent);
            }
        });

        // Opens the uploader with an empty album title and id; its result arrives under request
        // code 1.
        final Button photoUpButton = (Button) findViewById(R.id.header_photo_up_button);
        photoUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button", "/upload_photo");
                Intent intent = new Intent(getApplicationContext(), ImageUploadActivity.class);
                intent.putExtra("albumTitle", "");
                intent.putExtra("mlc_album_id", "");
                MailDetailActivity.this.startActivityForResult(intent, 1);
            }
        });
        int visibility;
        if (photo_upload_enable == true) {
            visibility = View.VISIBLE;
            photoUpButton.setVisibility(visibility);
        } else {
            visibility = View.GONE;
            photoUpButton.setVisibility(visibility);
        }

        // Reply passes the current sequence, body and subject to the editor and finishes this
        // screen. body and title are whatever dispDetail last drew, or null before the first load.
        Button mailButton = (Button) findViewById(R.id.button_res);
        mailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button", "/res_mail");
                Intent intent = new Intent(getApplicationContext(), MailEditActivity.class);
                intent.putExtra("seqNum", backSeqNum);
                intent.putExtra("body", body);
                intent.putExtra("title", title);
                MailDetailActivity.this.startActivity(intent);
                finish();
            }
        });

        // Both page containers get their own listener instance, but the instances share the touch
        // fields, so a swipe on either copy navigates.
        LinearLayout al = (LinearLayout) findViewById(R.id.linear_layout_view);
        al.setOnTouchListener(new FlickTouchListener());
        LinearLayout al2 = (LinearLayout) findViewById(R.id.linear_layout_view2);
        al2.setOnTouchListener(new FlickTouchListener());

        EmojiconTextView md_body = (EmojiconTextView) findViewById(R.id.md_body);
        md_body.setOnTouchListener(new MailBodyTouchListener());
        EmojiconTextView md_body2 = (EmojiconTextView) findViewById(R.id.md_body2);
        md_body2.setOnTouchListener(new MailBodyTouchListener());

        // Example: with density 2 the chrome is (82 + 50 + 51 + 10) * 2 + 0.5 = 386.5 px, so on a
        // 1920 px screen each body gets a minimum height of 1533 px.
        float density = this.getResources().getDisplayMetrics().density;
        float displayHeight = this.getResources().getDisplayMetrics().heightPixels;

        double ctr_hight = (mailHeaderHeight + 50 + mailBottomHeight + mailBodyHeightPadding) * density + 0.5f;
        md_body.setMinHeight((int) (displayHeight - ctr_hight));
        md_body2.setMinHeight((int) (displayHeight - ctr_hight));

        md_body.setText("http://www.mailinglist.example");
        md_body2.setText("http://www.mailinglist.example");
        md_body.setText("");
        md_body2.setText("");

        // The action panels and decorated-mail panels on both copies open the same web page:
        // web_home + localPart + "/" + backSeqNum + "/latest", so local part "abc" at sequence 12
        // gives web_home + "abc/12/latest". The value 23 tells WebActivity where to return.
        LinearLayout enquete = (LinearLayout) findViewById(R.id.md_enquete);
        enquete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button", "/enquete");

                String localPart = ParamUtil.getParams().getLocalPart();
                try {
                    Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                    intent.putExtra("location", getResources().getString(R.string.web_home) + localPart + "/" + backSeqNum + "/latest");
                    intent.putExtra("menu_title", getResources().getString(R.string.menu_return_mail_detail));
                    // 戻り先を保管
                    intent.putExtra("from_activity", 23);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        LinearLayout enquete2 = (LinearLayout) findViewById(R.id.md_enquete2);
        enquete2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button", "/enquete");

                String localPart = ParamUtil.getParams().getLocalPart();
                try {
                    Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                    intent.putExtra("location", getResources().getString(R.string.web_home) + localPart + "/" + backSeqNum + "/latest");
                    intent.putExtra("menu_title", getResources().getString(R.string.menu_return_mail_detail));
                    // 戻り先を保管
                    intent.putExtra("from_activity", 23);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        LinearLayout deco = (LinearLayout) findViewById(R.id.md_decomail);
        deco.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button", "/decomail");

                String localPart = ParamUtil.getParams().getLocalPart();
                try {
                    Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                    intent.putExtra("location", getResources().getString(R.string.web_home) + localPart + "/" + backSeqNum + "/latest");
                    intent.putExtra("menu_title", getResources().getString(R.string.menu_return_mail_detail));
                    // 戻り先を保管
                    intent.putExtra("from_activity", 23);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        LinearLayout deco2 = (LinearLayout) findViewById(R.id.md_decomail2);
        deco2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button", "/decomail");

                String localPart = ParamUtil.getParams().getLocalPart();
                try {
                    Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                    intent.putExtra("location", getResources().getString(R.string.web_home) + localPart + "/" + backSeqNum + "/latest");
                    intent.putExtra("menu_title", getResources().getString(R.string.menu_return_mail_detail));
                    // 戻り先を保管
                    intent.putExtra("from_activity", 23);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A tap downloads the attachment only when both storage permissions are already granted.
        // Otherwise it only asks for them, and the user must tap again after granting.
        ListView mail_list = (ListView) findViewById(R.id.md_att_list);
        activity = this;
        mail_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "list", "/attachment_view");

                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    saveFile(adapterView, i);
                } else {
                    PermissionUtils.checkWriteExternalStorage(activity);
                }
            }
        });

        mail_list = (ListView) findViewById(R.id.md_att_list2);
        mail_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    saveFile(adapterView, i);
                } else {
                    PermissionUtils.checkWriteExternalStorage(activity);
                }
            }
        });

        // Both buttons route through doBack and doForward, which do the bounds and busy checks.
        bkButton = (Button) findViewById(R.id.button1);
        bkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button", "/back");
                doBack();
            }
        });
        fwButton = (Button) findViewById(R.id.button2);
        fwButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button", "/foward");
                doForward();
            }
        });

        String myMail = ParamUtil.getParams().getEmail();

        // Show the ProgressDialog on this thread
        showDialog();

        // The title spinner is shown only when no cached file
        // "<cacheDir>/<email>/<localPart>/<seq>.njson" exists; a cached message is expected to
        // appear quickly enough without it.
        mTitleProgressBar.setVisibility(ProgressBar.INVISIBLE);
        String path = getCacheDir().getAbsolutePath() + File.separator + myMail + File.separator + localPart + File.separator + finalseqNum + ".njson";
        File file = new File(path);

        if (!file.exists()) {
            mTitleProgressBar.setVisibility(ProgressBar.VISIBLE);
        }
        // -1 makes the first dispDetail draw in place into the unsuffixed copy with no flip.
        mDirection = -1;
        mBackDisp = false;

        // These stay hidden until dispDetail has drawn real content, so the empty page does not
        // show a placeholder icon, label or reply bar.
        ImageView auth_profile = (ImageView) findViewById(R.id.auth_profile);
        ImageView auth_profile2 = (ImageView) findViewById(R.id.auth_profile2);
        auth_profile.setVisibility(ImageView.INVISIBLE);
        auth_profile2.setVisibility(ImageView.INVISIBLE);

        TextView att_label = (TextView) findViewById(R.id.md_att_label);
        TextView att_label2 = (TextView) findViewById(R.id.md_att_label2);
        att_label.setVisibility(ImageView.INVISIBLE);
        att_label2.setVisibility(ImageView.INVISIBLE);

        LinearLayout md_bottom = (LinearLayout) findViewById(R.id.md_bottom);
        md_bottom.setVisibility(LinearLayout.INVISIBLE);

        // The first fetch uses a preload count of 1 so the message can be shown quickly. The
        // second fetch, with 10, prefetches neighbours after the page is displayed. The callback
        // that closes the dialog runs only after the loader queue drains or 20 seconds pass. A
        // null TopicInfo throws on getTopic and is reported through error.
        Thread thread = new Thread() {

            public void run() {
                try {
                    TopicInfo ti = getTopicInfo(backSeqNum, 0, 1);
                    topic = ti.getTopic();
                    mHandler.post(dispDetail);
                    mHandler.post(buttonEnabler);
                    getTopicInfo(backSeqNum, 0, 10);
                    waitForQueueClear();
                    mHandler.post(callback);
                } catch (java.lang.Exception e) {
                    e.printStackTrace();
                    mHandler.post(error);
                }
            }
        };
        thread.start();
    }

    /**
     * Shared by both FlickTouchListener instances. limitSizeX is the minimum horizontal travel in
     * pixels that counts as a swipe.
     */
    private float currentX = 0;
    private float lastTouchX = 0;
    private final float limitSizeX = 50;
    /**
     * Posted right after dispDetail on the same handler, so it always runs after the new page is
     * drawn. Navigation becomes available before the preload and callback finish.
     */
    private final Runnable buttonEnabler = new Runnable() {
        public void run() {
            bkButton.setEnabled(true);
            fwButton.setEnabled(true);
        }
    };

    /**
     * Moves to the previous sequence and does nothing at 1. The target is marked read by deleting
     * its unread row, and the account's total unread count is recomputed from that table and
     * stored. Both buttons stay disabled until buttonEnabler runs, and a swipe meanwhile does
     * nothing, so neither can start a second load while one is in progress.
     */
    private void doBack() {
        if (finalseqNum <= 1 || !bkButton.isEnabled())
            return;
        finalseqNum--;
        DebugLog.d("finalseqNum = " + finalseqNum);
        backSeqNum = String.valueOf(finalseqNum);

        // Stepping back always leaves at least one later message, so the forward button regains
        // its active image.
        fwButton.setBackgroundResource(R.drawable.selector_button_forward);
        String email = param.getEmail();
        String localPart = param.getLocalPart();

        // Deleting the target's unread row marks it read. The account total is then recounted from
        // the unread table and stored through updateUnreadCount, which takes a one-element array.
        usDAO = UnreadSequenceDAO.getInstance(getApplicationContext());
        usDAO.deleteBySequence(email, localPart, backSeqNum);

        uaDAO = UserAccountDAO.getInstance(getApplicationContext());
        String perAllnew_str[] = new String[1];
        int allnew_cnt = usDAO.getAllUnreadCnt(email);
        perAllnew_str[0] = String.valueOf(allnew_cnt);
        uaDAO.updateUnreadCount(perAllnew_str, email);

        mTitleProgressBar.setVisibility(ProgressBar.VISIBLE);
        bkButton.setEnabled(false);
        fwButton.setEnabled(false);
        // Direction 0 makes dispDetail flip with showPrevious and the right-push animations.
        mDirection = 0;

        new Thread() {
            public void run() {
                try {
                    Logger.d(TAG, "doBack");
                    // Direction 0 with a preload count of 10 asks the loader to prepare earlier
                    // messages around the target.
                    TopicInfo ti = getTopicInfo(backSeqNum, 0, 10);
                    topic = ti.getTopic();
                    mHandler.post(dispDetail);
                    mHandler.post(buttonEnabler);
                    waitForQueueClear();
                    mHandler.post(callback);
                } catch (java.lang.Exception e) {
                    e.printStackTrace();
                    mHandler.post(error);
                }
            }

        }.start();
    }

    /**
     * Shows the dialog and disables navigation, then downloads the tapped attachment on a worker
     * thread. callAtt or attError runs afterwards on the UI thread and re-enables navigation.
     */
    private void saveFile(AdapterView<?> adapterView, int i) {
        // Show the ProgressDialog on this thread
        showDialog();

        mTitleProgressBar.setVisibility(ProgressBar.VISIBLE);
        bkButton.setEnabled(false);
        fwButton.setEnabled(false);

        MailAttListAdapter ma = (MailAttListAdapter) adapterView.getAdapter();
        final Attachment att = ma.getItem(i);

        new Thread() {
            public void run() {
                try {
                    ParamUtil params = ParamUtil.getParams();
                    // The download URL is the attachment path plus ai, au and ak query parameters
                    // taken from the shared params.
                    StringBuffer sb = new StringBuffer(att.getPath());
                    sb.append("?ai=").append(params.getAi());
                    sb.append("&au=").append(params.getAu());
                    sb.append("&ak=").append(params.getAk());

                    String attTitle = att.getTitle();
                    // Canonical paths resolve ".." and symlinks, so a title such as "../x"
                    // resolves outside dirName. It fails here with IOException, and the user sees
                    // the attachment error toast.
                    if (!isInsideDir(new File(dirName), new File(dirName, attTitle))) {
                        throw new IOException("invalid attachment file name");
                    }
                    // Stored only after the check passes, so callAtt opens the same validated
                    // name.
                    fileName = attTitle;
                    FreemlHttpClient.getAttFileFromURL(sb.toString(), fileName);
                    // 認証情報を含まないパスのみ出力する
                    Logger.d(TAG, "url:" + att.getPath());
                    Logger.d(TAG, "fileName:" + fileName);
                    // Posted only after getAttFileFromURL returns without throwing.
                    mHandler.post(callAtt);
                } catch (java.lang.Exception e) {
                    e.printStackTrace();
                    mHandler.post(attError);
                }
            }
        }.start();
    }

    /**
     * The separator is appended so that a sibling folder whose name merely starts with the same
     * text, such as "freeml_att2/x" against "freeml_att", does not pass the prefix test.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Mirrors doBack in the other direction. It does nothing when the next sequence would pass
     * totalSeqForLowposition, for example at 40 of 40, or while a load keeps the buttons disabled.
     */
    private void doForward() {
        // Parsed on each call from the String extra. Example: at 39 of 40 one step is allowed, and
        // at 40 the method returns at once.
        int mTotalSeqNum = Integer.parseInt(totalSeqForLowposition);

        if (finalseqNum + 1 > mTotalSeqNum || !fwButton.isEnabled())
            return;
        finalseqNum++;
        DebugLog.d("finalseqNum = " + finalseqNum);
        backSeqNum = String.valueOf(finalseqNum);

        String email = param.getEmail();
        String localPart = param.getLocalPart();
        usDAO = UnreadSequenceDAO.getInstance(getApplicationContext());
        usDAO.deleteBySequence(email, localPart, backSeqNum);

        uaDAO = UserAccountDAO.getInstance(getApplicationContext());
        String perAllnew_str[] = new String[1];
        int allnew_cnt = usDAO.getAllUnreadCnt(email);
        perAllnew_str[0] = String.valueOf(allnew_cnt);
        uaDAO.updateUnreadCount(perAllnew_str, email);

        mTitleProgressBar.setVisibility(ProgressBar.VISIBLE);
        bkButton.setEnabled(false);
        fwButton.setEnabled(false);
        // Direction 1 makes dispDetail flip with showNext and the left-push animations, and tells
        // the loader to preload later messages.
        mDirection = 1;

        new Thread() {
            public void run() {
                try {
                    Logger.d(TAG, "doForward");
                    TopicInfo ti = getTopicInfo(backSeqNum, 1, 10);
                    topic = ti.getTopic();
                    mHandler.post(dispDetail);
                    mHandler.post(buttonEnabler);
                    waitForQueueClear();
                    mHandler.post(callback);
                } catch (java.lang.Exception e) {
                    e.printStackTrace();
                    mHandler.post(error);
                }
            }
        }.start();
    }

    /**
     * Compares the X at ACTION_DOWN with the X at UP or CANCEL. Moving right by more than 50 px
     * goes back, and moving left by more than 50 px goes forward; for example, down at 100 and up
     * at 180 calls doBack. It always returns true, so the container keeps receiving the rest of
     * each gesture.
     */
    private class FlickTouchListener implements View.OnTouchListener {

        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = event.getX();
                    Log.d("freeml", "FlickTouchListener MotionEvent.ACTION_DOWN " + event.getX() + "," + event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    currentX = event.getX();
                    Log.d("freeml", "FlickTouchListener MotionEvent.ACTION_UP " + event.getX() + "," + event.getY());
                    if (lastTouchX + limitSizeX < currentX) {
                        doBack();
                    }
                    if (lastTouchX - limitSizeX > currentX) {
                        doForward();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                // CANCEL is handled like UP, so a swipe interrupted by a parent still navigates.
                // Only this path records the flick analytics events.
                case MotionEvent.ACTION_CANCEL:
                    currentX = event.getX();
                    Log.d("freeml", "FlickTouchListener MotionEvent.ACTION_CANCEL " + event.getX() + "," + event.getY());
                    if (lastTouchX + limitSizeX < currentX) {
                        AnalyticsUtil.setupEvent(tracker, "MailDetail", "flick", "/back");
                        doBack();
                    }
                    if (lastTouchX - limitSizeX > currentX) {
                        AnalyticsUtil.setupEvent(tracker, "MailDetail", "flick", "/forward");
                        doForward();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    private float mailBodyCurrentX = 0;
    private float mailBodyLastTouchX = 0;
    /**
     * Same swipe test as FlickTouchListener, but ACTION_MOVE overwrites the start X. Only the
     * final segment between the last move and the release counts: down 100, move to 160, up 170
     * does not navigate because 160 + 50 is not below 170. It returns false unless it navigates,
     * so the text view still handles scrolling and taps.
     */
    private class MailBodyTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mailBodyLastTouchX = event.getX();
                    Log.d("freeml", "MailBodyTouchListener MotionEvent.ACTION_DOWN " + event.getX() + "," + event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    mailBodyCurrentX = event.getX();
                    Log.d("freeml", "MailBodyTouchListener MotionEvent.ACTION_UP " + event.getX() + "," + event.getY());
                    if (mailBodyLastTouchX + limitSizeX < mailBodyCurrentX) {
                        doBack();
                        return true;
                    }
                    if (mailBodyLastTouchX - limitSizeX > mailBodyCurrentX) {
                        doForward();
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    mailBodyLastTouchX = event.getX();
                    Log.d("freeml", "MailBodyTouchListener MotionEvent.ACTION_MOVE " + event.getX() + "," + event.getY());
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mailBodyCurrentX = event.getX();
                    Log.d("freeml", "MailBodyTouchListener MotionEvent.ACTION_CANCEL " + event.getX() + "," + event.getY());
                    if (mailBodyLastTouchX + limitSizeX < mailBodyCurrentX) {
                        doBack();
                        return true;
                    }
                    if (mailBodyLastTouchX - limitSizeX > mailBodyCurrentX) {
                        doForward();
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Current sequence as an int, also read by dispDetail for the button images. backSeqNum is its
     * String form, passed to getTopicInfo, the reply editor and the web pages.
     */
    int finalseqNum;
    private String backSeqNum;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, Menu.FIRST + 12, 0, R.string.menu_create_mail);
        return true;

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);

        switch (item.getItemId()) {
            case Menu.FIRST + 12:
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button", "/create_mail");
                Intent i = new Intent(getApplicationContext(), MailEditActivity.class);
                startActivity(i);
                break;
        }
        return true;

    }

    /**
     * Posted after the preload wait. It clears the dialog and spinner and re-enables navigation,
     * whether or not the queue actually drained.
     */
    private final Runnable callback = new Runnable() {
        public void run() {
            DebugLog.d("start");
            closeDialog();
            mTitleProgressBar.setVisibility(ProgressBar.INVISIBLE);
            bkButton.setEnabled(true);
            fwButton.setEnabled(true);
        }
    };

    /**
     * Posted when a load thread throws, including when getTopicInfo returns null. Navigation is
     * re-enabled so the user can try again, and finalseqNum keeps the value already moved to.
     */
    private final Runnable error = new Runnable() {
        public void run() {
            closeDialog();
            mTitleProgressBar.setVisibility(ProgressBar.INVISIBLE);
            bkButton.setEnabled(true);
            fwButton.setEnabled(true);

            showToast(R.string.mail_detail_error);
        }
    };

    /**
     * Download counterpart of error, posted by saveFile when the name check or download fails.
     */
    private final Runnable attError = new Runnable() {
        public void run() {
            closeDialog();
            mTitleProgressBar.setVisibility(ProgressBar.INVISIBLE);
            bkButton.setEnabled(true);
            fwButton.setEnabled(true);
            showToast(R.string.att_get_error);
        }
    };

    /**
     * Runs on worker threads. It asks the loader for an operation list for the direction and
     * preload count, starts loading, then polls getMailDetail up to 10 times, sleeping 1 s after
     * each empty result. It then dismisses the dialog on the UI thread and returns the parsed
     * topic, or null when no detail arrived.
     */
    private TopicInfo getTopicInfo(String seqNum, int direction, int preload_num) throws java.lang.Exception {
        DebugLog.d("start seqNum = " + seqNum);
        int iSeqNum = Integer.parseInt(seqNum);

        ArrayList<MailLoaderOperation> opeList = mailLoader.getOperationList(direction, iSeqNum, preload_num);
        mailLoader.loadPages(direction, iSeqNum, opeList);

        int cnt = 0;
        String ret = null;
        while (cnt < 10) {
            cnt++;
            String sRet = mailLoader.getMailDetail(iSeqNum, opeList);
            if (sRet != null && sRet.length() > 0) {
                ret = sRet;
                break;
            }
            Thread.sleep(1000);
        }

        // Posted through runOnUiThread because ProgressDialog must be touched on the UI thread.
        runOnUiThread(dismissProgress);

        Log.d(TAG, "end seqNum = " + seqNum);
        if (ret != null && ret.length() > 0) {
            return FreemlAPIManager.getTopicInfoFromJson(ret);
        } else {
            return null;
        }
    }

    private Runnable dismissProgress = new Runnable() {
        public void run() {
            closeDialog();
        }
    };

    /**
     * Polls the loader's pending count up to 20 times at 1 s intervals. It returns true once the
     * count is zero or below and false after about 20 s; the callers post callback either way.
     */
    private boolean waitForQueueClear() throws java.lang.Exception {
        boolean ret = false;

        int cnt = 0;
        while (cnt < 20) {
            cnt++;
            if (mailLoader.getMailDetailsQueueCount() <= 0) {
                ret = true;
                break;
            }
            Thread.sleep(1000);
        }
        return ret;
    }

    /**
     * Called only from Runnables that run on the UI thread, as Toast requires.
     */
    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * Deletes everything in the attachment folder when it holds any files. A missing folder is
     * left alone.
     */
    private void tempDirInit() {
        File tempDir = new File(dirName);
        if (!tempDir.exists()) {
            return;
        }
        if (FileManager.countFilesAll(tempDir) > 0) {
            FileManager.deleteAll(tempDir);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FreemlPreferenceActivity.setString(getApplicationContext(), "au", param.getAu());
        FreemlPreferenceActivity.setString(getApplicationContext(), "ak", param.getAk());
        FreemlPreferenceActivity.setString(getApplicationContext(), "seqNum", seqNum);
        FreemlPreferenceActivity.setString(getApplicationContext(), "localPart", localPart);
        FreemlPreferenceActivity.setString(getApplicationContext(), "email", param.getEmail());
        FreemlPreferenceActivity.setString(getApplicationContext(), "ml_title", param.getMlName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            String albumtitle = this.getString(R.string.select_album);
            String albumdesc = "必ずアルバムを選択してください";
            intent.putExtra(albumtitle, albumdesc);

            albumtitle = this.getString(R.string.select_album_id);
            albumdesc = "";
            intent.putExtra(albumtitle, albumdesc);

            setResult(RESULT_CANCELED, intent);
        }
        mTitleProgressBar.setVisibility(ProgressBar.INVISIBLE);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Creates the dialog with the same settings as onCreate if needed, then shows it.
     */
    private void showDialog() {

        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setMessage(getResources().getString(R.string.loading));
            mProgress.setCancelable(true);
            mProgress.show();
        }
        mProgress.show();
    }

    private void closeDialog() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        closeDialog();
        super.onDestroy();

        tempDirInit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        //Google Analyticsセッション開始
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        //Google Analyticsセッション終了
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
