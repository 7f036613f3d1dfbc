/*
 * Robolectric tests of the push path. setUp signs taro in at the stub server and selects the
 * tennis-club list. Each delivery test registers user 17, passes a URL-encoded, pipe-separated
 * payload to FCMListenerService, and inspects what the shadow NotificationManager holds. One test
 * follows a notification's tap intent through the launcher, list and tab screens down to the mail.
 * Server traffic is checked by counting StubServer's recorded requests before and after a step, so
 * requests left by earlier tests don't matter. message and deliver are static and package-visible,
 * which lets SettingsTest reuse them.
 */
package jp.lanmezo.android.freeml;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Vibrator;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.lanmezo.android.freeml.fcm.FCMHelper;
import jp.lanmezo.android.freeml.fcm.FCMIdListenerService;
import jp.lanmezo.android.freeml.fcm.FCMListenerService;
import jp.lanmezo.android.freeml.util.AppPreferenceService;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.GCMessaging;
import jp.lanmezo.android.freeml.util.UnicodeEscape;
import jp.lanmezo.android.freeml.util.Utils;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Stored accounts persist across tests, so they are cleared before sign-in; the account
        // table then holds only taro.
        TestSupport.clearAccounts();
        TestSupport.signIn("taro@example.com", "taro-pass", "tennis-club", "Tennis club");
        context = ApplicationUtil.getContext();
    }

    /** The payload as the server sends it: message|userId|localpart|sequence|sender, URL-encoded. */
    static RemoteMessage message(String userId, String localPart) throws Exception {
        // Fields in order are text, userId, localpart, sequence 3 and sender; the tests expect 3
        // in the tap URL and "from Taro Yamada" as the title.
        String body = "Court booked for Sunday|" + userId + "|" + localPart + "|3|Taro Yamada";
        // The whole body is encoded once, so spaces become "+" and each "|" becomes "%7C";
        // "message" is the only data key.
        return new RemoteMessage(Collections.singletonMap("message", URLEncoder.encode(body, "UTF-8")));
    }

    /** Hands the message to the service as the system would; returns the notifications now shown. */
    static List<Notification> deliver(RemoteMessage message) {
        // setupService creates the service through Robolectric's lifecycle so it has a context,
        // and onMessageReceived is then called directly on the test thread.
        Robolectric.setupService(FCMListenerService.class).onMessageReceived(message);
        Context context = ApplicationUtil.getContext();
        // getAllNotifications returns every notification still active, so the list can include
        // ones posted earlier in the same test.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void register() {
        // Registers user 17 with the current FCM token and app version; a message for an id that
        // was never registered, such as 99, is dropped.
        FCMHelper.registerToFreeml(FCMHelper.getFcmToken(), "17", Utils.getVersionName(context));
    }

    /** AsyncTask runs its tasks one after another: once this marker ran, the earlier ones are done. */
    private static void drainAsyncTasks() {
        // A one-element array lets the anonymous task set a flag that the Callable below can read.
        final boolean[] done = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                done[0] = true;
                return null;
            }
        }.execute();
        // waitUntil idles the main looper every 20 ms for up to 40 seconds and fails with this
        // label on timeout.
        TestSupport.waitUntil("the queued background tasks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    @Test
    public void tokenRefreshRegistersTheLoggedInUser() throws Exception {
        // Counting before the refresh keeps requests from earlier tests on the shared stub server
        // out of the assertion.
        int before = StubServer.recorded("push").size();
        // The refresh must post exactly one "push" request and remember 17 as a registered user
        // id.
        Robolectric.setupService(FCMIdListenerService.class).onTokenRefresh();

        List<Map<String, String>> push = StubServer.recorded("push");
        assertEquals(before + 1, push.size());
        Map<String, String> last = push.get(push.size() - 1);
        assertEquals("17", last.get("service_uid"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), last.get("device_token"));
        assertTrue(GCMessaging.isExistUserId(context, "17"));
    }

    @Test
    public void messageForKnownUserPostsNotificationLeadingToThatMail() throws Exception {
        register();
        List<Notification> shown = deliver(message("17", "tennis-club"));

        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("from Taro Yamada", shadowOf(n).getContentTitle().toString());
        assertEquals("Court booked for Sunday", shadowOf(n).getContentText().toString());
        assertEquals(context.getString(R.string.default_notification_channel_id), n.getChannelId());
        assertEquals(R.drawable.notification_icon, n.getSmallIcon().getResId());
        // Vibration is on by default for a list; the last test turns it off.
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // getSavedIntent returns the intent wrapped in the PendingIntent, so the tap can be
        // checked without firing it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        // user_id, local_part and sequence come from payload fields two to four.
        assertEquals("freeml://www.freeml.com?user_id=17&local_part=tennis-club&sequence=3", tap.getDataString());
        // resolveActivity checks that the manifest routes this freeml VIEW intent to
        // FreemlActivity.
        assertEquals(FreemlActivity.class.getName(), context.getPackageManager().resolveActivity(tap, 0).activityInfo.name);

        // The tap opens the launcher, which keeps the drill-down, then the list and that mail.
        FreemlActivity splash = TestSupport.launch(FreemlActivity.class, tap);
        assertEquals("1", AppPreferenceService.getString("auto_drill_down"));
        assertEquals("taro@example.com", AppPreferenceService.getString("auto_drill_down_email"));
        assertEquals("tennis-club", AppPreferenceService.getString("auto_drill_down_localPart"));
        assertEquals("3", AppPreferenceService.getString("auto_drill_down_sequence"));
        // Robolectric only records started activities, so each screen is launched by hand from the
        // intent its predecessor started.
        Intent list = TestSupport.nextStarted(splash);
        assertEquals(MLListActivity.class.getName(), list.getComponent().getClassName());
        Intent tabs = TestSupport.nextStarted(TestSupport.launch(MLListActivity.class, list));
        assertEquals(MLTabActivity.class.getName(), tabs.getComponent().getClassName());
        // This must run before MLTabActivity is launched, so that its LocalActivityManager
        // children can start under Robolectric.
        TestSupport.hostChildActivities();
        MLTabActivity tab = TestSupport.launch(MLTabActivity.class, tabs);
        // tab0 is started manually, as a real tab host would; it then starts MailDetailActivity
        // for the stored drill-down.
        TestSupport.startTab(tab, "tab0");
        Intent mail = TestSupport.nextStarted(tab);
        assertEquals(MailDetailActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals("tennis-club", mail.getStringExtra("localPart"));
        assertEquals("3", mail.getStringExtra("seqNum"));
        // Lets the background tasks the screens queued finish before the test ends.
        drainAsyncTasks();
    }

    @Test
    public void messageWithADollarSignOrBackslashInItsEscapedTextIsShown() throws Exception {
        register();
        // "$" and "\" are the characters Matcher replacement strings treat specially; the text
        // must come back unchanged after escaping, encoding and delivery.
        String body = UnicodeEscape.encode("Balls $5 each, C:\\club") + "|17|tennis-club|3|Taro Yamada";
        List<Notification> shown = deliver(new RemoteMessage(Collections.singletonMap("message", URLEncoder.encode(body, "UTF-8"))));
        // The last notification is taken because the list can hold earlier ones.
        assertEquals("Balls $5 each, C:\\club", shadowOf(shown.get(shown.size() - 1)).getContentText().toString());
    }

    @Test
    public void messageIsDroppedForUnknownUserSwitchedOffListOrOpenChat() throws Exception {
        register();
        // User 99 was never registered.
        assertTrue(deliver(message("99", "tennis-club")).isEmpty());

        // Push is switched back on after this case, so the next case tests only the open chat.
        GCMessaging.setPushCheckbox(context, "17", "tennis-club", false);
        assertTrue(deliver(message("17", "tennis-club")).isEmpty());
        GCMessaging.setPushCheckbox(context, "17", "tennis-club", true);

        // Reset in finally, so that a failure does not leave the shared flag set for later tests.
        ApplicationUtil.getInstance().isChatViewActive = true;
        try {
            assertTrue(deliver(message("17", "tennis-club")).isEmpty());
        } finally {
            ApplicationUtil.getInstance().isChatViewActive = false;
        }

        // With vibration and LED off for the list, the notification comes without them.
        GCMessaging.setVibrationCheckbox(context, "17", "tennis-club", false);
        GCMessaging.setLedCheckbox(context, "17", "tennis-club", false);
        List<Notification> shown = deliver(message("17", "tennis-club"));
        assertEquals(1, shown.size());
        // With both checkboxes off, FLAG_SHOW_LIGHTS is clear and the vibrator stays still.
        assertEquals(0, shown.get(0).flags & Notification.FLAG_SHOW_LIGHTS);
        assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void aMessageWithoutItsTextShowsNothing() {
        register();
        // A payload without the "message" key gives no notification, and no exception escapes.
        assertTrue(deliver(new RemoteMessage(Collections.singletonMap("collapse_key", "freeml"))).isEmpty());
    }

    @Test
    public void advertisingIdIsSentOnceAndAgainOnlyForAnotherUser() throws Exception {
        // Draining first means requests that are already queued are included in before.
        drainAsyncTasks();
        final int before = StubServer.recorded("aaid").size();
        // Three calls give two requests: the repeat for 17 sends nothing, and the change to 18
        // sends again.
        AAIDRecorder.record(context, "17", false);
        AAIDRecorder.record(context, "17", false);
        AAIDRecorder.record(context, "18", false);
        drainAsyncTasks();

        List<Map<String, String>> aaid = StubServer.recorded("aaid");
        assertEquals(before + 2, aaid.size());
        // The expected id is read from the same AdvertisingIdClient the recorder uses.
        String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        Map<String, String> first = aaid.get(before);
        assertEquals(id, first.get("id"));
        assertEquals("17", first.get("userId"));
        // With false passed as the third argument, the request carries enabled=true.
        assertEquals("true", first.get("enabled"));
        assertEquals(context.getPackageName(), first.get("package"));
        assertEquals("18", aaid.get(before + 1).get("userId"));
        assertEquals("", aaid.get(before + 1).get("old"));
    }
}
