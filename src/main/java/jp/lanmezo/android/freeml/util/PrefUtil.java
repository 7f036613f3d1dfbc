/*
 * Reads and writes single values in the app's private "freeml" shared preferences file, with a
 * second file used only by the Ivent pair. Every put opens an editor and calls commit, which
 * writes synchronously on the calling thread before returning. Getters supply key-dependent
 * defaults when a key is absent.
 */
package jp.lanmezo.android.freeml.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtil {
    private static final String APP_NAME = "freeml";

    public static void putInt(Context context, String key, int id) {
        SharedPreferences sp = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt(key, id);
        e.commit();
    }

    public static void putString(Context context, String key, String id) {
        SharedPreferences sp = context.getSharedPreferences(APP_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString(key, id);
        e.commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(key, value);
        e.commit();
    }

    public static String getString(Context context, String key) {
        SharedPreferences sp=context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when the key is absent.
        return sp.getString(key, "");
    }

    /*
     * キーがpref_email_receptionの場合はデフォルト1、それ以外は0
     * */
    public static int getInt(Context context, String key) {
        SharedPreferences sp=context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        // Exact match only; every other absent key defaults to 0.
        if (key.equals("pref_email_reception")) {
            return  sp.getInt(key, 1);
        } else {
            return sp.getInt(key, 0);
        }
    }

    public static boolean getBoolean(Context context, String key) {
        SharedPreferences sp=context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        // Uses contains, so any key that includes this text defaults to true, for example
        // "pref_ishow_chatview" followed by an extra suffix; all other keys default to false.
        if (key.contains("pref_ishow_chatview")) {
            return sp.getBoolean(key, true);
        } else {
            return sp.getBoolean(key, false);
        }
    }

    public static void putIventBoolean(Context context, String key, boolean value) {
        // A separate file from APP_NAME, so keys here never clash with those used by getBoolean
        // and putBoolean.
        SharedPreferences sp = context.getSharedPreferences("jp.lanmezo.android.freeml_ivent.xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(key, value);
        e.commit();
    }

    public static boolean getIventBoolean(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("jp.lanmezo.android.freeml_ivent.xml", Context.MODE_PRIVATE);
        Logger.d("PreferenceActivity","test-------------------------------");
        return sp.getBoolean(key,false);
    }
}
