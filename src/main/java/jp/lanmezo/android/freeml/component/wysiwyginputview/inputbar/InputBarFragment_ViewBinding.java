/*
 * Connects InputBarFragment to its inflated layout: each required view is looked up by id and
 * stored in the fragment's fields, and click listeners call submitInputText,
 * openPhotoSelectionScreen and openEmojiSelectionScreen. unbind reverses this exactly once,
 * nulling the fields and detaching the listeners.
 */
package jp.lanmezo.android.freeml.component.wysiwyginputview.inputbar;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.customview.EmojiconEditText;

public class InputBarFragment_ViewBinding implements Unbinder {
  private InputBarFragment target;

  /**
   * Clickable views are kept so unbind can detach their listeners.
   */
  private View view2131230841;

  private View view2131230840;

  private View view2131230839;

  @UiThread
  public InputBarFragment_ViewBinding(final InputBarFragment target, View source) {
    this.target = target;

    View view;
    // The findRequired lookups throw IllegalStateException, naming the given field or method text,
    // when the id is missing or the view has another type.
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.input_view_text_title, "field 'mTitleText'", EditText.class);
    target.mBodyText = Utils.findRequiredViewAsType(source, R.id.input_view_text_body, "field 'mBodyText'", EmojiconEditText.class);
    view = Utils.findRequiredView(source, R.id.input_view_btn_submit, "field 'mSubmitView' and method 'submitInputText'");
    target.mSubmitView = Utils.castView(view, R.id.input_view_btn_submit, "field 'mSubmitView'", ImageView.class);
    view2131230841 = view;
    // DebouncingOnClickListener drops further clicks until the main thread re-enables it, so a
    // rapid double tap submits only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitInputText();
      }
    });
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mSepator = Utils.findRequiredView(source, R.id.separator_attach_file, "field 'mSepator'");
    view = Utils.findRequiredView(source, R.id.input_view_btn_add_photo, "method 'openPhotoSelectionScreen'");
    view2131230840 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openPhotoSelectionScreen();
      }
    });
    view = Utils.findRequiredView(source, R.id.input_view_btn_add_emoji, "method 'openEmojiSelectionScreen'");
    view2131230839 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openEmojiSelectionScreen();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InputBarFragment target = this.target;
    // A second unbind throws; target is nulled first so this binding no longer refers to the
    // fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Afterwards the fragment's view fields are null, which its own null checks in
    // setRecyclerViewVisible and onSaveInstanceState allow for.
    target.mTitleText = null;
    target.mBodyText = null;
    target.mSubmitView = null;
    target.mRecyclerView = null;
    target.mSepator = null;

    // Detaching the listeners stops the views from calling back into the fragment.
    view2131230841.setOnClickListener(null);
    view2131230841 = null;
    view2131230840.setOnClickListener(null);
    view2131230840 = null;
    view2131230839.setOnClickListener(null);
    view2131230839 = null;
  }
}
