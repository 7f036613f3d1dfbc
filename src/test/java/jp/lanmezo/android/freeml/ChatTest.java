package jp.lanmezo.android.freeml;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import jp.lanmezo.android.freeml.adapter.ChatAdapter;
import jp.lanmezo.android.freeml.bean.ChatCommentDataBean;
import jp.lanmezo.android.freeml.component.wysiwyginputview.event.PhotoSelectEvent;
import jp.lanmezo.android.freeml.component.wysiwyginputview.inputbar.Photo;
import jp.lanmezo.android.freeml.component.wysiwyginputview.inputbar.sub.CustomAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat view of a list against the stub server: its posts, sending text, pictures and stamps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picker draws its stamp icons, as on a device
public class ChatTest {

    private static final String API = "http://127.0.0.1:18080/api/";
    private static final String TARO = "taro-key-17";
    private static final String HANAKO = "hanako-key-18";

    private Application app;
    private MLTabActivity tab;
    private ChatActivity chat;

    /** Lets tab and group children (LocalActivityManager) start under Robolectric (as MailTest). */
    @Before
    public void setUp() {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                Activity parent = ReflectionHelpers.getField(activity, "mParent");
                if (parent != null) {
                    shadowOf(activity).setParent(parent);
                }
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            public void onActivityDestroyed(Activity activity) { }
        });
        final FeatureFlags real = new FeatureFlagsImpl();
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", Proxy.newProxyInstance(
                FeatureFlags.class.getClassLoader(), new Class<?>[]{FeatureFlags.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        return method.getName().equals("sandboxActivitySdkBasedContext") ? false : method.invoke(real, args);
                    }
                }));
    }

    /** Taro opens tennis-club; the mail/chat tab starts in chat mode (the default) and loads. */
    private void openChat() throws Exception {
        TestSupport.signIn("taro@example.com", "taro-pass", "tennis-club", "Tennis club");
        tab = TestSupport.launch(MLTabActivity.class, new Intent().putExtra("ml_sequence", "").putExtra("ml_admin", true));
        Intent tab0 = shadowOf(shadowOf(tab.getTabHost()).getSpecByTag("tab0")).getContentAsIntent();
        tab.getLocalActivityManager().startActivity("tab0", tab0);
        MailChatActivityGroup group = (MailChatActivityGroup) tab.getLocalActivityManager().getActivity("tab0");
        shadowOf(tab).setCurrentActivity(group);
        chat = (ChatActivity) group.getLocalActivityManager().getActivity("ChatActivity");
        TestSupport.waitUntil("the chat posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list().getAdapter() != null;
            }
        });
        layout(chat.findViewById(android.R.id.content));
    }

    private ListView list() {
        return ((PullToRefreshListView) chat.findViewById(R.id.chatList)).getRefreshableView();
    }

    private ChatAdapter adapter() {
        return (ChatAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
    }

    private ChatCommentDataBean row(int fromEnd) {
        return adapter().getItem(adapter().getCount() - 1 - fromEnd);
    }

    /** Lays the view out on a phone-sized screen (the hosted windows get no layout pass here). */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private void waitFor(String what, Callable<Boolean> condition) {
        TestSupport.waitUntil(what, condition);
    }

    /** Waits until the newest row has been sent (state 3), laying the list out as a device would. */
    private void waitSent(final String what) {
        waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layout(chat.findViewById(android.R.id.content));
                return row(0).state == 3;
            }
        });
    }

    private View click(int id) {
        View view = chat.findViewById(id);
        assertTrue(view.performClick());
        return view;
    }

    /** A chat post made directly at the server by the user of the key (another member's phone). */
    private static void post(String key, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + "post.json").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("ai=3&au=x&ak=" + key + "&to=tennis-club&subject=+&body=" + URLEncoder.encode(body, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** The server's newest chat topics of tennis-club as Taro sees them. */
    private static JsonArray topics() throws Exception {
        try (InputStream in = new URL(API + "chatmltopics.jsonp?ai=3&au=x&ak=" + TARO + "&local_part=tennis-club").openStream()) {
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return JsonParser.parseString(text.replace("var freeml = ", "")).getAsJsonObject().getAsJsonArray("topics");
        }
    }

    @Test
    public void showsThePostsOldestFirstWithDateHeadersAndPollsForNewOnes() throws Exception {
        String tag = Long.toString(System.nanoTime());
        post(HANAKO, "Hello " + tag);
        post(TARO, "Hi " + tag);
        openChat();

        ChatAdapter adapter = adapter();
        assertEquals(topics().size(), adapter.getCount());
        ChatCommentDataBean hanako = row(1), taro = row(0);
        assertEquals("Hello " + tag, hanako.comment);
        assertEquals(ChatAdapter.CellTypeLeft, hanako.cellType);
        assertEquals("Hanako Suzuki", hanako.userNickName);
        assertEquals("Hi " + tag, taro.comment);
        assertEquals(ChatAdapter.CellTypeRight, taro.cellType);
        // oldest first; a row opens a day (shows the date header) when its day differs from the row above
        Calendar prev = Calendar.getInstance(), cur = Calendar.getInstance();
        assertTrue(adapter.getItem(0).isFirst);
        for (int i = 1; i < adapter.getCount(); i++) {
            prev.setTime(adapter.getItem(i - 1).createdAt);
            cur.setTime(adapter.getItem(i).createdAt);
            assertFalse(cur.before(prev));
            boolean sameDay = prev.get(Calendar.MONTH) == cur.get(Calendar.MONTH) && prev.get(Calendar.DATE) == cur.get(Calendar.DATE);
            assertEquals(!sameDay, adapter.getItem(i).isFirst);
        }
        View first = adapter.getView(0, null, list());
        TextView date = (TextView) first.findViewById(R.id.chat_date);
        assertEquals(View.VISIBLE, date.getVisibility());
        assertEquals(new SimpleDateFormat("M/d (EEE)", Locale.JAPAN).format(adapter.getItem(0).createdAt), date.getText().toString());
        View left = adapter.getView(adapter.getCount() - 2, null, list());
        assertEquals("Hanako Suzuki", ((TextView) left.findViewById(R.id.name)).getText().toString());
        assertEquals("Hello " + tag, ((TextView) left.findViewById(R.id.fukidashi_friend)).getText().toString());
        View right = adapter.getView(adapter.getCount() - 1, null, list());
        assertEquals("Hi " + tag, ((TextView) right.findViewById(R.id.fukidashi_jibun)).getText().toString());
        assertEquals(View.GONE, right.findViewById(R.id.chat_date).getVisibility());

        // a post from another phone shows after the next 20 s poll
        post(HANAKO, "Later " + tag);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor("the polled post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ("Later " + tag).equals(row(0).comment);
            }
        });
    }
}
