/*
 * Startup screen that decides where the app goes first, based on the stored accounts. onCreate
 * needs a network connection. It loads all account rows and resets the drill-down notification
 * preference, taking it from the intent when launched with ACTION_VIEW. It then shows the app
 * version, clears image and file caches, and after a 500 ms background wait calls changeIntent.
 * changeIntent sends zero accounts to account creation. With no FCM token or several accounts it
 * rewrites the accounts and goes to the account list, and with one account it goes to the ML list.
 * Any update failure shows a toast and falls back to the account list. onResume records the AAID
 * using column 7 of the first account row.
 */
package jp.lanmezo.android.freeml;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.lanmezo.android.freeml.db.MlCacheDAO;
import jp.lanmezo.android.freeml.db.UserAccountDAO;
import jp.lanmezo.android.freeml.fcm.FCMHelper;
import jp.lanmezo.android.freeml.util.AppPreferenceService;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.DeviceUuidFactory;
import jp.lanmezo.android.freeml.util.FileManager;
import jp.lanmezo.android.freeml.util.GCMessaging;
import jp.lanmezo.android.freeml.util.ImageManager;
import jp.lanmezo.android.freeml.util.Logger;
import jp.lanmezo.android.freeml.util.NetworkUtil;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.Utils;
import jp.lanmezo.android.freeml.vo.util.AccountUtils;

import org.apache.commons.lang3.StringUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;

public class FreemlActivity extends BaseActivity {

    private final static String TAG = "FreemlActivity";
    private final static String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    // onResume()で参照するため、フィールドとして保持する
    private String[][] accountArrayTmp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a connection nothing else runs, so accountArrayTmp stays null; onResume then
        // takes the else branch, indexing null throws NullPointerException, and the catch records
        // null.
        if (!NetworkUtil.isConnecting(this)) {
            return;
        }

        initGoogleAnalytics("/Freeml");

        //先に各アカウントデータを取得させる
        accountArrayTmp = UserAccountDAO.getInstance(
                ApplicationUtil.getContext()).getAccount();

        if (accountArrayTmp == null) {
            // アカウント0件の場合、nullが返却されるが
            // このnullを渡すとエラーが発生するので強制的に空配列として
            // 専用の配列変数に入れ直す。
            int[] dimentions = {0, 0};
            // Builds a String[0][0], so accountArray.length is 0 and changeIntent takes the
            // add-account path.
            accountArrayTmp = (String[][]) Array.newInstance(String.class, dimentions);
        }

        final String[][] accountArray = accountArrayTmp;
        // アカウントが1件もない場合、通知用のユーザーIDを全て削除する。
        if (accountArray.length <= 0) {
            GCMessaging.removeAllUserId(getApplicationContext());
        }

