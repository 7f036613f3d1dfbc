/*
 * Shows an alert dialog whose title and message come from the "title" and "message" intent extras.
 * It has a single close button that dismisses the dialog and finishes the activity.
 */
package jp.lanmezo.android.freeml;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class ErrorDialogActivity extends Activity {

    private Intent intent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(this);
        intent = getIntent();

        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ErrorDialogActivity.this.finish();
            }
        });

        // Back and outside taps cannot close it, so the close button is the only way to finish the
        // activity.
        alertDialogBuilder.setCancelable(false);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }
}
