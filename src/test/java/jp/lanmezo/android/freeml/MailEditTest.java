/*
 * Drives the mail composer against the test server. The tests cover posting with gallery and
 * camera pictures, a post the server refuses, replies that quote the original, checks for an empty
 * subject or body, a picture that cannot be read, the ten-picture limit, restoring a draft after
 * the process is lost, and appending a route and clipboard text. setUp signs in to tennis-club and
 * writes an 80x60 PNG, which serves as every picked or captured picture. Pictures are staged under
 * numbered names such as Photo1.jpg in a folder on external storage, which the tests check
 * directly. Results are read back through the app's own mail-list and topic requests, or from the
 * raw topic JSON.
 */
package jp.lanmezo.android.freeml;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

import jp.lanmezo.android.freeml.adapter.MailListAdapter;
import jp.lanmezo.android.freeml.api.GetMailListRequest;
import jp.lanmezo.android.freeml.api.GetTopicInfoRequest;
import jp.lanmezo.android.freeml.constant.APIConstant;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.vo.Attachment;
import jp.lanmezo.android.freeml.vo.Mail;
import jp.lanmezo.android.freeml.vo.TopicInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MailEditTest {

    /**
     * The composer stages attachments here, and the tests look at these files to see both the
     * staging and the cleanup after a send.
     */
    private static final File TEMP = new File(Environment.getExternalStorageDirectory(), ".freeml_tmp");

    private File picture;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn("taro@example.com", "taro-pass", "tennis-club", "Tennis club");
        BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().setColor(Color.ORANGE);
        image.getGraphics().fillRect(10, 10, 40, 30);
        // The picture is written as a real file, so Uri.fromFile gives the gallery result a URI
        // the composer can read.
        picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "court.png");
        ImageIO.write(image, "png", picture);
    }

    @Test
    public void newMailWithTwoPicturesIsPostedAndListed() throws Exception {
        TestSupport.hostChildActivities();
        MailListActivity list = TestSupport.openMailList("tennis-club", "Tennis club", new Intent());
        // The mail list sits two parents below MLTabActivity, and the send button is in that tab's
        // header.
        MLTabActivity tab = (MLTabActivity) list.getParent().getParent();
        tab.findViewById(R.id.header_mail_send_button).performClick();
        MailEditActivity edit = TestSupport.launch(MailEditActivity.class, TestSupport.nextStarted(tab));
        // Pauses the tab's child activities, as happens when the composer covers them; the
        // dispatchResume after the send then makes the list load its first page again.
        tab.getLocalActivityManager().dispatchPause(false);
        pickFromGallery(edit);
        takeWithCamera(edit);
        assertEquals(List.of("Photo1.jpg", "Photo2.jpg"), attachmentTitles(edit));
        // The camera picture reaches Photo2.jpg from the content-resolver stream registered in
        // takeWithCamera, so a non-zero length shows that it was copied.
        assertTrue(new File(TEMP, "Photo2.jpg").length() > 0);

        // nanoTime keeps the subject unique across runs against the same server, so the wait below
        // matches only this mail.
        String subject = "Court photos " + System.nanoTime();
        type(edit, R.id.me_title, subject);
        type(edit, R.id.me_body, "Two pictures of the new court.");
        send(edit);
        assertEquals(edit.getString(R.string.send_complete), ShadowToast.getTextOfLatestToast());
        // After a successful send the staged pictures must be gone.
        assertFalse(new File(TEMP, "Photo1.jpg").exists());

        // back on the mail list, which asks its first page again
        tab.getLocalActivityManager().dispatchResume();
        final List<Mail> mails = ((MailListAdapter) ((RecyclerView) list.findViewById(R.id.mailList)).getAdapter()).getDataSet();
        TestSupport.waitUntil("the sent mail in the list", () -> !mails.isEmpty() && subject.equals(mails.get(0).getSubject()));
        Mail newest = mails.get(0);
        // getAttachementsCount returns the count as a string.
        assertEquals("2", newest.getAttachementsCount());
        List<String> titles = new ArrayList<>();
        // Each attachment is downloaded from its path to prove the server stored non-empty data,
        // and the titles must keep the staged names in order.
        for (Attachment a : topic(newest.getSeq()).getTopic().getAttachmentList()) {
            titles.add(a.getTitle());
            try (InputStream in = new URL(a.getPath()).openStream()) {
                assertTrue(in.readAllBytes().length > 0);
            }
        }
        assertEquals(List.of("Photo1.jpg", "Photo2.jpg"), titles);
    }

    @Test
    public void aMailTheServerRefusesIsNotReportedAsSent() {
        // A local part the server has no list for makes the post fail.
        ParamUtil.getParams().setLocalPart("no-such-list");
        final MailEditActivity edit = start(null).get();
        type(edit, R.id.me_title, "To a list that is gone");
        type(edit, R.id.me_body, "Not sent.");
        edit.findViewById(R.id.me_post).performClick();
        // This is the progress dialog opened by the click. The wait ends when the dialog closes,
        // whether or not the send succeeded, and the screen must then stay open and show the error
        // toast.
        final Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitUntil("the end of the send", () -> !progress.isShowing());
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.send_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyQuotesTheMailAndAnswersIt() throws Exception {
        // The reply extras are the sequence of the mail being answered, its title and its body,
        // with trailing blank lines.
        Intent intent = new Intent().putExtra("seqNum", "1").putExtra("title", "Next practice")
                .putExtra("body", "Practice is on Saturday at 10:00.\nThe court map is attached.\n\n");
        MailEditActivity edit = start(intent).get();
        // The composer prefixes "Re: " to the subject and quotes each body line with "> ", and the
        // trailing empty lines are dropped.
        assertEquals("Re: Next practice", text(edit, R.id.me_title));
        assertEquals("> Practice is on Saturday at 10:00.\n> The court map is attached.", text(edit, R.id.me_body));

        // The server's reply count is read before and after the send, so an increase of exactly
        // one shows that the post was filed as a reply to mail 1.
        int replies = resCount("1");
        type(edit, R.id.me_body, "Count me in.\n" + text(edit, R.id.me_body));
        send(edit);
        assertEquals(replies + 1, resCount("1"));
        Mail newest = mailList().get(0);
        assertEquals("Re: Next practice", newest.getSubject());
        assertEquals("Count me in.\n> Practice is on Saturday at 10:00.\n> The court map is attached.",
                topic(newest.getSeq()).getTopic().getBody());
    }

    @Test
    public void emptySubjectOrBodyIsNotSent() {
        MailEditActivity edit = start(null).get();
        // With an empty subject and a filled body, the subject check fails with its own toast.
        type(edit, R.id.me_body, "No subject");
        edit.findViewById(R.id.me_post).performClick();
        assertEquals(edit.getString(R.string.send_title_error), ShadowToast.getTextOfLatestToast());

        type(edit, R.id.me_title, "Only spaces below");
        // A body made only of spaces and newlines counts as empty.
        type(edit, R.id.me_body, "  \n ");
        edit.findViewById(R.id.me_post).performClick();
        assertEquals(edit.getString(R.string.send_body_error), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aPictureThatCannotBeReadIsReportedAndTheMailStays() {
        MailEditActivity edit = start(null).get();
        pickFromGallery(edit);
        File staged = new File(TEMP, "Photo1.jpg");
        // A directory with the staged file's name keeps the picture in the attachment list but
        // cannot be read at send time. That must show send_error and keep the composer open.
        assertTrue(staged.delete() && staged.mkdir()); // still listed, but no longer a file to read
        type(edit, R.id.me_title, "Court photo");
        type(edit, R.id.me_body, "The picture cannot be read.");
        edit.findViewById(R.id.me_post).performClick();
        TestSupport.waitUntil("the failure is shown", () -> edit.getString(R.string.send_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        // Removes the directory so later tests find no leftover Photo1.jpg.
        assertTrue(staged.delete());
    }

    @Test
    public void tenPicturesAtMost() {
        MailEditActivity edit = start(null).get();
        for (int i = 0; i < 10; i++) {
            pickFromGallery(edit);
        }
        // Ten picks stage Photo1.jpg to Photo10.jpg in order.
        assertEquals(10, attachmentTitles(edit).size());
        assertEquals("Photo10.jpg", attachmentTitles(edit).get(9));

        // At ten pictures, the gallery button shows att_count_error and the camera button starts
        // nothing.
        edit.findViewById(R.id.edit_sub_camera_roll).performClick();
        assertEquals(edit.getString(R.string.att_count_error), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.edit_sub_take_photo).performClick();
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void draftAndPicturesSurviveALostProcess() {
        ActivityController<MailEditActivity> first = start(null);
        pickFromGallery(first.get());
        type(first.get(), R.id.me_title, "Draft subject");
        type(first.get(), R.id.me_body, "Draft body");
        // The activity is paused and stopped but not destroyed, which is the point where the draft
        // must already be saved.
        first.pause().stop();

        // Clearing the access key simulates a process whose shared ParamUtil values were lost. The
        // new composer must restore the text, the attachment list, the key and the local part from
        // what the first one saved.
        ParamUtil.getParams().setAk(null);
        MailEditActivity again = start(null).get();
        assertEquals("Draft subject", text(again, R.id.me_title));
        assertEquals("Draft body", text(again, R.id.me_body));
        assertEquals(List.of("Photo1.jpg"), attachmentTitles(again));
        assertEquals("taro-key-17", ParamUtil.getParams().getAk());
        assertEquals("tennis-club", ParamUtil.getParams().getLocalPart());
    }

    @Test
    public void routeFromTheMenuAndClipboardAreAppended() {
        MailEditActivity edit = start(null).get();
        type(edit, R.id.me_body, "Route:");
        // The test expects the menu item Menu.FIRST + 1 to start TransitActivity for a result,
        // with request code 505 and transit mode "1".
        assertTrue(shadowOf(edit).clickMenuItem(Menu.FIRST + 1));
        ShadowActivity.IntentForResult search = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(505, search.requestCode);
        assertEquals("1", search.intent.getStringExtra(edit.getString(R.string.intent_key_transit_mode)));
        TransitActivity transit = TestSupport.launch(TransitActivity.class, search.intent);
        type(transit, R.id.transit_from_text, "Station");
        type(transit, R.id.transit_to_text, "Court");
        // A search followed by return sets the transit screen's result, which is then handed back
        // to the composer as the answer to that request.
        transit.findViewById(R.id.transit_search).performClick();
        transit.findViewById(R.id.transit_return).performClick();
        shadowOf(edit).receiveResult(search.intent, shadowOf(transit).getResultCode(), shadowOf(transit).getResultIntent());

        String key = edit.getString(R.string.intent_key_edit_update);
        ((ClipboardManager) edit.getSystemService(Context.CLIPBOARD_SERVICE)).setText("Court 3");
        // A result for request 500 carrying the edit-update extra "1" is expected to append the
        // clipboard text.
        result(edit, 500, Activity.RESULT_OK, new Intent().putExtra(key, "1"));
        // The body must grow by a maps route line built from the from and to texts, then a blank
        // line, then the clipboard text with a trailing newline.
        assertEquals("Route:\nhttp://www.google.co.jp/maps?hl=ja&ie=UTF8&f=d&dirflg=d&saddr=Station&daddr=Court\n\nCourt 3\n",
                text(edit, R.id.me_body));
    }

    // ---- steps

    private static ActivityController<MailEditActivity> start(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MailEditActivity.class);
        // A null argument gives a plain new mail with no extras.
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(MailEditActivity.class, intent).setup();
    }

    private void pickFromGallery(MailEditActivity edit) {
        edit.findViewById(R.id.edit_sub_camera_roll).performClick();
        // Clicking the gallery button must start ACTION_PICK; the result returns the PNG's file
        // URI as the chosen picture.
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private void takeWithCamera(MailEditActivity edit) {
        edit.findViewById(R.id.edit_sub_take_photo).performClick();
        Intent capture = shadowOf(edit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The composer supplies its own EXTRA_OUTPUT URI. Registering a stream supplier for that
        // URI makes reads from it return the PNG, and the result data is null because the picture
        // is expected at that URI.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(output, () -> {
            try {
                return new FileInputStream(picture);
            } catch (java.io.IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
    }

    private static void result(Activity activity, int request, int result, Intent data) {
        // onActivityResult is protected on Activity, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, request),
                ClassParameter.from(int.class, result), ClassParameter.from(Intent.class, data));
    }

    private static List<String> attachmentTitles(MailEditActivity edit) {
        ListView list = (ListView) edit.findViewById(R.id.me_att_list);
        List<String> titles = new ArrayList<>();
        // Titles are read in adapter order, which the tests expect to match the staging order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Attachment) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void send(final MailEditActivity edit) {
        edit.findViewById(R.id.me_post).performClick();
        // Returns only once the composer finishes, so a send that fails leaves the wait to fail
        // the test.
        TestSupport.waitUntil("the mail is sent", edit::isFinishing);
    }

    /** The newest mails, read by the app's request; asked again if an answer is lost on a busy machine. */
    private static List<Mail> mailList() {
        // Each attempt sends a fresh request and waits for its callback; isSuccess is ignored, and
        // a null list counts as a lost answer.
        for (int attempt = 1; ; attempt++) {
            final List<List<Mail>> got = new ArrayList<>();
            GetMailListRequest request = new GetMailListRequest(1);
            request.setGetMailListRequestOnResult(new GetMailListRequest.GetMailListRequestOnResult() {
                @Override
                public void onGetMailListRequestResult(boolean isSuccess, ArrayList<Mail> list) {
                    got.add(list);
                }
            });
            request.execute();
            TestSupport.waitUntil("the mail list", () -> !got.isEmpty());
            // A non-null list is returned at once. A null answer on attempt 1 or 2 loops again,
            // and on attempt 3 the null is returned as it is.
            if (got.get(0) != null || attempt == 3) return got.get(0);
        }
    }

    private static TopicInfo topic(String seq) {
        // Follows the same retry rule as mailList: up to three requests, with a null topic
        // returned only from the third.
        for (int attempt = 1; ; attempt++) {
            final List<TopicInfo> got = new ArrayList<>();
            GetTopicInfoRequest request = new GetTopicInfoRequest(seq);
            request.setTopicInfoRequestOnResult(new GetTopicInfoRequest.GetTopicInfoRequestOnResult() {
                @Override
                public void onGetTopicInfoRequestResult(boolean isSuccess, TopicInfo topicInfo) {
                    got.add(topicInfo);
                }
            });
            request.execute();
            TestSupport.waitUntil("mail " + seq, () -> !got.isEmpty());
            if (got.get(0) != null || attempt == 3) return got.get(0);
        }
    }

    /** The reply count the server gives for a mail (the app's Topic keeps it without a getter). */
    private static int resCount(String seq) throws Exception {
        // Builds the topic request by hand from the current access key, the fixed tennis-club
        // local part and the given sequence.
        URL url = new URL(APIConstant.BASE_URL + "topic.njson?ak=" + ParamUtil.getParams().getAk()
                + "&local_part=tennis-club&seq=" + seq);
        try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
            // The "\\A" delimiter reads the whole stream as one token. The answer is an array
            // whose first object holds topic.res_count.
            return new JSONArray(in.useDelimiter("\\A").next()).getJSONObject(0).getJSONObject("topic").getInt("res_count");
        }
    }
}
