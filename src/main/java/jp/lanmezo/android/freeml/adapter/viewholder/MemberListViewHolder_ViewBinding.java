/*
 * Fills the avatar, name and email fields of a MemberListViewHolder from views under a source
 * view, and nulls them again on unbind.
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

public class MemberListViewHolder_ViewBinding implements Unbinder {
  private MemberListViewHolder target;

  @UiThread
  public MemberListViewHolder_ViewBinding(MemberListViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view is not of the given class, and the
    // message names the field.
    target.imgAvatar = Utils.findRequiredViewAsType(source, R.id.mlr_profile, "field 'imgAvatar'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.mlr_name, "field 'tvName'", TextView.class);
    target.tvEmail = Utils.findRequiredViewAsType(source, R.id.mlr_email, "field 'tvEmail'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MemberListViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the fields makes any later unbind fail at the check above.
    this.target = null;

    target.imgAvatar = null;
    target.tvName = null;
    target.tvEmail = null;
  }
}
