package jp.lanmezo.android.freeml;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import jp.lanmezo.android.freeml.api.GetMLReceptionSettingRequest;
import jp.lanmezo.android.freeml.api.PostMLReceptionSettingRequest;
import jp.lanmezo.android.freeml.fragment.ConfigPreferenceFragment;
import jp.lanmezo.android.freeml.util.GCMessaging;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.PrefUtil;

/**
 * Settings of one ML, the fourth tab of MLTabActivity.
 * The push, vibration and LED switches are kept per user and ML by GCMessaging, where
 * FCMListenerService reads them. The mail reception option is read from and saved to the server.
 */
public class ConfigPreferenceActivity extends Activity implements
        Preference.OnPreferenceChangeListener,
        GetMLReceptionSettingRequest.GetMLReceptionSettingRequestOnResult,
        PostMLReceptionSettingRequest.PostMLReceptionSettingRequestOnResult {

    private static final String PUSH = "push_checkbox_preference";
    private static final String VIBRATION = "vibration_checkbox_preference";
    private static final String LED = "led_checkbox_preference";
    private static final String EMAIL_RECEPTION = "pref_email_reception";

    private String userId;
    private String localPart;
    private ListPreference emailReception;
    private int postedCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigPreferenceFragment fragment = new ConfigPreferenceFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        getFragmentManager().executePendingTransactions();

        userId = ParamUtil.getParams().getUserId();
        localPart = ParamUtil.getParams().getLocalPart();
        Context context = getApplicationContext();

        initCheckBox(fragment.findPreference(PUSH), GCMessaging.getPushCheckbox(context, userId, localPart));
        initCheckBox(fragment.findPreference(VIBRATION), GCMessaging.getVibrationCheckbox(context, userId, localPart));
        initCheckBox(fragment.findPreference(LED), GCMessaging.getLedCheckbox(context, userId, localPart));

        emailReception = (ListPreference) fragment.findPreference(EMAIL_RECEPTION);
        emailReception.setValue(String.valueOf(PrefUtil.getInt(context, EMAIL_RECEPTION)));
        emailReception.setOnPreferenceChangeListener(this);

        // The current reception option comes from the server.
        GetMLReceptionSettingRequest request = new GetMLReceptionSettingRequest();
        request.setGetMLReceptionSettingRequestOnResult(this);
        request.execute();
    }

    private void initCheckBox(Preference preference, boolean checked) {
        ((CheckBoxPreference) preference).setChecked(checked);
        preference.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Context context = getApplicationContext();
        String key = preference.getKey();
        if (PUSH.equals(key)) {
            GCMessaging.setPushCheckbox(context, userId, localPart, (Boolean) newValue);
        } else if (VIBRATION.equals(key)) {
            GCMessaging.setVibrationCheckbox(context, userId, localPart, (Boolean) newValue);
        } else if (LED.equals(key)) {
            GCMessaging.setLedCheckbox(context, userId, localPart, (Boolean) newValue);
        } else if (EMAIL_RECEPTION.equals(key)) {
            // The shown value changes once the server has saved it.
            postedCode = Integer.parseInt((String) newValue);
            PostMLReceptionSettingRequest request = new PostMLReceptionSettingRequest(postedCode);
            request.setPostMLReceptionSettingRequestOnResult(this);
            request.execute();
            return false;
        }
        return true;
    }

    @Override
    public void onGetMLReceptionSettingRequestResult(boolean isSuccess, int deliveryaddresscode) {
        if (isSuccess) {
            PrefUtil.putInt(getApplicationContext(), EMAIL_RECEPTION, deliveryaddresscode);
            emailReception.setValue(String.valueOf(deliveryaddresscode));
        }
    }

    @Override
    public void onPostMLReceptionSettingRequestResult(boolean isSuccess, String message) {
        if (isSuccess) {
            PrefUtil.putInt(getApplicationContext(), EMAIL_RECEPTION, postedCode);
            emailReception.setValue(String.valueOf(postedCode));
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
