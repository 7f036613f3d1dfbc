package jp.lanmezo.android.freeml;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;

import jp.lanmezo.android.freeml.adapter.MLListAdapter;
import jp.lanmezo.android.freeml.adapter.OnItemSelected;
import jp.lanmezo.android.freeml.adapter.common.NormalFixedAdapter;
import jp.lanmezo.android.freeml.api.GetMLListRequest;
import jp.lanmezo.android.freeml.db.MaxSequenceDAO;
import jp.lanmezo.android.freeml.db.UnreadSequenceDAO;
import jp.lanmezo.android.freeml.db.UserAccountDAO;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.AppPreferenceService;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.RateDialogUtil;
import jp.lanmezo.android.freeml.util.Utils;
import jp.lanmezo.android.freeml.vo.ML;

/**
 * Lists the mailing lists of the current account (ParamUtil) with their unread counts. A tap
 * opens the list in MLTabActivity; a stored drill-down (a tapped notification) opens the list it
 * names once the lists are loaded.
 */
public class MLListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private ProgressDialog mProgress = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGoogleAnalytics("/MLList");

        setContentView(R.layout.ml_list_main);
        setTitle(R.string.ml_list);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        Utils.addLegacyOverflowButton(getWindow());

        RateDialogUtil.onStart();
        RateDialogUtil.showRateDialogIfNeeded(this);

        loadMLList(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a list: the counts may have changed while reading.
        loadMLList(false);
    }

    private void loadMLList(final boolean drillDown) {
        mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getResources().getString(R.string.loading));
        mProgress.setCancelable(false);
        mProgress.show();

        GetMLListRequest request = new GetMLListRequest();
        request.setGetMLListRequestOnResult(new GetMLListRequest.GetMLListRequestOnResult() {
            @Override
            public void onGetMLListRequestResult(boolean isSuccess, ArrayList<ML> list) {
                mProgress.dismiss();
                if (!isSuccess) {
                    setAdapter(new ArrayList<ML>(), NormalFixedAdapter.STATE_ERROR, R.string.ml_list_error);
                    return;
                }
                updateUnreadCount(list);
                setAdapter(list, list.isEmpty() ? NormalFixedAdapter.STATE_EMPTY
                        : NormalFixedAdapter.STATE_NORMAL, R.string.ml_list_empty);
                if (drillDown) {
                    drillDown(list);
                }
            }
        });
        request.execute();
    }

    private void setAdapter(ArrayList<ML> list, int state, int messageId) {
        MLListAdapter adapter = new MLListAdapter(this, list, mlOnItemSelected);
        TextView message = new TextView(this);
        message.setText(messageId);
        adapter.setViewState(null, message, message);
        adapter.setState(state);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sequences above the highest one known for a list become unread; a list seen for the first
     * time starts with nothing unread. Each list then shows its unread count and the account row
     * gets the total.
     */
    private void updateUnreadCount(ArrayList<ML> list) {
        String email = ParamUtil.getParams().getEmail();
        MaxSequenceDAO maxSequenceDAO = MaxSequenceDAO.getInstance(getApplicationContext());
        UnreadSequenceDAO unreadSequenceDAO = UnreadSequenceDAO.getInstance(getApplicationContext());
        for (ML ml : list) {
            String localPart = ml.getLocalPart();
            String[][] maxSeq = maxSequenceDAO.getMaxSeq(email, localPart);
            if (maxSeq == null) {
                maxSequenceDAO.insert(new String[]{email, localPart, ml.getSequence()});
            } else {
                int known = Integer.parseInt(maxSeq[0][0]);
                int latest = Integer.parseInt(ml.getSequence());
                if (latest > known) {
                    for (int seq = known + 1; seq <= latest; seq++) {
                        unreadSequenceDAO.addUnreadSequence(email, localPart, String.valueOf(seq));
                    }
                    maxSequenceDAO.update(new String[]{ml.getSequence()}, email, localPart);
                }
            }
            ml.setUnreadlCount(String.valueOf(unreadSequenceDAO.getUnreadCnt(email, localPart)));
        }
        UserAccountDAO.getInstance(getApplicationContext()).updateUnreadCount(
                new String[]{String.valueOf(unreadSequenceDAO.getAllUnreadCnt(email))}, email);
    }

    /**
     * Opens the list a tapped notification named, when it belongs to this account.
     */
    private void drillDown(ArrayList<ML> list) {
        if (!"1".equals(AppPreferenceService.getString("auto_drill_down"))
                || !AppPreferenceService.getString("auto_drill_down_email").equals(ParamUtil.getParams().getEmail())) {
            return;
        }
        String localPart = AppPreferenceService.getString("auto_drill_down_localPart");
        for (ML ml : list) {
            if (localPart.equals(ml.getLocalPart())) {
                openML(ml);
                return;
            }
        }
    }

    private OnItemSelected<ML> mlOnItemSelected = new OnItemSelected<ML>() {
        @Override
        public void onItemSelected(ML item) {
            AnalyticsUtil.setupEvent(tracker, "MLList", "list", "/select_ml");
            openML(item);
        }

        // Long presses do nothing.
        @Override
        public void onItemLongClicked(ML item) {
        }
    };

    private void openML(ML ml) {
        ParamUtil param = ParamUtil.getParams();
        param.setLocalPart(ml.getLocalPart());
        param.setMlName(ml.getName());
        param.setSeqNum(ml.getSequence());

        Intent intent = new Intent(getApplicationContext(), MLTabActivity.class);
        intent.putExtra("ml_sequence", ml.getSequence());
        intent.putExtra("mail_force_read", false);
        intent.putExtra("ml_admin", "1".equals(ml.getAdminFlg()));
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, Menu.FIRST, 0, R.string.menu_account_list).setIcon(R.drawable.ic_menu_account_list);
        menu.add(0, Menu.FIRST + 1, 0, R.string.menu_setting).setIcon(R.drawable.ic_menu_setting);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        switch (item.getItemId()) {
            case Menu.FIRST:
                AnalyticsUtil.setupEvent(tracker, "MLList", "menu", "/account_list");
                Intent intent = new Intent(getApplicationContext(), AccountListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case Menu.FIRST + 1:
                AnalyticsUtil.setupEvent(tracker, "MLList", "menu", "/setting");
                Intent web = new Intent(getApplicationContext(), WebActivity.class);
                web.putExtra("location", getResources().getString(R.string.web_home_myage));
                web.putExtra("web_title", getResources().getString(R.string.web_title_home_mypage));
                web.putExtra("menu_title", getResources().getString(R.string.menu_return_ml_list));
                startActivity(web);
                break;
            default:
                break;
        }
        return true;
    }
}
