/*
 * Robolectric tests that drive the chat screen of a mailing-list tab against a stub HTTP server,
 * checking both the adapter rows and what the server's JSON endpoints return afterwards. Each chat
 * test signs in, builds MLTabActivity, hosts the chat activity group's window in the tab content,
 * then taps input-bar buttons, picker tiles and list rows. The server keeps posts between tests,
 * so tests tag their posts with System.nanoTime and compare against the newest sequence rather
 * than fixed counts. Time is moved by frame (fake looper clock), settle (wall clock), idleFor for
 * poll timers, and waitUntil polls conditions.
 */
package jp.lanmezo.android.freeml;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import jp.lanmezo.android.freeml.adapter.ChatAdapter;
import jp.lanmezo.android.freeml.adapter.EmojiGridAdapter;
import jp.lanmezo.android.freeml.adapter.StampPagerAdapter;
import jp.lanmezo.android.freeml.api.GetChatMLTopicRequest;
import jp.lanmezo.android.freeml.bean.ChatCommentDataBean;
import jp.lanmezo.android.freeml.common.api.volley.Response.Response;
import jp.lanmezo.android.freeml.component.wysiwyginputview.event.PhotoSelectEvent;
import jp.lanmezo.android.freeml.component.wysiwyginputview.inputbar.InputBarFragment;
import jp.lanmezo.android.freeml.component.wysiwyginputview.inputbar.Photo;
import jp.lanmezo.android.freeml.component.wysiwyginputview.inputbar.sub.CustomAdapter;
import jp.lanmezo.android.freeml.constant.APIConstant;
import jp.lanmezo.android.freeml.customview.EmojiView;
import jp.lanmezo.android.freeml.customview.EmojiconSpan;
import jp.lanmezo.android.freeml.entity.EmojiEntity;
import jp.lanmezo.android.freeml.entity.StampGroupEntity;
import jp.lanmezo.android.freeml.fragment.ChatFragment;
import jp.lanmezo.android.freeml.util.DateManager;
import jp.lanmezo.android.freeml.util.PrefUtil;
import jp.lanmezo.android.freeml.util.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat view of a list against the stub server: its posts, sending text, pictures and stamps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picker draws RGB_565 icons, which the legacy shadows cannot
public class ChatTest {

    /**
     * Base URL for posting and reading topics directly at the server, without going through the
     * app.
     */
    private static final String API = APIConstant.BASE_URL;
    /**
     * Keys sent as the ak parameter to act as a user at the server; Taro is the user openChat
     * signs in by default, so his posts show on the right and Hanako's on the left.
     */
    private static final String TARO = "taro-key-17";
    private static final String HANAKO = "hanako-key-18";

    /**
     * Used for the cache directory, permission grants, string resources, popups and preferences.
     */
    private Application app;
    /**
     * Kept so tearDown and the pause/resume test can drive the lifecycle; stays null in tests that
     * never open a chat, which tearDown checks for.
     */
    private ActivityController<MLTabActivity> controller;
    private MLTabActivity tab;
    /**
     * Reassigned by the menu test once the group has built a new chat activity.
     */
    private ChatActivity chat;

    @Before
    public void setUp() {
        // The server is started before anything in the test can reach it.
        TestSupport.startServer();
        TestSupport.hostChildActivities();
        app = RuntimeEnvironment.getApplication();
    }

