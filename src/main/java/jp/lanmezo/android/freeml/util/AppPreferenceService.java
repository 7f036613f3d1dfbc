/*
 * Reads and writes string values in the default SharedPreferences, using the application context
 * so no caller needs its own Context. Built on these, the drill-down helpers keep four keys as a
 * unit. initDrillDownPreference clears them, and setUpDrillDownPreference fills them from the
 * query of a URL-scheme intent. The email is looked up from the user_id parameter.
 */
package jp.lanmezo.android.freeml.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import jp.lanmezo.android.freeml.db.UserAccountDAO;

/**
 * SharedPreferenceを操作するクラス (アプリ全体で利用)
 */
public class AppPreferenceService {

    @NonNull
    public static String getString(String key) {
        Context context = ApplicationUtil.getContext();
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as an empty string, so callers never get null here.
        return setting.getString(key, "");
    }

    public static void setString(String key, String value) {
        Context context = ApplicationUtil.getContext();
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(key, value);
        // commit writes synchronously before returning, so a getString that follows sees the new
        // value.
        editor.commit();
    }

    /**
     * ドリルダウン用の設定値を初期化する
     */
    public static void initDrillDownPreference() {
        // A flag of "0" with three empty strings is the state of no drill-down pending.
        AppPreferenceService.setString("auto_drill_down", "0");
        AppPreferenceService.setString("auto_drill_down_email", "");
        AppPreferenceService.setString("auto_drill_down_localPart", "");
        AppPreferenceService.setString("auto_drill_down_sequence", "");
    }

    public static void setUpDrillDownPreference(Intent intent){
        Uri uri = intent.getData();
        // Each getQueryParameter yields null when that parameter is absent from the URI.
        String userId = uri.getQueryParameter("user_id");
        String localPart = uri.getQueryParameter("local_part");
        String sequence = uri.getQueryParameter("sequence");

        //emailアドレスの取得
        String email = null;
        try {
            //ユーザーIDからemailを逆引きする
            email = UserAccountDAO.getInstance(ApplicationUtil.getContext()).getEmailByUserId(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppPreferenceService.setString("auto_drill_down", "1");
        // Putting a null value into SharedPreferences removes the key, so a missing email or
        // parameter later reads back as "".
        AppPreferenceService.setString("auto_drill_down_email",email);
        AppPreferenceService.setString("auto_drill_down_localPart",localPart);
        AppPreferenceService.setString("auto_drill_down_sequence",sequence);

        String userIdDebug = " user_id=" + userId;
        String localPartDebug = " local_part=" + localPart;
        String sequenceDebug = " sequence=" + sequence;
        String emailDebug = " email=" + email;

        Logger.d("freeml", "FreemlActivity.onCreate URL scheme parameter: "
                + userIdDebug + localPartDebug + sequenceDebug + emailDebug);
    }
}
