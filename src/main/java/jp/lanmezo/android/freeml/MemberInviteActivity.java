/*
 * Screen for inviting people to the current mailing list by email. It has a message field
 * pre-filled from a string resource and the list name, and a body field holding one address per
 * line. Addresses are typed in or taken from the contact picker, which opens only once
 * READ_CONTACTS is held. onActivityResult adds the picked contact's address to the body, either
 * directly or through a chooser dialog. On send, post keeps only valid addresses and requires 1 to
 * 10 of them, then uploads addresses and message on a worker thread; mHandler brings the outcome
 * back to the UI thread, which closes the spinner.
 */
package jp.lanmezo.android.freeml;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.lanmezo.android.freeml.api.FreemlAPIManager;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.DebugLog;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.PermissionUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;

/**
 * Member Invite Activity
 */
public class MemberInviteActivity extends BaseActivity {

    /**
     * Spinner shown while an invite is being sent; it is created anew in each post call and
     * dismissed only from the handler callbacks.
     */
    private ProgressDialog mProgress = null;
    /**
     * Created along with the activity on the main thread, so runnables posted to it from the
     * sending thread run on the UI thread, where dialogs and toasts may be touched.
     */
    private final Handler mHandler = new Handler();
    EditText etMessage = null;
    /**
     * Tracks whether the message field is currently enabled for editing; the edit button flips it.
     */
    private boolean isEditableMessgae = false;
    /**
     * Self reference used inside the click listener, where this would mean the listener.
     */
    private MemberInviteActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initGoogleAnalytics("/MemberInvite");
        // The custom title feature must be requested before setContentView, and the header layout
        // is attached after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.member_invite);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_header);

        // The shared header's mail, photo and chat buttons don't apply here; INVISIBLE hides them
        // but keeps their space in the layout.
        Button b = (Button) findViewById(R.id.header_mail_send_button);
        b.setVisibility(View.INVISIBLE);
        b = (Button) findViewById(R.id.header_photo_up_button);
        b.setVisibility(View.INVISIBLE);
        b = (Button) findViewById(R.id.header_chat_button);
        b.setVisibility(View.INVISIBLE);


