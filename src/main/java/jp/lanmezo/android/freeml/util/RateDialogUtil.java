/*
 * Decides when to ask the user to rate the app and shows that dialog. onStart must run first in
 * each process: it records the first-install time and bumps a persisted launch counter in the
 * "rateMePrefName" file, then copies both into static fields. showRateDialogIfNeeded reads those
 * fields and shows the dialog at most once per process; each button either stores a lasting
 * opt-out flag or clears the counters so the countdown starts again. All state is static and
 * shared with no locking.
 */
package jp.lanmezo.android.freeml.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.analytics.Tracker;

import java.util.Date;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.constant.Constants;

public class RateDialogUtil {
    private static final String TAG = "RateDialogUtil";

    /**
     * Captured when the class loads, so ApplicationUtil must already hold its context by then.
     */
    private static final Context APP_CONTEXT = ApplicationUtil.getContext();

    private static final String RATE_ME_PREF_NAME = "rateMePrefName";
    private static final String KEY_INSTALL_DATE = "installDate";
    private static final String KEY_LAUNCH_TIMES = "launchTimes";
    /**
     * Holds the lasting opt-out flag that setAlreadyUserActioned writes after the rate or no
     * button.
     */
    private static final String KEY_IS_ALREADY_CALLED = "isAlreadyCalled";

    private static final int TRIGGER_LAUNCH_TIMES = 5;
    private static final int TRIGGER_DAYS_FROM_INSTALL = 3;

    private static Date mInstallDate = null;
    private static int mLaunchTimes = 0;
    private static boolean mIsAlreadyUserActioned = false;
    /**
     * Per-process guard, set before the dialog shows and again by every button, so the dialog
     * appears at most once until the process restarts.
     */
    private static boolean mIsAlreadyCalled = false;
    /**
     * Makes onStart count only one launch per process even if it is called from several places.
     */
    private static boolean mIsAlreadyOnStart = false;

    // GOOGLE ANALYTICS
    private static Tracker tracker;

