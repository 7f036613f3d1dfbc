/*
 * Empty PreferenceFragment subclass that serves as the common parent of the app's preference
 * screens.
 */
package jp.lanmezo.android.freeml.fragment;

import android.preference.PreferenceFragment;

public class BasePreferenceFragment extends PreferenceFragment {
}
