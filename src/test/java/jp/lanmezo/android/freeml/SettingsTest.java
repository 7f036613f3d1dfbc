/*
 * Robolectric tests of a list's settings screen. open launches ConfigPreferenceActivity with
 * ml_admin, idles the main looper and returns the PreferenceFragment at android.R.id.content; tap
 * clicks a preference through its list row. One test checks that switching push off for one list
 * is the state the push delivery path reads, using PushTest's helpers. The others check that the
 * reception option is saved at the stub server and read back, and how
 * PostMLReceptionSettingRequest turns an answer into a result. Each test signs in first, which
 * selects the list the screen shows.
 */
package jp.lanmezo.android.freeml;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.lanmezo.android.freeml.api.PostMLReceptionSettingRequest;
import jp.lanmezo.android.freeml.common.api.volley.Response.Response;
import jp.lanmezo.android.freeml.fcm.FCMHelper;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.PrefUtil;
import jp.lanmezo.android.freeml.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Key of the reception ListPreference and of the PrefUtil int holding it; value n is dialog
     * item n-1.
     */
    private static final String RECEPTION = "pref_email_reception";

    /** Opens the settings tab of the selected list, as MLTabActivity starts it. */
    private static PreferenceFragment open() {
        ConfigPreferenceActivity activity = TestSupport.launch(ConfigPreferenceActivity.class,
                new Intent(ApplicationUtil.getContext(), ConfigPreferenceActivity.class).putExtra("ml_admin", true));
        // Idling lets the fragment transaction commit before findFragmentById looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the settings list. */
    private static void tap(PreferenceFragment fragment, Preference preference) {
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity to the Preference object, and clicking the row goes
            // through the list's own click path.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Fails the test instead of skipping it when the preference has no row.
        throw new AssertionError("no row for " + preference.getKey());
    }

    @Test
    public void pushTurnedOffForOneListIsWhatPushHandlingReads() throws Exception {
        TestSupport.signIn("taro@example.com", "taro-pass", "tennis-club", "Tennis club");
        // Registering 17 makes its messages deliverable, so the empty result below comes from the
        // checkbox alone.
        FCMHelper.registerToFreeml(FCMHelper.getFcmToken(), "17", Utils.getVersionName(ApplicationUtil.getContext()));
        PreferenceFragment fragment = open();
        CheckBoxPreference push = (CheckBoxPreference) fragment.findPreference("push_checkbox_preference");
        assertTrue(push.isChecked());

        tap(fragment, push);

        assertFalse(push.isChecked());
        // The switch is per list: tennis-club messages are dropped while family messages for the
        // same user still show.
        assertTrue(PushTest.deliver(PushTest.message("17", "tennis-club")).isEmpty());
        assertEquals(1, PushTest.deliver(PushTest.message("17", "family")).size());
        // A freshly opened screen must read the stored off state.
        assertFalse(((CheckBoxPreference) open().findPreference("push_checkbox_preference")).isChecked());
    }

    @Test
    public void receptionOptionIsSavedAtTheServerAndReadBack() throws Exception {
        TestSupport.signIn("taro@example.com", "taro-pass", "family", "Family");
        final Context context = ApplicationUtil.getContext();
        // The stored option is one value for all lists; it may come from another list.
        PrefUtil.putInt(context, RECEPTION, 3);
        PreferenceFragment fragment = open();
        final ListPreference reception = (ListPreference) fragment.findPreference(RECEPTION);
        TestSupport.waitUntil("the server's reception option", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !"3".equals(reception.getValue());
            }
        });
        // Picks a value different from the current one so the save is visible: "2" if the server
        // says "1", otherwise "1".
        String chosen = "1".equals(reception.getValue()) ? "2" : "1";

        tap(fragment, reception);
        AlertDialog choices = (AlertDialog) reception.getDialog();
        // Items are zero-based, so value "2" is item 1.
        shadowOf(choices).clickOnItem(Integer.parseInt(chosen) - 1);
        // The list closes its dialog through a view post, which runs on a real screen only.
        choices.dismiss();
        waitForValue(reception, chosen);
        // The chosen value is also stored locally as an int.
        assertEquals(Integer.parseInt(chosen), PrefUtil.getInt(context, RECEPTION));

        // The local value is overwritten with 3, so the reopened screen can show the chosen value
        // only by reading it from the server.
        PrefUtil.putInt(context, RECEPTION, 3);
        waitForValue((ListPreference) open().findPreference(RECEPTION), chosen);
    }

    @Test
    public void aReceptionAnswerInJsonGivesItsTitleAndAnotherShapeIsAFailure() throws Exception {
        TestSupport.signIn("taro@example.com", "taro-pass", "family", "Family");
        List<String> results = new ArrayList<>();
        PostMLReceptionSettingRequest request = new PostMLReceptionSettingRequest(2);
        request.setPostMLReceptionSettingRequestOnResult((success, message) -> results.add(success + " " + message));
        // A JSON array holding an object with a title gives success and that title; a bare object
        // gives false with a null message.
        request.onSuccess(null, new Response<>("[{\"title\":\"Saved.\"}]"));
        request.onSuccess(null, new Response<>("{\"title\":\"Saved.\"}"));
        assertEquals(List.of("true Saved.", "false null"), results);
    }

    /**
     * Polls the preference's value while idling the main looper, until it equals value or the wait
     * times out.
     */
    private static void waitForValue(final ListPreference reception, final String value) {
        TestSupport.waitUntil("reception option " + value, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value.equals(reception.getValue());
            }
        });
    }
}
