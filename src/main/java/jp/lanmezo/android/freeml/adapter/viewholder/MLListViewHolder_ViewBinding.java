/*
 * Looks up the four views of an MLListViewHolder by id on construction, requiring each to exist
 * and match its field type, and nulls them on unbind. The stored target is cleared too, so a
 * second unbind throws IllegalStateException.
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

public class MLListViewHolder_ViewBinding implements Unbinder {
  private MLListViewHolder target;

  @UiThread
  public MLListViewHolder_ViewBinding(MLListViewHolder target, View source) {
    this.target = target;

    target.mlImage = Utils.findRequiredViewAsType(source, R.id.ml_image, "field 'mlImage'", ImageView.class);
    target.mlName = Utils.findRequiredViewAsType(source, R.id.ml_name, "field 'mlName'", TextView.class);
    target.localPart = Utils.findRequiredViewAsType(source, R.id.ml_localpart, "field 'localPart'", TextView.class);
    target.mlCount = Utils.findRequiredViewAsType(source, R.id.ml_count, "field 'mlCount'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MLListViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mlImage = null;
    target.mlName = null;
    target.localPart = null;
    target.mlCount = null;
  }
}
