package jp.lanmezo.android.freeml.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * Static helpers over one private preferences file. Every key here shares the same namespace.
 */
public class CommonPreference {
    private static final String SHARED_PREFERENCES = "preferences_common";

    public static SharedPreferences getPrefs(Context context) {
        // MODE_PRIVATE limits the file to this app. Each call looks up the shared instance again
        // rather than caching it.
        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * StringのGetter
     *
     * @param context
     * @param key
     * @return
     */
    @NonNull
    public static String getString(Context context, String key) {
        // A missing key yields an empty string, not null, which keeps the @NonNull contract.
        return getPrefs(context).getString(key, "");
    }

    /**
     * Stringのsetter
     *
     * @param context
     * @param key
     * @param val
     */
    public static void putString(Context context, String key, String val) {
        // Unlike the other setters, this uses commit(), which writes to disk synchronously before
        // returning. The others use apply(), which returns at once and writes in the background.
        getPrefs(context).edit().putString(key, val).commit();
    }

    /**
     * LongのGetter
     *
     * @param context
     * @param key
     * @param defValue 初期値
     * @return
     */
    public static long getLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    /**
     * Longのsetter
     *
     * @param context
     * @param key
     * @param val
     */
    public static void putLong(Context context, String key, long val) {
        getPrefs(context).edit().putLong(key, val).apply();
    }

    /**
     * IntのGetter
     *
     * @param context
     * @param key
     * @param defValue デフォルトのInt
     * @return
     */
    public static int getInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    /**
     * IntのSetter
     *
     * @param context
     * @param key
     * @param val
     */
    public static void putInt(Context context, String key, int val) {
        getPrefs(context).edit().putInt(key, val).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean val) {
        getPrefs(context).edit().putBoolean(key, val).apply();
    }
}
