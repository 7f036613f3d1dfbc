package jp.lanmezo.android.freeml.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 子ビューをセグメントとして扱うLinearLayout。
 * Tapping child i marks it selected (the others unselected) and reports i to the listener.
 */
public class SegmentedView extends LinearLayout {

    public interface SegmentedViewOnSelect {
        void onSegmentedViewSelect(int position);
    }

    private SegmentedViewOnSelect segmentedViewOnSelect;

    public SegmentedView(Context context) {
        super(context);
    }

    public SegmentedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSegmentedViewOnSelect(SegmentedViewOnSelect segmentedViewOnSelect) {
        this.segmentedViewOnSelect = segmentedViewOnSelect;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position);
                }
            });
        }
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        if (segmentedViewOnSelect != null) {
            segmentedViewOnSelect.onSegmentedViewSelect(position);
        }
    }
}
