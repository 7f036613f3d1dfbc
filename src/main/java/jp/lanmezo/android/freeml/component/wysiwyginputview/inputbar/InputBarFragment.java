/*
 * Collects a chat post's title, emoji-capable body and attached photos, and posts them as an
 * InputTextSubmitEvent on the default EventBus. Photos are chosen through a camera/gallery dialog
 * that first checks runtime permissions; both intents are started on the enclosing MLTabActivity,
 * and a photo is added when a PhotoSelectEvent arrives. Each photo is held both in mPhotoList,
 * which drives list visibility and is saved across recreation, and in mAdapter, whose list is what
 * gets submitted, so the two must change together. Views are usable only after ButterKnife binding
 * in onCreateView.
 */
package jp.lanmezo.android.freeml.component.wysiwyginputview.inputbar;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

import jp.lanmezo.android.freeml.MLTabActivity;
import jp.lanmezo.android.freeml.MailChatActivityGroup;
import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.component.wysiwyginputview.RemoveItem;
import jp.lanmezo.android.freeml.component.wysiwyginputview.event.EmojiSelectEvent;
import jp.lanmezo.android.freeml.component.wysiwyginputview.event.InputTextSubmitEvent;
import jp.lanmezo.android.freeml.component.wysiwyginputview.event.PhotoSelectEvent;
import jp.lanmezo.android.freeml.component.wysiwyginputview.event.RetryPickImageEvent;
import jp.lanmezo.android.freeml.component.wysiwyginputview.inputbar.sub.CustomAdapter;
import jp.lanmezo.android.freeml.customview.EmojiconEditText;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.FileManager;
import jp.lanmezo.android.freeml.util.KeyboardUtil;
import jp.lanmezo.android.freeml.util.PermissionUtils;

public class InputBarFragment extends Fragment {
    /**
     * Request codes given to mlTabActivity.startActivityForResult; the result is delivered to that
     * activity's onActivityResult, not to this fragment.
     */
    private static final int GET_PHOTO_FROM_GALLERY = 2;
    private static final int TAKE_PHOTO_FROM_CAMERA = 1;
    private static final String EX = ".jpg";
    /**
     * Static, so it outlives this fragment instance; takePhotoFromCamera sets it to the MediaStore
     * uri and file name the camera was told to write.
     */
    public static PhotoSelectEvent pending_path_take_photo;
    public static Uri capturePhotoUri;
    private static final String SAVE_STATE_KEY_FOR_INPUT_BAR_TITLE = "mTitleText";
    private static final String SAVE_STATE_KEY_FOR_INPUT_BAR_BODY = "mBodyText";
    private static final String SAVE_STATE_KEY_FOR_PHOTO_LIST = "mPhotoList";
    /**
     * Evaluated once at class load; submitInputText limits the total size of everything in this
     * directory, not just of the attached files.
     */
    private static final String TEMP_DIR = Environment.getExternalStorageDirectory().getPath() +
            "/.freeml_tmp";
    /**
     * These fields are filled by ButterKnife.bind in onCreateView and are null before that.
     */
    @BindView(R.id.input_view_text_title)
    EditText mTitleText;

    @BindView(R.id.input_view_text_body)
    EmojiconEditText mBodyText;

    @BindView(R.id.input_view_btn_submit)
    ImageView mSubmitView;

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    @BindView(R.id.separator_attach_file)
    View mSepator;

    static int count = 0;

    /**
     * Saved to and restored from the instance state Bundle; onEvent(PhotoSelectEvent) and clear()
     * keep it in step with mAdapter.
     */
    private ArrayList<Photo> mPhotoList = new ArrayList<>();

    /**
     * Rebuilt from mPhotoList in setRecyclerViewAdapter; its getListImage() is the list that
     * submitInputText checks and sends.
     */
    protected CustomAdapter<Photo> mAdapter;

    /**
     * Grandparent activity found in onCreateView; serves as Context for dialogs and permission
     * checks and launches the camera and gallery intents.
     */
    private MLTabActivity mlTabActivity;
    private Tracker tracker;

