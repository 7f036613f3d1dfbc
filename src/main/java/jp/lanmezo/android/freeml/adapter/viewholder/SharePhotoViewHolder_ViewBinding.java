/*
 * Butter Knife binding for SharePhotoViewHolder. Construction fills the holder's three view fields
 * from the row, and unbind sets them back to null once per binding.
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
 * Binds the title, date and image views of the item row onto SharePhotoViewHolder.
 */
public class SharePhotoViewHolder_ViewBinding implements Unbinder {
  private SharePhotoViewHolder target;

  @UiThread
  public SharePhotoViewHolder_ViewBinding(SharePhotoViewHolder target, View source) {
    this.target = target;

    // Each lookup is required, so a row layout lacking any of these ids fails while binding, not
    // later.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.date, "field 'tvDate'", TextView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SharePhotoViewHolder target = this.target;
    // Guards against unbinding twice; the first call has already dropped target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvDate = null;
    target.imageView = null;
  }
}
