/*
 * Runs a mailing-list chat screen. It fetches topics with GetChatMLTopicRequest, turns each one
 * into a ChatCommentDataBean row in dataArray, and shows the rows through ChatAdapter in a
 * pull-to-refresh list. Older pages are prepended by loadMoreChat when the user scrolls up, and
 * mStatusChecker polls refreshChatview every 20 seconds to append newer topics while the fragment
 * is resumed. Sending goes through sendMessage: it first appends a local row whose topicID is
 * "-1", then posts with PostTopicRequest or PostStampRequest, and updateView restyles the row when
 * the result arrives. An EmojiView inside a PopupWindow is sized to the soft keyboard and shown in
 * its place, driven by the keyboard visibility callbacks. Lifecycle order matters: onAttach and
 * onCreate resolve the host activities and build the popup before onCreateView builds the list and
 * initData creates the polling handler.
 */
package jp.lanmezo.android.freeml.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.lanmezo.android.freeml.ChatActivity;
import jp.lanmezo.android.freeml.MLTabActivity;
import jp.lanmezo.android.freeml.MailChatActivityGroup;
import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.adapter.ChatAdapter;
import jp.lanmezo.android.freeml.adapter.EmojiGridAdapter;
import jp.lanmezo.android.freeml.adapter.EmoticonsGridAdapter;
import jp.lanmezo.android.freeml.adapter.StampGridAdapter;
import jp.lanmezo.android.freeml.api.GetChatMLTopicRequest;
import jp.lanmezo.android.freeml.api.PostStampRequest;
import jp.lanmezo.android.freeml.api.PostTopicRequest;
import jp.lanmezo.android.freeml.bean.ChatCommentDataBean;
import jp.lanmezo.android.freeml.component.wysiwyginputview.event.EmojiSelectEvent;
import jp.lanmezo.android.freeml.component.wysiwyginputview.event.InputTextSubmitEvent;
import jp.lanmezo.android.freeml.component.wysiwyginputview.inputbar.InputBarFragment;
import jp.lanmezo.android.freeml.component.wysiwyginputview.inputbar.Photo;
import jp.lanmezo.android.freeml.customview.EmojiView;
import jp.lanmezo.android.freeml.db.MaxSequenceDAO;
import jp.lanmezo.android.freeml.db.UnreadSequenceDAO;
import jp.lanmezo.android.freeml.db.UserAccountDAO;
import jp.lanmezo.android.freeml.entity.EmojiEntity;
import jp.lanmezo.android.freeml.entity.EmoticonEntity;
import jp.lanmezo.android.freeml.entity.StampEntity;
import jp.lanmezo.android.freeml.entity.StampGroupEntity;
import jp.lanmezo.android.freeml.listener.InfiniteScrollListener;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.DateManager;
import jp.lanmezo.android.freeml.util.DebugLog;
import jp.lanmezo.android.freeml.util.FileManager;
import jp.lanmezo.android.freeml.util.NetworkUtil;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.SoftKeyboardVisibilityChangeListener;
import jp.lanmezo.android.freeml.util.StampManager;
import jp.lanmezo.android.freeml.util.Utils;
import jp.lanmezo.android.freeml.vo.ChatMLTopic;

/**
 * Registers itself with the host ChatActivity as the keyboard visibility listener in initView and
 * unregisters in onDestroyView, so the popup logic only receives keyboard callbacks while the list
 * views exist.
 */
public class ChatFragment extends Fragment implements SoftKeyboardVisibilityChangeListener {
    /**
     * setCellType compares this case-insensitively with each row's userID to choose right-hand
     * (own) or left-hand cells. Loaded rows get userID from "" + ownTopic, so a topic whose
     * ownTopic is 1 becomes "1", matches, and is drawn on the right; a null userID also counts as
     * own.
     */
    public static String MY_USER_ID = "1";
    public boolean isImahima = false;

    private EditText chatEdit;
    private ImageView swithEmoji;
    /**
     * Shared by reference with ChatAdapter, which is built over this same list, so every add,
     * remove or clear shows up after notifyDataSetChanged. Index 0 holds the oldest row and the
     * end holds the newest, matching the list's stack-from-bottom layout.
     */
    private ArrayList<ChatCommentDataBean> dataArray;

    /**
     * Set when the emoji panel is requested while the keyboard is hidden; onSoftKeyboardShow
     * consumes it and opens the popup once the keyboard height is known, and hideEmoji cancels it.
     */
    private boolean isShowingEmoji = false;
    /**
     * Becomes true in the constructor and is only read by initFirstData, which builds the popup
     * only when it is set.
     */
    private boolean isFirstInit = false;
    private PopupWindow popupWindow;
    private EmojiView popUpView;
    private boolean isKeyBoardVisible;
    /**
     * Last keyboard height reported by onSoftKeyboardShow. It is 0 when enablePopUpView creates
     * the popup, so the popup height is set from this value again before each show.
     */
    private int keyboardSize;
    private Handler mHandler;
    private boolean pauseOnScroll = false;
    private boolean pauseOnFling = true;
    private PullToRefreshListView chatList;
    private ChatAdapter chatAdapter;
    private ProgressDialog mProgress = null;
    private View tempHeader;
    private ChatActivity mChatActivity;
    private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;
    private InfiniteScrollListener mInfiniteScrollListener;

    /**
     * Adapter count captured before loadMoreChat inserts older rows; the difference to the new
     * count gives the number of rows added above the user's position.
     */
    private int currentPos;

    /**
     * Paging cursor for loadMoreChat: the ID of the oldest loaded topic. null stops loading more
     * (pull-to-refresh sets it while reloading), and initMailList sets "-1" when the first page is
     * empty.
     */
    private String lastTopicID;
    /**
     * Sequence ID of the newest topic, kept as a string. updateView adds one to it for each
     * confirmed send, and updateMaxSeq writes it to the database.
     */
    private String lastSeq;
    /**
     * ID of the newest server topic already in the list. refreshChatview compares new IDs against
     * it, and onResume only restarts polling once it is non-null, meaning the first load has
     * finished.
     */
    private String newestTopicID;
    private MLTabActivity mlTabActivity;
    private Tracker tracker;
    private InputBarFragment mInputBarFragment;
    /**
     * Key used with putFragment and getFragment so that a recreated fragment reuses the restored
     * InputBarFragment instead of creating a second one.
     */
    private static final String SAVE_STATE_KEY_FOR_INPUT_BAR_FRAGMENT = "mInputBarFragment";
    private static final String JPEG_EXTENSION = ".jpg";
    /**
     * Evaluated once when the class loads, from the external storage path. sendEmailTest deletes
     * the .jpg files in this folder after every post result, successful or not.
     */
    private static final String TEMP_DIR = Environment.getExternalStorageDirectory().getPath() + "/.freeml_tmp";


