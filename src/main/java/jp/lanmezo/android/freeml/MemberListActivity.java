/*
 * Tab page listing the members of the current mailing list. onCreate shows a blocking spinner,
 * binds a RecyclerView to MemberListAdapter and fires GetMemberListRequest. Its result callback
 * fills the adapter on success and posts either callback or error to mHandler; both close the
 * spinner, and error also shows a toast. Tapping a non-guest member opens that member's link in
 * WebActivity, and both the options menu and the add button open MemberInviteActivity.
 */
package jp.lanmezo.android.freeml;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import jp.lanmezo.android.freeml.adapter.MemberListAdapter;
import jp.lanmezo.android.freeml.adapter.OnItemSelected;
import jp.lanmezo.android.freeml.api.GetMemberListRequest;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.Utils;
import jp.lanmezo.android.freeml.vo.Member;

public class MemberListActivity extends BaseActivity {

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    private MemberListAdapter mAdapter;
    /**
     * Created along with the activity on the main thread; the request result comes back through it
     * before the spinner is touched.
     */
    private final Handler mHandler = new Handler();
    private ProgressDialog mProgress = null;
    Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the base setup, the hosting MLTabActivity is told which header button to show; the
        // cast requires this screen to run inside that tab host.
        super.onCreate(savedInstanceState);
        ((MLTabActivity) getParent()).commonHeaderVisible(R.id.header_search_button);

        ApplicationUtil application = (ApplicationUtil) getApplication();
        tracker = application.getTracker(ApplicationUtil.TrackerName.APP_TRACKER);
        AnalyticsUtil.setupScreen(tracker, "/MemberList");

        setContentView(R.layout.member_list_main);
        ButterKnife.bind(this);

        Utils.addLegacyOverflowButton(getWindow());

        // spinner start
        mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getResources().getString(R.string.loading));
        // Not cancelable; only callback, error or onDestroy dismisses it.
        mProgress.setCancelable(false);
        mProgress.show();

        mAdapter = new MemberListAdapter(this, memberOnItemSelected);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        // The adapter is attached before the request starts, so loadInitialDataSet fills a list
        // that is already on screen.
        GetMemberListRequest request = new GetMemberListRequest(1);
        request.setGetMemberListRequestOnResult(new GetMemberListRequest.GetMemberListRequestOnResult() {
            @Override
            public void onGetMemberListRequestResult(boolean result, ArrayList<Member> listMembers) {
                // A false result or a null list counts as failure; an empty list counts as success
                // and simply shows no rows.
                if (result && listMembers != null) {
                    mAdapter.loadInitialDataSet(listMembers);
                    mHandler.post(callback);
                } else {
                    mHandler.post(error);
                }
            }
        });
        request.execute();

    }

    /**
     * Declared after onCreate, but as a field initializer it is assigned before onCreate runs, so
     * the adapter never receives null. Only single taps act; long presses are ignored.
     */
    private OnItemSelected<Member> memberOnItemSelected = new OnItemSelected<Member>() {
        @Override
        public void onItemSelected(Member item) {
            onItemClickEvent(item);
        }

        @Override
        public void onItemLongClicked(Member item) {
        }
    };

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu ids are Menu.FIRST plus 6 and 9; onMenuItemSelected must use the same offsets.
        menu.add(0, Menu.FIRST + 6, 0, R.string.menu_return_ml_list).setIcon(
                R.drawable.ic_menu_revert);
        menu.add(0, Menu.FIRST + 9, 0, R.string.menu_invite_member).setIcon(
                R.drawable.ic_menu_invite);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        switch (item.getItemId()) {
            case Menu.FIRST + 6:
                AnalyticsUtil.setupEvent(tracker, "MemberList", "menu", "/return");
                finish();
                break;
            case Menu.FIRST + 9:
                AnalyticsUtil.setupEvent(tracker, "MemberList", "menu", "/add_member");
                startActivity(new Intent(getApplicationContext(), MemberInviteActivity.class));
                break;
            default:
                break;
        }
        return true;
    }


    /**
     * onItemClickEvent
     * @param member
     */

    private void onItemClickEvent(Member member) {
        // Guest members can't be opened, so tapping one does nothing. Any exception while building
        // the intent shows the profile error toast instead.
        if (!member.getUserStatus().equals("guest")) {
            try {
                // タイトル
                ParamUtil u = ParamUtil.getSingleton();
                String mlName = u.getMlName();
                if (mlName != null) {
                    // Names longer than 22 characters are cut to 19 plus an ellipsis, so the
                    // result is exactly 22: a 30-character name becomes its first 19 characters
                    // followed by three dots.
                    if (mlName.length() > 22) {
                        mlName = mlName.substring(0, 19) + "...";
                    }
                }


                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                // The member's link and the shortened list name go to WebActivity as extras;
                // menu_title carries the label for returning to this list.
                intent.putExtra("location", member.getLink());

                intent.putExtra("web_title", mlName);
                intent.putExtra("menu_title", getResources().getString(
                        R.string.menu_return_member_list));
                intent.putExtra("from_activity", 32);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.profile_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Both runnables are posted to mHandler, so they dismiss the spinner on the UI thread.
     */
    private final Runnable callback = new Runnable() {
        @Override
        public void run() {
            mProgress.dismiss();

        }
    };

    private final Runnable error = new Runnable() {
        @Override
        public void run() {
            mProgress.dismiss();
            showToast();
        }
    };

    private void showToast() {
        Toast.makeText(this, R.string.member_list_error, Toast.LENGTH_LONG)
                .show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here covers leaving the screen while the request is still running and the
        // spinner is still showing.
        mProgress.dismiss();
        super.onDestroy();
    }

    @OnClick(R.id.add_member)
    public void onAddMemberClick() {
        AnalyticsUtil.setupEvent(tracker, "MemberList", "button", "/add_member");
        startActivity(new Intent(getApplicationContext(), MemberInviteActivity.class));
    }

}
