package jp.lanmezo.android.freeml.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Logs only while the app is debuggable. The tag is the calling class's file name and the message
 * is prefixed with the calling method and line, e.g. "[onCreate:42] message".
 */
public class DebugLog {

    public static boolean isDebuggable() {
        Context context = ApplicationUtil.getContext();
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void e(String message) {
        if (!isDebuggable()) {
            return;
        }
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.e(caller.getFileName(), createLog(caller, message));
    }

    public static void i(String message) {
        if (!isDebuggable()) {
            return;
        }
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.i(caller.getFileName(), createLog(caller, message));
    }

    public static void d(String message) {
        if (!isDebuggable()) {
            return;
        }
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(caller.getFileName(), createLog(caller, message));
    }

    private static String createLog(StackTraceElement caller, String message) {
        return "[" + caller.getMethodName() + ":" + caller.getLineNumber() + "] " + message;
    }
}