    /**
     * Records install date and launch count once per process
     */
    public static void onStart() {
        if (mIsAlreadyOnStart) {
            Logger.d(TAG, "onStart---------1");
            return;
        }
        Logger.d(TAG, "onStart---------2");
        // Mark already onStart
        mIsAlreadyOnStart = true;

        SharedPreferences sharedPref = APP_CONTEXT.getSharedPreferences(
                RATE_ME_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Get or init Install Date
        Date installDate = new Date(sharedPref.getLong(KEY_INSTALL_DATE, 0));
        // A stored 0 means no install date yet, either on first run or after
        // clearSharedPreferences; the current time is saved then.
        if (installDate.getTime() == 0) {
            installDate = new Date();
            Logger.d(TAG, "First install: " + installDate.toString());
            editor.putLong(KEY_INSTALL_DATE, installDate.getTime()).commit();
        }

        // Get or init Launch Times
        int launchTimes = sharedPref.getInt(KEY_LAUNCH_TIMES, 0);
        // Incremented and saved on every process start, so the fifth start yields 5 and meets the
        // launch trigger.
        launchTimes++;
        Logger.d(TAG, "Launch times; " + launchTimes);
        editor.putInt(KEY_LAUNCH_TIMES, launchTimes).commit();

        // Wire to static fields
        mInstallDate = (Date) installDate.clone();
        mLaunchTimes = launchTimes;
        // Loads the opt-out flag from the file so a refusal in an earlier process still suppresses
        // the dialog.
        mIsAlreadyUserActioned = sharedPref.getBoolean(KEY_IS_ALREADY_CALLED, false);

        printStatus();
    }

    /**
     * Shows the rate dialog at most once when the conditions are met
     */
    public static void showRateDialogIfNeeded(Context context) {
        if (mIsAlreadyCalled) {
            return;
        } else {
            if (isShouldShowRateDialog()) {
                mIsAlreadyCalled = true;
                showRateDialog(context);
            }
        }
    }

    /**
     * Whether Conditions are met or not
     */
    private static boolean isShouldShowRateDialog() {
        // Requires onStart to have run, since mInstallDate is set only there; when mLaunchTimes
        // already reaches 5, the date is not read.
        if (mIsAlreadyUserActioned) {
            return false;
        }

        // The day threshold is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which fits in an int;
        // with 2 launches and an install 4 days ago, the time test passes and the dialog shows.
        return (mLaunchTimes >= TRIGGER_LAUNCH_TIMES)
                || (
                    (new Date().getTime() - mInstallDate.getTime())
                            >= (TRIGGER_DAYS_FROM_INSTALL * 24 * 60 * 60 * 1000)
                );
    }

    /**
     * Show Rate Dialog
     */
    private static void showRateDialog(final Context context) {
        // get TRACKER
        tracker = ((ApplicationUtil) ApplicationUtil.getContext()).getTracker(ApplicationUtil.TrackerName.APP_TRACKER);
        AnalyticsUtil.setupScreen(tracker, "/RateDialog");

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.rate_me_dialog_title);
        dialog.setMessage(R.string.rate_me_dialog_message);
        dialog.setPositiveButton(R.string.rate_me_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, getGooglePlayUrl(context));
                AnalyticsUtil.setupEvent(tracker, "RateDialog", "RateDialog", "/showRateDialog");
                context.startActivity(intent);
                setAlreadyUserActioned(true);
                mIsAlreadyCalled = true;
            }
        });
        dialog.setNeutralButton(R.string.rate_me_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes install date and launch count but keeps the opt-out flag, so the next
                // process start restarts both triggers from now with a count of 1.
                clearSharedPreferences();
                mIsAlreadyCalled = true;
            }
        });
        dialog.setNegativeButton(R.string.rate_me_dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setAlreadyUserActioned(true);
                mIsAlreadyCalled = true;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearSharedPreferences();
                mIsAlreadyCalled = true;
            }
        });
        // Back press cannot dismiss the dialog, so the user picks one of the three buttons; the
        // cancel listener runs only when the dialog is cancelled in code.
        dialog.setCancelable(false);

        // A RuntimeException while showing is logged and the dialog is skipped, while
        // mIsAlreadyCalled stays true for this process.
        try {
            dialog.create().show();
        } catch (RuntimeException e) {
            Logger.e(TAG, "RateThisApp show Error :" + e.getMessage());
        }
    }

    /**
     * Clear SharedPreferences
     */
    private static void clearSharedPreferences() {
        SharedPreferences sharedPref = APP_CONTEXT.getSharedPreferences(
                RATE_ME_PREF_NAME, Context.MODE_PRIVATE);

        sharedPref.edit()
                .remove(KEY_INSTALL_DATE)
                .remove(KEY_LAUNCH_TIMES)
                .commit();
    }

    /**
     * Set Already User Actioned
     */
    private static void setAlreadyUserActioned(boolean isAlreadyUserActioned) {
        SharedPreferences sharedPref = APP_CONTEXT.getSharedPreferences(
                RATE_ME_PREF_NAME, Context.MODE_PRIVATE);

        sharedPref.edit()
                .putBoolean(KEY_IS_ALREADY_CALLED, isAlreadyUserActioned)
                .commit();
    }

    /**
     * Get Google Play URL
     */
    private static Uri getGooglePlayUrl(Context context) {
        // Ignores the context and parses the fixed Constants.GOOGLE_PLAY_URL.
        return Uri.parse(Constants.GOOGLE_PLAY_URL);
    }

    /**
     * Build status text
     */
    private static void printStatus() {
        SharedPreferences sharedPref = APP_CONTEXT.getSharedPreferences(
                RATE_ME_PREF_NAME, Context.MODE_PRIVATE);

        StringBuffer sb = new StringBuffer();
        sb.append("*** RateThisApp Status ***")
                .append("Install Date: " + new Date(sharedPref.getLong(KEY_INSTALL_DATE, 0)))
                .append("Launch Times: " + sharedPref.getInt(KEY_LAUNCH_TIMES, 0))
                .append("Opt out: " + sharedPref.getBoolean(KEY_IS_ALREADY_CALLED, false));
    }
}
