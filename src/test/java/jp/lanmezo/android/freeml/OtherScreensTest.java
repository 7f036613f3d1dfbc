/*
 * Drives screens outside the photo area through Robolectric: the display sizing helpers, the
 * transit route screen, the main screen's header buttons and the error dialog activity. Each test
 * builds an intent, starts the screen with TestSupport.launch, acts on its views by id, and checks
 * toasts, loaded URLs, started intents and result codes through Robolectric shadows. The header
 * test also signs in and polls with TestSupport.waitUntil for a server answer, so it depends on
 * state TestSupport sets up. The other tests use only the shared application context.
 */
package jp.lanmezo.android.freeml;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import jp.lanmezo.android.freeml.activity.MainActivity;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.DisplayStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * Shared context for resource strings, system services and intents, so extra keys and messages
     * match what the screens read.
     */
    private final Context context = ApplicationUtil.getContext();

    /**
     * Starts TransitActivity with the mode under the extra key named by a string resource. The
     * tests pass "0" for the route search, which loads dirflg=r. They pass "1" for directions,
     * where the checked radio button sets the flag.
     */
    private TransitActivity transit(String mode) {
        return TestSupport.launch(TransitActivity.class, new Intent(context, TransitActivity.class)
                .putExtra(context.getString(R.string.intent_key_transit_mode), mode));
    }

    /**
     * The cast assumes the id is an EditText in that activity's layout.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void displayWidthIsTheScreenWidthInPixelsOnADenseScreen() {
        // The expected values come from the default display's own metrics, so the test holds for
        // whatever pixel width the xhdpi qualifier gives.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        assertEquals(dm.widthPixels, DisplayStatus.getDisplayWidth(windowManager, display), 0);
        // Height is expected to be three quarters of the width: a 720-pixel-wide screen would give
        // 540. The delta of 0 demands an exact float match.
        assertEquals(dm.widthPixels * 3 / 4f, DisplayStatus.getDisplayHeight(windowManager, display), 0);
    }

    @Test
    public void transitSearchesTheRouteInItsPageAndReturnsThePageUrl() {
        TransitActivity activity = transit("0");
        Button search = (Button) activity.findViewById(R.id.transit_search);
        assertFalse(search.isEnabled());

        // performClick runs the click listener even on a disabled button, so the empty-field
        // checks are reached. The "from" field is checked before the "to" field.
        search.performClick();
        assertEquals(context.getString(R.string.transit_from_error), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.transit_from_text, "Shibuya");
        search.performClick();
        assertEquals(context.getString(R.string.transit_to_error), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.transit_to_text, "Tokyo Tower");
        // The button becomes enabled once both fields hold text.
        assertTrue(search.isEnabled());

        search.performClick();
        WebView page = (WebView) activity.findViewById(R.id.transit_webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // The route is read from the WebView's last loaded URL. The space in the destination
        // arrives encoded as a plus sign.
        assertTrue(url, url.endsWith("&dirflg=r&saddr=Shibuya&daddr=Tokyo+Tower"));

        // Returning finishes the screen with RESULT_OK and hands back the same URL under the
        // edit-update key, so the caller gets exactly the route that was loaded.
        activity.findViewById(R.id.transit_return).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(url, shadowOf(activity).getResultIntent()
                .getStringExtra(context.getString(R.string.intent_key_edit_update)));
    }

    @Test
    public void directionsReturnTheRouteByTheChosenWay() {
        TransitActivity activity = transit("1");
        type(activity, R.id.transit_from_text, "Shibuya");
        type(activity, R.id.transit_to_text, "Ebisu");
        ((RadioButton) activity.findViewById(R.id.transit_radio_walk)).setChecked(true);
        // With the walk radio button checked, the search uses dirflg=w. No result is set until the
        // return button is clicked.
        activity.findViewById(R.id.transit_search).performClick();

        activity.findViewById(R.id.transit_return).performClick();
        String url = shadowOf(activity).getResultIntent()
                .getStringExtra(context.getString(R.string.intent_key_edit_update));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(url, url.endsWith("&dirflg=w&saddr=Shibuya&daddr=Ebisu"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mainHeaderLeadsToItsScreensAndHidesUploadByTheShareRule() throws Exception {
        // book-club lets only its admins upload photos; taro is a member there.
        TestSupport.hostChildActivities();
        // The launch passes a search action whose query the screen exposes as its search word,
        // along with ml_admin false.
        TestSupport.signIn("taro@example.com", "taro-pass", "book-club", "Book club");
        final MainActivity main = TestSupport.launch(MainActivity.class, new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "meeting")
                .putExtra("ml_sequence", "1").putExtra("mail_force_read", false).putExtra("ml_admin", false));
        assertEquals("meeting", main.getSearchWord());
        assertEquals("Book club", ((TextView) main.findViewById(R.id.ml_title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.header_search_button).getVisibility());

        // Until the server answers, the upload button shows.
        main.findViewById(R.id.header_photo_up_button).performClick();
        // This check comes right after the click, before any server answer: the upload screen is
        // started for a result with request code 0x01.
        ShadowActivity.IntentForResult upload = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ImageUploadActivity.class.getName(), upload.intent.getComponent().getClassName());
        assertEquals(0x01, upload.requestCode);
        // Polls until the server's answer has hidden the upload button.
        TestSupport.waitUntil("the share rule", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.header_photo_up_button).getVisibility() == View.GONE;
            }
        });

        main.findViewById(R.id.header_mail_send_button).performClick();
        assertEquals(MailEditActivity.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());
        // Chat opens the list's workspace in chat view.
        main.findViewById(R.id.header_chat_button).performClick();
        // The chat button's intent is launched as the tab activity. Starting its first tab yields
        // the mail and chat group, which must already host ChatActivity.
        MLTabActivity tab = TestSupport.launch(MLTabActivity.class, TestSupport.nextStarted(main));
        MailChatActivityGroup group = (MailChatActivityGroup) TestSupport.startTab(tab, "tab0");
        assertTrue(group.getLocalActivityManager().getActivity("ChatActivity") instanceof ChatActivity);
        // The logo opens the list of lists and finishes the main screen, so the main screen leaves
        // the back stack.
        main.findViewById(R.id.logo_button).performClick();
        assertEquals(MLListActivity.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void errorDialogShowsItsExtrasAndClosesOnItsButton() {
        ErrorDialogActivity activity = TestSupport.launch(ErrorDialogActivity.class,
                new Intent(context, ErrorDialogActivity.class)
                        .putExtra("title", "Upload failed").putExtra("message", "Try again later."));
        // The dialog is the latest alert shown, and its title and message are the extras verbatim.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upload failed", shadowOf(dialog).getTitle().toString());
        assertEquals("Try again later.", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets work posted by the button click finish before isFinishing
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
