// Stand-in for the pull-to-refresh library's PullToRefreshListView: wraps a real ListView which, as in
// the library, carries its (here empty) loading views as a header and a footer row.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        listView.setId(android.R.id.list);
        listView.addHeaderView(new FrameLayout(context), null, false);
        return listView;
    }

    /** The footer goes in with the first adapter, as the library does. */
    public void setAdapter(ListAdapter adapter) {
        if (getRefreshableView().getFooterViewsCount() == 0) {
            getRefreshableView().addFooterView(new FrameLayout(getContext()), null, false);
        }
        getRefreshableView().setAdapter(adapter);
    }
}