    public ChatFragment() {
        // Required empty public constructor
        isFirstInit = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a ChatActivity. mChatActivity supplies parentLayout for
        // the popup, the input method service, the keyboard listener hook and the stamp download
        // screen.
        mChatActivity = (ChatActivity) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fm = getChildFragmentManager();
        if (fm != null && mInputBarFragment != null) {
            // Stores a reference to the child input bar so onCreateView can get the same instance
            // back after the fragment is recreated.
            fm.putFragment(outState, SAVE_STATE_KEY_FOR_INPUT_BAR_FRAGMENT, mInputBarFragment);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes a fixed activity nesting: the host's parent is a MailChatActivityGroup, and that
        // group's parent is an MLTabActivity. mlTabActivity is the context used for the popup,
        // dialogs, keyboard and network checks, so it must be set before initFirstData runs.
        mlTabActivity = (MLTabActivity) ((MailChatActivityGroup) getActivity().getParent()).getParent();
        tracker = ((ApplicationUtil) mlTabActivity.getApplication()).
                getTracker(ApplicationUtil.TrackerName.APP_TRACKER);
        // Builds the emoji popup here, before any view exists. This is valid because the listener
        // fields it passes were assigned by the field initializers when the fragment was
        // constructed.
        initFirstData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_chat_fragment, container, false);
        // On recreation the child manager has already restored the input bar; getFragment returns
        // that instance so its typed text and photos stay with it.
        if (savedInstanceState != null) {
            mInputBarFragment = (InputBarFragment) getChildFragmentManager().getFragment(savedInstanceState, SAVE_STATE_KEY_FOR_INPUT_BAR_FRAGMENT);
        }

        // Either way, the replace that follows puts exactly this instance into the container, so a
        // restored fragment and a new one are handled the same way.
        if (mInputBarFragment == null) {
            mInputBarFragment = new InputBarFragment();
        }
        /*replace input bar fragment to container*/
        getChildFragmentManager().beginTransaction().replace(R.id.input_bar_fragment_container, mInputBarFragment).commit();
        // initView must run before initData, because initData configures chatList and the adapter
        // setup depends on it.
        initView(view);
        initData();
        isFragmentVisible = true;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus rejects a second registration of the same subscriber. onStop unregisters, so
        // each resume after a stop registers again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // While newestTopicID is null the first load is still pending, and initMailList's callback
        // starts polling itself.
        if (newestTopicID != null) {
            startRepeatingTask();
        }
        // When there is no connection, the method returns before marking the chat view active,
        // although polling was already scheduled above.
        if (!NetworkUtil.isConnecting(mlTabActivity)) {
            return;
        }
        // ApplicationUtil's isChatViewActive flag is true only while this fragment is resumed and
        // online; onPause sets it back to false.
        ApplicationUtil.getInstance().isChatViewActive = true;
    }

    @Override
    public void onDestroy() {
        if (chatAdapter != null) {
            // Frees the adapter's bitmaps and dismisses any loading dialog before the fragment is
            // torn down.
            chatAdapter.clearBitmap();
        }
        stopProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // From here on, InputTextSubmitEvent and EmojiSelectEvent are not delivered to this
        // fragment until onResume registers it again.
        EventBus.getDefault().unregister(this);
        // The emoji popup is only hidden here when the keyboard is flagged visible; if the
        // keyboard is already down, the popup has normally been hidden by onSoftKeyboardHide.
        if (isKeyBoardVisible) {
            hideKeyboard();
            hideEmoji();
        }
    }

    private void initFirstData() {
        // Guard flag; see isFirstInit.
        if (!isFirstInit) return;
        // The emoji listener goes to the constructor and the other three listeners are attached
        // right after. All four click handlers read their entries back from popUpView's arrays by
        // position.
        popUpView = new EmojiView(mlTabActivity, emojiListener);
        popUpView.setEmoticonListener(emoticonListener);
        popUpView.setStampClickListener(stampClickListener);
        popUpView.setAddMoreStampClickListener(addMoreStampClickListener);
        // Creates the PopupWindow with the current keyboardSize, which is still 0 at this point.
        enablePopUpView();
    }

    EmojiView.AddMoreStampClickListener addMoreStampClickListener = new EmojiView.AddMoreStampClickListener() {
        @Override
        public void onClicked() {
            mChatActivity.goToStampDownload();
        }
    };

    EmojiGridAdapter.EmojiClickListener emojiListener = new EmojiGridAdapter.EmojiClickListener() {

        @Override
        public void onClicked(int position) {
            // Position -1 stands for the grid's delete key and removes text instead of inserting
            // it.
            if (position == -1) {
                deleteEmoji();
                return;
            }
            EmojiEntity emoji = popUpView.arrayEmoji.get(position);
            if (emoji == null) return;
            String emojiString = emoji.text;
            // Looked up again on each click, because the EditText lives in the child input bar's
            // layout, which is nested under this fragment's root view.
            EditText chatEdit = getChildFragmentChatEdit();
            if (chatEdit == null) return;
            int start = chatEdit.getSelectionStart();
            int end = chatEdit.getSelectionEnd();
            // With no selection the start and end can be -1, so they are clamped to 0. min and max
            // also handle a backwards selection: a selection from 5 to 2 replaces characters 2 to
            // 5 with the emoji text, and a plain cursor at 4 inserts at 4.
            start = Math.max(start, 0);
            end = Math.max(end, 0);
            Editable text = chatEdit.getText();
            text.replace(Math.min(start, end), Math.max(start, end), emojiString, 0, emojiString.length());
        }
    };


    EmoticonsGridAdapter.EmoticonClickListener emoticonListener = new EmoticonsGridAdapter.EmoticonClickListener() {
        @Override
        public void onClicked(int position) {
            // Same cursor insertion as the emoji listener, but without the -1 delete case.
            EmoticonEntity emoticon = popUpView.arrayEmoticon.get(position);
            if (emoticon == null) return;
            String emojiString = emoticon.text;
            EditText chatEdit = getChildFragmentChatEdit();
            if (chatEdit == null) return;
            int start = chatEdit.getSelectionStart();
            int end = chatEdit.getSelectionEnd();
            start = Math.max(start, 0);
            end = Math.max(end, 0);
            Editable text = chatEdit.getText();
            text.replace(Math.min(start, end), Math.max(start, end), emojiString, 0, emojiString.length());
        }
    };

    StampGridAdapter.StampClickListener stampClickListener = new StampGridAdapter.StampClickListener() {
        @Override
        public void onClicked(int position) {
            StampEntity stamp = popUpView.stampArray.get(position);
            if (stamp == null) return;
            // A picture_key ending in "_0" is sent as type 3 and any other as type 1. Both calls
            // pass a null title and content, which sends sendMessage down the stamp-post path.
            if (stamp.picture_key.endsWith("_0")) {
                sendMessage(null, null, 3, stamp, null);
            } else {
                sendMessage(null, null, 1, stamp, null);
            }
            hideKeyboard();
        }
    };

    EditText getChildFragmentChatEdit() {
        // Returns null when the input bar's view is not yet attached, so callers check the result
        // before using it.
        return (EditText) getView().findViewById(R.id.input_view_text_body);
    }

    ImageView getChildFragmentSwitchEmoji() {
        return (ImageView) getView().findViewById(R.id.input_view_btn_add_emoji);
    }

