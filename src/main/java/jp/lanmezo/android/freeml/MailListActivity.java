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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.android.freeml.adapter.MailListAdapter;
import jp.lanmezo.android.freeml.adapter.MailSearchListAdapter;
import jp.lanmezo.android.freeml.adapter.common.NormalFixedAdapter;
import jp.lanmezo.android.freeml.adapter.viewholder.MailListViewHolder;
import jp.lanmezo.android.freeml.api.GetMailListRequest;
import jp.lanmezo.android.freeml.api.GetSearchMailListRequest;
import jp.lanmezo.android.freeml.common.list.listener.LoadMoreListener;
import jp.lanmezo.android.freeml.db.MailListCacheDAO;
import jp.lanmezo.android.freeml.db.MaxSequenceDAO;
import jp.lanmezo.android.freeml.db.UnreadSequenceDAO;
import jp.lanmezo.android.freeml.db.UserAccountDAO;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.AppPreferenceService;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.vo.Author;
import jp.lanmezo.android.freeml.vo.Icon;
import jp.lanmezo.android.freeml.vo.Mail;
import org.apache.commons.lang3.StringUtils;

/**
 * メール一覧 (tab 0 in mail mode, a child of MailChatActivityGroup inside MLTabActivity).
 * Without a search word it pages through topics.njson, showing the cached list until page 1
 * arrives. When MLTabActivity was started by a search it lists the hits of searchtopics.njson
 * instead. A mail is unread while UnreadSequenceDAO holds its sequence; opening it removes the row.
 */
