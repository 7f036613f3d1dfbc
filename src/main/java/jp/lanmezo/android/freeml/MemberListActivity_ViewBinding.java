/*
 * Connects MemberListActivity to its views: the constructor fills the recyclerView field and
 * routes clicks on add_member to onAddMemberClick, and unbind undoes both. The one-argument
 * constructor searches from the window's decor view. Clicks pass through
 * DebouncingOnClickListener, which drops a click that arrives right after another.
 */
package jp.lanmezo.android.freeml;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MemberListActivity_ViewBinding implements Unbinder {
  private MemberListActivity target;

  private View view2131230736;

  @UiThread
  public MemberListActivity_ViewBinding(MemberListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MemberListActivity_ViewBinding(final MemberListActivity target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.add_member, "method 'onAddMemberClick'");
    view2131230736 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddMemberClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MemberListActivity target = this.target;
    // A second unbind fails with IllegalStateException, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;

    view2131230736.setOnClickListener(null);
    view2131230736 = null;
  }
}
