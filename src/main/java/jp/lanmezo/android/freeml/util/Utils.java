package jp.lanmezo.android.freeml.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.lanmezo.android.freeml.entity.StampEntity;

public class Utils {

    /**
     * A stamp is posted as "[stamp:<package id>:<picture_key>.png]" (see PostStampRequest).
     */
    private static final Pattern STAMP_PATTERN = Pattern.compile("^\\[stamp:[^:\\]]*:([^\\]]+)\\.png\\]$");

    /**
     * versionName of this package, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean checkInternetConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Asks for the legacy menu (overflow) button on devices that have no hardware menu key. The flag
     * only exists on some platform versions; where it is missing nothing happens.
     */
    public static void addLegacyOverflowButton(Window window) {
        try {
            window.addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
        } catch (NoSuchFieldException e) {
            // not on this version
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static void showSoftKeyboard(Activity activity, EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * True when the message is a stamp token whose stamp is in the local stamp table, so that
     * getStamp returns it.
     */
    public static boolean isStampMessage(String message) {
        return getStamp(message) != null;
    }

    /**
     * The local stamp named by a stamp token, or null.
     */
    public static StampEntity getStamp(String message) {
        if (message == null) {
            return null;
        }
        Matcher m = STAMP_PATTERN.matcher(message.trim());
        if (!m.matches()) {
            return null;
        }
        return StampManager.fetchStampByImage(m.group(1));
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Sets the margins of the layout (in dp) on its current layout params.
     */
    public static void addMarginsInDp(RelativeLayout layout, int leftDp, int topDp, int rightDp, int bottomDp) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
        params.setMargins(dpToPx(leftDp), dpToPx(topDp), dpToPx(rightDp), dpToPx(bottomDp));
        layout.setLayoutParams(params);
    }
}
