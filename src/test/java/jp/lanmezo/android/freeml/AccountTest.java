/*
 * Robolectric tests of the account flow against a stub server: logging in through
 * AccountAddActivity, the login validation and error paths, the raw key and push request
 * callbacks, the AccountListActivity rows with add, delete and open, and what FreemlActivity opens
 * on launch. Each test starts from an empty account table. The tests drive the screens by clicks
 * and check the stored rows through UserAccountDAO, the current request params in ParamUtil, the
 * toasts shown and the next started activity. Server work finishes after the click, so results
 * that depend on it are awaited with TestSupport.waitUntil rather than asserted at once.
 */
package jp.lanmezo.android.freeml;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.lanmezo.android.freeml.api.FreemlAPIManager;
import jp.lanmezo.android.freeml.api.GetKeyGenRequest;
import jp.lanmezo.android.freeml.api.PutRegistRequest;
import jp.lanmezo.android.freeml.common.api.volley.Response.Response;
import jp.lanmezo.android.freeml.db.UserAccountDAO;
import jp.lanmezo.android.freeml.util.AppPreferenceService;
import jp.lanmezo.android.freeml.util.EncryptUtil;
import jp.lanmezo.android.freeml.util.GCMessaging;
import jp.lanmezo.android.freeml.util.ParamUtil;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Application app;
    /**
     * Obtained through getInstance, so reads here go to the table the activities write.
     */
    private UserAccountDAO accounts;

    /**
     * The stub server must be up before any screen sends a request, and the table is cleared so
     * row counts and the null from getAccount start from nothing.
     */
    @Before
    public void setUp() {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        accounts = UserAccountDAO.getInstance(app);
        TestSupport.clearAccounts();
    }

    @Test
    public void logInStoresTheAccountRegistersPushAndOpensTheList() throws Exception {
        // Counted first so the later check looks only for a rise, whatever was recorded before.
        int pushes = StubServer.recorded("push").size();
        final AccountAddActivity add = launchAdd(33);
        assertEquals(app.getString(R.string.account_setting), text(add, R.id.header_title));
        assertEquals(app.getString(R.string.button_login), text(add, R.id.aa_save));
        assertEquals(View.INVISIBLE, add.findViewById(R.id.header_search_button).getVisibility());

        CheckBox show = (CheckBox) add.findViewById(R.id.login_checkbox);
        EditText password = (EditText) add.findViewById(R.id.aa_password_input);
        // Each click toggles the input type between a visible password and a masked one; the two
        // asserts check both directions.
        show.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        show.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        add.findViewById(R.id.create_ml).performClick();
        Intent web = shadowOf(add).getNextStartedActivity();
        assertEquals(Uri.parse(app.getString(R.string.web_create_ml)), web.getData());

        logIn(add, "\uFF54\uFF41\uFF52\uFF4F@example.com", "taro-pass"); // full-width letters count as ASCII
        Intent next = TestSupport.nextStarted(add);
        assertEquals(AccountListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(add.isFinishing());

        // Storing finishes after the switch to the list, so the row is awaited; it is found under
        // the plain ASCII address, which shows the full-width input was converted before saving.
        waitForAccount("taro@example.com");
        // getAccount rows share positions 0 to 4 with the array given to addAccount, but the user
        // id is read at index 7, not 6.
        String[] row = accounts.getAccount()[0];
        assertEquals("taro-key-17", row[0]);
        assertEquals("Taro Yamada", row[2]);
        // The password column holds EncryptUtil output; decrypting it gives back the typed text.
        assertEquals("taro-pass", EncryptUtil.decrypt(row[4]));
        assertEquals("17", row[7]);
        assertEquals("taro-key-17", ParamUtil.getParams().getAk());

        // Push registration runs after login in the background, so the test waits until the user
        // id is recorded.
        TestSupport.waitUntil("the push registration", () -> GCMessaging.isExistUserId(app, "17"));
        assertTrue(StubServer.recorded("push").size() > pushes);
        Map<String, String> push = last(StubServer.recorded("push"));
        assertEquals("17", push.get("service_uid"));
        // The device token sent must be the current Firebase token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), push.get("device_token"));
        assertEquals(1, PushTest.deliver(PushTest.message("17", "tennis-club")).size());
    }

    @Test
    public void wrongOrMissingInputShowsTheErrorAndStoresNothing() {
        AccountAddActivity add = launchAdd(33);
        // Empty fields are refused on the spot, so these toasts are asserted without waiting.
        logIn(add, "", "taro-pass");
        assertEquals(app.getString(R.string.ac_email_validate), ShadowToast.getTextOfLatestToast());
        logIn(add, "taro@example.com", "");
        assertEquals(app.getString(R.string.ac_password_validate), ShadowToast.getTextOfLatestToast());

        logIn(add, "taro@example.com", "wrong-pass");
        // A wrong password needs a server answer, so the error toast is awaited.
        TestSupport.waitUntil("the error", () -> app.getString(R.string.account_error).equals(ShadowToast.getTextOfLatestToast()));
        // An empty table yields null, not an empty array.
        assertNull(accounts.getAccount());
        assertNull(shadowOf(add).getNextStartedActivity());
        assertFalse(add.isFinishing());
    }

    @Test
    public void passwordIsSentAsTypedAndEachAnswerIsReportedOnce() throws Exception {
        // getKeygen is called directly and returns the answer to the caller.
        assertEquals("17", FreemlAPIManager.getKeygen("taro@example.com", "taro-pass", null).getUserId());
        // the whole password is sent: one that only begins with the right one is refused
        assertThrows(Exception.class, () -> FreemlAPIManager.getKeygen("taro@example.com", "taro-pass&", null));

        List<String> results = new ArrayList<>();
        GetKeyGenRequest keygen = new GetKeyGenRequest("taro@example.com", "taro-pass", "test-device");
        keygen.setGetKeyGenRequestOnResult((success, result) -> results.add("keygen " + success));
        // The body carries an error key, so the callback must report false even though onSuccess
        // ran.
        keygen.onSuccess(null, new Response<>("{\"error\":\"Forbidden\"}"));
        PutRegistRequest regist = new PutRegistRequest("1", "17", "token", "1.0");
        regist.setPutRegistRequestOnResult((success, registered) -> results.add("push " + success));
        // An array whose entry carries an error counts as failure despite its title.
        regist.onSuccess(null, new Response<>("[{\"title\":\"Registered\",\"error\":\"token expired\"}]"));
        // List equality checks both order and count, so a callback firing twice or not at all
        // fails here.
        assertEquals(List.of("keygen false", "push false"), results);
    }

    @Test
    public void listShowsTheAccountsAddsDeletesAndOpensOne() throws Exception {
        store("taro-key-17", "taro@example.com", "Taro Yamada", "taro-pass", "17");
        store("hanako-key-18", "hanako@example.com", "Hanako Suzuki", "hanako-pass", "18");
        // Sets the unread count of one account only, leaving the other with none.
        accounts.updateUnreadCount(new String[] {"3"}, "taro@example.com");
        ActivityController<AccountListActivity> controller = Robolectric.buildActivity(AccountListActivity.class).setup();
        AccountListActivity list = controller.get();
        // layout measures the RecyclerView so that its rows exist as children before they are
        // counted.
        RecyclerView rows = layout(list);
        assertEquals(2, rows.getChildCount());
        View taro = row(rows, "Taro Yamada");
        assertEquals("taro@example.com", ((TextView) taro.findViewById(R.id.tvEmail)).getText().toString());
        assertEquals("3", ((TextView) taro.findViewById(R.id.tvMailCount)).getText().toString());
        // An account without an unread count shows an empty text, not 0.
        assertEquals("", ((TextView) row(rows, "Hanako Suzuki").findViewById(R.id.tvMailCount)).getText().toString());

        list.findViewById(R.id.header_account_add_button).performClick();
        Intent addIntent = TestSupport.nextStarted(list);
        // The add button passes 34 as from_activity; the launch in the first test passes 33, which
        // gives a different header and a visible create link.
        assertEquals(34, addIntent.getIntExtra("from_activity", 0));
        AccountAddActivity add = TestSupport.launch(AccountAddActivity.class, addIntent);
        assertEquals(app.getString(R.string.account_add), text(add, R.id.header_title));
        assertEquals(View.GONE, add.findViewById(R.id.create_ml).getVisibility());
        logIn(add, "saburo@example.com", "saburo-pass");
        TestSupport.waitUntil("the add screen closes", add::isFinishing);
        // Added from the list, the screen just finishes back to it instead of starting a new list.
        assertNull(shadowOf(add).getNextStartedActivity());
        waitForAccount("saburo@example.com");
        // Pausing and resuming the list reloads its rows, so the new account appears.
        controller.pause().resume();
        rows = layout(list);
        assertEquals(3, rows.getChildCount());

        row(rows, "Saburo Sato").performLongClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.account_del_title), dialog.getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's queued work finish before the rows are counted
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        rows = layout(list);
        assertEquals(2, rows.getChildCount());
        assertNull(accounts.getEmail("saburo@example.com"));

        row(rows, "Hanako Suzuki").performClick();
        assertEquals(MLListActivity.class.getName(), TestSupport.nextStarted(list).getComponent().getClassName());
        // Opening an account sets the request params from its row, with the password decrypted.
        assertEquals("hanako@example.com", ParamUtil.getParams().getEmail());
        assertEquals("hanako-key-18", ParamUtil.getParams().getAk());
        assertEquals("hanako-pass", ParamUtil.getParams().getPassword());
    }

    @Test
    public void brokenAccountAndEmptyList() {
        // A row whose password column cannot be decrypted; the other values follow the same
        // seven-item layout as store.
        accounts.addAccount(new String[] {"k", "broken@example.com", "Broken", "2015-06-01 00:00:00", "not-hex", "", "30"});
        AccountListActivity list = TestSupport.launch(AccountListActivity.class, new Intent(app, AccountListActivity.class));
        RecyclerView rows = layout(list);
        row(rows, "Broken").performClick();
        assertEquals(app.getString(R.string.account_error2), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        accounts.deleteAccount("broken@example.com");
        list = TestSupport.launch(AccountListActivity.class, new Intent(app, AccountListActivity.class));
        rows = layout(list);
        // With no accounts the list holds a single TextView carrying the empty message instead of
        // rows.
        assertEquals(app.getString(R.string.account_list_empty), ((TextView) rows.getChildAt(0)).getText().toString());
    }

    @Test
    public void launchWithOneAccountOpensTheMailingListsAndKeepsTheNotification() throws Exception {
        store("taro-key-17", "taro@example.com", "Taro Yamada", "taro-pass", "17");
        int pushes = StubServer.recorded("push").size();
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("freeml://www.freeml.com?user_id=17&local_part=book-club&sequence=1"));
        // The link's user_id matches the stored account, so the launcher opens its mailing lists
        // directly.
        Intent next = launchFreeml(view);
        assertEquals(MLListActivity.class.getName(), next.getComponent().getClassName());
        // The preferences keep the drill-down request together with the account's address and the
        // list from the link.
        assertEquals("1", AppPreferenceService.getString("auto_drill_down"));
        assertEquals("taro@example.com", AppPreferenceService.getString("auto_drill_down_email"));
        assertEquals("book-club", AppPreferenceService.getString("auto_drill_down_localPart"));
        assertEquals("taro-key-17", ParamUtil.getParams().getAk());
        // The login time is renewed on this path, unlike in the two-account launch below.
        assertNotEquals("2015-06-01 00:00:00", accounts.getAccount()[0][3]); // login time renewed
        assertEquals("17", last(StubServer.recorded("push")).get("service_uid"));
        // Exactly one push registration is sent for the launch.
        assertEquals(pushes + 1, StubServer.recorded("push").size());
    }

    @Test
    public void launchWithTwoAccountsOrABrokenOneOpensTheAccountList() throws Exception {
        store("taro-key-17", "taro@example.com", "Taro Yamada", "taro-pass", "17");
        store("hanako-key-18", "hanako@example.com", "Hanako Suzuki", "hanako-pass", "18");
        assertEquals(AccountListActivity.class.getName(), launchFreeml(null).getComponent().getClassName());
        // With two accounts nothing is chosen, so drill-down stays off and the rows keep their
        // stored login time.
        assertEquals("0", AppPreferenceService.getString("auto_drill_down"));
        assertEquals("2015-06-01 00:00:00", accounts.getAccount()[1][3]); // rows kept as they were

        accounts.deleteAccount("taro@example.com");
        accounts.deleteAccount("hanako@example.com");
        // A single account that cannot be decrypted also leads to the list, with the account_error
        // toast.
        accounts.addAccount(new String[] {"k", "broken@example.com", "Broken", "2015-06-01 00:00:00", "not-hex", "", "30"});
        assertEquals(AccountListActivity.class.getName(), launchFreeml(null).getComponent().getClassName());
        assertEquals(app.getString(R.string.account_error), ShadowToast.getTextOfLatestToast());
    }

    // ---- steps

    private AccountAddActivity launchAdd(int from) {
        // from_activity chooses how the add screen presents itself; 33 gives the first-login
        // header and the create link.
        return TestSupport.launch(AccountAddActivity.class, new Intent(app, AccountAddActivity.class).putExtra("from_activity", from));
    }

    private static void logIn(AccountAddActivity add, String email, String password) {
        ((EditText) add.findViewById(R.id.aa_email_input)).setText(email);
        ((EditText) add.findViewById(R.id.aa_password_input)).setText(password);
        // The save click runs validation at once; any server request it starts ends later.
        add.findViewById(R.id.aa_save).performClick();
    }

    private Intent launchFreeml(Intent intent) {
        // Builds the launcher with the given intent, runs it through setup and returns the
        // activity it started.
        FreemlActivity launcher = Robolectric.buildActivity(FreemlActivity.class, intent).setup().get();
        return TestSupport.nextStarted(launcher);
    }

    private void store(String key, String email, String name, String password, String userId) throws Exception {
        // Writes a row with the password encrypted as in stored logins, an empty sixth value and
        // the user id last.
        accounts.addAccount(new String[] {key, email, name, "2015-06-01 00:00:00", EncryptUtil.encrypt(password), "", userId});
    }

    private void waitForAccount(final String email) {
        // Polls through TestSupport.waitUntil until the DAO returns a row for the address.
        TestSupport.waitUntil("the stored account " + email, () -> accounts.getEmail(email) != null);
    }

    private static String text(AccountAddActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T> T last(List<T> list) {
        // An empty list throws IndexOutOfBoundsException.
        return list.get(list.size() - 1);
    }

    static RecyclerView layout(android.app.Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // A RecyclerView creates child views only for laid-out rows, so it is measured and laid
        // out at a fixed 480 by 4000 before its children are read; the tall height fits every row
        // these tests create.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The row holding a TextView with this text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ArrayList<View> found = new ArrayList<View>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return row;
            }
        }
        // Failing with the text names the missing row in the test report.
        throw new AssertionError("no row " + text);
    }
}
