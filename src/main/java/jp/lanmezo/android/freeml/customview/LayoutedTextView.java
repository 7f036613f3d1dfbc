package jp.lanmezo.android.freeml.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * チャットの本文などに使うTextView
 */
public class LayoutedTextView extends TextView {

    public LayoutedTextView(Context context) {
        super(context);
    }

    public LayoutedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
