/*
 * Butter Knife binding for SharePhotoListViewHolder. The constructor looks up three required views
 * in the row and stores them in the holder's fields, and unbind clears those fields again.
 */
package jp.lanmezo.android.freeml.adapter.viewholder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.lanmezo.android.freeml.R;

/**
 * Binds the title, date and image views of the item row onto SharePhotoListViewHolder.
 */
public class SharePhotoListViewHolder_ViewBinding implements Unbinder {
  private SharePhotoListViewHolder target;

  @UiThread
  public SharePhotoListViewHolder_ViewBinding(SharePhotoListViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type, and the
    // message names the field.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.date, "field 'tvDate'", TextView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SharePhotoListViewHolder target = this.target;
    // A second unbind ends here, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvDate = null;
    target.imageView = null;
  }
}
