package jp.lanmezo.android.freeml.fragment;

import android.app.Fragment;

/**
 * Base of the tab fragments shown under the SegmentedView header of activity.MainActivity.
 */
public class BaseFragment extends Fragment {
}