        // Done before changeIntent, which resets the preference again when there are no accounts.
        initAndSetUpDrillDownPreference();

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.init);

        initVersionNumberProcessing();

        ImageManager.removeOldFolder();//容量削減のため、古いキャッシュを削除する

        FileManager.clearCacheFolder();

        // The sleep runs on the deferred manager's background executor, and the always callback
        // fires on resolve or reject, so changeIntent runs even if the wait is interrupted; that
        // is why navigation goes through the uiThread wrappers.
        new DefaultDeferredManager().when(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Logger.e(e);
                }
            }
        }).always(new AlwaysCallback<Void, Throwable>() {
            @Override
            public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                try {
                    changeIntent(accountArray);
                } catch (IOException e) {
                    Logger.e(e);
                }
            }
        });

    }

    private void changeIntent(@NonNull final String[][] accountArray) throws IOException {
        final String uuid = new DeviceUuidFactory(
                ApplicationUtil.getContext()).getDeviceUuid().toString();

        Logger.d(TAG, "uuid:" + uuid);

        // Read once here; accountUpdateProcess checks the token again per account, so registration
        // happens only if a token has appeared by then.
        boolean hasFcmToken = FCMHelper.getFcmToken() != null;

        // アカウントが0件の場合、アカウント追加画面へ遷移
        if (accountArray.length == 0) {
            // 通知オフで初期化する
            AppPreferenceService.initDrillDownPreference();
            transitionToAccountAddActivity();
            return;
        } else if (!hasFcmToken) {//FCMトークンが未取得の場合
            try {
                // Keeps the stored uuid, stamps the current login time and re-initializes
                // ParamUtil for every account before showing the account list.
                accountUpdateProcess(accountArray, uuid, false, true, true, true);
                uiThreadTransitionToAccountList();
                return;
            } catch (Exception e) {
                Logger.e(e);
                uiThreadTransitionToAccountListWithError();
                return;
            }
        }

        try {//更新処理を行う
            // 通常起動時 アカウントが1件の場合は、ML一覧へ移動する
            if (accountArray.length == 1) {
                //更新処理の実行
                accountUpdateProcess(accountArray, uuid, false, true, true, true);
                uiThreadTransitionToMLList();
            } else {
                //更新処理の実行
                accountUpdateProcess(accountArray, uuid, false, false, false, false);
                //アカウントが2件以上はアカウントのリストを表示
                uiThreadTransitionToAccountList();
            }
        } catch (Exception e) {
            Logger.e(e);
            uiThreadTransitionToAccountListWithError();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Zero accounts record null; otherwise column 7 of the first row is used, and a null array
        // or row falls back to null through the catch.
        if (accountArrayTmp != null && accountArrayTmp.length <= 0) {
            AAIDRecorder.record(this, null, false);
        } else {
            try {
                AAIDRecorder.record(this, accountArrayTmp[0][7], false);
            } catch (NullPointerException e) {
                e.printStackTrace();
                AAIDRecorder.record(this, null, false);
            }
        }
    }

    /**
     * Each row must have at least 8 columns; column 6 is not written back, and the row is matched
     * by column 1. The first exception stops the loop, leaving later accounts unchanged, and the
     * caller shows the error path.
     */
    private void accountUpdateProcess(@NonNull final String[][] accountArray,
                                      @NonNull final String uuid,
                                      final boolean setZero,
                                      final boolean updateDate,
                                      final boolean updateFcmToken,
                                      final boolean updateParams) throws Exception {
        for (int i = 0; i < accountArray.length; i++) {

            String params[] = accountArray[i];

            //初期化処理
            if (updateParams) {
                passThroughParamUtil(params, uuid);
            }

            // uuidセット
            String device_uuid = params[0];

            if (setZero) {
                // setZero stores a null uuid instead of the stored column 0.
                device_uuid = null;
            }

            String login_time = params[3];

            if (updateDate) {
                // Current local time formatted as yyyy-MM-dd HH:mm:ss, replacing the stored column
                // 3.
                login_time = (new SimpleDateFormat(DATE_PATTERN)).format(new Date());
            }

            // The written row is {uuid or null, p1, p2, login_time, p4, p5, p7}, keyed by p1.
            UserAccountDAO.getInstance(ApplicationUtil.getContext())
                    .updateAccount(new String[]{
                            device_uuid, params[1], params[2], login_time,
                            params[4], params[5],
                            params[7]
                    }, params[1]);

            // プッシュ通知用のトークンを登録する。
            if (updateFcmToken && FCMHelper.getFcmToken() != null) {
                FCMHelper.registerToFreeml(FCMHelper.getFcmToken(), params[7], Utils.getVersionName(ApplicationUtil.getContext()));
            }
        }

    }

    private void passThroughParamUtil(@NonNull final String[] params, @NonNull final String uuid) throws Exception {
        // Builds an account from the raw row and initializes the shared ParamUtil with it and the
        // device uuid.
        ParamUtil.getParams().initWithoutKeygen(AccountUtils.newAccount(params), uuid, this);
    }

    //通知をタップしてきた場合は通知データをセットし、そうでない場合はOFFを設定する
    private void initAndSetUpDrillDownPreference() {
        //通知オフで初期化する
        AppPreferenceService.initDrillDownPreference();
        final Intent i = getIntent();
        // Launches with any other action, or with no intent, keep the notifications-off state set
        // just above.
        if (i != null && StringUtils.equals(Intent.ACTION_VIEW, i.getAction())) {
            //通知タップから起動してきた場合は起動パラメータを通知設定にセットする
            AppPreferenceService.setUpDrillDownPreference(i);
        }
    }

    public void initVersionNumberProcessing() {
        String version = Utils.getVersionName(this);
        TextView txtView = (TextView) findViewById(R.id.init_version);
        txtView.setText(version);

        //バージョンが変更され、3.0になった場合のみMLキャッシュデータを削除する
        if (!StringUtils.equals(AppPreferenceService.getString("app_version"), version)
                && StringUtils.equals(version, "3.0")) {
            MlCacheDAO mlCacheDAO = MlCacheDAO.getInstance(getApplicationContext());
            mlCacheDAO.deleteMlCache();
            mlCacheDAO.close();
        }
        AppPreferenceService.setString("app_version", version);
    }

    /**
     * changeIntent runs from the deferred background callback, so these wrappers move navigation
     * and toasts onto the UI thread.
     */
    private void uiThreadTransitionToAccountListWithError() {
        FreemlActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                transitionToAccountListWithError();
            }
        });
    }

    private void uiThreadTransitionToAccountList() {
        FreemlActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                transitionToAccountList();
            }
        });
    }

    private void uiThreadTransitionToMLList() {
        FreemlActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                transitionToMLList();
            }
        });
    }

    private void transitionToAccountListWithError() {
        Toast.makeText(getApplicationContext(), R.string.account_error, Toast.LENGTH_LONG).show();
        transitionToAccountList();
    }

    private void transitionToAccountList() {
        final Intent intent = new Intent(FreemlActivity.this,
                AccountListActivity.class);
        // CLEAR_TOP with NEW_TASK, followed by finish, keeps this startup screen out of the back
        // stack; the other two transitions do the same.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void transitionToMLList() {
        final Intent intent = new Intent(this, MLListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void transitionToAccountAddActivity() {
        final Intent intent = new Intent(this, AccountAddActivity.class);
        intent.putExtra("from_activity", 33);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
