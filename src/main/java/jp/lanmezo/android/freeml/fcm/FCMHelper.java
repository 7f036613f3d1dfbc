/*
 * Gets this device's Firebase messaging token and sends it to the Freeml server together with a
 * user id and app version. It then records that user id locally as one whose pushes may be shown;
 * FCMListenerService checks this list before it displays anything.
 */
package jp.lanmezo.android.freeml.fcm;

import com.google.firebase.iid.FirebaseInstanceId;

import jp.lanmezo.android.freeml.api.FreemlAPIManager;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.GCMessaging;
import jp.lanmezo.android.freeml.util.Logger;

public class FCMHelper {
    private final static String TAG = "FCMHelper";

    /**
     * FCMのトークンを取得する。
     *
     * @return トークン文字列。
     */
    public static String getFcmToken() {

        // Firebase returns null here until it has issued a token, and callers receive that null
        // unchanged.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            Logger.d(TAG, "fcm token acquired");
        }
        return token;
    }

    /**
     * FCMのトークンをFreemlのサーバーに登録する。
     *
     * @param token     トークン。
     * @param userId    ユーザID。
     * @param version   バージョン。
     */
    public static void registerToFreeml(String token, String userId, String version) {

        // Each argument must be non-null; an empty one ends the call before the server or the
        // local list is touched.
        if (token.isEmpty() || userId.isEmpty() || version.isEmpty()) {
            // 登録失敗のため、帰る
            return;
        }

        //【API】Push機能登録
        try {
            if (FreemlAPIManager.pushRegist("1", userId, token, version) == true) {
                Logger.d(TAG, "freeml APIサーバへのアカウントの登録が完了しました：" + userId);
            } else {
                Logger.d(TAG, "freeml APIサーバへのアカウントの登録がエラーです：" + userId);
            }
        } catch (Exception e) {
            Logger.e(e);
        }

        // 自分が存在するかのリスト
        GCMessaging.setExistUserId(ApplicationUtil.getContext(), userId, true);
    }
}