    public static InputBarFragment newInstance(String param1, String param2) {
        InputBarFragment fragment = new InputBarFragment();
        Bundle args = new Bundle();
        // The arguments Bundle is attached empty.
        fragment.setArguments(args);
        return fragment;
    }

    /*
     * Screen flip時に配列のデータが消えてしまうため対応
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The views can still be null when state is saved before onCreateView has bound them.
        if (mTitleText != null && mTitleText.getText() != null) {
            outState.putString(SAVE_STATE_KEY_FOR_INPUT_BAR_TITLE, mTitleText.getText().toString());
        }

        if (mBodyText != null && mBodyText.getText() != null) {
            outState.putString(SAVE_STATE_KEY_FOR_INPUT_BAR_BODY, mBodyText.getText().toString());
        }

        outState.putParcelableArrayList(SAVE_STATE_KEY_FOR_PHOTO_LIST, mPhotoList);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views must be bound before the saved text is written into them below.
        View view = inflater.inflate(R.layout.fragment_input_bar, container, false);
        ButterKnife.bind(this, view);

        // onCreateView can run again on the same instance while onDestroy runs once, and EventBus
        // throws when an already registered subscriber registers again, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (savedInstanceState != null) {
            mTitleText.setText(savedInstanceState.getString(SAVE_STATE_KEY_FOR_INPUT_BAR_TITLE));
            mBodyText.setText(savedInstanceState.getString(SAVE_STATE_KEY_FOR_INPUT_BAR_BODY));

            // getParcelableArrayList returns null when the key is absent, so an empty list takes
            // its place to keep later size() and add() calls from failing.
            mPhotoList = savedInstanceState.getParcelableArrayList(SAVE_STATE_KEY_FOR_PHOTO_LIST);
            if (mPhotoList == null) {
                mPhotoList = new ArrayList<>();
            }
        }

        // Requires the host activity's parent to be a MailChatActivityGroup whose parent is an
        // MLTabActivity; any other hierarchy throws ClassCastException or NullPointerException
        // here.
        mlTabActivity = (MLTabActivity) ((MailChatActivityGroup) getActivity().getParent()).getParent();
        ApplicationUtil application = (ApplicationUtil) mlTabActivity.getApplication();
        tracker = application.getTracker(ApplicationUtil.TrackerName.APP_TRACKER);
        // Runs after mPhotoList is restored and mlTabActivity is set, because the adapter is
        // filled from that list and the layout manager takes the activity as Context.
        setRecyclerViewLayoutManager();
        setRecyclerViewAdapter();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBodyText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView; events posted after this no longer reach
        // the onEvent methods.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 入力した内容をすべてクリアします
     */
    public void clear() {
        mTitleText.setText("");
        mBodyText.setText("");

        // Both photo stores are emptied so mPhotoList and mAdapter stay in step, and the
        // visibility check then hides the attachment list.
        mPhotoList.clear();
        mAdapter.clearItems();
        changeRecyclerViewVisibleIfNeeds();
    }

    /**
     * Sets whether the submit button reacts to taps.
     */
    private void setSendButton(boolean isEnable) {
        if (isEnable) {
            mSubmitView.setClickable(true);
            mSubmitView.setImageResource(R.drawable.img_1_3_input_btn_send_selector);
        } else {
            mSubmitView.setClickable(false);
            mSubmitView.setImageResource(R.drawable.img_1_3_input_btn_send_selector);
        }
    }

    /**
     * Appends U+FFFC, the object replacement character, and covers just that one character with an
     * ImageSpan so the drawable is drawn in its place; e.g. a body of length 2 gets the character
     * at index 2 and a span over [2, 3). SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge
     * outside the span.
     */
    private void insertImage() {
        // Requires the EditText's Editable to be a SpannableStringBuilder; any other Editable type
        // throws ClassCastException here.
        SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) mBodyText.getText();
        int start = spannableStringBuilder.length();

        spannableStringBuilder.append("\uFFFC");
        spannableStringBuilder.setSpan(new ImageSpan(mlTabActivity, R.drawable.dummy_img_emoji_1), start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mBodyText.setText(spannableStringBuilder);
    }

