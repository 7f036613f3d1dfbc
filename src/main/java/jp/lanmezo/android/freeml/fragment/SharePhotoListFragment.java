/*
 * Fragment whose view is only the fragment_share_photo_list layout, inflated and returned
 * unattached in onCreateView.
 */
package jp.lanmezo.android.freeml.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.android.freeml.R;

public class SharePhotoListFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_share_photo_list, container, false);
    }
}
