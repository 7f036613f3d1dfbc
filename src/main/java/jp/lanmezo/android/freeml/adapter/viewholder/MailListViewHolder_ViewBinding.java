/*
 * Attaches the four view fields of a MailListViewHolder to views in a row layout, and later clears
 * them. The constructor looks each view up by id under the source view. unbind must follow it and
 * can run only once, because it nulls the target.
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

public class MailListViewHolder_ViewBinding implements Unbinder {
  private MailListViewHolder target;

  @UiThread
  public MailListViewHolder_ViewBinding(MailListViewHolder target, View source) {
    this.target = target;

    // If the id is missing or the view has another type, the lookup throws, and the message names
    // the field.
    target.tvSeq = Utils.findRequiredViewAsType(source, R.id.mlr_seq, "field 'tvSeq'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.mlr_title, "field 'tvTitle'", TextView.class);
    target.tvDes = Utils.findRequiredViewAsType(source, R.id.mlr_desc, "field 'tvDes'", TextView.class);
    target.ivClip = Utils.findRequiredViewAsType(source, R.id.mail_list_clip, "field 'ivClip'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MailListViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind fail at the check above.
    this.target = null;

    target.tvSeq = null;
    target.tvTitle = null;
    target.tvDes = null;
    target.ivClip = null;
  }
}