    /** Closes the workspace, so its chat stops taking the (process-wide) input bar events. */
    @After
    public void tearDown() {
        if (controller != null) {
            // Steps through pause, stop and destroy in lifecycle order rather than destroying
            // directly.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Taro opens tennis-club (or the given user a list); the mail/chat tab starts in chat mode (the default) and loads. The tab
     * host's own start of tab 0 gives no window under Robolectric, so tab 0 is started here and its
     * window put in the tab content, as TabHost does.
     */
    private void openChat() throws Exception {
        openChat("taro@example.com", "taro-pass", "tennis-club", "Tennis club");
    }

    private void openChat(String email, String password, String localPart, String name) throws Exception {
        // Signing in comes first so the tab activity built next starts as that user.
        TestSupport.signIn(email, password, localPart, name);
        controller = Robolectric.buildActivity(MLTabActivity.class,
                new Intent().putExtra("ml_sequence", "").putExtra("ml_admin", true)).setup();
        tab = controller.get();
        // startTab returns the activity group for tab0, which holds the chat activity.
        MailChatActivityGroup group = (MailChatActivityGroup) TestSupport.startTab(tab, "tab0");
        shadowOf(tab).setCurrentActivity(group);
        ((ViewGroup) tab.findViewById(android.R.id.tabcontent)).addView(group.getWindow().getDecorView());
        // The chat activity is looked up by its id in the group's LocalActivityManager.
        chat = (ChatActivity) group.getLocalActivityManager().getActivity("ChatActivity");
        // The adapter is only set once the first load has answered, so this waits for the network
        // rather than for a timer.
        TestSupport.waitUntil("the chat posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list().getAdapter() != null;
            }
        });
        // One more frame so the freshly filled list lays itself out before the test reads views.
        frame();
    }

    private ListView list() {
        // The pull-to-refresh view wraps a plain ListView; its adapter is a HeaderViewListAdapter
        // around the chat adapter.
        return ((PullToRefreshListView) chat.findViewById(R.id.chatList)).getRefreshableView();
    }

    private ChatAdapter adapter() {
        return (ChatAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
    }

    private ChatCommentDataBean row(int fromEnd) {
        // fromEnd 0 is the newest (last) row; with 5 rows, fromEnd 1 gives index 3.
        return adapter().getItem(adapter().getCount() - 1 - fromEnd);
    }

    /** Lets a few frames pass: the windows lay themselves out and run what views posted. */
    private static void frame() {
        // Advances the paused looper's clock by 100 ms, running tasks posted or delayed up to
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits until the newest row has been sent (state 3), laying the list out as a device would. */
    private void waitSent(final String what) {
        TestSupport.waitUntil(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll runs a frame so answers posted to the main looper are delivered and
                // the list lays out between checks.
                frame();
                return row(0).state == 3;
            }
        });
    }

    /** A tap; the main looper then runs what the tap posted (the input bar takes one tap at a time). */
    private void click(int id) {
        // performClick returns true only when a click listener ran, so a button with no listener
        // fails here.
        assertTrue(chat.findViewById(id).performClick());
        frame();
    }

    /** A chat post made directly at the server by the user of the key (another member's phone). */
    private static void post(String key, String body) throws Exception {
        post(key, "tennis-club", body);
    }