        final ParamUtil p = ParamUtil.getParams();
        TextView mlTitle = (TextView) findViewById(R.id.ml_title);
        String mlName = p.getMlName();
        // Without a list name the title view keeps its layout default.
        if (mlName != null) {
            mlTitle.setText(mlName);
        }
        ImageButton logo_button = (ImageButton) findViewById(R.id.logo_button);
        logo_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsUtil.setupEvent(tracker, "MemberInvite", "button", "/return_to_ml_list");
                // Returns to the list overview with CLEAR_TOP and a right-slide animation, then
                // finishes so this screen doesn't stay behind.
                Intent intent = new Intent(getApplicationContext(), MLListActivity.class);
                // 重複スタックではない場合、現在のアクティビティがクリアされないので、フラグを定義する
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 3);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                finish();
            }
        });

        etMessage = (EditText) findViewById(R.id.invite_message);

        // The invite_message resource is used as a format string and filled with the list name.
        String message = getString(R.string.invite_message);
        message = String.format(message, p.getMlName());

        etMessage.setText(message);


        Button edit_invitation_msg = (Button) findViewById(R.id.edit_invitation_msg);
        edit_invitation_msg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                AnalyticsUtil.setupEvent(tracker, "MemberInvite", "button", "/edit_message");

                // Each press toggles editing: disabling also drops focus, and enabling requests
                // focus so typing can start at once.
                if (isEditableMessgae) {
                    isEditableMessgae = false;
                    etMessage.setEnabled(false);
                    etMessage.clearFocus();
                } else {
                    isEditableMessgae = true;
                    etMessage.setEnabled(true);
                    etMessage.requestFocus();
                }
            }
        });

        Button addresss = (Button) findViewById(R.id.addresss);
        activity = this;
        addresss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker, "MemberInvite", "button", "/pic_address");
                // With READ_CONTACTS granted the picker opens now; otherwise PermissionUtils takes
                // over, and a grant arriving in onRequestPermissionsResult under request code 103
                // opens the picker.
                if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat
                        .checkSelfPermission(activity, android.Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    startAddressBook();
                } else {
                    PermissionUtils.checkContactPermission(activity);
                }
            }
        });

        Button post = (Button) findViewById(R.id.invite_post);
        post.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsUtil.setupEvent(tracker, "MemberInvite", "button", "/add_member");
                post();
            }
        });

        Button cancel = (Button) findViewById(R.id.invite_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsUtil.setupEvent(tracker, "MemberInvite", "button", "/cancel");
                finish();
            }
        });

    }

    /**
     * startAddressBook
     */
    private void startAddressBook() {
        // Opens the system contact picker; the chosen contact comes back to onActivityResult under
        // request code 300.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 300);
    }

    /**
     * Reads the message and the address list and keeps only valid addresses. It stops early with a
     * toast if none remain or more than ten do; otherwise the network call runs on a new thread
     * behind a non-cancelable spinner.
     */
    private void post() {
        EditText editText = (EditText) findViewById(R.id.invite_message);
        EditText editText2 = (EditText) findViewById(R.id.invite_body);

        final String message = editText.getText().toString();
        final String emails = modifyEmails(editText2.getText().toString());
        DebugLog.e("Emails: " + emails);

        if (!validateInviteCnt(emails))
            return;

        mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getResources().getString(R.string.sending));
        // Not cancelable, so the user can't leave the spinner while the request is in flight; only
        // the posted callbacks dismiss it.
        mProgress.setCancelable(false);
        mProgress.show();

        Thread t = new Thread() {
            public void run() {
                try {
                    String p = getBody(message, emails);
                    // Runs on the worker thread because it does network I/O; any exception from
                    // here or from getBody goes to the failure branch.
                    FreemlAPIManager.postInvite(p);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Success closes the screen; the failure branch below only reports the
                            // error and leaves the typed data in place for another try.
                            mProgress.dismiss();
                            showToast(R.string.invite_complete);
                            finish();
                        }
                    });
                } catch (Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.dismiss();
                            showToast(R.string.invite_send_error);
                        }
                    });
                }
            }
        };
        t.start();
    }

    /**
     * onActivityResult
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        // Only a successful pick with request code 300 is handled; cancelled picks and other codes
        // fall through.
        if (resultCode == RESULT_OK) {
            if (requestCode == 300) {
                try {
                    Cursor cur = null;
                    Cursor emailCursor = null;
                    String id;
                    String emailId = "";
                    Uri uri = data.getData();
                    // The picked contact's _ID is read from its row and used to query every email
                    // row that belongs to it.
                    cur = getContentResolver().query(uri, null, null, null, null);
                    if (cur.moveToFirst()) {
                        id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        emailCursor = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                new String[] {id}, null);
                        if (emailCursor == null) {
                            cur.close();
                            return;
                        }

                        // One address per line, so a contact with several addresses gets the
                        // chooser below.
                        while (emailCursor.moveToNext()) {
                            String email = emailCursor
                                    .getString(emailCursor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            emailId = emailId.length() == 0 ? email : emailId + "\n" + email;
                        }
                        emailCursor.close();

                        // A contact with no email rows shows the address error and leaves the body
                        // unchanged.
                        if (emailId == null || emailId.length() == 0) {
                            Toast.makeText(this, R.string.address_error, Toast.LENGTH_LONG).show();
                            cur.close();
                            return;
                        }

                        // Skips the contact when its joined address string equals a line already
                        // in the body, ignoring case. Body lines contain no newline, so a match
                        // can only happen for a contact with exactly one address.
                        String[] emails = StringUtils.split(((EditText) findViewById(R.id.invite_body))
                                .getText().toString(), "\n");

                        if (emails != null) {
                            for (String input : emails) {
                                if (emailId.equalsIgnoreCase(input)) {
                                    cur.close();
                                    return;
                                }
                            }
                        }
                        // A single address is appended directly with a trailing newline; two or
                        // more open a chooser that appends the picked one in the same format.
                        String[] emailIds = emailId.split("\n");
                        if (emailIds != null) {
                            int i = emailIds.length;
                            if (i == 0) {
                                Toast.makeText(this, R.string.address_error, Toast.LENGTH_LONG).show();
                            } else if (i == 1) {
                                EditText body = (EditText) findViewById(R.id.invite_body);
                                body.setText(body.getText()
                                        + emailIds[0] + "\n");
                            } else if (i >= 2) {
                                listDialog(emailIds);
                            }
                        }
                    }
                    cur.close();

                } catch (Exception e) {
                    Log.e("Log", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Collects a person's addresses from the legacy Contacts.ContactMethods table, keeping only
     * values that pass checkEmail, each followed by a newline. It returns an empty string when
     * nothing matches or the query yields no cursor.
     */
    private String getData(final int id) {
        String[] projection = {Contacts.ContactMethods.DATA};
        String selection = Contacts.ContactMethods.PERSON_ID + "=" + id;
        Cursor c = getContentResolver().query(Contacts.ContactMethods.CONTENT_URI,
                projection, selection, null, null);
        StringBuilder sb = new StringBuilder();
        if (c != null && c.moveToFirst()) {
            int dataColumn = c.getColumnIndex(Contacts.ContactMethods.DATA);
            do {
                String data = c.getString(dataColumn);
                if (checkEmail(data)) {
                    sb.append(data);
                    sb.append("\n");
                }
            } while (c.moveToNext());
        }
        return sb.toString();
    }

    private String getBody(final String message, final String emails) {
        return emails + "\n##\n" + message;
    }

    
    private static final String EMAIL_PATTERN = "[\\w\\.\\-]+@(?:[\\w\\-]+\\.)+[\\w\\-]+";

    /**
     * Returns the verdict of the commons-validator EmailValidator for the string; a
     * PatternSyntaxException while compiling EMAIL_PATTERN is printed and yields false.
     */
    private boolean checkEmail(String email) {
        try {
            boolean result = EmailValidator.getInstance().isValid(email);
            Pattern p = Pattern.compile(EMAIL_PATTERN);
            p.matcher(email);

            return result;
        } catch (PatternSyntaxException ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * listDialog
     * @param email {@code String[]}
     */
    private void listDialog(final String[] email) {
        // The items are the raw addresses; the tapped index picks the one appended to the body
        // with a trailing newline, and the list dialog closes on the tap.
        new AlertDialog.Builder(this).setTitle(R.string.select_mail)
                .setItems(email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText body = (EditText) findViewById(R.id.invite_body);

                        body.setText(body.getText()
                                + email[which] + "\n");
                    }
                }).show();
    }

    /**
     * Uses the application context, so the toast outlives this activity when it is shown just
     * before finish.
     */
    private void showToast(final int text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Expects the newline-terminated output of modifyEmails, where split drops the trailing empty
     * string, so "a\nb\n" counts as 2. An empty string fails with one toast and eleven or more
     * addresses fail with another; 1 to 10 pass.
     */
    private Boolean validateInviteCnt(final String emails) {
        if (emails.length() == 0) {
            showToast(R.string.invite_email_error);
            return false;
        }

        String[] arrEmails = emails.split("\n");
        if (arrEmails.length > 10) {
            showToast(R.string.invite_email_max_error);
            return false;
        }

        return true;
    }

    /**
     * StringUtils.split already drops the empty tokens between consecutive newlines; each
     * remaining line that passes checkEmail is kept with a newline after it, so the result is
     * empty or newline-terminated.
     */
    private String modifyEmails(final String input) {
        String[] emails = StringUtils.split(input, "\n");
        StringBuilder sb = new StringBuilder();

        int cn = emails.length;
        for (int i = 0; i < cn; i++) {
            String s = emails[i];
            if (s.length() <= 0) {
                continue;
            }
            if (!checkEmail(s)) {
                continue;
            }

            sb.append(emails[i]);
            sb.append("\n");
        }

        return sb.toString();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts Google Analytics activity reporting while the screen is visible; onStop makes the
        // matching stop call.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /*
      * (non-Javadoc)
      * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
      */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 103 is the contacts permission request: an empty result or a denial shows
        // an explanatory dialog instead of opening the picker.
        switch (requestCode) {
            case 103: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0
                        || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    PermissionUtils.showAlertDialog(this, getString(R.string.request_permission_read_contact));

                } else {
                    startAddressBook();
                }
            }
        }
    }
}
