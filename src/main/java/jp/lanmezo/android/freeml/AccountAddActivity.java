/*
 * Screen where the user enters an email and password to sign in an account, either from account
 * setting (extra from_activity 33) or to add another account (34). The mode picks the analytics
 * screen name, the header title, the save-button label and whether the create-ML link is shown.
 * Tapping save validates the fields, shows a spinner and sends a key-generation request;
 * onGetKeyGenRequestResult does the rest. On success it writes the account to the local database
 * on a separate thread, sets up the shared ParamUtil session, registers the push token with the
 * server and leaves the screen. Any failure dismisses the spinner and shows an error toast.
 */
package jp.lanmezo.android.freeml;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.lanmezo.android.freeml.api.GetKeyGenRequest;
import jp.lanmezo.android.freeml.api.PutRegistRequest;
import jp.lanmezo.android.freeml.db.UserAccountDAO;
import jp.lanmezo.android.freeml.fcm.FCMHelper;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.DebugLog;
import jp.lanmezo.android.freeml.util.DeviceUuidFactory;
import jp.lanmezo.android.freeml.util.EncryptUtil;
import jp.lanmezo.android.freeml.util.GCMessaging;
import jp.lanmezo.android.freeml.util.HankakuConvertUtil;
import jp.lanmezo.android.freeml.util.ImageManager;
import jp.lanmezo.android.freeml.util.Logger;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.Utils;
import jp.lanmezo.android.freeml.vo.Account;
import jp.lanmezo.android.freeml.vo.Keygen;

public class AccountAddActivity extends BaseActivity implements GetKeyGenRequest.GetKeyGenRequestOnResult {

    /**
     * Created in createAccountList and dismissed on every outcome of the key-generation callback.
     */
    private ProgressDialog mProgress = null;
    private final Handler mHandler = new Handler();

    /**
     * Assigned only in the success callback, before the thread that uses it is started.
     */
    private UserAccountDAO uaDAO;

    /**
     * Captured from the form in createAccountList and read again in the callback, which relies on
     * them still holding the submitted values.
     */
    private String email;
    private String password;
    private String uuid;

    private Keygen keygen;
    private String trackerCategory = null;

    private DeviceUuidFactory deviceUuidFactory;

    /**
     * Local time to the second, 19 characters, used for the timestamp column written with a new or
     * updated account.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Overwritten in onCreate; 33 and 34 are the only modes handled.
     */
    private int fromActivity = 34;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // getInt returns 0 when the extra is absent, which matches neither mode, so the category
        // stays null and the title stays empty.
        fromActivity = bundle.getInt("from_activity");
        if (fromActivity == 33) {
            initGoogleAnalytics("/AccountSetting");
            trackerCategory = "AccountSetting";
        } else if (fromActivity == 34) {
            initGoogleAnalytics("/AccountAdd");
            trackerCategory = "AccountAdd";
        }
        deviceUuidFactory = new DeviceUuidFactory(this.getApplicationContext());

        // The custom title feature must be requested before setContentView, and the header layout
        // set after it.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.account_add);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.common_header);
        Button button = (Button) this.findViewById(R.id.header_mail_send_button);
        button.setVisibility(View.INVISIBLE);
        button = (Button) this.findViewById(R.id.header_photo_up_button);
        button.setVisibility(View.GONE);
        button = (Button) this.findViewById(R.id.header_chat_button);
        button.setVisibility(View.GONE);