    private static void post(String key, String localPart, String body) throws Exception {
        // setDoOutput turns the request into a POST whose form body is written below.
        HttpURLConnection c = (HttpURLConnection) new URL(API + "post.json").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Only the body is URL-encoded; key and list name go in as they are, so they must be
            // URL-safe, as every value these tests pass is. The subject "+" is a form-encoded
            // space.
            out.write(("ai=3&au=x&ak=" + key + "&to=" + localPart + "&subject=+&body=" + URLEncoder.encode(body, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        // A failed post fails at once instead of surfacing later as a timed-out wait.
        assertEquals(200, c.getResponseCode());
        // Reading and closing the answer releases the connection.
        c.getInputStream().close();
    }

    /** The server's newest chat topics of tennis-club as Taro sees them (or of a list as a user does). */
    private static JsonArray topics() throws Exception {
        return topics(TARO, "tennis-club");
    }

    private static JsonArray topics(String key, String localPart) throws Exception {
        try (InputStream in = new URL(API + "chatmltopics.jsonp?ai=3&au=x&ak=" + key + "&local_part=" + localPart).openStream()) {
            // The \A delimiter makes the Scanner return the whole stream as one token.
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // The endpoint answers JSONP; stripping the "var freeml = " prefix leaves the JSON
            // object whose topics array is returned.
            return JsonParser.parseString(text.replace("var freeml = ", "")).getAsJsonObject().getAsJsonArray("topics");
        }
    }

    /** The sequence of the newest post, i.e. how many the list holds. */
    private static int newest() throws Exception {
        return newest(topics());
    }

    private static int newest(JsonArray topics) {
        // Topics come newest first, so index 0 holds the highest sequence; an empty list gives 0.
        return topics.size() == 0 ? 0 : topics.get(0).getAsJsonObject().get("sequence").getAsInt();
    }

    @Test
    public void dayDifferenceCountsTheDevicesCalendarDays() throws Exception {
        // The default zone is swapped and restored in finally so other tests keep their own zone.
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN);
            // 2 May 08:00 and 1 May 10:00 are only 22 hours apart yet on different calendar days,
            // giving 1; two hours apart on the same day gives 0.
            assertEquals(1, DateManager.compareDayOfDateTime(f.parse("2024/05/02 08:00"), f.parse("2024/05/01 10:00")));
            assertEquals(0, DateManager.compareDayOfDateTime(f.parse("2024/05/02 10:00"), f.parse("2024/05/02 08:00")));
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void showsThePostsOldestFirstWithDateHeadersAndPollsForNewOnes() throws Exception {
        // The tag keeps this run's posts apart from earlier runs' posts still on the server.
        String tag = Long.toString(System.nanoTime());
        post(HANAKO, "Hello " + tag);
        post(TARO, "Hi " + tag);
        openChat();

        ChatAdapter adapter = adapter();
        // The adapter holds one row per topic the server returns.
        assertEquals(topics().size(), adapter.getCount());
        // Hanako posted first, so hers is second from the end and Taro's is last.
        ChatCommentDataBean hanako = row(1), taro = row(0);
        assertEquals("Hello " + tag, hanako.comment);
        assertEquals(ChatAdapter.CellTypeLeft, hanako.cellType);
        assertEquals("Hanako Suzuki", hanako.userNickName);
        assertEquals("Hi " + tag, taro.comment);
        assertEquals(ChatAdapter.CellTypeRight, taro.cellType);
        // oldest first; a row opens a day (shows the date header) when its day differs from the row above
        Calendar prev = Calendar.getInstance(), cur = Calendar.getInstance();
        // The oldest row always opens a day.
        assertTrue(adapter.getItem(0).isFirst);
        for (int i = 1; i < adapter.getCount(); i++) {
            prev.setTime(adapter.getItem(i - 1).createdAt);
            cur.setTime(adapter.getItem(i).createdAt);
            assertFalse(cur.before(prev));
            // Same day here means same month and day of month; the year is not compared.
            boolean sameDay = prev.get(Calendar.MONTH) == cur.get(Calendar.MONTH) && prev.get(Calendar.DATE) == cur.get(Calendar.DATE);
            assertEquals(!sameDay, adapter.getItem(i).isFirst);
        }
        // A null convertView makes the adapter inflate a fresh row for the position.
        View first = adapter.getView(0, null, list());
        TextView date = (TextView) first.findViewById(R.id.chat_date);
        assertEquals(View.VISIBLE, date.getVisibility());
        // The header reads, for example, "5/2 (木)" for 2 May 2024 in the Japanese locale.
        assertEquals(new SimpleDateFormat("M/d (EEE)", Locale.JAPAN).format(adapter.getItem(0).createdAt), date.getText().toString());
        View left = adapter.getView(adapter.getCount() - 2, null, list());
        assertEquals("Hanako Suzuki", ((TextView) left.findViewById(R.id.name)).getText().toString());
        assertEquals("Hello " + tag, ((TextView) left.findViewById(R.id.fukidashi_friend)).getText().toString());
        View right = adapter.getView(adapter.getCount() - 1, null, list());
        assertEquals("Hi " + tag, ((TextView) right.findViewById(R.id.fukidashi_jibun)).getText().toString());
        // Taro's post came moments after Hanako's, on the same day, so his row shows no header.
        assertEquals(View.GONE, right.findViewById(R.id.chat_date).getVisibility());

        // a post from another phone shows after the next 20 s poll
        post(HANAKO, "Later " + tag);
        // Moving the fake clock 20 s fires the poll timer; waitUntil then waits for the real
        // network answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        TestSupport.waitUntil("the polled post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ("Later " + tag).equals(row(0).comment);
            }
        });
    }

