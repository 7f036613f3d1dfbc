package jp.lanmezo.android.freeml.customview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView which displays emoticons.
 *
 */
public class EmojiconTextView extends TextView {

    private EmojiconHandler emojiconHandler;
    private boolean initialized = false;

    public EmojiconTextView(Context context) {
        super(context);
        init();
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        initialized = true;
        // Setting the text again gives text from XML its spans.
        setText(getText());
    }

    /**
     * Emoji codes in the text, e.g. "[smile]", are drawn as their emoji images.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's constructor calls this before init has run.
        if (initialized && !TextUtils.isEmpty(text)) {
            if (emojiconHandler == null) {
                emojiconHandler = new EmojiconHandler(getContext());
            }
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            emojiconHandler.addEmojis(getContext(), builder, (int) getTextSize());
            text = builder;
        }
        super.setText(text, type);
    }
}
