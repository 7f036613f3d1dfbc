/*
 * Asks for Android runtime permissions and can send the user to the app's settings screen when a
 * permission is refused. Each check method does nothing below Android 6.0 (API 23), where
 * permissions are granted at install, and otherwise sends a request only when a checked permission
 * is currently denied. Requests are asynchronous: the answer reaches the passed Activity's
 * onRequestPermissionsResult, and the distinct request codes 101 to 104 let that callback tell
 * which check started it. showAlertDialog is the separate path that opens the system app details
 * page.
 */
package jp.lanmezo.android.freeml.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import jp.lanmezo.android.freeml.R;

public class PermissionUtils {

    public static void checkContactPermission(final Activity context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                // 後に貸してください　ダイアログ

                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        103);
            }
        }
    }

    public static void checkCameraPermission(final Activity context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If either permission is denied, both are requested together under code 102, so one
            // callback result covers the camera and storage pair.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                // 後に貸してください　ダイアログ

                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        102);
            }
        }
    }

    public static void checReadExternalStorage(final Activity context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                // TODO 後に貸してください　ダイアログ

                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        101);
            }
        }
    }

    public static void checkWriteExternalStorage(final Activity context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                // TODO 後に貸してください　ダイアログ

                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        104);
            }
        }
    }

    /**
     * Builds the message by appending a fixed resource suffix to the caller's reason; the positive
     * button opens this app's system details page, located through a package URI made from the
     * activity's package name.
     */
    public static void showAlertDialog(final Activity activity, String requestReason) {
        String message = requestReason + ResourceUtil.getString(R.string.request_permission_postfix_words);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(ResourceUtil.getString(R.string.request_permission_dialog_appinfo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The new-task flag starts the settings screen in its own task rather than
                        // on top of this activity's task.
                        activity.startActivity(new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName())) // アプリの設定画面
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }).setNegativeButton(ResourceUtil.getString(R.string.request_permission_dialog_cancel), new DialogInterface.OnClickListener() {
                    // The negative button has an empty handler, so it only dismisses the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Back press or a touch outside also dismisses the dialog without any action.
        builder.setCancelable(true);
        builder.create().show();
    }
}
