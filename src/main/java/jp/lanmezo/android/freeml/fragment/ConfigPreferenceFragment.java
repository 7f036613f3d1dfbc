/*
 * Settings screen whose entries are built entirely from the config_preference XML resource when
 * the fragment is created.
 */
package jp.lanmezo.android.freeml.fragment;

import android.os.Bundle;

import jp.lanmezo.android.freeml.R;

public class ConfigPreferenceFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call comes after super.onCreate because the base class sets up the preference
        // manager there, and the XML needs it.
        addPreferencesFromResource(R.xml.config_preference);
    }
}
