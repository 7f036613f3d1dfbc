/*
 * Robolectric tests cover the member screens: the member list in the workspace, the web page a
 * member row opens, the invitation screen with its address checks, and the contacts picker. setUp
 * signs in to tennis-club before each test. Child screens are built by hand with their parent set
 * to the tab workspace. Sent invitations are checked through what StubServer recorded. The nested
 * Contacts provider answers contact and email queries so the picker has two addresses to offer.
 */
package jp.lanmezo.android.freeml;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.lanmezo.android.freeml.api.GetMemberListRequest;
import jp.lanmezo.android.freeml.common.api.volley.Response.Response;
import jp.lanmezo.android.freeml.constant.APIConstant;
import jp.lanmezo.android.freeml.util.ParamUtil;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MemberTest {

    /**
     * Everything in BASE_URL before "/api/", used to build profile page addresses.
     */
    private static final String ORIGIN = APIConstant.BASE_URL.substring(0, APIConstant.BASE_URL.indexOf("/api/"));

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.signIn("taro@example.com", "taro-pass", "tennis-club", "Tennis club");
    }

    @Test
    public void membersShowAndATapOpensTheirPage() {
        Intent intent = new Intent(app, MLTabActivity.class).putExtra("ml_sequence", "5").putExtra("ml_admin", true);
        MLTabActivity tab = Robolectric.buildActivity(MLTabActivity.class, intent).setup().get();
        // the members tab, as the tab host starts it (Robolectric runs no child activities itself)
        ActivityController<MemberListActivity> child = Robolectric.buildActivity(MemberListActivity.class,
                new Intent(tab, MemberListActivity.class).putExtra("ml_admin", true));
        // The parent must be set before setup, so the child finds the workspace while it is
        // created.
        shadowOf(child.get()).setParent(tab);
        final MemberListActivity members = child.setup().get();
        final RecyclerView list = (RecyclerView) members.findViewById(R.id.recyclerView);
        // Waits for at least 3 rows, since the members arrive in the background.
        TestSupport.waitUntil("the members", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= 3;
            }
        });
        // A 4000 px tall layout binds every row, so row() can find members lower down the list.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);

        row(list, "Jiro").performClick();
        assertNull(shadowOf(members).getNextStartedActivity()); // a guest has no page
        View hanako = row(list, "Hanako Suzuki");
        assertEquals("hanako@example.com", ((TextView) hanako.findViewById(R.id.mlr_email)).getText().toString());
        hanako.performClick();
        Intent page = TestSupport.nextStarted(members);
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("Tennis club", page.getStringExtra("web_title"));
        assertEquals(app.getString(R.string.menu_return_member_list), page.getStringExtra("menu_title"));

        // The web screen loads generated HTML whose fields hold the profile address and the
        // signed-in email and password.
        WebActivity web = TestSupport.launch(WebActivity.class, page);
        String html = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("value=\"" + ORIGIN + "/profile/18\""));
        assertTrue(html, html.contains("name=\"email\" id=\"email\" value=\"taro@example.com\""));
        assertTrue(html, html.contains("name=\"password\" id=\"password\" value=\"taro-pass\""));

        members.findViewById(R.id.add_member).performClick();
        assertEquals(MemberInviteActivity.class.getName(), TestSupport.nextStarted(members).getComponent().getClassName());
    }

    @Test
    public void membersSpinnerClosesWhenTheScreenGoesWhileLoading() {
        MLTabActivity tab = Robolectric.buildActivity(MLTabActivity.class,
                new Intent(app, MLTabActivity.class).putExtra("ml_sequence", "5")).setup().get();
        ActivityController<MemberListActivity> child = Robolectric.buildActivity(MemberListActivity.class,
                new Intent(tab, MemberListActivity.class));
        shadowOf(child.get()).setParent(tab);
        child.create();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        child.destroy();
        assertFalse(spinner.isShowing());
    }

    @Test
    public void webScreenShowsItsTitleStepsAndCloses() {
        Intent intent = new Intent(app, WebActivity.class).putExtra("location", ORIGIN + "/profile/17")
                .putExtra("web_title", "Tennis club").putExtra("menu_title", "Back to members");
        WebActivity web = TestSupport.launch(WebActivity.class, intent);
        assertEquals("Tennis club", ((TextView) web.findViewById(R.id.window_title)).getText().toString());

        ShadowWebView view = shadowOf((WebView) web.findViewById(R.id.webview));
        // With an empty history Back calls nothing. After two entries, Back and Forward each reach
        // the WebView once.
        web.findViewById(R.id.web_back).performClick();
        assertEquals(0, view.getGoBackInvocations()); // nothing to go back to yet
        view.pushEntryToHistory(ORIGIN + "/profile/17");
        view.pushEntryToHistory(ORIGIN + "/ml/tennis-club");
        web.findViewById(R.id.web_back).performClick();
        web.findViewById(R.id.web_forward).performClick();
        assertEquals(1, view.getGoBackInvocations());
        assertEquals(1, view.getGoForwardInvocations());

        // The only menu item takes its title from the menu_title extra, and selecting it finishes
        // the screen.
        Menu menu = new RoboMenu(web);
        web.onCreateOptionsMenu(menu);
        assertEquals("Back to members", menu.getItem(0).getTitle().toString());
        web.onMenuItemSelected(0, menu.getItem(0));
        assertTrue(web.isFinishing());
    }

    @Test
    public void invitationToTwoAddressesReachesTheServer() throws Exception {
        final MemberInviteActivity invite = launchInvite();
        EditText message = (EditText) invite.findViewById(R.id.invite_message);
        // The message starts from the invite template filled with the list name and stays locked
        // until the edit button is pressed.
        assertEquals(String.format(app.getString(R.string.invite_message), "Tennis club"), message.getText().toString());
        assertFalse(message.isEnabled());
        invite.findViewById(R.id.edit_invitation_msg).performClick();
        assertTrue(message.isEnabled());
        message.setText("Join us on Saturday.");

        // nanoTime makes the addresses unique to this run, so the last recorded invite can be
        // matched to this test.
        long n = System.nanoTime();
        String ann = "ann" + n + "@example.org", ben = "ben" + n + "@example.org";
        type(invite, ann + "\n" + ben + "\n");
        invite.findViewById(R.id.invite_post).performClick();
        TestSupport.waitUntil("the invitation is sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return invite.isFinishing();
            }
        });
        assertEquals(app.getString(R.string.invite_complete), ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> invites = StubServer.recorded("invite");
        Map<String, String> last = invites.get(invites.size() - 1);
        assertEquals("tennis-club", last.get("local_part"));
        // The typed addresses reach the server joined by newlines, without the trailing newline
        // that was typed.
        assertEquals(ann + "\n" + ben, last.get("emails"));
        assertEquals("Join us on Saturday.", last.get("message"));
    }

    @Test
    public void aRefusedInvitationOrAMemberOfAnotherShapeIsAFailure() {
        // The server refuses invites for an unknown list: the screen shows the send error and
        // stays open.
        ParamUtil.getParams().setLocalPart("no-such-list");
        MemberInviteActivity invite = launchInvite();
        type(invite, "ann@example.org\n");
        invite.findViewById(R.id.invite_post).performClick();
        TestSupport.waitUntil("the error", () -> app.getString(R.string.invite_send_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(invite.isFinishing());

        List<Boolean> results = new ArrayList<>();
        GetMemberListRequest members = new GetMemberListRequest(1);
        members.setGetMemberListRequestOnResult((success, list) -> results.add(success));
        // A member whose nickname is null makes the member-list request report failure.
        members.onSuccess(null, new Response<>("[{\"member\":[{\"nickname\":null,\"email\":\"ann@example.org\"}]}]"));
        assertEquals(List.of(false), results);
    }

    @Test
    public void badAndEleventhAddressesAreRefused() throws Exception {
        // The recorded count from before the test shows that neither refused attempt reached the
        // server.
        int before = StubServer.recorded("invite").size();
        MemberInviteActivity invite = launchInvite();
        // Malformed addresses are refused with the address error before anything is sent.
        type(invite, "not-an-address\nann@\n");
        invite.findViewById(R.id.invite_post).performClick();
        assertEquals(app.getString(R.string.invite_email_error), ShadowToast.getTextOfLatestToast());

        // Eleven valid addresses exceed the allowed count and get the maximum error instead.
        StringBuilder eleven = new StringBuilder();
        for (int i = 1; i <= 11; i++) {
            eleven.append("guest").append(i).append("@example.org\n");
        }
        type(invite, eleven.toString());
        invite.findViewById(R.id.invite_post).performClick();
        assertEquals(app.getString(R.string.invite_email_max_error), ShadowToast.getTextOfLatestToast());
        assertFalse(invite.isFinishing());
        assertEquals(before, StubServer.recorded("invite").size());
    }

    @Test
    public void contactWithTwoAddressesOffersTheChooser() {
        // Registers the Contacts provider below under the real contacts authority, so the picker's
        // queries reach it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        MemberInviteActivity invite = launchInvite();
        invite.findViewById(R.id.addresss).performClick();
        // Without the contacts permission, the first tap only requests it.
        assertEquals(103, shadowOf(invite).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        invite.findViewById(R.id.addresss).performClick();
        Intent pick = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning contact 7 from the picker leads to the email query, whose two rows open the
        // chooser.
        shadowOf(invite).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));

        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"mika@example.org", "mika.work@example.org"}, chooser.getItems());
        chooser.clickOnItem(1);
        // The chosen address is added to the invite body followed by a newline.
        assertEquals("mika.work@example.org\n", ((EditText) invite.findViewById(R.id.invite_body)).getText().toString());
    }

    // ---- steps

    private MemberInviteActivity launchInvite() {
        return TestSupport.launch(MemberInviteActivity.class, new Intent(app, MemberInviteActivity.class));
    }

    private static void type(Activity activity, String addresses) {
        ((EditText) activity.findViewById(R.id.invite_body)).setText(addresses);
    }

    /**
     * Searches only the bound rows by their name field and fails the test if no row matches.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.mlr_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** Contacts: every contact id answers, contact 7 has two addresses. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Email data queries return both addresses only when a selection argument is "7", and
            // no rows otherwise.
            if (uri.getPath().startsWith("/data/emails")) {
                MatrixCursor emails = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
                if (Arrays.asList(args).contains("7")) {
                    emails.addRow(new Object[] {"mika@example.org"});
                    emails.addRow(new Object[] {"mika.work@example.org"});
                }
                return emails;
            }
            // Any other query returns one row whose id is the URI's last path segment.
            MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts._ID});
            contact.addRow(new Object[] {uri.getLastPathSegment()});
            return contact;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
