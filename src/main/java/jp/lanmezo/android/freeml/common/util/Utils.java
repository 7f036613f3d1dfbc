/*
 * Static helpers for posting work to the main thread, showing short toasts without stacking
 * duplicates of the same text, building random printable strings and logging a string map. Toast
 * deduplication keeps a static map from message text to a weak reference to the last toast shown
 * for it, so the map itself does not keep toasts alive.
 */
package jp.lanmezo.android.freeml.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import jp.lanmezo.android.freeml.util.DebugLog;

public class Utils {
    private static final int ASCII_SPACE = 32;
    private static final int ASCII_Z = 122;

    /**
     * Keyed by message text; entries whose toast is gone or hidden are removed lazily by
     * isOldToastShowing.
     */
    private static HashMap<String, WeakReference<Toast>> toasts = new HashMap<>();

    public static void postDelayed(Runnable runnable, long delay) {
        // A main-looper Handler makes the runnable run on the UI thread whatever thread calls
        // this.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }

    public static void toastShort(Context context, int res) {
        toastShort(context, context.getString(res));
    }

    public static void toastShort(Context context, String msg) {
        if (context == null || isOldToastShowing(msg)) {
            // 同じトーストが表示されているようなので、何もしない.
            return;
        }
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
        // The new toast replaces any earlier entry for the same text.
        toasts.put(msg, new WeakReference<>(toast));
    }

    /**
     * A message counts as showing only if its last toast is still reachable, has a view, and that
     * view's window is VISIBLE; in every other case the entry is dropped and false is returned.
     */
    private static boolean isOldToastShowing(String msg) {
        WeakReference<Toast> toastWeakReference = toasts.get(msg); // 同じメッセージ

        if (toastWeakReference != null) {
            // 存在する場合
            Toast oldToast = toastWeakReference.get();
            if (oldToast != null && oldToast.getView() != null && oldToast.getView().getWindowVisibility() == View.VISIBLE) {
                // 表示中...
                return true;
            } else {
                // 保持しているメッセージの Toast は表示されていない...
                toasts.remove(msg);
            }
        }
        return false;
    }

    public static String randomString(int min, int max) {
        Random random = new Random();
        // nextInt excludes its bound, so length runs from min to max - 1; e.g. (3, 6) gives 3, 4
        // or 5 characters, and max <= min makes nextInt throw IllegalArgumentException.
        int length = random.nextInt(max - min) + min;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(nextChar(random));
        }
        return builder.toString();
    }

    private static char nextChar(Random random) {
        // nextInt(90) yields 0 to 89, so character codes run from 32 to 121.
        return (char) (ASCII_SPACE + random.nextInt(ASCII_Z - ASCII_SPACE));
    }

    /**
     * Map<String, String> をLogcatに出力する
     *
     * @param parameters
     */
    public static void log(Map<String, String> parameters) {

        // One DebugLog.i line per entry, written as key : value.
        for (String key : parameters.keySet()) {
            DebugLog.i(key + " : " + parameters.get(key));
        }
    }

}
