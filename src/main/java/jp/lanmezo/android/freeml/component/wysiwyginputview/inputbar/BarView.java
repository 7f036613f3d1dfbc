/*
 * A plain View with the three standard constructors, so it can be created in code or inflated from
 * XML with or without a default style attribute; onFinishInflate only defers to View.
 */
package jp.lanmezo.android.freeml.component.wysiwyginputview.inputbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BarView extends View {

    public BarView(Context context) {
        super(context);
    }

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
