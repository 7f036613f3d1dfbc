/*
 * Tests the mailing-list screen against the test server. The tests cover rows whose unread counts
 * come from the stored highest sequence per list, reloading after the screen returns, what a tap
 * on a row passes on, the empty and failed loads, list answers of the wrong shape, and opening a
 * list from a stored notification preference. Each test signs in through TestSupport, and
 * ParamUtil holds the shared session values that both the screen and the assertions read and
 * change. The helpers launch the activity, wait until the RecyclerView gets a new adapter, and
 * find rows by their displayed name.
 */
package jp.lanmezo.android.freeml;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.lanmezo.android.freeml.api.GetMLListRequest;
import jp.lanmezo.android.freeml.api.GetSpecifiedMLListRequest;
import jp.lanmezo.android.freeml.common.api.volley.Response.Response;

import jp.lanmezo.android.freeml.db.MaxSequenceDAO;
import jp.lanmezo.android.freeml.db.UnreadSequenceDAO;
import jp.lanmezo.android.freeml.db.UserAccountDAO;
import jp.lanmezo.android.freeml.util.AppPreferenceService;
import jp.lanmezo.android.freeml.util.ParamUtil;

import static jp.lanmezo.android.freeml.AccountTest.layout;
import static jp.lanmezo.android.freeml.AccountTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MLListTest {

    private static final String TARO = "taro@example.com";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test because the auto drill-down preferences set in
        // aStoredNotificationOpensTheListItNames are kept in preferences between tests.
        AppPreferenceService.initDrillDownPreference();
    }

    @Test
    public void listsShowTheUnreadCountsOfTheCachesAndATapOpensTheList() throws Exception {
        TestSupport.signIn(TARO, "taro-pass", null, null);
        MaxSequenceDAO max = MaxSequenceDAO.getInstance(app);
        UnreadSequenceDAO unread = UnreadSequenceDAO.getInstance(app);
        max.deleteByEmail(TARO); // the caches outlive a test
        // The unread counts of all three lists are removed as well, so the only cached value left
        // is the tennis-club row inserted below.
        for (String lp : new String[] {"tennis-club", "book-club", "family"}) {
            unread.deleteByLocalpart(TARO, lp);
        }
        max.insert(new String[] {TARO, "tennis-club", "1"}); // mail 1 was known, the rest is new

        ActivityController<MLListActivity> controller = Robolectric.buildActivity(MLListActivity.class).setup();
        MLListActivity list = controller.get();
        RecyclerView rows = waitForLists(list, null);
        assertEquals(3, rows.getChildCount());
        // The newest sequence is read back from the cache after the load, so the test adapts to
        // whatever the server holds. With stored sequence 1 and newest N, the row must show N - 1
        // unread; for example, a newest sequence of 5 gives "4".
        int latest = Integer.parseInt(max.getMaxSeq(TARO, "tennis-club")[0][0]);
        assertEquals(String.valueOf(latest - 1), count(rows, "Tennis club"));
        assertEquals("", count(rows, "Book club")); // seen for the first time: nothing unread
        assertEquals(0, unread.getUnreadCnt(TARO, "book-club"));
        // The account's unread total is expected to equal the tennis-club count alone, because
        // book-club adds nothing when it is first seen.
        assertEquals(String.valueOf(latest - 1), accountUnread());

        controller.pause().stop().restart().start().resume(); // back from a list: loaded again
        // Passing the adapter from the first load makes the wait last until the reload installs a
        // different adapter, instead of returning at once.
        rows = waitForLists(list, rows.getAdapter());
        assertEquals(String.valueOf(latest - 1), count(rows, "Tennis club"));

        row(rows, "Tennis club").performClick();
        Intent tab = TestSupport.nextStarted(list);
        assertEquals(MLTabActivity.class.getName(), tab.getComponent().getClassName());
        // The tab receives the newest sequence as a string. The defaults in the two checks below
        // are the opposite of the expected values, so a missing extra fails: tennis-club must open
        // with no forced read and with admin rights.
        assertEquals(String.valueOf(latest), tab.getStringExtra("ml_sequence"));
        assertFalse(tab.getBooleanExtra("mail_force_read", true));
        assertTrue(tab.getBooleanExtra("ml_admin", false));
        // The tap also records the chosen list's local part, name and sequence in the shared
        // ParamUtil values.
        ParamUtil param = ParamUtil.getParams();
        assertEquals("tennis-club", param.getLocalPart());
        assertEquals("Tennis club", param.getMlName());
        assertEquals(String.valueOf(latest), param.getSeqNum());

        row(rows, "Book club").performClick();
        assertFalse(TestSupport.nextStarted(list).getBooleanExtra("ml_admin", true)); // a member only
    }

    @Test
    public void noListsOrAFailedLoadShowTheirMessage() throws Exception {
        TestSupport.signIn("saburo@example.com", "saburo-pass", null, null);
        // saburo's account is expected to have no lists, so the screen shows one text row holding
        // the empty message.
        assertEquals(app.getString(R.string.ml_list_empty), message());

        // An access key the server does not know makes the load fail, and the failure is shown as
        // one row holding the error message.
        ParamUtil.getParams().setAk("no-such-key");
        assertEquals(app.getString(R.string.ml_list_error), message());
    }

    @Test
    public void listAnswersOfAnotherShapeAreFailures() throws Exception {
        TestSupport.signIn(TARO, "taro-pass", null, null);
        List<Boolean> results = new ArrayList<>();
        // Each request's onSuccess is fed directly with JSON that parses but has the wrong shape:
        // an object instead of an array for the joined lists, and an entry with a null "ml" for
        // the lists since a date. Both must report false through their callbacks and not throw.
        GetMLListRequest joined = new GetMLListRequest();
        joined.setGetMLListRequestOnResult((success, list) -> results.add(success));
        joined.onSuccess(null, new Response<>("{\"ml\":[]}"));
        GetSpecifiedMLListRequest since = new GetSpecifiedMLListRequest(new Date());
        since.setGetSpecifiedMLListRequestOnResult((success, list) -> results.add(success));
        since.onSuccess(null, new Response<>("[{\"ml\":null}]"));
        assertEquals(List.of(false, false), results);
    }

    @Test
    public void aStoredNotificationOpensTheListItNames() throws Exception {
        TestSupport.signIn(TARO, "taro-pass", null, null);
        // The stored notification names an account and a list, and the flag is set to "1". Here
        // the email belongs to a different account, so the screen loads its lists and starts
        // nothing.
        AppPreferenceService.setString("auto_drill_down", "1");
        AppPreferenceService.setString("auto_drill_down_email", "hanako@example.com");
        AppPreferenceService.setString("auto_drill_down_localPart", "book-club");
        MLListActivity list = launch();
        waitForLists(list, null);
        assertNull(shadowOf(list).getNextStartedActivity()); // another account's notification

        // With the signed-in account's email, a fresh launch opens book-club straight away, as a
        // member only.
        AppPreferenceService.setString("auto_drill_down_email", TARO);
        Intent tab = TestSupport.nextStarted(launch());
        assertEquals(MLTabActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals("book-club", ParamUtil.getParams().getLocalPart());
        assertFalse(tab.getBooleanExtra("ml_admin", true));
    }

    // ---- steps

    private MLListActivity launch() {
        return TestSupport.launch(MLListActivity.class, new Intent(app, MLListActivity.class));
    }

    /** Waits for an adapter other than the given one, then lays the rows out. */
    private static RecyclerView waitForLists(final MLListActivity list, final RecyclerView.Adapter old) {
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the lists", () -> rows.getAdapter() != null && rows.getAdapter() != old);
        return layout(list);
    }

    private String message() {
        // The empty case and the error case each render as a single TextView child instead of list
        // rows. This helper launches a fresh screen and returns that one text.
        RecyclerView rows = waitForLists(launch(), null);
        assertEquals(1, rows.getChildCount());
        return ((TextView) rows.getChildAt(0)).getText().toString();
    }

    private static String count(RecyclerView rows, String name) {
        // Returns the text of the row's ml_count view; an empty string means the row shows no
        // unread count.
        return ((TextView) row(rows, name).findViewById(R.id.ml_count)).getText().toString();
    }

    private String accountUnread() {
        // Scans the stored account rows, where column 1 is the email and column 6 is the unread
        // total compared above; the test fails if the account is absent.
        for (String[] row : UserAccountDAO.getInstance(app).getAccount()) {
            if (row[1].equals(TARO)) {
                return row[6];
            }
        }
        throw new AssertionError("no account " + TARO);
    }
}