    private void initView(View view) {
        chatList = (PullToRefreshListView) view.findViewById(R.id.chatList);
        tempHeader = view.findViewById(R.id.tempHeader);
        // The pull gesture works at the bottom (newest) end and reloads everything; older pages
        // come from the scroll listener instead.
        chatList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // Cache hint, divider and selector are all set to color 0, which removes the default list
        // row decorations.
        chatList.getRefreshableView().setCacheColorHint(0);
        chatList.getRefreshableView().setScrollingCacheEnabled(false);
        chatList.getRefreshableView().setDivider(new ColorDrawable(0));
        chatList.getRefreshableView().setSelector(new ColorDrawable(0));
        chatList.getRefreshableView().requestFocus();
        mChatActivity.setSoftKeyboardVisibilityChangeListener(this);
        // loadMore is triggered by InfiniteScrollListener as the user nears the top. It does
        // nothing once isNoDataToLoad has been set by an empty page.
        mInfiniteScrollListener = new InfiniteScrollListener(5) {
            @Override
            public void loadMore(int page, int totalItemsCount) {
                if (isNoDataToLoad) return;
                DebugLog.e("Page: " + page + " | totalItemsCount: " + totalItemsCount);
                AnalyticsUtil.setupEvent(tracker, "ChatView", "scrollup", "/loadmore");
                loadMoreChat();
            }
        };
        chatList.getRefreshableView().setOnScrollListener(mInfiniteScrollListener);

        // Collapses tempHeader to zero height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        tempHeader.setLayoutParams(lp);
        // Touching the list while the keyboard is up closes the keyboard, scrolls to the newest
        // row and closes the emoji popup. Returning false lets the list still handle the touch for
        // scrolling.
        chatList.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isKeyBoardVisible) {
                    hideKeyboard();
                    if (chatAdapter != null) {
                        scrollMyListView(chatAdapter.getCount());
                    }
                    hideEmoji();
                }
                return false;
            }
        });

        chatList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Only refreshes when the refresh view reports a scroll offset of 0 or more.
                if (refreshView.getScrollY() >= 0) {
                    isPullToRefresh = true;
                    // The list is cleared rather than replaced, so the adapter keeps its
                    // reference. Clearing lastTopicID stops loadMoreChat until the reload sets a
                    // new cursor, and removing the pending pre-draw listener stops an earlier
                    // load-more from repositioning the rebuilt list. isPullToRefresh makes
                    // initData skip the dialog, makes reloadTable finish the gesture, and makes
                    // any load-more result that is still in flight be discarded.
                    dataArray.clear();
                    lastTopicID = null;
                    if (mOnPreDrawListener != null) {
                        chatList.getRefreshableView().getViewTreeObserver().removeOnPreDrawListener(mOnPreDrawListener);
                    }
                    initData();
                    AnalyticsUtil.setupEvent(tracker, "ChatView", "pullup", "/refresh");
                }
            }
        });
    }


    @Override
    public void onDestroyView() {
        // Clearing the listener stops the activity from calling keyboard callbacks into a fragment
        // whose views are gone.
        isFragmentVisible = false;
        mChatActivity.setSoftKeyboardVisibilityChangeListener(null);
        super.onDestroyView();
    }

    boolean isFragmentVisible = false;

    /**
     * Called from onCreateView and on pull-to-refresh. It pins the list to the bottom with
     * stack-from-bottom and always-scroll transcript mode while the first page loads;
     * initMailList's callback then disables transcript mode so that prepending older rows does not
     * jump to the end.
     */
    public void initData() {
        // One handler for the fragment's life, so stopRepeatingTask reaches every pending poll.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        chatList.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chatList.getRefreshableView().setStackFromBottom(true);
        // The list and adapter are created once; later calls reuse them and keep the same
        // reference in the adapter.
        if (dataArray == null) {
            dataArray = new ArrayList<ChatCommentDataBean>();
            chatAdapter = new ChatAdapter(getActivity(), 0, dataArray);
            chatAdapter.setChatFragment(this);
            chatAdapter.setTracker(tracker);
            chatAdapter.setResendClickListener(resendClickListener);
        }
        // A fresh load may have older pages again, so the end-of-history flag set by loadMoreChat
        // is cleared.
        isNoDataToLoad = false;
        // The pull-to-refresh spinner already shows progress, so the modal dialog is only shown
        // for the initial load.
        if (!isPullToRefresh) {
            startProgressDialog();
        }
        initMailList();
    }


    /*Add the message to the chat list and post it.*/
    private void sendMessage(String title, final String content, int messageType, StampEntity stamp, final List<Photo> photoList) {
        // messageType 0 is text, and 1 and 3 are the two stamp forms picked in stampClickListener.
        // The row is shown right away in the Sending state, before the server answers.
        final ChatCommentDataBean bean = new ChatCommentDataBean();
        bean.userID = MY_USER_ID;
        bean.type = messageType;

        bean.createdAt = new Date();
        bean.mailTitle = title;
        /*attachment information*/
        if (photoList != null && photoList.size() > 0) {
            // Only the first photo's URI is shown on the row, while attCount records how many
            // photos were attached.
            Photo photo = photoList.get(0);
            bean.attLink = photo.getImageUri();
            bean.attCount = photoList.size();
            DebugLog.e(photo.getImageUri());
        } else {
            bean.attCount = 0;
        }

        // Type 1 keeps the stamp's picture_key as the comment; setCellType later looks the stamp
        // up again by that key.
        if (messageType == 1) {
            bean.cellType = ChatAdapter.CellTypeStampRight;
            bean.comment = stamp.picture_key;
            bean.stampImagePath = stamp.path;
            StampGroupEntity group = StampManager.fetchStampGroupById(stamp.stamp_group_id);
            if (group != null) {
                bean.stampType = group.save_type;
            }
        } else if (messageType == 3) {
            bean.cellType = ChatAdapter.CellTypeStampRight;
            bean.stampImagePath = stamp.picture_key;
            StampGroupEntity group = StampManager.fetchStampGroupById(stamp.stamp_group_id);
            if (group != null) {
                bean.stampType = group.save_type;
                if (!bean.stampType.equalsIgnoreCase("assert")) {
                    bean.stampImagePath = stamp.path;
                }
                bean.comment = group.picture_key;
            }
        } else {
            bean.cellType = ChatAdapter.CellTypeRight;
            bean.comment = content;
            bean.emojiComment = textToEmojiData(content);
        }
        // Sending is shown first; a later updateView call moves the row to EOF or Error.
        bean.state = ChatCommentDataBean.ChatSendStateSending;

        // "-1" marks a row added locally. When a poll brings in newer server topics,
        // refreshChatview removes every such row, so the server's copy takes the place of the
        // local one.
        bean.topicID = "-1";
        // setCellType recomputes the cell type from type and userID, overriding what was set
        // above. For type 3 it also replaces stampType with "network_image"; for type 1 it sets
        // "network" when no local stamp matches the comment.
        setCellType(bean);
        // The new row goes at the end, after the current last row. For example, with 12 rows it is
        // added at index 12.
        int indexForCurrentPos = dataArray.size();
        dataArray.add(indexForCurrentPos, bean);
        // Day headers are recomputed over the whole list after each change.
        getFirstDayInArray();
        chatAdapter.notifyDataSetChanged();

        /*Sometime the list is null*/
        if (chatList == null) return;
        // Posted so that the scroll runs after the list has laid out the new row.
        chatList.post(new Runnable() {
            public void run() {
                chatList.getRefreshableView().smoothScrollToPosition(dataArray.size());
            }
        });

        // onEvent always passes a non-null title and content (at least " "), while stamp clicks
        // pass both as null, so this test separates text posts from stamp posts.
        if (title != null || content != null) {
            AnalyticsUtil.setupEvent(tracker, "ChatView", "button", "/send_mail");
            sendEmailTest(title, content, photoList, bean);
        } else {
            AnalyticsUtil.setupEvent(tracker, "ChatView", "list", "/post_stamp");
            // The callback finds the row by identity with indexOf, so it still finds it if older
            // rows were inserted above it in the meantime.
            PostStampRequest request = new PostStampRequest();
            request.setPostStampRequestOnResult(new PostStampRequest.PostStampRequestOnResult() {
                @Override
                public void onPostStampRequestResult(boolean isSuccess, String result) {
                    // The list position of the sent row is its index + 1.
                    if (isSuccess) {
                        updateView(dataArray.indexOf(bean) + 1, ChatCommentDataBean.ChatSendStateEOF);
                    } else {
                        updateView(dataArray.indexOf(bean) + 1, ChatCommentDataBean.ChatSendStateError);
                    }
                }
            });

            request.execute(0, stamp.picture_key);
        }
    }

    /**
     * Updates a row already on screen. position is a list position, and subtracting the first
     * visible position turns it into a child index. When the row is scrolled off screen,
     * getChildAt returns null and the method returns before changing state or mailSeq.
     */
    private void updateView(int position, int state) {
        if (chatList == null || dataArray == null) return;
        View rowView = chatList.getRefreshableView().getChildAt(position - chatList.getRefreshableView().getFirstVisiblePosition());
        if (rowView == null) return;
        /*Update data*/
        try {
            // Each confirmed send takes the next sequence number. For example, if lastSeq is "41",
            // the row gets mailSeq "42" and lastSeq becomes "42". An empty or null lastSeq counts
            // as "0".
            if (lastSeq == null || lastSeq.length() == 0) {
                lastSeq = "0";
            }
            // The row's state is set before lastSeq is parsed, so a non-numeric lastSeq keeps the
            // new state, skips the mailSeq change and returns before the views are updated.
            dataArray.get(position - 1).state = state;
            int seq = Integer.parseInt(lastSeq);
            seq += 1;
            lastSeq = "" + seq;
            dataArray.get(position - 1).mailSeq = "" + seq;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The view with id chat_send_status is always hidden here; the view with id read shows the
        // Sending or Error text, next to the failure icon.
        TextView read = (TextView) rowView.findViewById(R.id.chat_send_status);
        TextView smallStatus = (TextView) rowView.findViewById(R.id.read);
        final ImageView imageview = (ImageView) rowView.findViewById(R.id.message_send_fail);

        read.setVisibility(View.INVISIBLE);
        // Any state other than these three leaves the text view and icon as they were.
        switch (state) {
            case ChatCommentDataBean.ChatSendStateSending:
                smallStatus.setVisibility(View.VISIBLE);
                imageview.setVisibility(View.GONE);
                smallStatus.setText("Sending...");
                break;
            case ChatCommentDataBean.ChatSendStateEOF:
                smallStatus.setVisibility(View.GONE);
                imageview.setVisibility(View.GONE);
                break;
            case ChatCommentDataBean.ChatSendStateError:
                smallStatus.setVisibility(View.VISIBLE);
                imageview.setVisibility(View.VISIBLE);
                smallStatus.setText("Error...");
                imageview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                break;
        }
    }

    /**
     * Builds a row from server data. userID is the ownTopic number as a string, and the state
     * starts as EOF because the message is already on the server. isInserted true puts the row at
     * index 0, which loadMoreChat uses for older pages; false appends it, which initMailList and
     * refreshChatview use. Stamp handling matches sendMessage.
     */
    private void addDummyChat(String content, int messageType, StampEntity stamp, int ownTopic, Date date, boolean isInserted,
                              String seq, String attLink, String mailTitle, int attCount,
                              String nickName, String iconUrl, String email) {
        final ChatCommentDataBean object = new ChatCommentDataBean();
        object.userID = "" + ownTopic;
        object.type = messageType;

        object.createdAt = date;
        object.mailTitle = mailTitle;
        object.mailSeq = seq;

        /*More information*/
        object.attLink = attLink;
        object.attCount = attCount;


        if (messageType == 1) {
            object.cellType = ChatAdapter.CellTypeStampRight;
            object.comment = stamp.picture_key;
            object.stampImagePath = stamp.path;
            StampGroupEntity group = StampManager.fetchStampGroupById(stamp.stamp_group_id);
            if (group != null) {
                object.stampType = group.save_type;
            }
        } else if (messageType == 3) {
            object.cellType = ChatAdapter.CellTypeStampRight;
            object.stampImagePath = stamp.picture_key;
            StampGroupEntity group = StampManager.fetchStampGroupById(stamp.stamp_group_id);
            if (group != null) {
                object.stampType = group.save_type;
                if (!object.stampType.equalsIgnoreCase("assert")) {
                    object.stampImagePath = stamp.path;
                }
                object.comment = group.picture_key;
            }
        } else {
            object.cellType = ChatAdapter.CellTypeRight;
            object.comment = content;
            object.emojiComment = textToEmojiData(content);
        }
        object.state = ChatCommentDataBean.ChatSendStateEOF;

        setCellType(object);
        setUserData(object, nickName, iconUrl, email);
        // loadMoreChat inserts each row of a page at index 0 in turn, so the page ends up reversed
        // at the top of the list.
        if (isInserted) {
            dataArray.add(0, object);
        } else {
            int indexForCurrentPos = dataArray.size();
            dataArray.add(indexForCurrentPos, object);
        }
    }

    /**
     * Refreshes day headers and the adapter, then ends whichever loading indicator is showing.
     * Only a negative scrollTo selects the last row here; initMailList passes 0 and scrolls with
     * scrollMyListView instead.
     */
    private void reloadTable(long scrollTo) {
        getFirstDayInArray();
        chatAdapter.notifyDataSetChanged();
        if (scrollTo < 0) {
            int indexForCurrentPos = dataArray.size();
            chatList.getRefreshableView().setSelection(indexForCurrentPos - 1);
        }
        // The flag decides between the pull gesture and the modal dialog, and is cleared so that
        // the next load uses the dialog again.
        if (isPullToRefresh) {
            chatList.onRefreshComplete();
        } else {
            stopProgressDialog();
        }
        isPullToRefresh = false;
    }

    private void setUserData(ChatCommentDataBean bean, String nickName, String iconUrl, String email) {
        // Type 2 rows are info cells and carry no author.
        if (bean.type == 2) {
            return;
        }
        bean.userImagePath = iconUrl;
        // A null or empty nickname falls back to the author's email.
        if (nickName != null && nickName.length() != 0) {
            bean.userNickName = nickName;
        } else {
            bean.userNickName = email;
        }
    }

    /**
     * Chooses the adapter cell type from the message type, and from whether userID is null or
     * equal to MY_USER_ID. Types outside 0 to 3 keep the cell type they already had.
     */
    private void setCellType(ChatCommentDataBean bean) {
        switch (bean.type) {
            // Text rows also rebuild their emoji data from the comment on each call.
            case 0:
                if (bean.userID == null || bean.userID.equalsIgnoreCase(MY_USER_ID)) {
                    bean.cellType = ChatAdapter.CellTypeRight;
                    bean.emojiComment = textToEmojiData(bean.comment);
                } else {
                    bean.cellType = ChatAdapter.CellTypeLeft;
                    bean.emojiComment = textToEmojiData(bean.comment);
                }
                break;
            case 1:
                // Type 1 looks up the local stamp by the image key kept in comment. If none is
                // found, stampType becomes "network".
                StampEntity stamp = StampManager.fetchStampByImage(bean.comment);
                if (stamp != null) {
                    bean.stampImagePath = stamp.path;
                    StampGroupEntity group = StampManager.fetchStampGroupById(stamp.stamp_group_id);
                    if (group != null) {
                        bean.stampType = group.save_type;
                    }
                } else {
                    bean.stampType = "network";
                }
                if (bean.userID == null || bean.userID.equalsIgnoreCase(MY_USER_ID)) {
                    bean.cellType = ChatAdapter.CellTypeStampRight;
                } else {
                    bean.cellType = ChatAdapter.CellTypeStampLeft;
                }
                break;
            case 2:
                bean.cellType = ChatAdapter.CellTypeInfo;
                break;
            case 3:
                // Type 3 always ends up as "network_image", whatever save_type sendMessage or
                // addDummyChat stored.
                bean.stampType = "network_image";
                if (bean.userID == null || bean.userID.equalsIgnoreCase(MY_USER_ID)) {
                    bean.cellType = ChatAdapter.CellTypeStampRight;
                } else {
                    bean.cellType = ChatAdapter.CellTypeStampLeft;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the emoji panel. The popup needs the keyboard height, so when the keyboard is down
     * it only sets isShowingEmoji and opens the keyboard; onSoftKeyboardShow then shows the popup
     * at that height. When the popup is already open, it closes it and brings the keyboard back.
     * The button switches between its keyboard and stamp icons.
     */
    void showHideEmoji() {
        EditText chatEdit = getChildFragmentChatEdit();
        ImageView imgBtn = getChildFragmentSwitchEmoji();
        if (!popupWindow.isShowing()) {
            // The popup is placed at the bottom of parentLayout with the keyboard's height, so it
            // covers the same space as the keyboard.
            if (isKeyBoardVisible) {
                popupWindow.setHeight(keyboardSize);
                popupWindow.showAtLocation(mChatActivity.parentLayout, Gravity.BOTTOM, 0, 0);
            } else {
                isShowingEmoji = true;
                Utils.showSoftKeyboard(mlTabActivity, chatEdit);
            }
            if (imgBtn != null) {
                imgBtn.setImageResource(R.drawable.img_1_3_input_btn_keyboard_selector);
            }
        } else {
            popupWindow.dismiss();
            Utils.showSoftKeyboard(mlTabActivity, chatEdit);
            if (imgBtn != null) {
                imgBtn.setImageResource(R.drawable.img_1_3_input_btn_stamp_emoji_selector);
            }
        }
    }

    /**
     * Also clears isShowingEmoji when the popup is not open, which cancels a pending request to
     * show it after the keyboard appears.
     */
    public void hideEmoji() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            ImageView imgBtn = getChildFragmentSwitchEmoji();
            if (imgBtn != null) {
                imgBtn.setImageResource(R.drawable.img_1_3_input_btn_stamp_emoji_selector);
            }
        }
        isShowingEmoji = false;
    }

    public void hideKeyboard() {
        EditText chatEdit = getChildFragmentChatEdit();
        if (chatEdit == null) return;
        InputMethodManager imm = (InputMethodManager) mChatActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatEdit.getWindowToken(), 0);
        // Cleared right away instead of waiting for onSoftKeyboardHide, so code that runs next
        // sees the keyboard as gone.
        isKeyBoardVisible = false;
    }

    private void enablePopUpView() {
        // Not focusable (last argument false), so the EditText keeps focus and the keyboard while
        // the popup is open.
        popupWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, keyboardSize, false);
    }

    /*Delete the selection, or the emoji tag or character before the cursor*/
    private void deleteEmoji() {
        EditText chatEdit = getChildFragmentChatEdit();
        if (chatEdit == null) return;
        String text = chatEdit.getText().toString();
        int startSelect = chatEdit.getSelectionStart();
        int endSelect = chatEdit.getSelectionEnd();
        startSelect = Math.max(startSelect, 0);
        endSelect = Math.max(endSelect, 0);
        // lastSelect and firstSelect put a backwards selection in order, as in the insert
        // listeners.
        int lastSelect = Math.max(startSelect, endSelect);
        int firstSelect = Math.min(startSelect, endSelect);

        // lastIndexOf with a negative start returns -1, so these lookups are harmless when the
        // cursor is at 0; that case returns just below.
        int startTag = text.lastIndexOf("[", lastSelect - 1);
        int endTag = text.lastIndexOf("]", lastSelect - 1);
        if (startSelect == 0 && endSelect == 0) {
            return;
        }

        // A plain cursor removes either a whole "[name]" tag or one character. For example, with
        // text "ab[xy]" and the cursor at 6, the last "]" is at 5 and the last "[" at 2, so "xy"
        // is checked; if it is a known emoji name, characters 2 to 6 are removed, leaving "ab".
        if (startSelect == endSelect) {
            if (endTag > -1 && endTag == lastSelect - 1) {
                String tempStr = text.substring(startTag + 1, endTag);
                // Unknown bracket text is not treated as a tag; only the character before the
                // cursor is removed.
                if (popUpView.checkEmojiByName(tempStr)) {
                    Editable emoji = chatEdit.getText();
                    emoji.replace(startTag, endTag + 1, "", 0, 0);
                } else {
                    Editable emoji = chatEdit.getText();
                    emoji.replace(firstSelect - 1, lastSelect, "", 0, 0);
                }
            } else {
                Editable emoji = chatEdit.getText();
                emoji.replace(firstSelect - 1, lastSelect, "", 0, 0);
            }
        } else {
            // With a selection, the selected range is removed.
            Editable emoji = chatEdit.getText();
            emoji.replace(firstSelect, lastSelect, "", 0, 0);
        }
    }

    private String textToEmojiData(String text) {
        if (text == null) return null;
        // Only text with a "[" is passed to the popup's converter; any other text, and null, gives
        // null emoji data.
        if (text.contains("[")) {
            return popUpView.textToEmojiData(text);
        }
        return null;
    }

    @Override
    public void onSoftKeyboardShow(int keyboardSize) {
        isKeyBoardVisible = true;
        this.keyboardSize = keyboardSize;
        // Completes a request made by showHideEmoji while the keyboard was down, now that the
        // keyboard height is known.
        if (isShowingEmoji) {
            isShowingEmoji = false;
            popupWindow.setHeight(this.keyboardSize);
            popupWindow.showAtLocation(mChatActivity.parentLayout, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void onSoftKeyboardHide() {
        isKeyBoardVisible = false;
        // Closing the keyboard also closes the emoji popup, since the popup stands in for the
        // keyboard's space.
        hideEmoji();
    }

    /*Mark each item that is the first of its day*/
    public void getFirstDayInArray() {
        // Only month and day of month are compared, after DateManager.GetUTCtime. For example,
        // rows at 3 March 09:00 and 3 March 22:00 give the second row isFirst false, and a row on
        // 4 March gets true. Row 0 is always true. A failed conversion leaves that row's flag as
        // it was.
        int size = dataArray.size();
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < size; i++) {
            ChatCommentDataBean bean = dataArray.get(i);
            if (i == 0) {
                bean.isFirst = true;
                continue;
            }
            ChatCommentDataBean prevBean = dataArray.get(i - 1);
            try {
                Date prevCreatedAt = DateManager.GetUTCtime(prevBean.createdAt);
                Date createdAt = DateManager.GetUTCtime(bean.createdAt);

                cal.setTime(prevCreatedAt);
                int prevMonth = cal.get(Calendar.MONTH);
                int prevDay = cal.get(Calendar.DATE);

                cal.setTime(createdAt);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DATE);

                if (prevDay == day && prevMonth == month) {
                    bean.isFirst = false;
                } else {
                    bean.isFirst = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*This function will be called when user download stamp successful.*/
    public void updateDownloadedStamp(String stampID) {
        // stampID may list several IDs separated by commas; for example "a,b" adds "a" and then
        // "b", after which the stamp grid is rebuilt once and its first stamp selected.
        if (stampID.contains(",")) {
            String array[] = stampID.split(",");
            int size = array.length;
            for (int i = 0; i < size; i++) {
                popUpView.addNewStamp(array[i]);
            }
        } else {
            popUpView.addNewStamp(stampID);
        }
        popUpView.initStampView();
        popUpView.selectFirstStamp();
    }

    /**
     * Set when an older page comes back empty; it stops further loadMore calls until initData
     * clears it.
     */
    private boolean isNoDataToLoad;
    private boolean isPullToRefresh;
    /**
     * Values of the first visible position and target index from the previous pre-draw pass, used
     * to detect that the list has stopped moving.
     */
    private int lastFirstVisiblePosition = 0;
    private int lastIndex = 0;

    /*Load older topics and insert them at the top of the list*/
    private void loadMoreChat() {
        // Captured before the request so the row count added by this page can be computed in the
        // callback.
        currentPos = chatAdapter.getCount();
        if (lastTopicID != null) {
            GetChatMLTopicRequest getTopicRequest = new GetChatMLTopicRequest(lastTopicID);
            getTopicRequest.setGetChatMLTopicRequestOnResult(new GetChatMLTopicRequest.GetChatMLTopicRequestOnResult() {
                @Override
                public void onGetChatMLTopicRequestResult(boolean isSuccess, List<ChatMLTopic> requestResultChatMLTopic) {
                    // A pull-to-refresh started meanwhile has cleared and is reloading the list,
                    // so this older page is thrown away.
                    if (isPullToRefresh) {
                        return;
                    }
                    if (isSuccess && requestResultChatMLTopic != null) {
                        int size = requestResultChatMLTopic.size();
                        if (size > 0) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            // Rows are prepended one at a time, so the response's last element
                            // ends up at the top of dataArray, and its ID becomes the next paging
                            // cursor.
                            lastTopicID = requestResultChatMLTopic.get(size - 1).getTopicID();
                            for (int i = 0; i < size; i++) {
                                ChatMLTopic object = requestResultChatMLTopic.get(i);

                                // When a date fails to parse, the row falls back to the current
                                // time.
                                Date date = new Date();
                                try {
                                    date = dateFormat.parse(object.getDate());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                /*this is a stamp */
                                if (Utils.isStampMessage(object.getBody()) == true) {
                                    // Stamp rows get an empty sequence here, while text rows keep
                                    // the server sequence ID.
                                    StampEntity stamp = Utils.getStamp(object.getBody());
                                    addDummyChat("", 1, stamp, object.getOwnTopic(),
                                            date, true, "", null, "", 0,
                                            object.getAuthor().getName(), object.getAuthor().getIcon().getL(),
                                            object.getAuthor().getEmail());
                                } else {
                                    addDummyChat(object.getBody(), 0, null,
                                            object.getOwnTopic(), date, true, object.getSequenceID(), object.getImageLink(),
                                            object.getSubject(), object.getAttachmentsCount(),
                                            object.getAuthor().getName(), object.getAuthor().getIcon().getL(),
                                            object.getAuthor().getEmail());
                                }
                            }
                            getFirstDayInArray();
                            chatAdapter.notifyDataSetChanged();

                            // The row the user was looking at moves down by the number of rows
                            // inserted. For example, with 20 rows and first visible position 1, a
                            // page of 10 gives 30 - 20 + 1 = 11.
                            final int index = chatAdapter.getCount() - currentPos + chatList.getRefreshableView().getFirstVisiblePosition();
                            // Restores the view to that row, keeping the first child's pixel
                            // offset from the top padding, so the page is added without a visible
                            // jump.
                            chatList.getRefreshableView().post(new Runnable() {
                                public void run() {
                                    View v = chatList.getRefreshableView().getChildAt(0);
                                    int top = (v == null) ? 0 : (v.getTop() - chatList.getRefreshableView().getPaddingTop());
                                    chatList.getRefreshableView().setSelectionFromTop(index, top);
                                }
                            });
                            // Returning false cancels the frame's drawing, so frames in which the
                            // list has not yet reached index are not shown. The listener removes
                            // itself once the first visible position equals index or index - 1, or
                            // once two passes in a row see the same position and index, which
                            // means the list has settled elsewhere.
                            mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                                public boolean onPreDraw() {
                                    DebugLog.e(chatList.getRefreshableView().getFirstVisiblePosition() + " | " + index);
                                    if (chatList.getRefreshableView().getFirstVisiblePosition() == index ||
                                            index - chatList.getRefreshableView().getFirstVisiblePosition() == 1) {
                                        chatList.getRefreshableView().getViewTreeObserver().removeOnPreDrawListener(this);
                                        return true;
                                    } else if (lastFirstVisiblePosition == chatList.getRefreshableView().getFirstVisiblePosition() &&
                                            lastIndex == index) {
                                        chatList.getRefreshableView().getViewTreeObserver().removeOnPreDrawListener(this);
                                        return true;
                                    }
                                    lastFirstVisiblePosition = chatList.getRefreshableView().getFirstVisiblePosition();
                                    lastIndex = index;
                                    return false;
                                }
                            };
                            chatList.getRefreshableView().getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);
                        } else {
                            // An empty page ends paging. A failed request leaves the flag alone,
                            // so a later scroll can try again.
                            isNoDataToLoad = true;
                        }
                    }
                }
            });
            getTopicRequest.execute();
        }
    }

    private void scrollMyListView(final int pos) {
        if (chatList == null) return;
        /*Posted so the selection is applied after the list is laid out.*/
        chatList.post(new Runnable() {
            public void run() {
                chatList.getRefreshableView().setSelection(pos);
            }
        });
    }

    /**
     * Called by EventBus when the input bar submits, only while the fragment is registered between
     * onResume and onStop. Empty fields become " ". For example, title "" with body "hi" sends
     * title " " and content "hi"; both empty with no photos sends nothing.
     */
    public void onEvent(InputTextSubmitEvent event) {
        String title, body;
        body = event.getBody().toString().trim();
        title = event.getTitle().toString().trim();
        if (title == null || title.length() == 0) {
            title = " ";
        }
        String content = body;
        if (content == null || content.length() == 0) {
            content = " ";
        }
        /*With photos, send even when the text is empty*/
        if (event.getPhotoList() != null && event.getPhotoList().size() > 0) {
            sendMessage(title, content, 0, null, event.getPhotoList());
            hideKeyboard();
        } else {
            if (title.equals(" ") && content.equals(" ")) {
                return;
            }
            sendMessage(title, content, 0, null, event.getPhotoList());
            hideKeyboard();
        }
    }

    public void onEvent(EmojiSelectEvent event) {
        showHideEmoji();
    }

    /**
     * Passed to ChatAdapter in initData for the rows' resend action.
     */
    ChatAdapter.ResendClickListener resendClickListener = new ChatAdapter.ResendClickListener() {
        @Override
        public void onResendClicked(int position) {
        }
    };

    /**
     * Loads the newest page (null cursor) and rebuilds the list. Element 0 of the response is the
     * newest topic and supplies newestTopicID and lastSeq, while the last element supplies
     * lastTopicID. Rows are appended from last to first, so the oldest ends up at the top and the
     * newest at the bottom.
     */
    private void initMailList() {
        GetChatMLTopicRequest getMlTopicRequest = new GetChatMLTopicRequest(null);
        getMlTopicRequest.setGetChatMLTopicRequestOnResult(new GetChatMLTopicRequest.GetChatMLTopicRequestOnResult() {
            @Override
            public void onGetChatMLTopicRequestResult(boolean isSuccess, List<ChatMLTopic> requestResultChatMLTopic) {

                if (isSuccess && requestResultChatMLTopic != null) {
                    // size is the last index here, so an empty response gives -1 and takes the
                    // else branch.
                    int size = requestResultChatMLTopic.size() - 1;
                    if (size >= 0) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        lastTopicID = requestResultChatMLTopic.get(size).getTopicID();
                        lastSeq = requestResultChatMLTopic.get(0).getSequenceID();
                        newestTopicID = requestResultChatMLTopic.get(0).getTopicID();
                        for (int i = size; i >= 0; i--) {
                            ChatMLTopic object = requestResultChatMLTopic.get(i);

                            Date date = new Date();
                            try {
                                date = dateFormat.parse(object.getDate());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            /*this is a stamp */
                            if (Utils.isStampMessage(object.getBody()) == true) {
                                // Stamp rows from this load use the topic ID as their sequence,
                                // while text rows use the sequence ID.
                                StampEntity stamp = Utils.getStamp(object.getBody());
                                addDummyChat("", 1, stamp, object.getOwnTopic(),
                                        date, false, object.getTopicID(), null, "", 0,
                                        object.getAuthor().getName(), object.getAuthor().getIcon().getL(),
                                        object.getAuthor().getEmail());
                            } else {
                                addDummyChat(object.getBody(), 0, null,
                                        object.getOwnTopic(), date, false, object.getSequenceID(),
                                        object.getImageLink(), object.getSubject(), object.getAttachmentsCount(),
                                        object.getAuthor().getName(), object.getAuthor().getIcon().getL(),
                                        object.getAuthor().getEmail());
                            }
                        }
                        // Once the page is in, the newest sequence is saved and the account's
                        // unread records are cleared, since the user is now viewing the chat.
                        updateMaxSeq();
                        resetAllUnreadCount();
                    } else {
                        DebugLog.e("No mail to load");
                        // Sentinel values for an empty list, so that later polls and load-more
                        // requests still have values to compare and page from.
                        lastTopicID = "-1";
                        lastSeq = "0";
                        newestTopicID = "-1";
                    }
                } else {
                    DebugLog.e("Null return");
                }
                // Runs on success, failure and empty results alike, so the dialog or refresh
                // gesture always ends.
                chatList.setAdapter(chatAdapter);
                reloadTable(0);
                scrollMyListView(chatAdapter.getCount());
                // Once the first page is shown, transcript scrolling is turned off so that
                // prepending older pages keeps the user's position.
                chatList.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                if (mInfiniteScrollListener != null) {
                    mInfiniteScrollListener.setFirstLoadItem(3);
                }
                // Polling starts after the first load, so newestTopicID is set before the first
                // comparison. A load that ends while paused leaves it to onResume.
                if (isResumed()) {
                    startRepeatingTask();
                }
            }
        });
        getMlTopicRequest.execute();
    }

    /**
     * Posts a text topic with the URIs of all attached photos. On success with a non-null result
     * the local row moves to EOF; otherwise it moves to Error. In both cases the .jpg files under
     * TEMP_DIR are deleted afterwards.
     */
    private void sendEmailTest(String title, String content, List<Photo> photoList, final ChatCommentDataBean bean) {
        List<String> temp = new ArrayList<String>();
        if (photoList != null && photoList.size() > 0) {
            for (Photo photo : photoList) {
                DebugLog.e(photo.getImageUri());
                temp.add(photo.getImageUri());
            }
        }
        PostTopicRequest sendMessageRequest = new PostTopicRequest();
        sendMessageRequest.setPostTopicRequestOnResult(new PostTopicRequest.PostTopicRequestOnResult() {
            @Override
            public void onPostTopicRequestResult(boolean isSuccess, String result) {
                // As with stamps, the row is found by identity with indexOf, so rows inserted
                // earlier in the list do not break the lookup.
                if (isSuccess && result != null) {
                    updateView(dataArray.indexOf(bean) + 1, ChatCommentDataBean.ChatSendStateEOF);
                } else {
                    updateView(dataArray.indexOf(bean) + 1, ChatCommentDataBean.ChatSendStateError);
                    if (result != null) {
                        int length = result.length();
                        if (length == 0) {
                        }
                    }
                }
                /*delete temp files*/
                FileManager.delete(new File(ChatFragment.TEMP_DIR), JPEG_EXTENSION);
            }
        });
        sendMessageRequest.execute(null, null, title,content, temp);
    }

    /**
     * Each call makes a new non-cancelable dialog and overwrites mProgress, so stopProgressDialog
     * only dismisses the most recent one; starts and stops need to be paired.
     */
    public void startProgressDialog() {
        mProgress = new ProgressDialog(mlTabActivity);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getResources().getString(R.string.loading));
        mProgress.setCancelable(false);
        mProgress.show();
    }

    public void stopProgressDialog() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    /**
     * Deletes the unread records for the current account and local part, counts the account's
     * remaining unread messages, and stores that total on the user account row.
     */
    private void resetAllUnreadCount() {
        ParamUtil paramUtil = ParamUtil.getParams();
        String accountName = paramUtil.getEmail();
        String domain = paramUtil.getLocalPart();

        UnreadSequenceDAO unreadSequenceDAO = UnreadSequenceDAO.getInstance(ApplicationUtil.getContext());
        unreadSequenceDAO.deleteByLocalpart(accountName, domain);

        int unreadMsgCnt = unreadSequenceDAO.getAllUnreadCnt(accountName);

        UserAccountDAO userAccountDAO = UserAccountDAO.getInstance(ApplicationUtil.getContext());
        userAccountDAO.updateUnreadCount(new String[]{String.valueOf(unreadMsgCnt)}, accountName);
    }

    /*----------------------------This  is for refrash chat view when receive a new message during view chat view.-----------------------------*/
    private int mInterval = 20000;
    /**
     * Refreshes and then reschedules itself, which keeps a chain of polls running every mInterval
     * milliseconds (20 seconds) until stopRepeatingTask removes it. The request is asynchronous,
     * so the next poll is scheduled without waiting for the response.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            refreshChatview();
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    /**
     * Needs mHandler, which initData creates. A pending poll is dropped first, so one poll chain
     * runs.
     */
    void startRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
        mHandler.postDelayed(mStatusChecker, mInterval);
    }

    /**
     * Called from onPause, so no polling happens while the fragment is not in the foreground.
     */
    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Polls the newest page and appends only topics newer than newestTopicID. IDs are compared
     * with String.compareTo, which goes character by character, so IDs of equal length compare in
     * numeric order.
     */
    private void refreshChatview() {
        /*refresh mail list*/
        GetChatMLTopicRequest getMlTopicRequest = new GetChatMLTopicRequest(null);
        getMlTopicRequest.setGetChatMLTopicRequestOnResult(new GetChatMLTopicRequest.GetChatMLTopicRequestOnResult() {
            @Override
            public void onGetChatMLTopicRequestResult(boolean isSuccess, List<ChatMLTopic> requestResultChatMLTopic) {
                if (isSuccess && requestResultChatMLTopic != null) {
                    // size is the last index; an empty response is ignored.
                    int size = requestResultChatMLTopic.size() - 1;
                    if (size >= 0) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        int compareTopic = 0;
                        String topicID = requestResultChatMLTopic.get(0).getTopicID();
                        DebugLog.e(topicID + " | topicID | " + newestTopicID);
                        // While newestTopicID is null, compareTopic stays 0, so a non-null,
                        // non-empty newest ID takes the branch that skips updating.
                        if (newestTopicID != null) {
                            compareTopic = topicID.compareTo(newestTopicID);
                        }
                        if (topicID != null && topicID != "" &&
                                compareTopic <= 0) {
                            DebugLog.e("Don't need to update database");
                        } else {
                            // New server topics are about to be appended, so the locally added
                            // "-1" rows are dropped first; the server's copies of those messages
                            // arrive as part of the new topics.
                            ArrayList<Integer> defaultTopicPosArray = getPositionOfDefaultTopic();
                            if (defaultTopicPosArray.size() > 0) {
                                // Attention : must remove old backup cells from last to first.
                                for (int i = defaultTopicPosArray.size() - 1; i >= 0; i--) {
                                    // tempPos is an int, so remove(int) removes by index rather
                                    // than by value. Going from the highest index down keeps the
                                    // lower indices valid: for positions [3, 7], removing 7 first
                                    // leaves 3 in place.
                                    int tempPos = defaultTopicPosArray.get(i);
                                    try {
                                        dataArray.remove(tempPos);
                                    } catch (IndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Goes from oldest to newest and skips anything not newer than the
                            // stored ID, so each new topic is appended once, in time order at the
                            // bottom.
                            for (int i = size; i >= 0; i--) {
                                ChatMLTopic object = requestResultChatMLTopic.get(i);

                                topicID = object.getTopicID();
                                if (topicID.compareTo(newestTopicID) <= 0) {
                                    continue;
                                }
                                DebugLog.e("need to update database: " + topicID);
                                Date date = new Date();
                                try {
                                    date = dateFormat.parse(object.getDate());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                /*this is a stamp */
                                if (Utils.isStampMessage(object.getBody()) == true) {
                                    StampEntity stamp = Utils.getStamp(object.getBody());
                                    addDummyChat("", 1, stamp, object.getOwnTopic(),
                                            date, false, object.getTopicID(), null, "", 0,
                                            object.getAuthor().getName(), object.getAuthor().getIcon().getL(),
                                            object.getAuthor().getEmail());
                                } else {
                                    addDummyChat(object.getBody(), 0,
                                            null, object.getOwnTopic(), date, false, object.getSequenceID(),
                                            object.getImageLink(), object.getSubject(), object.getAttachmentsCount(),
                                            object.getAuthor().getName(), object.getAuthor().getIcon().getL(), object.getAuthor().getEmail());
                                }
                            }
                            // The stored newest ID and sequence move forward to element 0, are
                            // saved to the database, and unread counts are cleared again.
                            newestTopicID = requestResultChatMLTopic.get(0).getTopicID();
                            lastSeq = requestResultChatMLTopic.get(0).getSequenceID();
                            updateMaxSeq();
                            resetAllUnreadCount();
                            getFirstDayInArray();
                            chatAdapter.notifyDataSetChanged();
                            // Posted so the scroll to the new last row runs after the adapter
                            // change has been laid out.
                            chatList.getRefreshableView().post(new Runnable() {
                                public void run() {
                                    int indexForCurrentPos = dataArray.size();
                                    chatList.getRefreshableView().smoothScrollToPosition(indexForCurrentPos);
                                }
                            });
                        }
                    }
                }
            }
        });
        getMlTopicRequest.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the poll chain. onResume restarts it if the first load has finished.
        stopRepeatingTask();
        ApplicationUtil.getInstance().isChatViewActive = false;
    }

    /*Positions of locally added messages not yet confirmed by the server*/
    private ArrayList<Integer> getPositionOfDefaultTopic() {
        // Returns indices in ascending order, which the removal loop in refreshChatview depends on
        // when it walks them backwards; an empty or null list gives an empty result.
        if (dataArray == null || dataArray.size() == 0) {
            return new ArrayList<Integer>();
        }
        ArrayList<Integer> resultArray = new ArrayList<Integer>();
        int size = dataArray.size();
        String topicID;
        for (int i = 0; i < size; i++) {
            ChatCommentDataBean bean = dataArray.get(i);
            topicID = bean.topicID;
            // Only rows added by sendMessage carry topicID "-1".
            if (topicID != null && topicID.equals("-1")) {
                resultArray.add(i);
            }
        }
        return resultArray;
    }

    /**
     * Stores lastSeq as the account's highest sequence for the current local part.
     */
    private void updateMaxSeq() {
        ParamUtil paramUtil = ParamUtil.getParams();
        String accountName = paramUtil.getEmail();
        String domain = paramUtil.getLocalPart();

        MaxSequenceDAO maxSequenceDAO = MaxSequenceDAO.getInstance(ApplicationUtil.getContext());
        maxSequenceDAO.update(new String[]{lastSeq}, accountName, domain);
    }

}
