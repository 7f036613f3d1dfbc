/*
 * Shows one mail of a mailing list and lets the user step to the previous or next sequence number
 * with buttons or horizontal flicks. Two copies of every detail view sit inside a ViewSwitcher.
 * Each load draws the topic into the copy chosen by mBackDisp and, when the load was a step, flips
 * the switcher with a slide chosen by mDirection. Loads run on worker threads through MailLoader
 * and getTopicInfo. They store the result in the shared topic field and post Runnables to
 * mHandler, so drawing and button re-enabling happen on the UI thread in posting order. Stepping
 * marks the target mail read in the unread tables, and attachments are downloaded to a folder on
 * external storage and opened through a FileProvider URI. Login values are saved to preferences on
 * pause and restored when the shared ParamUtil has lost them.
 */
package jp.lanmezo.android.freeml;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import jp.lanmezo.android.freeml.db.UnreadSequenceDAO;
import jp.lanmezo.android.freeml.db.UserAccountDAO;
import jp.lanmezo.android.freeml.task.DownloadTask;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.FileManager;
import jp.lanmezo.android.freeml.util.ImageCache;
import jp.lanmezo.android.freeml.util.ImageManager;
import jp.lanmezo.android.freeml.util.Logger;
import jp.lanmezo.android.freeml.util.MailLoader;
import jp.lanmezo.android.freeml.util.MimeTypeUtil;
import jp.lanmezo.android.freeml.util.NicknameUtil;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.Utils;
import jp.lanmezo.android.freeml.vo.Action;
import jp.lanmezo.android.freeml.vo.Attachment;
import jp.lanmezo.android.freeml.vo.Mail;
import jp.lanmezo.android.freeml.vo.MailLoaderOperation;
import jp.lanmezo.android.freeml.vo.Topic;
import jp.lanmezo.android.freeml.vo.TopicInfo;

public class MailSearchDetailActivity extends BaseActivity {

    private static final String TAG = "MailSearchDetailActivity";

    /**
     * Sequence number from the launching intent; it stays fixed while the user steps, and onPause
     * saves this value rather than the one on screen.
     */
    private String seqNum;
    /**
     * Current sequence as a string, kept in step with finalseqNum by doBack and doForward; the
     * reply button, the action and decorated-mail links and the worker threads all read it.
     */
    private String backSeqNum;
    /**
     * Highest sequence number of the list as given by the intent; doForward stops at it, and
     * dispDetail gives the forward button its inactive look when the current mail equals it.
     */
    private String totalSeqForLowposition;
    /**
     * List local part from the intent; lowMemoryMeasure may overwrite it from preferences before
     * MailLoader is built.
     */
    private String localPart;
    /**
     * Subject and body of the mail last drawn by drawMainContents, handed to the editor when
     * replying.
     */
    private String title;
    private String body;

    /**
     * Both DAOs are fetched anew on every step in doBack and doForward; the fields only hold the
     * latest instance.
     */
    private UserAccountDAO uaDAO;

    private UnreadSequenceDAO usDAO;

    /**
     * Package-visible so the anonymous listeners and Runnables can toggle them; they are assigned
     * near the end of onCreate and looked up again in dispDetail.
     */
    Button bkButton;
    Button fwButton;
    private ProgressBar mTitleProgressBar;
    /**
     * Holds the two copies of the detail layout; dispDetail moves between them.
     */
    private ViewSwitcher mViewSwitcher;
    private Animation inPushRightAnimation;
    private Animation inPushLeftAnimation;
    private Animation outPushRightAnimation;
    private Animation outPushLeftAnimation;
    /**
     * Sequence number of the mail being shown or loaded; doBack and doForward change it before
     * their worker thread starts, so dispDetail compares the new value against the limits.
     */
    int finalseqNum;
    /**
     * Written by worker threads and read by the draw methods on the UI thread; dispDetail is
     * posted after the write, so it sees the loaded topic.
     */
    private Topic topic;
    private MailAttListAdapter mAdapter;
    /**
     * Touch X positions in pixels for the two flick listeners; every listener instance of a kind
     * shares these fields.
     */
    private float lastTouchX;
    private float currentX;
    private float mailBodyCurrentX;
    private float mailBodyLastTouchX;
    private MailLoader mailLoader;
    /**
     * Mail list passed in the intent; in the code here it is only logged.
     */
    private ArrayList<Mail> mailSearchList = null;
    /**
     * Created when the activity object is constructed on the main thread, so every Runnable posted
     * to it runs on the UI thread, in posting order.
     */
    private final Handler mHandler = new Handler();
    /**
     * Loading spinner; closeDialog and attError set it to null after dismissing it, and showDialog
     * builds a new one when it is null.
     */
    private ProgressDialog mProgress = null;
    /**
     * Name of the attachment last downloaded; the download thread sets it before posting callAtt,
     * which reads it to find the file.
     */
    private String fileName;
    /**
     * Folder on external storage that receives downloaded attachments; onDestroy empties it
     * through tempDirInit.
     */
    private final String dirName = Environment.getExternalStorageDirectory()
            .getPath() + "/freeml_att";
    /**
     * Shared parameter object holding the account email, list local part and name, and the ai, au
     * and ak values used in attachment URLs.
     */
    ParamUtil param = ParamUtil.getParams();
    /**
     * 0 means stepping back, 1 stepping forward, and -1 the first load; dispDetail flips the
     * switcher only for 0 and 1.
     */
    private int mDirection = 0;
    /**
     * Selects which copy of the views the draw methods fill: false the plain ids, true the ids
     * ending in 2; dispDetail inverts it after each draw.
     */
    private boolean mBackDisp = false;

    /**
     * Heights in dp of the fixed parts around the mail body; onCreate subtracts their sum from the
     * screen height to get the body's minimum height.
     */
    private final double statusBarHeight = 25;
    private final double titleBarHeight = 25;
    private double mailHeaderHeight = 82;
    private double mailBottomHeight = 51;
    private double mailBodyHeightPadding = 10;

    /**
     * Loads the four slide animations once; dispDetail pairs the right ones for stepping back and
     * the left ones for stepping forward.
     */
    protected void setAnimation() {
        // アニメーション設定
        inPushRightAnimation = AnimationUtils.loadAnimation(this,
                R.anim.push_right_in);
        inPushLeftAnimation = AnimationUtils.loadAnimation(this,
                R.anim.push_left_in);
        outPushRightAnimation = AnimationUtils.loadAnimation(this,
                R.anim.push_right_out);
        outPushLeftAnimation = AnimationUtils.loadAnimation(this,
                R.anim.push_left_out);
    }

