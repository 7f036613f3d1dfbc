/*
 * Sets the title, body and avatar fields of a SharePhotoDetailsCommentViewHolder from views found
 * by id under a source view, and unbind sets them back to null. unbind works only once after
 * construction.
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

public class SharePhotoDetailsCommentViewHolder_ViewBinding implements Unbinder {
  private SharePhotoDetailsCommentViewHolder target;

  @UiThread
  public SharePhotoDetailsCommentViewHolder_ViewBinding(SharePhotoDetailsCommentViewHolder target,
      View source) {
    this.target = target;

    // A missing id or a view of the wrong class makes the lookup throw with the field named in the
    // message.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
    target.tvBody = Utils.findRequiredViewAsType(source, R.id.body, "field 'tvBody'", TextView.class);
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.image, "field 'ivAvatar'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SharePhotoDetailsCommentViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Once target is null, a repeated unbind throws at the check above instead of touching the
    // holder.
    this.target = null;

    target.tvTitle = null;
    target.tvBody = null;
    target.ivAvatar = null;
  }
}
