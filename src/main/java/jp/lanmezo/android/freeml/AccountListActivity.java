package jp.lanmezo.android.freeml;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.lanmezo.android.freeml.adapter.AccountListAdapter;
import jp.lanmezo.android.freeml.adapter.OnItemSelected;
import jp.lanmezo.android.freeml.adapter.common.NormalFixedAdapter;
import jp.lanmezo.android.freeml.db.MaxSequenceDAO;
import jp.lanmezo.android.freeml.db.UserAccountDAO;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.DeviceUuidFactory;
import jp.lanmezo.android.freeml.util.GCMessaging;
import jp.lanmezo.android.freeml.util.Logger;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.Utils;
import jp.lanmezo.android.freeml.vo.Account;
import jp.lanmezo.android.freeml.vo.util.AccountUtils;

/**
 * Lists the stored accounts. A tap opens the ML list of that account, a long press deletes it
 * after a confirmation, and the header button or the menu adds one.
 */
public class AccountListActivity extends BaseActivity {

    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGoogleAnalytics("/AccountList");

        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.account);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.account_list_header);

        Button addButton = (Button) findViewById(R.id.header_account_add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.setupEvent(tracker, "AccountList", "button", "/add_account");
                addAccount();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        Utils.addLegacyOverflowButton(getWindow());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again each time, so an account added or deleted meanwhile shows.
        loadAccounts();
    }

    private void loadAccounts() {
        ArrayList<Account> accounts = new ArrayList<Account>();
        String[][] accountArray = UserAccountDAO.getInstance(getApplicationContext()).getAccount();
        if (accountArray != null) {
            for (String[] row : accountArray) {
                accounts.add(AccountUtils.newAccount(row));
            }
        }
        AccountListAdapter adapter = new AccountListAdapter(this, accounts, accountOnItemSelected);
        if (accounts.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.account_list_empty);
            adapter.setEmptyView(empty);
            adapter.setState(NormalFixedAdapter.STATE_EMPTY);
        }
        recyclerView.setAdapter(adapter);
    }

    private OnItemSelected<Account> accountOnItemSelected = new OnItemSelected<Account>() {
        @Override
        public void onItemSelected(Account item) {
            AnalyticsUtil.setupEvent(tracker, "AccountList", "list", "/select_account");
            selectAccount(item);
        }

        @Override
        public void onItemLongClicked(Account item) {
            confirmDelete(item);
        }
    };

    private void selectAccount(Account account) {
        try {
            String uuid = new DeviceUuidFactory(getApplicationContext()).getDeviceUuid().toString();
            ParamUtil.getParams().initWithoutKeygen(account, uuid, getApplicationContext());
        } catch (Exception e) {
            Logger.e(e);
            Toast.makeText(this, R.string.account_error2, Toast.LENGTH_LONG).show();
            return;
        }
        startActivity(new Intent(getApplicationContext(), MLListActivity.class));
    }

    private void addAccount() {
        Intent intent = new Intent(getApplicationContext(), AccountAddActivity.class);
        intent.putExtra("from_activity", 34);
        startActivity(intent);
    }

    private void confirmDelete(final Account account) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.account_del_title)
                .setMessage(R.string.account_del_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsUtil.setupEvent(tracker, "AccountList", "dialog", "/delete_account");
                        deleteAccount(account);
                        loadAccounts();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Removes the account row, its known list sequences and its push notifications.
     */
    private void deleteAccount(Account account) {
        UserAccountDAO.getInstance(getApplicationContext()).deleteAccount(account.getEmail());
        MaxSequenceDAO.getInstance(getApplicationContext()).deleteByEmail(account.getEmail());
        GCMessaging.removeUserId(getApplicationContext(), account.getUserId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, Menu.FIRST, 0, R.string.menu_add_account).setIcon(R.drawable.ic_menu_add);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        if (item.getItemId() == Menu.FIRST) {
            AnalyticsUtil.setupEvent(tracker, "AccountList", "menu", "/add_account");
            addAccount();
        }
        return true;
    }
}
