/*
 * Robolectric tests drive the mail screens of the mailing-list workspace from end to end: the mail
 * list inside its tab and mail/chat group, search with paging, the two mail readers, and opening
 * attachments. Most tests sign in through TestSupport, open a screen, and then poll with waitUntil
 * or waitForText, because loads finish in the background. The list tests also force a layout so
 * that RecyclerView rows exist to click. Read state is checked both on the Mail objects and in the
 * sequence, cache and account tables, so a test seeds those tables before opening the list.
 */
package jp.lanmezo.android.freeml;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.LocalActivityManager;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.lanmezo.android.freeml.adapter.MailListAdapter;
import jp.lanmezo.android.freeml.adapter.MailSearchListAdapter;
import jp.lanmezo.android.freeml.adapter.common.NormalFixedAdapter;
import jp.lanmezo.android.freeml.api.FreemlAPIManager;
import jp.lanmezo.android.freeml.api.GetMailListRequest;
import jp.lanmezo.android.freeml.api.GetTopicInfoRequest;
import jp.lanmezo.android.freeml.common.api.volley.Response.Response;
import jp.lanmezo.android.freeml.constant.APIConstant;
import jp.lanmezo.android.freeml.db.MailListCacheDAO;
import jp.lanmezo.android.freeml.db.MaxSequenceDAO;
import jp.lanmezo.android.freeml.db.UnreadSequenceDAO;
import jp.lanmezo.android.freeml.db.UserAccountDAO;
import jp.lanmezo.android.freeml.util.AppPreferenceService;
import jp.lanmezo.android.freeml.util.ImageCache;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.PrefUtil;
import jp.lanmezo.android.freeml.vo.Mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MailTest {

    /**
     * Account address used by every sign-in here; account() finds its row by this value in column
     * 1.
     */
    private static final String EMAIL = "taro@example.com";

    private Application app;

    /** FileProvider keeps the roots it resolved once, while each test has an external storage folder of its own. */
    @Before
    public void setUp() {
        // Taken fresh for each test, since Robolectric gives each test its own application.
        app = RuntimeEnvironment.getApplication();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        TestSupport.hostChildActivities();
    }

    /**
     * Measures and lays out the list at a fixed 480x800 so the RecyclerView binds its visible
     * rows. Callers then use getChildAt, performClick and scrollBy, and all of these need bound
     * rows.
     */
    private static RecyclerView layout(MailListActivity list) {
        RecyclerView view = (RecyclerView) list.findViewById(R.id.mailList);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    @Test
    public void listShowsTheMailsMarksNewOnesUnreadAndATapReadsAndOpensOne() throws Exception {
        TestSupport.signIn(EMAIL, "taro-pass", "tennis-club", "Tennis club");
        // as MLListActivity left it: mails above 3 arrived since, none of them read yet
        MaxSequenceDAO.getInstance(app).deleteByEmail(EMAIL);
        MaxSequenceDAO.getInstance(app).insert(new String[]{EMAIL, "tennis-club", "3"});
        UnreadSequenceDAO.getInstance(app).deleteByLocalpart(EMAIL, "tennis-club");

        MailListActivity list = TestSupport.openMailList("tennis-club", "Tennis club", new Intent());
        RecyclerView view = layout(list);
        MailListAdapter adapter = (MailListAdapter) view.getAdapter();
        List<Mail> mails = adapter.getDataSet();
        // Mails are ordered newest first, so index 0 holds the highest sequence.
        int newest = Integer.parseInt(mails.get(0).getSeq());
        assertTrue(newest >= 5);
        // A page holds at most 20 mails: a newest of 5 gives 5 rows, a newest of 30 gives 20.
        assertEquals(Math.min(newest, 20), mails.size());
        for (Mail mail : mails) {
            int seq = Integer.parseInt(mail.getSeq());
            assertEquals("unread " + seq, seq > 3, mail.getUnreadFlg());
            assertEquals(seq > 3, UnreadSequenceDAO.getInstance(app).isUnread(EMAIL, "tennis-club", mail.getSeq()));
        }
        if (newest <= 20) { // other tests of the run post to this list too: mail 1 may be on page 2
            // The list runs n, n-1, …, 1, so mail 1 sits at index newest-1.
            Mail first = mails.get(newest - 1);
            assertEquals("Next practice", first.getSubject());
            assertEquals("1", first.getAttachementsCount());
        }
        // Opening the list stores the newest sequence as the new max, and caches one row per shown
        // mail.
        assertEquals(String.valueOf(newest), MaxSequenceDAO.getInstance(app).getMaxSeq(EMAIL, "tennis-club")[0][0]);
        assertEquals(mails.size(), MailListCacheDAO.getInstance(app).getSequenceCnt(EMAIL, "tennis-club"));
        TextView row = (TextView) view.getChildAt(0).findViewById(R.id.mlr_title);
        assertEquals(mails.get(0).getSubject(), row.getText().toString());

        // Tapping a row marks it read in memory, in the unread table and in the cache row (column
        // 13 becomes "1"), and opens the reader.
        view.getChildAt(0).performClick();
        Intent detail = TestSupport.nextStarted(list);
        assertEquals(MailDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("tennis-club", detail.getStringExtra("localPart"));
        assertEquals(String.valueOf(newest), detail.getStringExtra("seqNum"));
        assertEquals(String.valueOf(newest), detail.getStringExtra("totalSeqForLowposition"));
        assertTrue(detail.getBooleanExtra("photo_upload_enable", false));
        assertFalse(mails.get(0).getUnreadFlg());
        assertFalse(UnreadSequenceDAO.getInstance(app).isUnread(EMAIL, "tennis-club", String.valueOf(newest)));
        assertEquals("1", MailListCacheDAO.getInstance(app).getMailListCache(EMAIL, "tennis-club", String.valueOf(newest))[0][13]);
        // Column 6 of the account row tracks the unread count. With a newest of 5, mails 5 and 4
        // start unread (5-3=2); reading one leaves 1, which is 5-4.
        assertEquals(String.valueOf(newest - 4), account()[6]);
        assertTrue(mails.get(1).getUnreadFlg());
        // back from the reader, which went on to the next mail: the list shows what the reader read
        UnreadSequenceDAO.getInstance(app).deleteBySequence(EMAIL, "tennis-club", mails.get(1).getSeq());
        // The list's parent is the mail/chat group, and the group's parent is the tab workspace.
        // Pausing and resuming the tab's children reloads page 1 and takes read flags from the
        // unread table again.
        LocalActivityManager tabChildren = ((MLTabActivity) list.getParent().getParent()).getLocalActivityManager();
        tabChildren.dispatchPause(false);
        tabChildren.dispatchResume();
        TestSupport.waitForPage(list.getParent().getParent(), "page 1 again");
        assertFalse(mails.get(1).getUnreadFlg());

        // the menu marks the whole list read, and it stays read while the workspace is open
        shadowOf(list).clickMenuItem(Menu.FIRST + 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Mail mail : mails) {
            assertFalse(mail.getUnreadFlg());
        }
        assertEquals(0, UnreadSequenceDAO.getInstance(app).getUnreadCnt(EMAIL, "tennis-club"));
        // The workspace records the reset, so a later reload does not mark the mails unread again.
        assertTrue(((MLTabActivity) list.getParent().getParent()).isUnreadReset());
    }

    @Test
    public void imageCacheTargetReadsZeroBeforeItIsSet() {
        // ImageCache's target starts at 0 while nothing has set it.
        assertEquals(0, ImageCache.getTarget());
    }

    @Test
    public void aTappedNotificationOpensItsMailInMailMode() throws Exception {
        // The chat-view preference is on, yet a pending auto drill-down to mail 3 must open the
        // group in mail mode and start the reader for that mail.
        PrefUtil.putBoolean(app, "pref_ishow_chatview || tennis-club", true);
        AppPreferenceService.setString("auto_drill_down", "1");
        AppPreferenceService.setString("auto_drill_down_email", EMAIL);
        AppPreferenceService.setString("auto_drill_down_localPart", "tennis-club");
        AppPreferenceService.setString("auto_drill_down_sequence", "3");
        TestSupport.signIn(EMAIL, "taro-pass", "tennis-club", "Tennis club");
        MLTabActivity tab = TestSupport.launch(MLTabActivity.class, new Intent(app, MLTabActivity.class).putExtra("ml_sequence", "5"));
        MailChatActivityGroup group = (MailChatActivityGroup) TestSupport.startTab(tab, "tab0");
        assertFalse(group.isChatView);
        Intent detail = TestSupport.nextStarted(group.getLocalActivityManager().getActivity("MailListActivity"));
        assertEquals(MailDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("3", detail.getStringExtra("seqNum"));
        // The drill-down flag is set back to "0", so the jump happens once; the stored chat
        // preference is left untouched.
        assertEquals("0", AppPreferenceService.getString("auto_drill_down"));
        assertTrue(PrefUtil.getBoolean(app, "pref_ishow_chatview || tennis-club"));
    }

    @Test
    public void workspaceHeaderAndTabsOpenTheirScreens() throws Exception {
        // ml_admin is passed through to the workspace; the photo-upload intent below carries it
        // on.
        MailListActivity list = TestSupport.openMailList("tennis-club", "Tennis club", new Intent().putExtra("ml_admin", true));
        MailChatActivityGroup group = (MailChatActivityGroup) list.getParent();
        MLTabActivity tab = (MLTabActivity) group.getParent();
        assertEquals("Tennis club", text(tab, R.id.ml_title));
        Class<?>[] screens = {SharePhotoActivityGroup.class, MemberListActivity.class, ConfigPreferenceActivity.class};
        // Tabs tab1 to tab3 hold the screens in the array's order. Each is started by hand through
        // the tab's LocalActivityManager and then checked for its class.
        for (int i = 1; i <= 3; i++) {
            Intent content = shadowOf(shadowOf(tab.getTabHost()).getSpecByTag("tab" + i)).getContentAsIntent();
            assertEquals(screens[i - 1].getName(), content.getComponent().getClassName());
            tab.getLocalActivityManager().startActivity("tab" + i, content);
            assertTrue(screens[i - 1].isInstance(tab.getLocalActivityManager().getActivity("tab" + i)));
        }

        tab.findViewById(R.id.header_mail_send_button).performClick();
        assertEquals(MailEditActivity.class.getName(), TestSupport.nextStarted(tab).getComponent().getClassName());
        tab.findViewById(R.id.header_photo_up_button).performClick();
        ShadowActivity.IntentForResult upload = shadowOf(tab).getNextStartedActivityForResult();
        assertEquals(ImageUploadActivity.class.getName(), upload.intent.getComponent().getClassName());
        assertEquals(3, upload.requestCode); // not the input bar's camera (1) nor gallery (2), whose results the tab handles
        assertTrue(upload.intent.getBooleanExtra("ml_admin", false));

        // the mail/chat toggle swaps the group's child and is remembered for the list
        tab.findViewById(R.id.header_chat_button).performClick();
        assertTrue(group.isChatView);
        assertTrue(group.getLocalActivityManager().getActivity("ChatActivity") instanceof ChatActivity);
        // The group keeps one child at a time: switching to chat removes the list, and switching
        // back recreates it. The search button is shown only in mail mode.
        assertNull(group.getLocalActivityManager().getActivity("MailListActivity"));
        assertEquals(View.GONE, tab.findViewById(R.id.header_search_button).getVisibility());
        assertTrue(PrefUtil.getBoolean(app, "pref_ishow_chatview || tennis-club"));
        tab.findViewById(R.id.header_chat_button).performClick();
        assertFalse(group.isChatView);
        assertTrue(group.getLocalActivityManager().getActivity("MailListActivity") instanceof MailListActivity);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.header_search_button).getVisibility());
        assertFalse(PrefUtil.getBoolean(app, "pref_ishow_chatview || tennis-club"));

        // The logo goes back to the list of mailing lists and finishes the workspace.
        tab.findViewById(R.id.logo_button).performClick();
        assertEquals(MLListActivity.class.getName(), TestSupport.nextStarted(tab).getComponent().getClassName());
        assertTrue(tab.isFinishing());
    }

    /**
     * Scans every stored account and returns the row whose column 1 is EMAIL; it fails the test if
     * there is none.
     */
    private static String[] account() {
        for (String[] row : UserAccountDAO.getInstance(RuntimeEnvironment.getApplication()).getAccount()) {
            if (row[1].equals(EMAIL)) {
                return row;
            }
        }
        throw new AssertionError("no account " + EMAIL);
    }

    /** Posts a mail as taro, as the compose screen does. */
    private static void post(String localPart, String subject) throws Exception {
        // Sends a GET to the post endpoint with the subject URL-encoded and also used as the body.
        // Opening the stream sends the request, and the answer is discarded.
        URL url = new URL(APIConstant.BASE_URL + "post.njson?ai=3&au=test-device&ak=taro-key-17&to=" + localPart
                + "&subject=" + URLEncoder.encode(subject, "UTF-8") + "&body=" + URLEncoder.encode(subject, "UTF-8"));
        InputStream in = url.openStream();
        in.close();
    }

    @Test
    public void listAndSearchPageThroughTheMails() throws Exception {
        // Posting 21 mails leaves book-club with more than one page of 20.
        TestSupport.startServer();
        for (int i = 1; i <= 21; i++) {
            post("book-club", "Paging mail " + i);
        }
        final MailListActivity list = TestSupport.openMailList("book-club", "Book club", new Intent());
        // book-club lets only its admins upload photos
        final View upload = list.getParent().getParent().findViewById(R.id.header_photo_up_button);
        // Waits until the photo button is hidden, which also shows the list's settings have been
        // applied.
        TestSupport.waitUntil("the photo rule", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return upload.getVisibility() == View.GONE;
            }
        });
        RecyclerView view = layout(list);
        final MailListAdapter adapter = (MailListAdapter) view.getAdapter();
        // The first page holds 20 mails and reports more to come; the highest sequence gives the
        // full total.
        assertEquals(20, adapter.getActualItemCount());
        assertTrue(adapter.hasMoreData());
        final int total = Integer.parseInt(adapter.getItem(0).getSeq());

        // Scrolling far past the end asks for the next page. The wait ends when every mail down to
        // sequence 1 is loaded.
        view.scrollBy(0, 10000);
        TestSupport.waitUntil("page 2", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getActualItemCount() == total;
            }
        });
        assertEquals("1", adapter.getItem(total - 1).getSeq());
        assertFalse(adapter.hasMoreData());

        // the header's search comes back as a search intent: only the matching mails, 20 a page
        MailListActivity search = TestSupport.openMailList("book-club", "Book club",
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "paging MAIL"));
        assertEquals(getString(R.string.searching, "paging MAIL"),
                ((TextView) search.findViewById(R.id.search_text)).getText().toString());
        final ListView hits = (ListView) search.findViewById(R.id.mailList);
        final MailSearchListAdapter searchAdapter =
                (MailSearchListAdapter) ((HeaderViewListAdapter) hits.getAdapter()).getWrappedAdapter();
        assertEquals(20, searchAdapter.getCount());
        for (int i = 0; i < searchAdapter.getCount(); i++) {
            assertTrue(searchAdapter.getItem(i).getSubject().startsWith("Paging mail "));
        }
        View readMore = hits.getAdapter().getView(20, null, hits);
        assertEquals(View.VISIBLE, readMore.getVisibility());
        readMore.performClick();
        TestSupport.waitUntil("search page 2", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The second search page adds the 21st hit, and the footer hides because nothing
                // more remains.
                return searchAdapter.getCount() == 21;
            }
        });
        assertEquals(View.GONE, readMore.getVisibility());

        hits.performItemClick(hits.getAdapter().getView(0, null, hits), 0, 0);
        Intent detail = TestSupport.nextStarted(search);
        assertEquals(MailSearchDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(searchAdapter.getItem(0).getSeq(), detail.getStringExtra("seqNum"));
        assertEquals(String.valueOf(total), detail.getStringExtra("totalSeqForLowposition"));
        // The reader receives the whole hit list along with the tapped sequence and the list
        // total.
        assertEquals(21, ((List<?>) detail.getSerializableExtra("mailSearchList")).size());

        // one older hit: the reader's Forward moves on, bounded by the list's newest that the ML list stored
        ParamUtil.getParams().setSeqNum(String.valueOf(total));
        MailListActivity one = TestSupport.openMailList("book-club", "Book club",
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "paging mail 20"));
        ListView oneHit = (ListView) one.findViewById(R.id.mailList);
        String hit = ((Mail) oneHit.getAdapter().getItem(0)).getSeq();
        oneHit.performItemClick(oneHit.getAdapter().getView(0, null, oneHit), 0, 0);
        MailSearchDetailActivity reader = TestSupport.launch(MailSearchDetailActivity.class, TestSupport.nextStarted(one));
        waitForText(reader, R.id.md_title, hit + " Paging mail 20");
        // Forward moves to the next sequence, mail 21, even though it lies outside this one-hit
        // result.
        reader.findViewById(R.id.button2).performClick();
        waitForText(reader, R.id.md_title2, (Integer.parseInt(hit) + 1) + " Paging mail 21");

        // an empty query keeps the plain list
        MailListActivity plain = TestSupport.openMailList("book-club", "Book club",
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, ""));
        // An empty query leaves the plain RecyclerView list instead of the search ListView.
        assertTrue(plain.findViewById(R.id.mailList) instanceof RecyclerView);
    }

    private String getString(int id, Object arg) {
        return app.getString(id, arg);
    }

    @Test
    public void listShowsEmptyAndErrorStates() throws Exception {
        // A list with no mails shows the empty row type at position 0 and no toast. An unknown
        // list shows the error toast and keeps zero items.
        MailListActivity empty = TestSupport.openMailList("family", "Family", new Intent());
        RecyclerView view = layout(empty);
        assertEquals(NormalFixedAdapter.TYPE_EMPTY, view.getAdapter().getItemViewType(0));
        assertNull(ShadowToast.getLatestToast());

        MailListActivity unknown = TestSupport.openMailList("no-such-list", "Gone", new Intent());
        assertEquals(app.getString(R.string.mail_list_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((MailListAdapter) layout(unknown).getAdapter()).getActualItemCount());
    }

    @Test
    public void searchWithASpaceFindsItsMailsAndAnAnswerOfAnotherShapeIsAFailure() throws Exception {
        TestSupport.signIn(EMAIL, "taro-pass", "tennis-club", "Tennis club");
        List<String> subjects = new ArrayList<>();
        // The query contains a space and still finds the original mail and its reply.
        for (Mail mail : FreemlAPIManager.getMailSearchList("next practice", "1")) {
            subjects.add(mail.getSubject());
        }
        assertTrue(subjects.toString(), subjects.contains("Next practice") && subjects.contains("Re: Next practice"));

        // a topic whose date is not in the usual form, and a mail answer that is not an array
        String topics = "[{\"topics\":[{\"sequence\":\"1\",\"subject\":\"Next practice\",\"date\":\"2015/06/01 12:34\"}]}]";
        List<Boolean> results = new ArrayList<>();
        // onSuccess is called directly with a prepared Response, so no network call is made. The
        // results list records each callback's success flag in order.
        GetMailListRequest list = new GetMailListRequest(1);
        list.setGetMailListRequestOnResult((success, mails) -> results.add(success));
        list.onSuccess(null, new Response<>(topics));
        GetTopicInfoRequest topic = new GetTopicInfoRequest("1");
        topic.setTopicInfoRequestOnResult((success, info) -> results.add(success));
        topic.onSuccess(null, new Response<>("{\"topic\":{}}"));
        assertEquals(List.of(false, false), results);
    }

    @Test
    public void aMailRemovedBelowAHeaderLeavesFromItsOwnRow() {
        ArrayList<Mail> mails = new ArrayList<Mail>();
        mails.add(new Mail());
        mails.add(new Mail());
        MailListAdapter adapter = new MailListAdapter(Robolectric.buildActivity(Activity.class).get(), mails, null);
        // The header takes row 0, so mail index 1 is row 2, and the removal is reported at
        // position 2.
        adapter.addHeader("header");
        final List<Integer> removed = new ArrayList<Integer>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed.add(positionStart);
            }
        });
        adapter.removeItem(1); // the second mail, the third row
        assertEquals(1, adapter.getActualItemCount());
        assertEquals(Collections.singletonList(2), removed);
    }

    @Test
    public void detailGoesThroughTheMailsOpensTheirWebRowsAttachmentsAndReply() throws Exception {
        TestSupport.signIn(EMAIL, "taro-pass", "tennis-club", "Tennis club");
        // Storage permissions let the reader save the attachment under external storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final MailDetailActivity detail = TestSupport.launch(MailDetailActivity.class, new Intent(app, MailDetailActivity.class)
                .putExtra("localPart", "tennis-club").putExtra("seqNum", "2")
                .putExtra("totalSeqForLowposition", "5").putExtra("photo_upload_enable", true));
        waitForText(detail, R.id.md_title, "2 Re: Next practice");
        assertEquals("I will be there.\nShall I bring the new balls?", text(detail, R.id.md_body));
        assertEquals("2015/06/01 18:05 by Hanako ...", text(detail, R.id.desc));
        assertEquals(View.GONE, detail.findViewById(R.id.md_enquete).getVisibility());

        // a swipe to the left goes forward; mail 3 asks for attendance on the web page
        View page = detail.findViewById(R.id.linear_layout_view);
        // A press at x=300 released at x=100 10 ms later is a 200 px move to the left, which the
        // reader treats as Forward.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
        // A newly loaded mail appears on the switcher's second page, so its fields are checked in
        // the ids ending in 2.
        waitForText(detail, R.id.md_title2, "3 Tournament attendance");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.md_enquete2).getVisibility());
        assertEquals("出欠登録する", text(detail, R.id.md_enquete_text2));
        assertEquals("06/10 18:00", text(detail, R.id.md_enquete_date2));
        detail.findViewById(R.id.md_enquete2).performClick();
        Intent web = TestSupport.nextStarted(detail);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The web location is web_home followed by localPart/sequence/latest.
        assertEquals(app.getString(R.string.web_home) + "tennis-club/3/latest", web.getStringExtra("location"));
        assertEquals(23, web.getIntExtra("from_activity", 0));

        // button1 steps back one mail; after the first step the page already shows mail 2.
        detail.findViewById(R.id.button1).performClick();
        waitForText(detail, R.id.md_title, "2 Re: Next practice");
        TestSupport.waitForPage(detail, "mail 2 again"); // the page already held mail 2: wait for the buttons to come back
        detail.findViewById(R.id.button1).performClick();
        waitForText(detail, R.id.md_title2, "1 Next practice");
        // Mail 1 carries one attachment; tapping it saves the file and opens a viewer.
        ListView attachments = (ListView) detail.findViewById(R.id.md_att_list2);
        assertEquals(1, attachments.getAdapter().getCount());
        attachments.performItemClick(attachments.getAdapter().getView(0, null, attachments), 0, 0);
        assertOpensCourtMap(detail);

        // Reply passes the shown mail's sequence, subject and body to the compose screen and
        // finishes the reader.
        detail.findViewById(R.id.button_res).performClick();
        Intent reply = TestSupport.nextStarted(detail);
        assertEquals(MailEditActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("1", reply.getStringExtra("seqNum"));
        assertEquals("Next practice", reply.getStringExtra("title"));
        assertEquals("Practice is on Saturday at 10:00.\nThe court map is attached.", reply.getStringExtra("body"));
        assertTrue(detail.isFinishing());
    }

    /** The attachment is saved and handed to a viewer through the FileProvider. */
    private static void assertOpensCourtMap(Activity activity) {
        // Checks that the viewer intent is a content URI under the app's provider authority with
        // type image/png, and that the saved file under freeml_att is not empty.
        Intent viewer = TestSupport.nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertTrue(viewer.getData().toString(), viewer.getData().toString().startsWith("content://jp.lanmezo.android.freeml.provider/"));
        assertEquals("image/png", viewer.getType());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "freeml_att/court-map.png").length() > 0);
    }

    @Test
    public void searchDetailOpensTheHitAndItsAttachment() throws Exception {
        TestSupport.signIn(EMAIL, "taro-pass", "tennis-club", "Tennis club");
        // An empty hit list is enough for the search reader to load the given sequence.
        MailSearchDetailActivity detail = TestSupport.launch(MailSearchDetailActivity.class,
                new Intent(app, MailSearchDetailActivity.class).putExtra("localPart", "tennis-club").putExtra("seqNum", "1")
                        .putExtra("totalSeqForLowposition", "5").putExtra("mailSearchList", new ArrayList<Mail>()));
        waitForText(detail, R.id.md_title, "1 Next practice");
        ListView attachments = (ListView) detail.findViewById(R.id.md_att_list);
        attachments.performItemClick(attachments.getAdapter().getView(0, null, attachments), 0, 0);
        assertOpensCourtMap(detail);
    }

    /** Buttons are disabled while a mail loads; a second swipe then must not start another load. */
    @Test
    public void aSwipeWhileAMailLoadsIsIgnoredInBothReaders() throws Exception {
        TestSupport.signIn(EMAIL, "taro-pass", "tennis-club", "Tennis club");
        MailDetailActivity detail = TestSupport.launch(MailDetailActivity.class, new Intent(app, MailDetailActivity.class)
                .putExtra("localPart", "tennis-club").putExtra("seqNum", "2").putExtra("totalSeqForLowposition", "5"));
        waitForText(detail, R.id.md_title, "2 Re: Next practice");
        // The general reader goes from mail 2 to 3 and the search reader from 1 to 2; in each, the
        // second swipe must not add a step.
        assertSecondSwipeIgnored(detail, "3", "Tournament attendance");

        MailSearchDetailActivity search = TestSupport.launch(MailSearchDetailActivity.class,
                new Intent(app, MailSearchDetailActivity.class).putExtra("localPart", "tennis-club").putExtra("seqNum", "1")
                        .putExtra("totalSeqForLowposition", "5").putExtra("mailSearchList", new ArrayList<Mail>()));
        waitForText(search, R.id.md_title, "1 Next practice");
        assertSecondSwipeIgnored(search, "2", "Re: Next practice");
    }

    /** Swipes forward twice at once: one step is taken, its mail is the page shown and the one a reply answers. */
    private static void assertSecondSwipeIgnored(Activity reader, String seq, String subject) {
        // Both swipes are sent before any load completes. If the second one were acted on, the
        // page and the reply would point two mails ahead.
        View page = reader.findViewById(R.id.linear_layout_view);
        for (int i = 0; i < 2; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        waitForText(reader, R.id.md_title2, seq + " " + subject);
        TestSupport.waitForPage(reader, "the end of the load");
        // Child 1 is the page holding the newly loaded mail.
        assertEquals(1, ((ViewSwitcher) reader.findViewById(R.id.view_switcher)).getDisplayedChild());
        reader.findViewById(R.id.button_res).performClick();
        Intent reply = TestSupport.nextStarted(reader);
        assertEquals(seq, reply.getStringExtra("seqNum"));
        assertEquals(subject, reply.getStringExtra("title"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls through TestSupport.waitUntil until the view's text equals the expected value; the
     * expected value also serves as the wait's label.
     */
    private static void waitForText(final Activity activity, final int id, final String expected) {
        TestSupport.waitUntil(expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, id).equals(expected);
            }
        });
    }
}
