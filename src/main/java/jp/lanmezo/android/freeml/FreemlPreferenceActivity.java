package jp.lanmezo.android.freeml;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * 設定値をデフォルトのSharedPreferencesに保存・取得する
 */
public class FreemlPreferenceActivity extends PreferenceActivity {

    /**
     * A missing key returns an empty string, never null.
     */
    public static String getString(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }
}