public class MailListActivity extends BaseActivity implements
        GetMailListRequest.GetMailListRequestOnResult,
        GetSearchMailListRequest.GetSearchMailListRequestOnResult {

    // topics.njson and searchtopics.njson answer 20 mails a page
    private static final int LINES_BY_PAGE = 20;
    // cached rows kept per list
    private static final int CACHE_MAX = 100;

    private MLTabActivity tab;
    private String email;
    private String localPart;
    private String mlMaxSequence;
    private boolean mailForceRead;
    private boolean isUploadEnable;
    private String searchWord;
    private int page;
    private boolean loading;

    private MailListAdapter mAdapter;
    private MailSearchListAdapter searchAdapter;
    private ArrayList<Mail> searchList;
    private View readMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGoogleAnalytics("/MailList");

        tab = (MLTabActivity) getParent().getParent();
        Bundle extras = getIntent().getExtras();
        // a search intent carries no ml_sequence: the newest sequence that the ML list stored stands in
        mlMaxSequence = StringUtils.defaultIfEmpty(extras.getString("ml_sequence"), ParamUtil.getParams().getSeqNum());
        mailForceRead = extras.getBoolean("mail_force_read", false);
        isUploadEnable = extras.getBoolean("photo_upload_enable", false);

        ParamUtil param = ParamUtil.getParams();
        email = param.getEmail();
        localPart = param.getLocalPart();

        if (mailForceRead) {
            clearUnread();
        }

        searchWord = tab.getSearchWord();
        if (searchWord == null) {
            initMailList();
        } else {
            initSearchList();
        }
    }

    private void initMailList() {
        setContentView(R.layout.mail_list_main);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.mailList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new MailListAdapter(this, onMailSelected);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new LoadMoreListener(layoutManager, 2) {
            @Override
            public void onLoadMore() {
                if (mAdapter.hasMoreData() && !loading) {
                    loadPage(page + 1);
                }
            }
        });

        // キャッシュを先に表示
        ArrayList<Mail> cached = readCache();
        if (cached.size() > 0) {
            mAdapter.loadInitialDataSet(cached);
        }
        loadPage(1);
    }

    private void initSearchList() {
        setContentView(R.layout.mail_search_list_main);
        TextView searchText = (TextView) findViewById(R.id.search_text);
        searchText.setText(getString(R.string.searching, searchWord));

        ListView listView = (ListView) findViewById(R.id.mailList);
        readMore = getLayoutInflater().inflate(R.layout.read_more, listView, false);
        readMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    loadPage(page + 1);
                }
            }
        });
        listView.addFooterView(readMore);
        readMore.setVisibility(View.GONE);

        searchList = new ArrayList<Mail>();
        searchAdapter = new MailSearchListAdapter(this, R.layout.mail_search_list, searchList);
        listView.setAdapter(searchAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= searchAdapter.getCount()) {
                    return;
                }
                AnalyticsUtil.setupEvent(tracker, "MailList", "list", "/search_mail_detail");
                Mail mail = searchList.get(position);
                mail.setUnreadFlg(false);
                markRead(mail.getSeq());
                searchAdapter.notifyDataSetChanged();

                Intent intent = new Intent(getApplicationContext(), MailSearchDetailActivity.class);
                intent.putExtra("localPart", localPart);
                intent.putExtra("seqNum", mail.getSeq());
                intent.putExtra("totalSeqForLowposition", String.valueOf(Math.max(latestSeq(searchList), toInt(mlMaxSequence))));
                intent.putExtra("photo_upload_enable", isUploadEnable);
                intent.putExtra("mailSearchList", searchList);
                startActivity(intent);
            }
        });
        loadPage(1);
    }

    private void loadPage(int pageNo) {
        loading = true;
        page = pageNo;
        tab.setProgressBar(true);
        if (searchWord == null) {
            GetMailListRequest request = new GetMailListRequest(pageNo);
            request.setGetMailListRequestOnResult(this);
            request.execute();
        } else {
            GetSearchMailListRequest request = new GetSearchMailListRequest(searchWord, pageNo);
            request.setGetSearchMailListRequestOnResult(this);
            request.execute();
        }
    }

    @Override
    public void onGetMailListRequestResult(boolean isSuccess, ArrayList<Mail> list) {
        if (!pageLoaded(isSuccess && list != null)) {
            return;
        }
        if (page == 1) {
            mAdapter.refreshData();
            if (list.size() > 0) {
                updateMaxSeq(latestSeq(list));
            }
        }
        setUnreadFlg(list, true);
        if (page == 1) {
            MailListCacheDAO.getInstance(getApplicationContext()).deleteMailListCacheOld(email, localPart, CACHE_MAX);
        }
        mAdapter.setHasMoreItem(list.size() >= LINES_BY_PAGE);
        mAdapter.addMoreDataNoAnim(list);
        if (mAdapter.isEmpty()) {
            mAdapter.setState(NormalFixedAdapter.STATE_EMPTY);
        } else {
            mAdapter.setState(NormalFixedAdapter.STATE_NORMAL);
        }
        if (page == 1) {
            drillDown();
        }
    }

    /** Ends a page load; a failed page is asked again on the next load. */
    private boolean pageLoaded(boolean success) {
        loading = false;
        tab.setProgressBar(false);
        if (!success) {
            page--;
            Toast.makeText(this, R.string.mail_list_error, Toast.LENGTH_LONG).show();
        }
        return success;
    }

    @Override
    public void onGetSearchMailListRequestResult(boolean isSuccess, ArrayList<Mail> list) {
        if (!pageLoaded(isSuccess && list != null)) {
            return;
        }
        setUnreadFlg(list, false);
        searchList.addAll(list);
        searchAdapter.setDispRecMax(page * searchAdapter.linesByPage);
        searchAdapter.notifyDataSetChanged();
        readMore.setVisibility(list.size() >= searchAdapter.linesByPage ? View.VISIBLE : View.GONE);
        if (searchList.size() == 0) {
            Toast.makeText(this, R.string.mail_list_empty, Toast.LENGTH_LONG).show();
        }
    }

    private final MailListViewHolder.OnMailSelected onMailSelected = new MailListViewHolder.OnMailSelected() {
        @Override
        public void onItemSelected(Mail mail, int adapterPosition) {
            AnalyticsUtil.setupEvent(tracker, "MailList", "list", "/mail_detail");
            markRead(mail.getSeq());
            openDetail(mail.getSeq());
        }
    };

    private void openDetail(String seq) {
        // the newest sequence bounds MailDetailActivity's forward button
        int latest = Math.max(Math.max(latestSeq(mAdapter.getDataSet()), toInt(seq)), toInt(mlMaxSequence));
        Intent intent = new Intent(getApplicationContext(), MailDetailActivity.class);
        intent.putExtra("localPart", localPart);
        intent.putExtra("seqNum", seq);
        intent.putExtra("totalSeqForLowposition", String.valueOf(latest));
        intent.putExtra("photo_upload_enable", isUploadEnable);
        startActivity(intent);
    }

    /**
     * 通知から起動した場合、指定のメールを開く (once; the drill-down settings are cleared)
     */
    private void drillDown() {
        if (!FreemlPreferenceActivity.getString(getApplicationContext(), "auto_drill_down").equals("1")) {
            return;
        }
        String drillLocalPart = AppPreferenceService.getString("auto_drill_down_localPart");
        String sequence = AppPreferenceService.getString("auto_drill_down_sequence");
        AppPreferenceService.initDrillDownPreference();
        if (drillLocalPart.equals(localPart) && toInt(sequence) > 0) {
            for (Mail mail : mAdapter.getDataSet()) {
                if (mail.getSeq().equals(sequence)) {
                    mail.setUnreadFlg(false);
                }
            }
            mAdapter.notifyDataSetChanged();
            markRead(sequence);
            openDetail(sequence);
        }
    }

    private boolean isForceRead() {
        return mailForceRead || tab.isUnreadReset();
    }

    /**
     * Mails newer than the stored max sequence (posted since the ML list was loaded) become unread
     * rows, as MLListActivity does; a list seen for the first time starts with nothing unread.
     */
    private void updateMaxSeq(int latest) {
        MaxSequenceDAO dao = MaxSequenceDAO.getInstance(getApplicationContext());
        String[][] max = dao.getMaxSeq(email, localPart);
        if (max == null) {
            dao.insert(new String[]{email, localPart, String.valueOf(latest)});
            return;
        }
        int known = toInt(max[0][0]);
        if (latest > known) {
            if (!isForceRead()) {
                UnreadSequenceDAO usDAO = UnreadSequenceDAO.getInstance(getApplicationContext());
                for (int seq = known + 1; seq <= latest; seq++) {
                    usDAO.addUnreadSequence(email, localPart, String.valueOf(seq));
                }
                updateUnreadCount(usDAO);
            }
            dao.update(new String[]{String.valueOf(latest)}, email, localPart);
        }
    }

    /**
     * The unread flag comes from UnreadSequenceDAO. With cache true the mails are written to the
     * cache, or their cached flag is updated.
     */
    private void setUnreadFlg(List<Mail> list, boolean cache) {
        MailListCacheDAO dao = MailListCacheDAO.getInstance(getApplicationContext());
        UnreadSequenceDAO usDAO = UnreadSequenceDAO.getInstance(getApplicationContext());
        boolean forceRead = isForceRead();
        for (Mail mail : list) {
            mail.setUnreadFlg(!forceRead && usDAO.isUnread(email, localPart, mail.getSeq()));
            if (cache) {
                if (dao.getMailListCache(email, localPart, mail.getSeq()) == null) {
                    dao.addMailListCache(toCacheRow(mail));
                } else {
                    dao.updateUnreadFlg(email, localPart, mail.getSeq(), mail.getUnreadFlg());
                }
            }
        }
    }

    /**
     * 既読にする (the row's own flag is cleared by the caller or the view holder)
     */
    private void markRead(String seq) {
        MailListCacheDAO.getInstance(getApplicationContext()).updateUnreadFlg(email, localPart, seq, false);
        UnreadSequenceDAO usDAO = UnreadSequenceDAO.getInstance(getApplicationContext());
        usDAO.deleteBySequence(email, localPart, seq);
        updateUnreadCount(usDAO);
    }

    private void updateUnreadCount(UnreadSequenceDAO usDAO) {
        String[] count = {String.valueOf(usDAO.getAllUnreadCnt(email))};
        UserAccountDAO.getInstance(getApplicationContext()).updateUnreadCount(count, email);
    }

    /**
     * リストの未読をすべて既読にする (database only)
     */
    private void clearUnread() {
        MailListCacheDAO dao = MailListCacheDAO.getInstance(getApplicationContext());
        String[][] rows = dao.getMailListCache(email, localPart);
        if (rows != null) {
            for (String[] row : rows) {
                dao.updateUnreadFlg(email, localPart, row[2], false);
            }
        }
        UnreadSequenceDAO usDAO = UnreadSequenceDAO.getInstance(getApplicationContext());
        usDAO.deleteByLocalpart(email, localPart);
        updateUnreadCount(usDAO);
    }

    /**
     * 未読件数のリセット: every mail of the list is read from now on, while this tab is open
     */
    private void resetUnread() {
        tab.setUnreadReset(true);
        clearUnread();
        if (mAdapter != null) {
            for (Mail mail : mAdapter.getDataSet()) {
                mail.setUnreadFlg(false);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            for (Mail mail : searchList) {
                mail.setUnreadFlg(false);
            }
            searchAdapter.notifyDataSetChanged();
        }
    }

    private ArrayList<Mail> readCache() {
        ArrayList<Mail> list = new ArrayList<Mail>();
        String[][] rows = MailListCacheDAO.getInstance(getApplicationContext()).getMailListCache(email, localPart);
        if (rows == null) {
            return list;
        }
        for (String[] row : rows) {
            Mail mail = new Mail();
            mail.setSeq(row[2]);
            mail.setSubject(row[3]);
            mail.setDate(row[4]);
            mail.setAttachementsCount(row[5]);
            Author author = new Author();
            author.setName(row[6]);
            author.setPhrase_part(row[7]);
            author.setEmail(row[8]);
            Icon icon = new Icon();
            icon.setL(row[9]);
            icon.setS(row[10]);
            icon.setSs(row[11]);
            author.setIcon(icon);
            author.setStatus(row[12]);
            mail.setAuthor(author);
            mail.setUnreadFlg(row[13].equals("0"));
            list.add(mail);
        }
        return list;
    }

    private String[] toCacheRow(Mail mail) {
        Author author = mail.getAuthor() == null ? new Author() : mail.getAuthor();
        Icon icon = author.getIcon() == null ? new Icon() : author.getIcon();
        return new String[]{email, localPart, mail.getSeq(), mail.getSubject(), mail.getDate(),
                mail.getAttachementsCount(), author.getName(), author.getPhrase_part(), author.getEmail(),
                icon.getL(), icon.getS(), icon.getSs(), author.getStatus(), mail.getUnreadFlg() ? "0" : "1"};
    }

    private static int latestSeq(List<Mail> list) {
        int latest = 0;
        for (Mail mail : list) {
            latest = Math.max(latest, toInt(mail.getSeq()));
        }
        return latest;
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Back from another screen: MailDetailActivity marks the mails it moved to as read, and page 1
     * is asked again, so a mail sent or arrived meanwhile is at the top (on create it is loading).
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdapter != null) {
            setUnreadFlg(mAdapter.getDataSet(), true);
            mAdapter.notifyDataSetChanged();
            if (!loading) {
                loadPage(1);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, Menu.FIRST + 1, 0, R.string.menu_switch_to_chatview).setIcon(R.drawable.ic_menu_chat_dashboard);
        menu.add(0, Menu.FIRST + 2, 0, R.string.menu_reset_unread_count).setIcon(R.drawable.ic_menu_revert);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        switch (item.getItemId()) {
            case Menu.FIRST + 1:
                AnalyticsUtil.setupEvent(tracker, "MailList", "menu", "/switch_to_chatview");
                ((MailChatActivityGroup) getParent()).switchToChatView();
                tab.setIsChatView(true);
                tab.setHeaderButtonVisible(1);
                break;
            case Menu.FIRST + 2:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.unread_reset_title)
                        .setMessage(R.string.unread_reset_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsUtil.setupEvent(tracker, "MailList", "menu", "/reset_unread");
                                resetUnread();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
        }
        return true;
    }
}