    /** Runs the main looper for a while by the clock, so answers to requests already made arrive. */
    private static void settle() throws InterruptedException {
        // Loops on the wall clock for 3 s, idling every 20 ms, because answers arrive from other
        // threads in real time, which idleFor's fake clock does not wait for.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void afterAPullThePollStopsWhilePausedAndStartsAgainOnResume() throws Exception {
        String tag = Long.toString(System.nanoTime());
        openChat();
        final PullToRefreshListView pull = (PullToRefreshListView) chat.findViewById(R.id.chatList);
        // The pull's reload is let finish first, so the poll checked below is the one restarted
        // after the pull.
        pull.setRefreshing();
        TestSupport.waitUntil("the reloaded posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !pull.isRefreshing();
            }
        });
        // Paused before the post, so only a poll running while paused could fetch it.
        controller.pause();
        post(HANAKO, "While away " + tag);
        // 21 s passes the 20 s poll period; settle then gives any request made time to answer
        // before the row is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        settle();
        assertFalse(("While away " + tag).equals(row(0).comment));

        controller.resume();
        // After resume the same 21 s does fire the poll, and the post arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        TestSupport.waitUntil("the polled post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ("While away " + tag).equals(row(0).comment);
            }
        });
    }

    /** A picture from the gallery, picked as the input bar asks MLTabActivity to do. */
    private void pick(File picture) {
        final RecyclerView photos = (RecyclerView) chat.findViewById(R.id.recyclerView);
        // The count is taken before the tap so the wait below needs exactly one new picture.
        final int before = photos.getAdapter().getItemCount();
        click(R.id.input_view_btn_add_photo);
        // Item 1 of the chooser is the gallery, as the ACTION_PICK check confirms; item 0 is the
        // camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(tab).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The gallery's answer carries the file's URI as its data.
        shadowOf(tab).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TestSupport.waitUntil("the picked picture in the input bar", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photos.getAdapter().getItemCount() == before + 1;
            }
        });
    }

    private File picture() throws Exception {
        return picture("court.png", 64, 48);
    }

    private File picture(String name, int width, int height) throws Exception {
        // Files go in the cache directory; picking the same name again overwrites the earlier
        // file.
        File file = new File(app.getCacheDir(), name);
        // A single-colour ARGB_8888 bitmap saved as PNG; PNG is lossless, so the quality argument
        // has no effect.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private EditText field(int id) {
        return (EditText) chat.findViewById(id);
    }

    @Test
    public void aTextWithPicturesIsSentShowsFromTheServerAndItsPictureOpens() throws Exception {
        String tag = Long.toString(System.nanoTime());
        openChat();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picture = picture();
        // The same file picked twice counts as two attachments, hence the count of 2 checked after
        // sending.
        pick(picture);
        pick(picture);
        field(R.id.input_view_text_title).setText("Court " + tag);
        field(R.id.input_view_text_body).setText("Look " + tag);
        click(R.id.input_view_btn_submit);
        // These checks run before the server answers: the body field is cleared and a local row
        // added at once.
        assertEquals("", field(R.id.input_view_text_body).getText().toString());
        assertEquals(ChatAdapter.CellTypeRight, row(0).cellType);
        assertEquals("Look " + tag, row(0).comment);
        assertEquals(2, row(0).attCount);
        waitSent("the post with pictures");

        // The newest topic is the post just sent.
        JsonObject posted = topics().get(0).getAsJsonObject();
        assertEquals("Court " + tag, posted.get("subject").getAsString());
        assertEquals("2", posted.get("attachments_count").getAsString());
        // pulled down, the chat reloads from the server, the picture now a server link
        ((PullToRefreshListView) chat.findViewById(R.id.chatList)).setRefreshing();
        TestSupport.waitUntil("the reloaded post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Once the reload is in, the row's attachment link equals the server's
                // photo_detail value.
                return adapter().getCount() > 0 && posted.get("photo_detail").getAsString().equals(row(0).attLink);
            }
        });
        View view = adapter().getView(adapter().getCount() - 1, null, list());
        assertEquals("Court " + tag, ((TextView) view.findViewById(R.id.txt_mail_title)).getText().toString());
        // Queued intents are emptied so the next started intent read is the one the tap below
        // starts.
        while (shadowOf(chat).getNextStartedActivity() != null) {
            // the gallery requests
        }
        assertTrue(view.findViewById(R.id.layout_image_attach).performClick());
        Intent viewer = TestSupport.nextStarted(chat);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer gets a content URI from the app's provider with an image type.
        assertEquals("jp.lanmezo.android.freeml.provider", viewer.getData().getAuthority());
        assertEquals("image/*", viewer.getType());
        // two pictures: "read more" opens the mail
        assertTrue(view.findViewById(R.id.btn_read_all).performClick());
        Intent mail = TestSupport.nextStarted(chat);
        assertEquals(MailDetailActivity.class.getName(), mail.getComponent().getClassName());
        // The mail screen is given the post's server sequence.
        assertEquals(posted.get("sequence").getAsString(), mail.getStringExtra("seqNum"));
    }

    /** The bytes of the picture the input bar took last, as saved for sending. */
    private byte[] lastSaved() throws Exception {
        CustomAdapter<?> photos = (CustomAdapter<?>) ((RecyclerView) chat.findViewById(R.id.recyclerView)).getAdapter();
        // The newest photo in the input bar's list; its image URI is a file path, read as bytes.
        return Files.readAllBytes(new File(((Photo) photos.getListImage().get(photos.getItemCount() - 1)).getImageUri()).toPath());
    }

    @Test
    public void aLargePictureIsSavedAlikeAfterASmallOne() throws Exception {
        openChat();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // 1100 by 800 is large next to the 64 by 48 default; the check is that the saved bytes do
        // not depend on what was picked before.
        File large = picture("wide.png", 1100, 800);
        pick(large);
        byte[] first = lastSaved();
        pick(picture());
        pick(large);
        assertArrayEquals(first, lastSaved());
    }

    /** Takes a picture with the camera, as the input bar asks MLTabActivity to; the camera app saves the bytes given. */
    private void takeWithCamera(byte[] saved, boolean restarted) {
        click(R.id.input_view_btn_add_photo);
        // Item 0 of the chooser is the camera, as the next check confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult capture = shadowOf(tab).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Bytes are served for the URI the app passed as EXTRA_OUTPUT, so reading the result reads
        // these bytes.
        shadowOf(tab.getContentResolver()).registerInputStream(
                (Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new ByteArrayInputStream(saved));
        if (restarted) {
            InputBarFragment.pending_path_take_photo = null; // the app was restarted while the camera was open
        }
        shadowOf(tab).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The dialog current right after the result is taken as the capture's progress dialog.
        final Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitUntil("the capture's progress to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !progress.isShowing();
            }
        });
    }

    @Test
    public void aCameraPictureThatCannotBeReadAddsNothing() throws Exception {
        openChat();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int before = ((RecyclerView) chat.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
        // Zero bytes are no readable picture: the memory error toast shows and no photo is added.
        takeWithCamera(new byte[0], false);
        assertEquals(app.getString(R.string.image_uploader_memory_error), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ((RecyclerView) chat.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // Reset so the next check sees only the toast from the second capture.
        ShadowToast.reset();
        takeWithCamera(new byte[0], true);
        assertEquals(app.getString(R.string.image_uploader_memory_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCameraIsNotOpenedWhenStorageIsRefused() throws Exception {
        openChat();
        // Only the camera is granted; storage stays refused.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.input_view_btn_add_photo);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertNotNull(shadowOf(tab).getNextStartedActivityForResult()); // the request for both
        // its answer: camera granted, storage denied
        InputBarFragment bar = ReflectionHelpers.getField(fragment(), "mInputBarFragment");
        // The answer is delivered directly, with camera granted and storage denied.
        bar.onRequestPermissionsResult(102, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // No camera intent is started after the refusal.
        assertNull(shadowOf(tab).getNextStartedActivityForResult());
        // Instead a dialog explains, its message starting with the camera permission text.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(app.getString(R.string.request_permission_camera)));
    }

    @Test
    public void thePickerInsertsEmojiAndEmoticonsAndSendsStamps() throws Exception {
        openChat();
        // The server's newest sequence before sending, so the test can require exactly two new
        // posts.
        int newest = newest();
        click(R.id.input_view_btn_add_emoji);
        chat.softKeyboardVisibilityChangeListener.onSoftKeyboardShow(400); // the keyboard comes up
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View picker = popup.getContentView();
        // A frame lets the grid lay out; before that getChildAt(0) has no child to tap.
        frame();
        ((GridView) picker.findViewById(R.id.emoji_grid)).getChildAt(0).findViewById(R.id.item).performClick();
        // The first emoji tile inserts its text code into the body.
        assertEquals("[smile]", field(R.id.input_view_text_body).getText().toString());
        assertTrue(picker.findViewById(R.id.talk_image_tab_kao).performClick());
        frame();
        ((GridView) picker.findViewById(R.id.emoticons_grid)).getChildAt(0).findViewById(R.id.item).performClick();
        // The emoticon is appended after the emoji code.
        assertEquals("[smile](^_^)", field(R.id.input_view_text_body).getText().toString());
        click(R.id.input_view_btn_submit);
        // For display, the emoji code is turned into an img tag while the emoticon stays as text.
        assertEquals("<img src ='smile'/>(^_^)", row(0).emojiComment);
        Spanned shown = (Spanned) ((TextView) adapter().getView(adapter().getCount() - 1, null, list())
                .findViewById(R.id.fukidashi_jibun)).getText();
        ImageSpan[] emoji = shown.getSpans(0, shown.length(), ImageSpan.class);
        // Only the emoji becomes an image; the emoticon stays text.
        assertEquals(1, emoji.length);
        assertEquals(Utils.dpToPx(ChatAdapter.EMOJI_SIZE_IN_DP), emoji[0].getDrawable().getBounds().width()); // emoji/smile.png
        waitSent("the text with an emoji");

        ((ViewGroup) picker.findViewById(R.id.stamp_scrollview_container)).getChildAt(0).performClick();
        frame();
        ((GridView) picker.findViewById(R.id.stamp_grid)).getChildAt(0).findViewById(R.id.item).performClick();
        // A stamp tap sends at once, without submit; the local row holds the stamp name.
        assertEquals(ChatAdapter.CellTypeStampRight, row(0).cellType);
        assertEquals("1_1", row(0).comment);
        waitSent("the stamp");
        // The server stores a stamp as a bracketed body with the group and file name.
        assertEquals("[stamp:0:1_1.png]", topics().get(0).getAsJsonObject().get("body").getAsString());
        // The text and the stamp make two posts.
        assertEquals(newest + 2, newest());
    }

    @Test
    public void aTextAndAStampSentTogetherEachGetTheirOwnAnswer() throws Exception {
        String tag = Long.toString(System.nanoTime());
        openChat();
        click(R.id.input_view_btn_add_emoji);
        chat.softKeyboardVisibilityChangeListener.onSoftKeyboardShow(400);
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        ((ViewGroup) picker.findViewById(R.id.stamp_scrollview_container)).getChildAt(0).performClick();
        frame();
        field(R.id.input_view_text_body).setText("First " + tag);
        // no frame between the two: the text's answer waits on the main looper while the stamp goes
        assertTrue(chat.findViewById(R.id.input_view_btn_submit).performClick());
        ((GridView) picker.findViewById(R.id.stamp_grid)).getChildAt(0).findViewById(R.id.item).performClick();
        // The text went first, so it is second from the end and the stamp last.
        final ChatCommentDataBean text = row(1), stamp = row(0);
        assertEquals("First " + tag, text.comment);
        assertEquals("1_1", stamp.comment);
        // both rows laid out at the bottom, as the list shows them, before either answer is taken
        ListView list = list();
        // Scrolling to the end and laying out at the list's current size gives both rows views
        // before either answer arrives.
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        TestSupport.waitUntil("both sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                frame();
                // Both rows must reach state 3, each from its own answer.
                return text.state == 3 && stamp.state == 3;
            }
        });
    }

    @Test
    public void thePickerOpensStampGroupsAddedLaterAndTakesAnEmojiListenerSetLater() throws Exception {
        openChat();
        // The picker is a private field of the fragment, read by reflection.
        EmojiView picker = ReflectionHelpers.getField(fragment(), "popUpView");
        ViewGroup strip = (ViewGroup) picker.findViewById(R.id.stamp_scrollview_container);
        ViewPager pages = (ViewPager) picker.findViewById(R.id.pager);
        // a group added while the emoji are shown opens at the first tap
        picker.addNewStamp("1");
        // A group is added, then the view rebuilt, while the emoji grid is still showing.
        picker.initStampView();
        strip.getChildAt(0).performClick();
        // After one tap the pager shows stamps, not emoji.
        assertTrue(pages.getAdapter() instanceof StampPagerAdapter);

        // a downloaded group whose icon file is missing is added and selected, with no icon
        StampGroupEntity group = new StampGroupEntity();
        group.stamp_group_id = "2";
        // Saved as a file-based group whose icon path points at a file that does not exist.
        group.save_type = "file";
        group.icon_path = new File(app.getCacheDir(), "no-such-icon.png").getPath();
        group.save();
        // The fragment is told the group's id once the group is saved.
        fragment().updateDownloadedStamp("2");
        assertEquals(3, strip.getChildCount());
        assertEquals(0, pages.getAdapter().getCount()); // it has no stamps yet

        // a picker made without a listener (as from a layout) takes the one set later
        final int[] tapped = {-1};
        // Built with only a context, as layout inflation would, so no listener is set at
        // construction.
        EmojiView later = new EmojiView(chat);
        later.setEmojiListener(new EmojiGridAdapter.EmojiClickListener() {
            @Override
            public void onClicked(int position) {
                tapped[0] = position;
            }
        });
        // Hosted in a bare activity so the picker gets a window and lays out its grid.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(later);
        frame();
        ((GridView) later.findViewById(R.id.emoji_grid)).getChildAt(0).findViewById(R.id.item).performClick();
        // The listener set after construction receives the tap on tile 0.
        assertEquals(0, tapped[0]);
    }

    @Test
    public void anEmojiWhoseImageIsMissingShowsBlankInTheInput() throws Exception {
        openChat();
        EmojiEntity gone = new EmojiEntity();
        gone.path = "gone";
        // Its picture is absent, so the span has no real image to draw.
        gone.save_type = "assert";
        gone.picture = "gone";
        gone.text = "[gone]";
        gone.save();
        EditText body = field(R.id.input_view_text_body);
        body.setText("[gone]");
        // A frame lets anything the field posted run before its spans are read.
        frame();
        EmojiconSpan[] spans = body.getText().getSpans(0, body.length(), EmojiconSpan.class);
        assertEquals(1, spans.length);
        // The span still takes the standard emoji width, so the missing image shows as blank space
        // of the usual size.
        assertEquals(Utils.dpToPx(EmojiconSpan.EMOJI_SIZE_IN_DP), spans[0].getDrawable().getBounds().width());
    }

    private ChatFragment fragment() {
        // The chat fragment is a private field of the activity, read by reflection.
        return ReflectionHelpers.getField(chat, "mChatFragment");
    }

    @Test
    public void scrollingToTheTopLoadsTheOlderPosts() throws Exception {
        // at least one post more than the server's page of 20, in a list only this test posts to
        int total = newest(topics(HANAKO, "garden-club"));
        // Posts until the list holds 21 posts: from 0, "Post 1" to "Post 21"; from 25, nothing is
        // posted.
        for (; total <= 20; total++) {
            post(HANAKO, "garden-club", "Post " + (total + 1));
        }
        // Hanako signs in to garden-club, so this test's posts never show up in the other tests'
        // list.
        openChat("hanako@example.com", "hanako-pass", "garden-club", "Garden club");
        final int page = adapter().getCount();
        // The first load brings one page of 20.
        assertEquals(20, page);
        ChatCommentDataBean top = adapter().getItem(0);
        // Scrolling to the top, then a frame so the list reports the scroll, triggers the older
        // load.
        list().setSelection(0);
        frame();
        TestSupport.waitUntil("the older posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter().getCount() > page;
            }
        });
        // A second page adds up to 20 more: 21 posts give 21 rows, 50 posts give 40.
        assertEquals(Math.min(total, 40), adapter().getCount());
        assertFalse(adapter().getItem(0).createdAt.after(top.createdAt));
        // The old top row object is kept and now sits page rows from the end: with 21 rows and a
        // page of 20, at index 1.
        assertSame(top, adapter().getItem(adapter().getCount() - page));
    }

    @Test
    public void emptyInputSendsNothingAndTooManyOrTooLargePicturesAreRefused() throws Exception {
        openChat();
        int rows = adapter().getCount();
        int newest = newest();
        // A whitespace title and empty body count as no input: no row is added.
        field(R.id.input_view_text_title).setText("  ");
        click(R.id.input_view_btn_submit);
        assertEquals(rows, adapter().getCount());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pick(picture());
        CustomAdapter<?> photos = (CustomAdapter<?>) ((RecyclerView) chat.findViewById(R.id.recyclerView)).getAdapter();
        // The folder the picked picture was saved to; the extra files need not exist there.
        File folder = new File(((Photo) photos.getListImage().get(0)).getImageUri()).getParentFile();
        for (int i = 1; i <= 10; i++) {
            // Ten more selections posted straight on the EventBus make eleven pictures.
            EventBus.getDefault().post(PhotoSelectEvent.newInstance(folder + "/extra" + i + ".jpg", "extra" + i + ".jpg"));
        }
        field(R.id.input_view_text_body).setText("Eleven pictures");
        click(R.id.input_view_btn_submit);
        assertEquals(app.getString(R.string.att_count_error), ShadowToast.getTextOfLatestToast());

        // ten pictures, but more than 4.72 MB in the folder they are sent from
        RecyclerView strip = (RecyclerView) chat.findViewById(R.id.recyclerView);
        frame();
        // Removing the first tile, the real picture, leaves the ten extras.
        strip.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        assertEquals(10, photos.getItemCount());
        try (RandomAccessFile big = new RandomAccessFile(new File(folder, "large.jpg"), "rw")) {
            // 4720 * 1000 + 1 is 4,720,001 bytes, one byte over 4.72 MB counted in thousands.
            big.setLength(4720 * 1000 + 1);
        }
        click(R.id.input_view_btn_submit);
        assertEquals(app.getString(R.string.att_size_error), ShadowToast.getTextOfLatestToast());
        // Deleted so the folder is back under the limit, and the delete itself must succeed.
        assertTrue(new File(folder, "large.jpg").delete());
        assertEquals(rows, adapter().getCount());
        // The unchanged row count and newest sequence show none of the refused attempts reached
        // the server.
        assertEquals(newest, newest());
    }

    @Test
    public void aChatAnswerWithoutItsTopicsIsAFailure() {
        List<Boolean> results = new ArrayList<>();
        // No network is involved: onSuccess is called directly with a hand-made answer.
        GetChatMLTopicRequest request = new GetChatMLTopicRequest("");
        request.setGetChatMLTopicRequestOnResult((success, topics) -> results.add(success));
        request.onSuccess(null, new Response<>("var freeml = {\"topics\":null}"));
        // A null topics field gives one callback, with success false.
        assertEquals(List.of(false), results);
    }

    @Test
    public void theMenuSwitchesToTheMailListAndTheHeaderButtonBackToTheChat() throws Exception {
        openChat();
        // The chat's parent is the activity group that swaps the chat and mail screens.
        MailChatActivityGroup group = (MailChatActivityGroup) chat.getParent();
        // The menu item with id Menu.FIRST + 39 switches the screen.
        assertTrue(shadowOf(chat).clickMenuItem(Menu.FIRST + 39));
        assertNotNull(group.getLocalActivityManager().getActivity("MailListActivity"));
        assertNull(group.getLocalActivityManager().getActivity("ChatActivity"));
        // The per-list preference records that the chat view is no longer shown.
        assertFalse(PrefUtil.getBoolean(app, "pref_ishow_chatview || tennis-club"));
        // each screen's load is let finish: Volley holds back a like request while one is unanswered
        TestSupport.waitForPage(tab, "the mail list");
        assertTrue(tab.findViewById(R.id.header_chat_button).performClick());
        Activity back = group.getLocalActivityManager().getActivity("ChatActivity");
        // Switching back builds a new ChatActivity rather than reusing the old one.
        assertTrue(back instanceof ChatActivity && back != chat);
        assertTrue(PrefUtil.getBoolean(app, "pref_ishow_chatview || tennis-club"));
        // The field now points at the new activity, so list() reads the new chat's list.
        chat = (ChatActivity) back;
        TestSupport.waitUntil("the chat posts again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list().getAdapter() != null;
            }
        });
    }
}
