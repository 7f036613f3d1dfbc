/*
 * Binds GridViewHolder's image view from the row view on construction and clears it on unbind; the
 * view must exist and be an ImageView. Calling unbind a second time throws IllegalStateException.
 */
package jp.lanmezo.android.freeml.adapter.viewholder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.lanmezo.android.freeml.R;

public class GridViewHolder_ViewBinding implements Unbinder {
  private GridViewHolder target;

  @UiThread
  public GridViewHolder_ViewBinding(GridViewHolder target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.image_item, "field 'imageView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GridViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
  }
}