        // キーボードを常に表示
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // From here on, button holds the save button, which is the one relabelled further down.
        button = (Button) this.findViewById(R.id.aa_save);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker, trackerCategory, "button", "/create_account");
                createAccountList();
            }
        });
        final CheckBox cb = (CheckBox) this.findViewById(R.id.login_checkbox);
        cb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText et = (EditText) findViewById(R.id.aa_password_input);
                // Changing the input type resets the selection, so the cursor position is saved
                // first and restored afterwards.
                final int cursor = et.getSelectionStart(); // カーソル位置を保持
                if (cb.isChecked()) {
                    et.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    et.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                et.setSelection(cursor);
            }
        });

        Button createMlButton = (Button) this.findViewById(R.id.create_ml);
        createMlButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker, trackerCategory, "button", "/create_ml");
                String url = getResources().getString(R.string.web_create_ml);
                Uri uri = Uri.parse(url);
                Intent createMlIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(createMlIntent);
            }
        });
        TextView tv = (TextView) this.findViewById(R.id.header_title);
        // アクティビティタイトル
        String header_title = "";
        if (fromActivity == 33) {
            header_title = getResources().getString(R.string.account_setting);
            // button still refers to the save button, so in setting mode it is labelled as a login
            // action.
            button.setText(getResources().getString(R.string.button_login));
            createMlButton.setVisibility(View.VISIBLE);
        } else if (fromActivity == 34) {
            header_title = getResources().getString(R.string.account_add);
            button.setText(getResources().getString(R.string.save));
            createMlButton.setVisibility(View.GONE);
        }

        tv.setText(header_title);

        // Lets links inside this text respond to taps.
        TextView textview = (TextView) this.findViewById(R.id.aa_regist_account) ;
        textview.setMovementMethod(LinkMovementMethod.getInstance());

    }

    private void createAccountList() {

        EditText editText = (EditText) findViewById(R.id.aa_email_input);
        // The email goes through HankakuConvertUtil before validation and sending; the password is
        // used exactly as typed.
        email = HankakuConvertUtil.getTextString(editText.getText().toString());
        editText = (EditText) findViewById(R.id.aa_password_input);
        password = editText.getText().toString();
        // A device UUID is sent with the credentials and later stored in the session.
        uuid = deviceUuidFactory.getDeviceUuid().toString();
        String val = validate(email, password);
        if (val == null) {

            // ProgressDialog
            mProgress = new ProgressDialog(this);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setMessage(getResources().getString(R.string.loading));
            // Not cancelable, so the user cannot submit again until the callback dismisses it.
            mProgress.setCancelable(false);
            mProgress.show();
            GetKeyGenRequest request = new GetKeyGenRequest(email, password, uuid);
            request.setGetKeyGenRequestOnResult(this);
            request.execute();
        } else {
            Toast.makeText(this, val,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * トーストを表示する
     */
    private void toast() {
        Toast.makeText(this, R.string.account_error,
                Toast.LENGTH_LONG).show();
    }

    /**
     * アカウント登録する
     */
    private void registAccount(String email, String[] val) {
        // Inserts when no row exists for this email and otherwise updates that row, so entering an
        // existing account again refreshes it instead of duplicating it. Index 5 of val is the
        // small icon value, saved through ImageManager under the email.
        if (uaDAO.getEmail(email) == null) {

            uaDAO.addAccount(val);
        } else {

            uaDAO.updateAccount(val, email);
        }
        ImageManager.saveFile(val[5], new String[] {
                email
        });
    }

    /**
     * アカウント新規登録時のチェック
     */
    private String validate(String email, String password) {
        // Returns the first error message, checking email before password, or null when both are
        // non-empty; null is what lets createAccountList go ahead.
        Resources res = getResources();
        if (email.length() == 0)
            return res.getString(R.string.ac_email_validate);
        if (password.length() == 0)
            return res.getString(R.string.ac_password_validate);
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so that analytics can track this screen.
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
    public void onGetKeyGenRequestResult(boolean success, Keygen keygen) {
        // A failed call or a missing result ends here, with the spinner dismissed and a generic
        // error toast.
        if (success == false || keygen == null) {
            mProgress.dismiss();
            toast();
            return ;
        }

        this.keygen = keygen;
        DebugLog.e(keygen.getUserId());
        try {
            Date currentTime = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
            final String sqlDate = sdf.format(currentTime);

            // DBに登録する
            final String[] val = {
                keygen.getKey(),
                email,
                keygen.getName(),
                sqlDate,
                EncryptUtil.encrypt(password),
                keygen.getIcon().getS(),
                keygen.getUserId()
            };

            uaDAO = UserAccountDAO.getInstance(this.getApplicationContext());

            // Database writes run off the main thread, and the screen does not wait for them
            // before finishing.
            new Thread() {
                @Override
                public void run() {
                    registAccount(email, val);
                }
            }.start();
            // グローバル変数の初期化
            ParamUtil param = ParamUtil.getParams();
            Account ac = new Account();
            ac.setEmail(email);
            ac.setPassword(EncryptUtil.encrypt(password));
            ac.setKey(keygen.getKey());
            ac.setUserId(keygen.getUserId());
            // The session is built from this keygen result without requesting it again, and the
            // password is stored encrypted, as in the database row.
            param.initWithoutKeygen(ac, uuid, getApplicationContext());

            // -----------------------------------------------
            // Subscription登録
            // -----------------------------------------------
            String versioncode = Utils.getVersionName(getApplicationContext());
            // Sends the current FCM token and the app version name for this user.
            PutRegistRequest req = new PutRegistRequest("1",
                    keygen.getUserId(),
                    FCMHelper.getFcmToken(),
                    versioncode);
            // A registration that succeeds marks the user, so its push messages are shown; either
            // way the flow below does not change.
            req.setPutRegistRequestOnResult(new PutRegistRequest.PutRegistRequestOnResult() {

                @Override
                public void onPutRegistRequestResult(boolean success, boolean registed) {
                    if (success && registed) {
                        GCMessaging.setExistUserId(getApplicationContext(), keygen.getUserId(), true);
                        Log.d("freeml", "freeml APIサーバのアカウントの登録が完了しました：" + FCMHelper.getFcmToken());
                    } else {
                        Log.d("freeml", "freeml APIサーバのアカウントの登録がエラーです：" + FCMHelper.getFcmToken());
                    }
                }
            });
            req.execute();
            // -----------------------------------------------
            mProgress.dismiss();
            // Setting mode moves on to the account list with request code 35; add mode simply
            // returns to the screen that started this one.
            if (fromActivity == 33) {
                Intent intent = new Intent(getApplicationContext(), AccountListActivity.class);
                startActivityForResult(intent, 35);
                finish();
            } else if (fromActivity == 34) {
                finish();
            }
        } catch (Exception e) {
            // Any exception while building the row or the session, such as a missing icon, is
            // logged and reported with the same toast as a failed request.
            Logger.e(e);
            mProgress.dismiss();
            toast();
        }
    }
}