    /**
     * Shows or hides the attachment list and its separator together; does nothing when either view
     * is not bound.
     */
    public void setRecyclerViewVisible(boolean isVisible) {
        if (mRecyclerView == null || mSepator == null) {
            return;
        }

        if (isVisible) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mSepator.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mSepator.setVisibility(View.GONE);
        }
    }

    /**
     * Visible exactly when mPhotoList holds at least one photo, so a null or empty list hides it.
     */
    public void changeRecyclerViewVisibleIfNeeds() {
        // すでに選択したFileがなければ
        setRecyclerViewVisible(mPhotoList != null && mPhotoList.size() >= 1);
    }

    @OnClick(R.id.input_view_btn_add_photo)
    public void openPhotoSelectionScreen() {
        showPickerDialog();
    }

    @OnClick(R.id.input_view_btn_add_emoji)
    public void openEmojiSelectionScreen() {
        EventBus.getDefault().post(new EmojiSelectEvent());
    }

    /**
     * Validates attachments, posts the content, then clears the input; any failed check shows a
     * long toast and returns before posting, leaving the input as it was.
     */
    @OnClick(R.id.input_view_btn_submit)
    public void submitInputText() {
        // キーボードを閉じる
        KeyboardUtil.hideSoftKeyboard(getActivity());

        if (mAdapter != null && mAdapter.getListImage() != null) {
            // The count limit is 10: ten images pass, eleven are rejected.
            int sizeListImage = mAdapter.getListImage().size(); // 添付した画像の枚数


            // 添付数をチェック
            if (sizeListImage > 10) {
                Toast.makeText(ApplicationUtil.getContext(), R.string.att_count_error, Toast.LENGTH_LONG).show();
                return;
            }

            // The size check runs only when at least one image is attached, and it measures every
            // file under TEMP_DIR.
            if (sizeListImage > 0) {
                long totalFile = 0;
                File file = new File(TEMP_DIR);

                try {
                    // An IllegalArgumentException from FileManager.sizeOfDirectory is shown as its
                    // own message and aborts the submit.
                    totalFile = FileManager.sizeOfDirectory(file);
                } catch (IllegalArgumentException e) {
                    Toast.makeText(ApplicationUtil.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    return;
                }

                // 添付サイズをチェック
                if (totalFile > 4720 * 1000) {
                    // The limit is 4720 * 1000 = 4,720,000 in the units sizeOfDirectory returns:
                    // exactly 4,720,000 passes, 4,720,001 is rejected.
                    Toast.makeText(ApplicationUtil.getContext(), R.string.att_size_error, Toast.LENGTH_LONG).show();

                    return;
                }
            }
        }


        // Posting precedes clear() because plain onEvent subscribers run synchronously inside post
        // on this thread, so they read the title, body and list before the input is reset.
        EventBus.getDefault().post(InputTextSubmitEvent.newInstance(mTitleText.getText()
                                                                             .toString(), mBodyText.getText(), mAdapter.getListImage()));
        clear();
    }

    /**
     * Adds the photo to mPhotoList and to the adapter as two separate Photo instances, then shows
     * the attachment list.
     */
    public void onEvent(PhotoSelectEvent photoSelectEvent) {
        mPhotoList.add(Photo.newInstance(photoSelectEvent.getImageUri(), photoSelectEvent.getImageName()));
        addData(Photo.newInstance(photoSelectEvent.getImageUri(), photoSelectEvent.getImageName()));

        changeRecyclerViewVisibleIfNeeds();
    }

    /**
     * Deletes the file at the photo's uri path and drops the entry from mPhotoList; an
     * out-of-range position throws inside the try, only prints a stack trace and leaves the list
     * unchanged.
     */
    public void onEvent(RemoveItem removeItem) {
        AnalyticsUtil.setupEvent(tracker, "ChatView", "list", "/remove_attach_image");
        try {
            Photo photo = mPhotoList.get(removeItem.position);
            new File(photo.getImageUri()).delete();
            mPhotoList.remove(removeItem.position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Visibility is re-checked only when the event reports a size of 0.
        if (removeItem.size == 0) {
            changeRecyclerViewVisibleIfNeeds();
        }
    }

    public void onEvent(RetryPickImageEvent retryPickImageEvent) {
        // Launches the gallery picker again.
        getPhotoFromGallery();
    }

    private void addData(Photo uri) {
        mAdapter.addItem(uri);
    }

    /**
     * Item order fixes the meaning of which: 0 takes a photo, 1 chooses an existing one. Each path
     * runs at once when its permissions are held, or requests them with code 102 for the camera or
     * 101 for the gallery, which onRequestPermissionsResult maps back to the same action.
     */
    private void showPickerDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mlTabActivity);
        builder.setItems(new CharSequence[] {getString(R.string.image_uploader_menu_take_photo),
                getString(R.string.image_uploader_menu_choose_existing)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                //カメラ起動
                                AnalyticsUtil.setupEvent(tracker, "ChatView", "button", "/take_photo");
                                if (ActivityCompat.checkSelfPermission(mlTabActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mlTabActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    takePhotoFromCamera();
                                } else {
                                    // Fragment.requestPermissions routes the answer to this
                                    // fragment's onRequestPermissionsResult.
                                    requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                                }
                                break;
                            case 1:
                                //ギャラリーから選択
                                AnalyticsUtil.setupEvent(tracker, "ChatView", "button", "/pick_photo");
                                if (ActivityCompat.checkSelfPermission(mlTabActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    getPhotoFromGallery();
                                } else {
                                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                                }
                                break;
                        }
                        dialog.dismiss();
                    }
                });

        // Cancel!!!
        builder.setNegativeButton(R.string.image_uploader_menu_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setTitle(R.string.image_uploader_menu_title);
        // Not cancelable, so back or a tap outside does not close it; only choosing an item or
        // Cancel does.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Names the file by the current time in milliseconds plus .jpg, e.g. 12345.jpg, inserts a
     * MediaStore image row to get a content Uri, and passes that Uri as EXTRA_OUTPUT so the camera
     * writes the full image there.
     */
    private void takePhotoFromCamera() {
        String filename = System.currentTimeMillis() + EX;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri picUri = mlTabActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
        // Result code 1 goes to mlTabActivity's onActivityResult.
        mlTabActivity.startActivityForResult(intent, TAKE_PHOTO_FROM_CAMERA);

        // Kept in a static field so the uri and name remain available after the camera activity
        // returns, even if this fragment has been recreated.
        pending_path_take_photo = PhotoSelectEvent.newInstance(picUri.toString(), filename);
    }

    /**
     * Starts a picker over external images with result code 2, launched on mlTabActivity.
     */
    public void getPhotoFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        mlTabActivity.startActivityForResult(intent, GET_PHOTO_FROM_GALLERY);
    }

    /**
     * On first call installs a LinearLayoutManager and scrolls to 0; when one already exists it
     * keeps it and scrolls back to the first fully visible item.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mlTabActivity));
        } else {
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        mRecyclerView.scrollToPosition(scrollPosition);
    }

    /**
     * Builds a new adapter holding every photo from mPhotoList, so photos restored from saved
     * state reappear, then updates visibility.
     */
    public void setRecyclerViewAdapter() {
        mAdapter = new CustomAdapter<Photo>(new ArrayList<Photo>());
        for (Photo photo : mPhotoList) {
            mAdapter.addItem(photo);
        }

        mRecyclerView.setAdapter(mAdapter);
        changeRecyclerViewVisibleIfNeeds();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Codes 102 and 101 match those used in showPickerDialog; any other code goes to the
        // superclass.
        if (requestCode == 102) {
            // Both CAMERA and WRITE_EXTERNAL_STORAGE, requested together, must be granted. A short
            // result array, from an interrupted request, counts as denied.
            if (grantResults.length < 2 || grantResults[0] == PackageManager.PERMISSION_DENIED
                    || grantResults[1] == PackageManager.PERMISSION_DENIED) {
                PermissionUtils.showAlertDialog(mlTabActivity, getString(R.string.request_permission_camera));
            } else {
                takePhotoFromCamera();
            }
        } else if (requestCode == 101) {
            // An empty result array, from an interrupted request, counts as denied just like an
            // explicit denial; on grant the gallery opens.
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                PermissionUtils.showAlertDialog(mlTabActivity, getString(R.string.request_permission_external_storage));
            } else {
                getPhotoFromGallery();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
