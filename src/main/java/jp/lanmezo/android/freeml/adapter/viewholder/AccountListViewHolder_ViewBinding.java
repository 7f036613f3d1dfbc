/*
 * Fills the four view fields of an AccountListViewHolder from the row view and clears them again
 * on unbind. The constructor looks up each id and casts it, failing if a view is missing or of
 * another type. Unbind nulls the fields and the stored target.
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

public class AccountListViewHolder_ViewBinding implements Unbinder {
  private AccountListViewHolder target;

  @UiThread
  public AccountListViewHolder_ViewBinding(AccountListViewHolder target, View source) {
    this.target = target;

    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.tvEmail = Utils.findRequiredViewAsType(source, R.id.tvEmail, "field 'tvEmail'", TextView.class);
    target.tvMailCount = Utils.findRequiredViewAsType(source, R.id.tvMailCount, "field 'tvMailCount'", TextView.class);
    target.imgIcon = Utils.findRequiredViewAsType(source, R.id.imgIcon, "field 'imgIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AccountListViewHolder target = this.target;
    // A second unbind finds target null and throws, so each binding can be unbound only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvEmail = null;
    target.tvMailCount = null;
    target.imgIcon = null;
  }
}