    /**
     * Fills profile picture, title, date line and body of the current topic into the view set
     * picked by the mBackDisp field; every caller passes that same value as bType. It must run on
     * the UI thread after topic is set.
     */
    private void drawMainContents(boolean bType) {
        ImageView profileImage;
        TextView textTitle;
        ScrollView scrollview;
        TextView textMain;
        TextView textDesc;
        if (!mBackDisp) {
            profileImage = (ImageView) findViewById(R.id.auth_profile);
            textTitle = (TextView) findViewById(R.id.md_title);
            scrollview = (ScrollView) findViewById(R.id.md_scrollview);
            textMain = (TextView) findViewById(R.id.md_body);
            textDesc = (TextView) findViewById(R.id.desc);
        } else {
            profileImage = (ImageView) findViewById(R.id.auth_profile2);
            textTitle = (TextView) findViewById(R.id.md_title2);
            scrollview = (ScrollView) findViewById(R.id.md_scrollview2);
            textMain = (TextView) findViewById(R.id.md_body2);
            textDesc = (TextView) findViewById(R.id.desc2);
        }

        // The picture is looked up in three places in turn: the in-memory ImageCache, then the
        // file kept by ImageManager, and last a DownloadTask. All three use the same key of
        // account email, list local part and sequence number.
        String profileUrl = topic.getAuthor().getIcon().getS();
        String seqNum = Integer.toString(topic.getSequence());

        Bitmap bmp = ImageCache.getImage(profileUrl, new String[] { param.getEmail(),
                param.getLocalPart(), seqNum });
        if (bmp == null) {
            if (ImageManager.exists(profileUrl, new String[] {
                    param.getEmail(), param.getLocalPart(), seqNum })) {
                bmp = ImageManager.getFile(profileUrl, new String[] {
                        param.getEmail(), param.getLocalPart(), seqNum });
                // A file hit is also put into the memory cache, so the next draw of this mail
                // skips the disk read.
                ImageCache.setImage(profileUrl, new String[] {
                        param.getEmail(), param.getLocalPart(), seqNum }, bmp);
                profileImage.setImageBitmap(bmp);
            } else {
                // The placeholder shows until the task is done; the task is given this ImageView
                // for the downloaded picture.
                profileImage.setImageResource(R.drawable.nophoto_s);
                DownloadTask image = new DownloadTask(profileImage, 0);
                image.execute(new String[] { profileUrl, param.getEmail(),
                        param.getLocalPart(), seqNum });
            }
        } else {
            profileImage.setImageBitmap(bmp);
        }

        // The title line is the sequence number, a space, then the subject; sequence 42 with
        // subject Hello reads 42 Hello. The bare subject is kept in this.title for replies.
        StringBuffer title = new StringBuffer();
        title.append(topic.getSequence()).append(" ");
        this.title = topic.getSubject();
        title.append(this.title);
        textTitle.setText(title.toString());

        String strName = NicknameUtil.getNickname(topic.getAuthor());
        // Names longer than eight characters are cut to seven plus three dots: a nine- or
        // ten-character name becomes its first seven characters and an ellipsis, while an
        // eight-character name is kept whole.
        if (strName != null && strName.length() > 8) {
        	strName = strName.substring(0,7) + "...";
        }
        String aftConv = "";
        // The topic date arrives as a timestamp without zone and is shown as year/month/day
        // hour:minute; if parsing fails, the date part of the description stays empty.
        SimpleDateFormat sdfCon = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date cDate = sdfCon.parse(topic.getDate());
            aftConv = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm")
                    .format(cDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The mail_desc format string takes the date first and the nickname second.
        textDesc.setText(String.format(getApplicationContext().getString(R.string.mail_desc), aftConv, strName));

        body = topic.getBody();
        textMain.setText(body);

        // Resets the scroll so a newly drawn mail starts at its top even when this copy of the
        // view was scrolled for an earlier mail.
        scrollview.scrollTo(0, 0);
    }

    /**
     * Shows the action panel for surveys, attendance requests and votes in the view set chosen by
     * bType. Every call first hides and clears the panel, so a mail without an action never keeps
     * the previous mail's panel.
     */
    private void drawEnquete(boolean bType) {
        LinearLayout mdEnquete;
        TextView mdEnqueteDate;
        TextView mdEnqueteText;

        if (!bType) {
            mdEnquete = (LinearLayout) findViewById(R.id.md_enquete);
            mdEnqueteDate = (TextView) findViewById(R.id.md_enquete_date);
            mdEnqueteText = (TextView) findViewById(R.id.md_enquete_text);
        } else {
            mdEnquete = (LinearLayout) findViewById(R.id.md_enquete2);
            mdEnqueteDate = (TextView) findViewById(R.id.md_enquete_date2);
            mdEnqueteText = (TextView) findViewById(R.id.md_enquete_text2);
        }
        mdEnquete.setVisibility(View.GONE);
        mdEnqueteDate.setText("");
        mdEnqueteText.setText("");
        mdEnqueteDate.setVisibility(View.GONE);
        mdEnqueteText.setVisibility(View.GONE);
        // The colour is reset because an expired action drawn earlier into this copy may have
        // turned it grey.
        mdEnqueteDate.setTextColor(getResources().getColor(R.color.black));
        String clsDate = "";

        Action actionInfo = topic.getAction();
        if (actionInfo != null) {
            String tmpType = actionInfo.getType();
            // Only a non-empty action type can show anything; any type other than the three below
            // leaves the panel hidden as reset above.
            if (tmpType != null && tmpType.length() > 0) {
                String cls = actionInfo.getClosing();
                // The closing time becomes month/day hour:minute; when it is missing or cannot be
                // parsed, the date text stays empty.
                if (cls != null && cls.length() > 0) {
                    SimpleDateFormat clsfrom = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss");

                    try {
                        Date cDate = clsfrom.parse(cls);
                        clsDate = new java.text.SimpleDateFormat(
                                "MM/dd HH:mm").format(cDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                mdEnqueteDate.setText(clsDate);
                mdEnqueteDate.setTextColor(getResources().getColor(R.color.black));
                String tmpStatus = actionInfo.getStatus();
                // Survey, attendance and vote differ only in the label. For each, status done
                // replaces the closing date with a single space, status expired replaces it with
                // an expiry notice in grey, and any other status keeps the closing date.
                if (tmpType.equals("survey")) {
                    mdEnquete.setVisibility(View.VISIBLE);
                    mdEnqueteDate.setVisibility(View.VISIBLE);
                    mdEnqueteText.setVisibility(View.VISIBLE);
                    mdEnqueteText.setText("アンケートに回答する");
                    if (tmpStatus.equals("done")) {
                        mdEnqueteDate.setText(" ");
                    } else if (tmpStatus.equals("expired")) {
                        mdEnqueteDate.setText("期限が切れています");
                        mdEnqueteDate.setTextColor(getResources().getColor(R.color.gray60));
                    }
                } else if (tmpType.equals("attendance")) {
                    mdEnquete.setVisibility(View.VISIBLE);
                    mdEnqueteDate.setVisibility(View.VISIBLE);
                    mdEnqueteText.setVisibility(View.VISIBLE);
                    mdEnqueteText.setText("出欠登録する");
                    if (tmpStatus.equals("done")) {
                        mdEnqueteDate.setText(" ");
                    } else if (tmpStatus.equals("expired")) {
                        mdEnqueteDate.setText("期限が切れています");
                        mdEnqueteDate.setTextColor(getResources().getColor(R.color.gray60));
                    }
                } else if (tmpType.equals("vote")) {
                    mdEnquete.setVisibility(View.VISIBLE);
                    mdEnqueteDate.setVisibility(View.VISIBLE);
                    mdEnqueteText.setVisibility(View.VISIBLE);
                    mdEnqueteText.setText("賛否登録する");
                    if (tmpStatus.equals("done")) {
                        mdEnqueteDate.setText(" ");
                    } else if (tmpStatus.equals("expired")) {
                        mdEnqueteDate.setText("期限が切れています");
                        mdEnqueteDate.setTextColor(getResources().getColor(R.color.gray60));
                    }

                }
            }
        } else {
            mdEnquete.setVisibility(View.GONE);
            mdEnqueteDate.setText("");
            mdEnqueteText.setText("");
            mdEnqueteDate.setVisibility(View.GONE);
            mdEnqueteText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the link to the decorated HTML version only when the action's isHtml value equals 1;
     * every other value, and a topic without action, leaves it hidden after the reset at the top.
     */
    private void drawDecoMail(boolean bType) {
        LinearLayout mdDecomail;
        TextView mdDecomailText;

        if (!bType) {
            mdDecomail = (LinearLayout) findViewById(R.id.md_decomail);
            mdDecomailText = (TextView) findViewById(R.id.md_decomail_text);
        } else {
            mdDecomail = (LinearLayout) findViewById(R.id.md_decomail2);
            mdDecomailText = (TextView) findViewById(R.id.md_decomail_text2);
        }
        mdDecomail.setVisibility(View.GONE);
        mdDecomailText.setText("");
        mdDecomailText.setVisibility(View.GONE);

        Action actionInfo = topic.getAction();
        if (actionInfo != null) {
            String tmpIsHtml = actionInfo.getIsHtml();
            if (tmpIsHtml != null && tmpIsHtml.length() > 0
                    && tmpIsHtml.equals("1")) {
                mdDecomail.setVisibility(View.VISIBLE);
                mdDecomailText.setVisibility(View.VISIBLE);
                mdDecomailText.setText("デコメを表示する");
            }
        } else {
            mdDecomail.setVisibility(View.GONE);
            mdDecomailText.setText("");
            mdDecomailText.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the attachment list for the current topic in the view set chosen by bType. With no
     * attachments the label is made INVISIBLE, so it keeps its space, while the list is GONE and
     * takes none.
     */
    private void drawAttList(boolean bType) {
        TextView textAttLabel;
        ListView attList;
        if (!bType) {
            textAttLabel = (TextView) findViewById(R.id.md_att_label);
            attList = (ListView) findViewById(R.id.md_att_list);
        } else {
            textAttLabel = (TextView) findViewById(R.id.md_att_label2);
            attList = (ListView) findViewById(R.id.md_att_list2);
        }
        boolean attachFlag = topic.getAttachmentList().size() > 0 ? true : false;
        textAttLabel.setVisibility(attachFlag ? View.VISIBLE : View.INVISIBLE);
        // A fresh adapter on each draw; the item click listeners read attachments back through
        // parent.getAdapter(), so each list yields the attachments of the mail drawn into its own
        // view set.
        mAdapter = new MailAttListAdapter(getApplicationContext(),
                R.layout.mail_att_list, topic.getAttachmentList());
        if (topic.getAttachmentList().size() == 0) {
            attList.setVisibility(View.GONE);
        } else {
            attList.setVisibility(View.VISIBLE);
        }
        attList.setAdapter(mAdapter);
    }

    /**
     * Reads the mail position from the intent, restores login values if needed, builds the
     * two-page layout and its listeners, and then starts a worker thread that loads the first
     * mail.
     */
    @Override
    public void onCreate(Bundle savedInstanceStatus) {
        super.onCreate(savedInstanceStatus);

        Log.d("freeml", "MailDetailActivity start");

        initGoogleAnalytics("/MailDetail");

        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();

        // Unchecked cast of the serialized extra; the list is only logged below.
        mailSearchList = (ArrayList<Mail>)myIntent.getSerializableExtra("mailSearchList");
        // デバッグ
        Logger.d(TAG, "mailSearchList:" + mailSearchList);

        // seqNum and totalSeqForLowposition are parsed as integers, so both extras must hold
        // numbers for onCreate to get past these lines.
        localPart = extras.getString("localPart");
        seqNum = extras.getString("seqNum");
        totalSeqForLowposition = extras.getString("totalSeqForLowposition");
        finalseqNum = Integer.parseInt(seqNum);
        backSeqNum = String.valueOf(finalseqNum);
        boolean photoUploadFlag = extras.getBoolean("photo_upload_enable");

        // The spinner is only configured here; showDialog calls display it.
        mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getResources().getString(R.string.loading));
        mProgress.setCancelable(true);

        // アカウント済みユーザー判定 ----- start
        lowMemoryMeasure();
        // アカウント済みユーザー判定 ----- end

        String email = param.getEmail();
        // Runs after lowMemoryMeasure, so param's email and the localPart field are restored
        // before the loader is created with them and with the list's highest sequence.
        int totalSeq = Integer.parseInt(totalSeqForLowposition);

        mailLoader = new MailLoader(this, email, localPart, totalSeq);

        // requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
        // the custom title layout to take effect.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.mail_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.common_header);
        Utils.addLegacyOverflowButton(getWindow());
        Button headerChatButton = (Button) findViewById(R.id.header_chat_button);
        // The chat button of the shared header is hidden on this screen.
        headerChatButton.setVisibility(View.INVISIBLE);
        mTitleProgressBar = (ProgressBar) findViewById(R.id.title_progress_bar);
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);

        TextView textview = (TextView) findViewById(R.id.ml_title);
        textview.setText(param.getMlName());

        setAnimation();
        mDirection = 0;
        mBackDisp = false;

        // ヘッダ画面一覧処理
        ImageButton headerMllist = (ImageButton) findViewById(R.id.logo_button);
        // Returns to the list overview: CLEAR_TOP removes activities above it in the task, and
        // this activity finishes itself as well.
        headerMllist.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button",
                        "/return_to_ml_list");
                Intent intent = new Intent(getApplicationContext(),
                        MLListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 3);
                overridePendingTransition(R.anim.push_right_in,
                        R.anim.push_right_out);
                finish();
            }
        });
        // ヘッダ画面メール作成処理
        Button headerCreateMail = (Button) findViewById(R.id.header_mail_send_button);
        headerCreateMail
                .setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        AnalyticsUtil.setupEvent(tracker, "MailDetail",
                                "button", "/create_mail");
                        Intent intent = new Intent(getApplicationContext(),
                                MailEditActivity.class);
                        startActivity(intent);
                    }
                });
        // ヘッダ画面画像アップロード処理
        Button headerPhotoUpload = (Button) findViewById(R.id.header_photo_up_button);
        headerPhotoUpload
                .setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        AnalyticsUtil.setupEvent(tracker, "MailDetail",
                                "button", "/upload_photo");
                        Intent intent = new Intent(getApplicationContext(),
                                ImageUploadActivity.class);
                        intent.putExtra("albumTitle", "");
                        intent.putExtra("mlc_album_id", "");
                        startActivityForResult(intent, 1);
                    }
                });
        // The upload button shows only when the launching intent set photo_upload_enable to true.
        if (photoUploadFlag) {
            headerPhotoUpload.setVisibility(View.VISIBLE);
        } else {
            headerPhotoUpload.setVisibility(View.GONE);
        }

        Button button = (Button) findViewById(R.id.button_res);
        // Opens the editor with the current sequence, body and subject for a reply, then finishes;
        // body and title are the ones last set by drawMainContents.
        button.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button",
                        "/res_mail");
                Intent intent = new Intent(getApplicationContext(),
                        MailEditActivity.class);

                intent.putExtra("seqNum", backSeqNum);
                intent.putExtra("body", body);
                intent.putExtra("title", title);

                startActivity(intent);
                finish();
            }
        });

        // flick button
        LinearLayout mDetail = (LinearLayout) findViewById(R.id.linear_layout_view);
        // Each copy of the layout gets its own listener instance, but they share lastTouchX and
        // currentX.
        mDetail.setOnTouchListener(new FlickTouchListener());
        LinearLayout mDetail2 = (LinearLayout) findViewById(R.id.linear_layout_view2);
        mDetail2.setOnTouchListener(new FlickTouchListener());

        // mail body
        TextView mBody = (TextView) findViewById(R.id.md_body);
        // A separate listener on the body text sees the swipes made over the text; it returns
        // false unless it stepped, so the TextView keeps its own touch handling.
        mBody.setOnTouchListener(new MailBodyTouchListener());
        TextView mBody2 = (TextView) findViewById(R.id.md_body2);
        mBody2.setOnTouchListener(new MailBodyTouchListener());

        // xdpi corresponding
        float dd = this.getResources().getDisplayMetrics().density;
        // Worked example: the fixed parts sum to 25 + 25 + 82 + 51 + 10 = 193 dp; with density 2.0
        // and a screen 1920 px high the minimum is (int)(1920 - (386 + 0.5)) = 1533 px, so a short
        // body still fills the space between header and footer.
        float dh = this.getResources().getDisplayMetrics().heightPixels;

        // minimum body height: screen height minus the fixed parts (in dp)
        double a = statusBarHeight + titleBarHeight + mailHeaderHeight + mailBottomHeight + mailBodyHeightPadding;
        int pixels = (int) (dh - (a * (double)dd + 0.5));
        mBody.setMinHeight(pixels);
        mBody2.setMinHeight(pixels);
        mBody.setText("http://www.mlservice.example");
        mBody2.setText("http://www.mlservice.example");
        mBody.setText("");
        mBody2.setText("");

        LinearLayout mdEnquete = (LinearLayout) findViewById(R.id.md_enquete);
        // Opens the action page in WebActivity at web_home + localPart + / + current sequence +
        // /latest. backSeqNum is read at click time, so the link follows the mail on screen;
        // failures are only printed.
        mdEnquete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button",
                        "/enquete");

                ParamUtil enqueteParam = ParamUtil.getParams();
                String linkUrl = enqueteParam.getLocalPart();
                try {
                    // アンケート画面へ遷移
                    Intent intent = new Intent(getApplicationContext(),
                            WebActivity.class);
                    intent.putExtra("location", getResources().getString(
                            R.string.web_home)
                            + linkUrl + "/" + backSeqNum + "/latest");
                    intent.putExtra("menu_title", getResources().getString(
                            R.string.menu_return_mail_detail));
                    intent.putExtra("from_activity", 23);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        LinearLayout mdEnquete2 = (LinearLayout) findViewById(R.id.md_enquete2);
        // Same action as the listener above, for the second copy of the panel.
        mdEnquete2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button",
                        "/enquete");

                ParamUtil enquete2Param = ParamUtil.getParams();
                String linkUrl = enquete2Param.getLocalPart();
                try {
                    // アンケート画面へ遷移
                    Intent intent = new Intent(getApplicationContext(),
                            WebActivity.class);
                    intent.putExtra("location", getResources().getString(
                            R.string.web_home)
                            + linkUrl + "/" + backSeqNum + "/latest");
                    intent.putExtra("menu_title", getResources().getString(
                            R.string.menu_return_mail_detail));
                    intent.putExtra("from_activity", 23);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        LinearLayout mdDecomail = (LinearLayout) findViewById(R.id.md_decomail);
        // Opens the decorated mail page with the same URL form as the action page; only the
        // analytics label differs.
        mdDecomail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button",
                        "/decomail");
                ParamUtil decomailParam = ParamUtil.getParams();
                String linkUrl = decomailParam.getLocalPart();
                try {
                    // デコメール画面へ遷移
                    Intent intent = new Intent(getApplicationContext(),
                            WebActivity.class);
                    intent.putExtra("location", getResources().getString(
                            R.string.web_home)
                            + linkUrl + "/" + backSeqNum + "/latest");
                    intent.putExtra("menu_title", getResources().getString(
                            R.string.menu_return_mail_detail));
                    intent.putExtra("from_activity", 23);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        LinearLayout mdDecomail2 = (LinearLayout) findViewById(R.id.md_decomail2);
        // Twin of the listener above for the second copy of the decorated-mail row.
        mdDecomail2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button",
                        "/decomail");
                ParamUtil decomailParam = ParamUtil.getParams();
                String linkUrl = decomailParam.getLocalPart();
                try {
                    // デコメール画面へ遷移
                    Intent intent = new Intent(getApplicationContext(),
                            WebActivity.class);
                    intent.putExtra("location", getResources().getString(
                            R.string.web_home)
                            + linkUrl + "/" + backSeqNum + "/latest");
                    intent.putExtra("menu_title", getResources().getString(
                            R.string.menu_return_mail_detail));
                    intent.putExtra("from_activity", 23);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        ListView attList = (ListView) findViewById(R.id.md_att_list);

        // Downloads the tapped attachment on a worker thread and opens it. The spinner is shown
        // and both step buttons disabled first, so neither buttons nor flicks can change the mail
        // during the download; callAtt or attError enable them again.
        attList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button",
                        "/attachment_view");

                // ダイアログ
                showDialog();
                mTitleProgressBar.setVisibility(View.VISIBLE);
                bkButton.setEnabled(false);
                fwButton.setEnabled(false);

                final Attachment att = ((MailAttListAdapter) parent
                        .getAdapter()).getItem(position);
                new Thread() {
                    public void run() {
                        try {
                            ParamUtil attParam = ParamUtil.getParams();
                            // The download URL is the attachment path with the ai, au and ak
                            // values appended as query parameters.
                            StringBuffer url = new StringBuffer(att.getPath());
                            url.append("?");
                            url.append("ai=").append(attParam.getAi());
                            url.append("&");
                            url.append("au=").append(attParam.getAu());
                            url.append("&");
                            url.append("ak=").append(attParam.getAk());
                            // The title is checked before any download, so a title that resolves
                            // outside the attachment folder throws here and the catch posts
                            // attError without fetching anything.
                            fileName = attachmentFileName(att.getTitle());
                            FreemlHttpClient.getAttFileFromURL(url.toString(),
                                    fileName);

                            // デバッグ
                            Logger.d(TAG, "url:" + att.getPath());
                            Logger.d(TAG, "fileName:" + fileName);

                            // fileName is assigned above before this post, so callAtt on the UI
                            // thread opens the file just written.
                            mHandler.post(callAtt);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.post(attError);
                        }
                    }
                }.start();

            }
        });

        ListView attList2 = (ListView) findViewById(R.id.md_att_list2);

        // Same download flow for the second copy of the list, without the analytics event.
        attList2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // ダイアログ
                showDialog();
                mTitleProgressBar.setVisibility(View.VISIBLE);
                bkButton.setEnabled(false);
                fwButton.setEnabled(false);

                final Attachment att = ((MailAttListAdapter) parent
                        .getAdapter()).getItem(position);
                new Thread() {
                    public void run() {
                        try {
                            ParamUtil attParam2 = ParamUtil.getParams();
                            StringBuffer url = new StringBuffer(att.getPath())
                                    .append("?").append("ai=").append(attParam2.getAi())
                                    .append("&").append("au=").append(attParam2.getAu())
                                    .append("&").append("ak=").append(attParam2.getAk());

                            fileName = attachmentFileName(att.getTitle());
                            FreemlHttpClient.getAttFileFromURL(url.toString(),
                                    fileName);

                            mHandler.post(callAtt);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.post(attError);
                        }
                    }
                }.start();
            }
        });

        // Assigned after the attachment listeners are created; those listeners only read the
        // buttons when clicked, by which time both are set.
        bkButton = (Button) findViewById(R.id.button1);
        bkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button",
                        "/back");
                doBack();
            }
        });

        fwButton = (Button) findViewById(R.id.button2);
        fwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker, "MailDetail", "button",
                        "/forward");
                doForward();
            }
        });

        ParamUtil paramUser = ParamUtil.getParams();
        String emailName = paramUser.getEmail();

        // First load: the dialog is shown, and the title-bar spinner too when the mail has no
        // cache file yet.
        showDialog();
        mTitleProgressBar.setVisibility(View.INVISIBLE);

        // The cache path is cacheDir/email/localPart/sequence.njson; sequence 42 of list team
        // under account a gives a/team/42.njson below the cache folder.
        String cacheFile = getCacheDir().getAbsolutePath()
                + File.separator + emailName + File.separator
                + localPart + File.separator + finalseqNum
                + ".njson";

        File file = new File(cacheFile);

        if (!file.exists()) {
            mTitleProgressBar.setVisibility(View.VISIBLE);
        }

        // -1 keeps dispDetail from flipping the switcher, so the first mail appears in the view
        // set already on screen.
        mDirection = -1;
        mBackDisp = false;
        ImageView profileImage = (ImageView) findViewById(R.id.auth_profile);
        ImageView profileImage2 = (ImageView) findViewById(R.id.auth_profile2);
        // Profile images, attachment labels and the bottom bar stay hidden until a mail is drawn;
        // dispDetail shows the images and bottom bar again, and drawAttList sets the label.
        profileImage.setVisibility(View.INVISIBLE);
        profileImage2.setVisibility(View.INVISIBLE);
        TextView textAttLabel = (TextView) findViewById(R.id.md_att_label);
        TextView textAttLabel2 = (TextView) findViewById(R.id.md_att_label2);
        textAttLabel.setVisibility(View.INVISIBLE);
        textAttLabel2.setVisibility(View.INVISIBLE);
        LinearLayout mdBottom = (LinearLayout) findViewById(R.id.md_bottom);
        mdBottom.setVisibility(View.INVISIBLE);

        // The first load asks for one page. The Runnables post in order: dispDetail draws,
        // buttonEnabler allows stepping, and callback hides the spinners once the loader's queue
        // is empty or about twenty seconds have passed. A null TopicInfo makes getTopic throw
        // here, which posts error instead.
        new Thread() {
            public void run() {
                try {
                    TopicInfo topicInfo = getTopicInfo(backSeqNum, 0, 1);
                    topic = topicInfo.getTopic();
                    mHandler.post(dispDetail);
                    mHandler.post(buttonEnabler);
                    waitForQueueClear();
                    mHandler.post(callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.post(error);
                }
            }
        }.start();
    }

    /**
     * Steps one mail back. Sequence 1 is the first mail, so nothing happens at or below it, nor
     * while a load keeps the buttons disabled. Before loading, the target is marked read: its
     * unread row is deleted, and the account's unread total is recounted over all lists of this
     * email.
     */
    private void doBack() {
        if (finalseqNum <= 1 || !bkButton.isEnabled()) {
            return;
        }
        // For example 42 becomes 41, and backSeqNum mirrors it so the worker thread and the link
        // listeners use 41.
        finalseqNum = finalseqNum - 1;
        Log.d("MailDetailActivity.bkButton.setOnClick", "finalseqNum = "
                + finalseqNum);
        backSeqNum = String.valueOf(finalseqNum);
        // Stepping back from the last mail makes forward possible again, so its normal background
        // is set before dispDetail recomputes both.
        fwButton.setBackgroundResource(R.drawable.selector_button_forward);

        String email = param.getEmail();
        String localPart = param.getLocalPart();
        usDAO = UnreadSequenceDAO.getInstance(getApplicationContext());
        usDAO.deleteBySequence(email, localPart, backSeqNum);

        uaDAO = UserAccountDAO.getInstance(getApplicationContext());
        int u_count = usDAO.getAllUnreadCnt(email);
        String[] calCount = { String.valueOf(u_count) };
        uaDAO.updateUnreadCount(calCount, email);

        mTitleProgressBar.setVisibility(View.VISIBLE);
        // The touch listeners call doBack and doForward directly, so both return early while the
        // buttons are disabled.
        bkButton.setEnabled(false);
        fwButton.setEnabled(false);
        // 0 makes dispDetail slide right and show the previous child.
        mDirection = 0;
        new Thread() {
            public void run() {
                try {
                    Logger.d(TAG, "doBack");
                    // dirFlg 0 is the backward direction; ten is the page count handed to the
                    // loader, against one for the first load.
                    TopicInfo topicInfo = getTopicInfo(backSeqNum, 0, 10);
                    topic = topicInfo.getTopic();
                    mHandler.post(dispDetail);
                    mHandler.post(buttonEnabler);
                    waitForQueueClear();
                    mHandler.post(callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.post(error);
                }
            }
        }.start();
    }

    /**
     * Steps one mail forward, up to the list's highest sequence, marks the target read and loads
     * it on a worker thread. It returns without effect while a load keeps the buttons disabled; at
     * 42 of 42, 42 + 1 exceeds the limit and nothing happens.
     */
    private void doForward() {
        int latestSeq = Integer.parseInt(totalSeqForLowposition);
        if (finalseqNum + 1 > latestSeq || !fwButton.isEnabled()) {
            return;
        }
        finalseqNum = finalseqNum + 1;
        Log.d("MailDetailActivity.fwButton.setOnClick", "finalseqNum = "
                + finalseqNum);
        backSeqNum = String.valueOf(finalseqNum);
        String email = param.getEmail();
        String localPart = param.getLocalPart();
        usDAO = UnreadSequenceDAO.getInstance(getApplicationContext());
        // The target's unread row is deleted, then the unread total is recounted over all lists of
        // this email and stored in the account row.
        usDAO.deleteBySequence(email, localPart, backSeqNum);

        uaDAO = UserAccountDAO.getInstance(getApplicationContext());
        int u_count = usDAO.getAllUnreadCnt(email);
        String[] calCount = { String.valueOf(u_count) };
        uaDAO.updateUnreadCount(calCount, email);

        mTitleProgressBar.setVisibility(View.VISIBLE);
        bkButton.setEnabled(false);
        fwButton.setEnabled(false);
        // 1 makes dispDetail slide left and show the next child.
        mDirection = 1;
        new Thread() {
            public void run() {
                try {
                    Logger.d(TAG, "doForward");
                    // dirFlg 1 is the forward direction, with the same page count of ten as
                    // stepping back.
                    TopicInfo topicInfo = getTopicInfo(backSeqNum, 1, 10);
                    topic = topicInfo.getTopic();
                    mHandler.post(dispDetail);
                    mHandler.post(buttonEnabler);
                    waitForQueueClear();
                    mHandler.post(callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.post(error);
                }
            }
        }.start();
    }

    /**
     * Runs on a worker thread. It asks the loader for the operations needed to reach sequence sn
     * in the given direction, starts them, then polls for that mail's JSON up to ten times one
     * second apart, blocking for about ten seconds at most. The progress dialog is closed either
     * way, and null is returned when no response came.
     */
    private TopicInfo getTopicInfo(String sn, int dirFlg, int loadCnt)
            throws Exception {
        Log.d("MailDetailActivity.getTopicInfo", "start seqNum = " + sn);
        TopicInfo retVal = null;
        // Local copy shadowing the field of the same name; the field is not changed here.
        int finalseqNum = Integer.parseInt(sn);
        ArrayList<MailLoaderOperation> mailLoaderOps = mailLoader
                .getOperationList(dirFlg, finalseqNum, loadCnt);
        mailLoader.loadPages(dirFlg, finalseqNum, mailLoaderOps);

        String response = null;
        for (int loop = 0; loop < 10; loop++) {
            response = mailLoader.getMailDetail(finalseqNum, mailLoaderOps);
            if (response != null && response.length() > 0) {
                break;
            }
            Thread.sleep(1000);
        }
        // Posted to the UI thread because the dialog may only be dismissed there.
        runOnUiThread(dismissProgress);
        Log.d("MailDetailActivity.getTopicInfo", "end seqNum = " + sn);
        if (response != null && response.length() > 0) {
            retVal = FreemlAPIManager.getTopicInfoFromJson(response);
        }
        return retVal;
    }

    /**
     * Returns the title unchanged when it names a path inside the attachment folder. Both paths
     * are made canonical so . and .. parts are resolved first: ../x resolves to the folder's
     * parent and throws, and . resolves to the folder itself, which lacks the trailing separator
     * and throws as well.
     */
    private String attachmentFileName(String title) throws IOException {
        File dir = new File(dirName).getCanonicalFile();
        File target = new File(dir, title).getCanonicalFile();
        if (!target.getPath().startsWith(dir.getPath() + File.separator)) {
            throw new IOException("Invalid attachment file name: " + title);
        }
        return title;
    }

    /**
     * Polls the loader's detail queue once a second, up to twenty times; returns true as soon as
     * it is empty and false after about twenty seconds. Callers post callback after it returns
     * either way.
     */
    private boolean waitForQueueClear() throws Exception{
        boolean retVal = false;
        for (int loop = 0; loop < 20; loop++) {
            if (mailLoader.getMailDetailsQueueCount() <= 0) {
                retVal = true;
                break;
            }
            Thread.sleep(1000);
        }
        return retVal;
    }

    /**
     * Runs on the UI thread after a download. It closes the spinners, builds a content URI for the
     * file, takes the MIME type from the file extension and hands the file to an app that views
     * it, granting read access to that URI. A failure, including no matching app, ends in a toast,
     * and the step buttons are enabled after either outcome.
     */
    private final Runnable callAtt = new Runnable() {
        @Override
        public void run() {
            try {
                closeDialog();
                mTitleProgressBar.setVisibility(View.INVISIBLE);

                File dirFiles = new File(dirName);
                File pdfInput = new File(dirFiles, fileName);
                // FileProvider.getUriForFile throws when the file is outside the paths configured
                // for this authority, so those paths have to cover the attachment folder.
                Uri pdfURI = FileProvider.getUriForFile(MailSearchDetailActivity.this, "jp.lanmezo.android.freeml.provider", pdfInput);

                String pdf = FileManager.getExtension(pdfInput);
                String mimeType = MimeTypeUtil.getMimeType(pdf);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                Log.d("MailSearchDetailActivity", "mimeType--" + mimeType);

                intent.setDataAndType(pdfURI, mimeType);
                intent.putExtra(Intent.EXTRA_STREAM, pdfURI);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                Logger.d(TAG, anf.getMessage());
                showToast(R.string.att_open_error);
            } catch (Exception e) {
                Logger.d(TAG, e.getMessage());
                showToast(R.string.att_open_error);
            } finally {
                // closeDialog does nothing once the dialog is dismissed, so this repeat only
                // matters when the try block threw before its first call.
                closeDialog();
                mTitleProgressBar.setVisibility(View.INVISIBLE);
            }

            bkButton.setEnabled(true);
            fwButton.setEnabled(true);
        }

    };

    /**
     * Draws the loaded topic into the view set chosen by mBackDisp, then inverts mBackDisp so the
     * next load uses the other set. Button backgrounds mark the limits, forward at the highest
     * sequence and back at 1, while the enabled state is left to buttonEnabler. Last, the switcher
     * slides to the drawn set when the load was a step.
     */
    private final Runnable dispDetail = new Runnable() {
        @Override
        public void run() {
            Log.d("MailDetailActivity.dispDetail", "start");
            // フリック処理
            drawEnquete(mBackDisp);
            drawDecoMail(mBackDisp);
            drawAttList(mBackDisp);
            drawMainContents(mBackDisp);

            // After this inversion mBackDisp names the set not on screen, ready for the next step.
            if (!mBackDisp) {
                mBackDisp = true;
            } else {
                mBackDisp = false;
            }

            fwButton = (Button) findViewById(R.id.button2);
            int alast = Integer.parseInt(totalSeqForLowposition);
            if (finalseqNum == alast) {
                // ボタンを押せなくする
                fwButton.setBackgroundResource(R.drawable.foot_nav_none);
            } else {
                fwButton.setBackgroundResource(R.drawable.selector_button_forward);
            }

            bkButton = (Button) findViewById(R.id.button1);
            if (finalseqNum == 1) {
                // ボタンを押せなくする
                bkButton.setBackgroundResource(R.drawable.foot_nav_none);
            } else {
                bkButton.setBackgroundResource(R.drawable.selector_button_back);
            }

            ImageView profileImage = (ImageView) findViewById(R.id.auth_profile);
            ImageView profileImage2 = (ImageView) findViewById(R.id.auth_profile2);
            profileImage.setVisibility(View.VISIBLE);
            profileImage2.setVisibility(View.VISIBLE);
            LinearLayout mdBottom = (LinearLayout) findViewById(R.id.md_bottom);
            mdBottom.setVisibility(View.VISIBLE);

            // With two children, showPrevious and showNext both move to the other child; only the
            // slide direction differs.
            if (mDirection == 0) {
                mViewSwitcher.setInAnimation(inPushRightAnimation);
                mViewSwitcher.setOutAnimation(outPushRightAnimation);
                mViewSwitcher.showPrevious();
            } else if (mDirection == 1) {
                mViewSwitcher.setInAnimation(inPushLeftAnimation);
                mViewSwitcher.setOutAnimation(outPushLeftAnimation);
                mViewSwitcher.showNext();
            }

            Log.d("MailDetailActivity.dispDetail", "end");
        }
    };

    /**
     * Re-enables stepping as soon as the mail is drawn, before the loader's queue has drained.
     */
    private final Runnable buttonEnabler = new Runnable() {
        @Override
        public void run() {
            bkButton.setEnabled(true);
            fwButton.setEnabled(true);
        }
    };

    /**
     * Final step of each load, posted after waitForQueueClear returns: hides both spinners and
     * enables the buttons.
     */
    private final Runnable callback = new Runnable() {
        public void run() {
            Log.d("MailDetailActivity.callback", "start");
            closeDialog();
            mTitleProgressBar.setVisibility(View.INVISIBLE);
            bkButton.setEnabled(true);
            fwButton.setEnabled(true);
        }
    };

    /**
     * Same cleanup as callback, then a toast saying the mail could not be shown.
     */
    private final Runnable error = new Runnable() {
        public void run() {
            closeDialog();
            mTitleProgressBar.setVisibility(View.INVISIBLE);
            bkButton.setEnabled(true);
            fwButton.setEnabled(true);
            showToast(R.string.mail_detail_error);
        }
    };

    /**
     * Same cleanup as closeDialog, written out inline, followed by a toast for the failed
     * download.
     */
    private final Runnable attError = new Runnable() {
        public void run() {
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
                mProgress = null;
            }
            mTitleProgressBar.setVisibility(View.INVISIBLE);
            bkButton.setEnabled(true);
            fwButton.setEnabled(true);
            showToast(R.string.att_get_error);
        }
    };

    private void showToast(int messId) {
        Toast.makeText(this, messId, Toast.LENGTH_LONG).show();
    }

    /**
     * Lets getTopicInfo close the dialog from its worker thread through runOnUiThread.
     */
    private Runnable dismissProgress = new Runnable() {
        @Override
        public void run() {
            closeDialog();
        }
    };

    /**
     * Deletes the downloaded attachments when the folder exists and holds at least one file; a
     * missing folder is left alone.
     */
    private void tempDirInit() {
        File dirFiles = new File(dirName);
        if (!dirFiles.exists()) {
            return;
        }
        if (FileManager.countFilesAll(dirFiles) > 0) {
            FileManager.deleteAll(dirFiles);
        }
    }

    /**
     * Saves the login values, the list and the sequence the activity was opened with to
     * preferences, so lowMemoryMeasure can restore them when the shared ParamUtil comes back
     * empty.
     */
    @Override
    protected void onPause() {
        super.onPause();
        FreemlPreferenceActivity.setString(getApplicationContext(),
                "au", param.getAu());
        FreemlPreferenceActivity.setString(getApplicationContext(),
                "ak", param.getAk());
        FreemlPreferenceActivity.setString(getApplicationContext(),
                "seqNum", seqNum);
        FreemlPreferenceActivity.setString(getApplicationContext(),
                "localPart", localPart);
        FreemlPreferenceActivity.setString(getApplicationContext(),
                "email", param.getEmail());
        FreemlPreferenceActivity.setString(getApplicationContext(),
                "ml_title", param.getMlName());
    }

    /**
     * On Back, sets a cancelled result carrying the album-selection keys, then lets the default
     * handling finish the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent backMail = new Intent();
            backMail.putExtra(getString(R.string.select_album),
                    "必ずアルバムを選択してください");
            backMail.putExtra(getString(R.string.select_album_id), "");
            this.setResult(RESULT_CANCELED, backMail);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * ダイアログ表示メソッド
     */
    private void showDialog() {
        if (mProgress != null) {
            mProgress.show();
        } else {
            mProgress = new ProgressDialog(this);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            mProgress.setMessage(getResources().getString(R.string.loading));
            mProgress.setCancelable(true);
            mProgress.show();
        }
    }

    private void closeDialog() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // A single item with id Menu.FIRST + 12, handled in onMenuItemSelected.
        menu.add(0, Menu.FIRST + 12, Menu.NONE, R.string.menu_create_mail);

        return true;
    }

    /**
     * Opens an empty mail editor for that item; other ids only reach the superclass. It returns
     * true in every case.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        switch (item.getItemId()) {
        case Menu.FIRST + 12:
            AnalyticsUtil.setupEvent(tracker, "MailDetail", "menu",
                    "/create_mail");
            Intent intent = new Intent(getApplicationContext(),
                    MailEditActivity.class);
            startActivity(intent);
            break;
        }
        return true;
    }

    // flick button
    private class FlickTouchListener implements View.OnTouchListener {

        /**
         * Turns a horizontal swipe of more than 50 pixels between press and release into a step:
         * right goes back, left goes forward. Press at 100 and release at 180 gives 100 + 50 <
         * 180, so doBack runs. Every event is consumed, and CANCEL acts like UP but also records
         * an analytics event.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                Log.d("freeml", "FlickTouchListener MotionEvent.ACTION_DOWN "
                        + event.getX() + "," + event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                currentX = event.getX();
                Log.d("freeml", "FlickTouchListener MotionEvent.ACTION_UP "
                        + event.getX() + "," + event.getY());
                // The two checks are independent, but one release can satisfy only one of them.
                if (lastTouchX + 50.0f < currentX) {
                    doBack();
                }
                if (lastTouchX - 50.0f > currentX) {
                    doForward();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                currentX = event.getX();
                Log.d("freeml", "FlickTouchListener MotionEvent.ACTION_CANCEL "
                        + event.getX() + "," + event.getY());
                if (lastTouchX + 50.0f < currentX) {
                    AnalyticsUtil.setupEvent(tracker, "MailDetail", "flick",
                            "/back");
                    doBack();
                }
                if (lastTouchX - 50.0f > currentX) {
                    AnalyticsUtil.setupEvent(tracker, "MailDetail", "flick",
                            "/forward");
                    doForward();
                }
                break;
            }

            return true;
        }

    }

    // mail body
    private class MailBodyTouchListener implements View.OnTouchListener {

        /**
         * Like the flick listener, but MOVE also updates mailBodyLastTouchX, so the 50-pixel test
         * compares the release with the last move rather than with the press. It returns false
         * unless a step was taken, leaving the TextView's own handling in place.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mailBodyLastTouchX = event.getX();
                Log.d("freeml",
                        "MailBodyTouchListener MotionEvent.ACTION_DOWN "
                                + event.getX() + "," + event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                mailBodyLastTouchX = event.getX();
                Log.d("freeml",
                        "MailBodyTouchListener MotionEvent.ACTION_MOVE "
                                + event.getX() + "," + event.getY());
                break;
            case MotionEvent.ACTION_UP:
                mailBodyCurrentX = event.getX();
                Log.d("freeml",
                        "MailBodyTouchListener MotionEvent.ACTION_UP "
                                + event.getX() + "," + event.getY());
                if (mailBodyLastTouchX + 50.0f < mailBodyCurrentX) {
                    doBack();
                    return true;
                }
                if (mailBodyLastTouchX - 50.0f > mailBodyCurrentX) {
                    doForward();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mailBodyCurrentX = event.getX();
                Log.d("freeml",
                        "MailBodyTouchListener MotionEvent.ACTION_CANCEL "
                                + event.getX() + "," + event.getY());
                if (mailBodyLastTouchX + 50.0f < mailBodyCurrentX) {
                    doBack();
                    return true;
                }
                if (mailBodyLastTouchX - 50.0f > mailBodyCurrentX) {
                    doForward();
                    return true;
                }
                break;
            }
            return false;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the attachment folder when the screen is destroyed, so downloaded files do not
        // pile up.
        tempDirInit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the screen's start to Google Analytics; onStop reports the matching stop.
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

    /**
     * アカウント済みユーザー判定
     */
    private void lowMemoryMeasure() {
        // A null ak means the shared ParamUtil has lost its values; the ones saved by onPause are
        // then read back.
        if (param.getAk() == null) {
            // 必須項目値をPreferenceより取得する
            String au = FreemlPreferenceActivity.getString(
                    getApplicationContext(), "au");
            String ak = FreemlPreferenceActivity.getString(
                    getApplicationContext(), "ak");
            String seq = FreemlPreferenceActivity.getString(
                    getApplicationContext(), "seqNum");
            // This also overwrites the localPart the intent supplied.
            localPart = FreemlPreferenceActivity.getString(
                    getApplicationContext(), "localPart");
            String em = FreemlPreferenceActivity.getString(
                    getApplicationContext(), "email");
            String mlnm = FreemlPreferenceActivity.getString(
                    getApplicationContext(), "ml_title");

            // The saved values are applied only when the stored ak is non-empty, after which the
            // storage manager's cached data is cleared.
            if (ak.length() != 0) {
                param.setAu(au);
                param.setAk(ak);
                param.setSeqNum(seq);
                param.setLocalPart(localPart);
                param.setEmail(em);
                param.setMlName(mlnm);
                // ユーザー指定キャッシュの削除
                ParamUtil.getSingleton().getStorageManager()
                        .clearWithBasicAndSeqNumAndTitle();
            }
        }

    }

}
