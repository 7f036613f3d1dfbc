/*
 * Tab fragment for the room's member list; onCreateView only inflates the fragment_member_list
 * layout and returns it.
 */
package jp.lanmezo.android.freeml.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.android.freeml.R;

/**
 * ルームのメンバー一覧画面をタブで管理する
 */
public class MemberListFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is passed only for layout parameters; attaching is left to the fragment
        // framework.
        return inflater.inflate(R.layout.fragment_member_list, container, false);
    }
}
