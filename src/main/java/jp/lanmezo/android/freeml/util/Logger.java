/*
 * Logging helpers: errors go to logcat with the caller's method name and line appended, and
 * throwables also go to Crashlytics. The debug, info, dump and trace methods have empty bodies, so
 * calls to them log nothing.
 */
package jp.lanmezo.android.freeml.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Logger {

	private static final String makeLogMessage(String tag,String message) {
		StringBuilder sb = new StringBuilder();
		// Produces "[tag] message", so the tag appears both as the logcat tag and inside the text.
		sb.append("[").append(tag).append("]").append(" ").append(message);
		return sb.toString();
	}

	public static final void e(String tag, String message) {
		if (tag == null) {
			tag = "unknown";
		}
		if (message == null) {
			message = "(null)";
		}
		// 呼び出し元のメソッド名と行番号を付加する
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// The frame at index 3 of the current stack supplies the method and line, so the text ends
		// like "failed onCreate:42".
		StackTraceElement stackTraceElement = stackTrace[3];
		String ns = stackTraceElement.getMethodName();
		int no = stackTraceElement.getLineNumber();
		String nm = message + " " + ns + ":" + no;

		try {
			Log.e(tag,makeLogMessage(tag, nm));
		} catch (Exception e) {
			Log.e(tag,"logging error !!",e);
		}
	}

	public static final void e(Throwable t) {
		Crashlytics.logException(t);
		Crashlytics.logException(t);
		Log.e("e:","catch throwable.", t);
	}

	// 表示しない
	public static final void d(String tag, String message) {
	}

	public static final void i(String tag, String message) {
	}

	public static final void dump(String tagString, Object object) {
	}

	public static final void debugTrace(String tag, String message, Throwable t){
	}
}
