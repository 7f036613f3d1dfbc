/*
 * Edits text in which emoji codes written in square brackets are shown as images, through an
 * EmojiconHandler that is created the first time it is needed. Each text change is sorted by how
 * the length changed: a large insertion, such as a paste, is scanned only over the inserted range,
 * while a replacement at a ']' or a one-character deletion rebuilds the spans over the whole text.
 */
package jp.lanmezo.android.freeml.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import jp.lanmezo.android.freeml.R;

/**
 * EditText which displays emoticons.
 *
 */
public class EmojiconEditText extends EditText {

	private EmojiconHandler emojiconHandler;
    private int mEmojiconSize;
    private boolean mUseSystemDefault = false;

    public EmojiconEditText(Context context) {
        super(context);
        // This constructor reads no attributes, so images match the text size and system emoji
        // stay off.
        mEmojiconSize =(int) getTextSize();
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
        mEmojiconSize = (int) array.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
        mUseSystemDefault = array.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault, false);
        array.recycle();
        // Setting the current text again sends it through onTextChanged with the size and flag
        // just read.
        setText(getText());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    	
    	/**
    	 * コビーアンドペーストの時は初めて絵文字を発動する
    	 */
    	if(lengthAfter-lengthBefore>=3){
            if(emojiconHandler==null){        			
            	emojiconHandler=new EmojiconHandler(getContext());
			}
			// Scans only from start for lengthAfter characters and leaves existing spans in place,
			// since updateUI is false.
			emojiconHandler.addEmojis(getContext(),getText(), mEmojiconSize,
            		start, lengthAfter, mUseSystemDefault, false);
    	    		
    	}
    	
    	/**
    	 * 文字を変えない時は絵文字を編集しないと見なされる。
    	 * しかし、ユーザーは置き換えと言う場合は例外となる。その時は絵文字を編集していると判断する
    	 */
    	else if(lengthBefore==lengthAfter){
    		if(text.length()>0){
    			int index = getSelectionStart()-1;
    			// When the cursor is at the start, the character at 0 is checked instead.
    			index = index>=0?index:0;
    			char data=text.charAt(index);
    			if(data==']'){
        			updateText();
    			}
    		}
    	}

    	/**
    	 * 絵文字の削除のように
    	 * 絵文字を削除の場合は絵文字を編集していると判断する
    	 */
    	else if(lengthBefore>lengthAfter){
    		if(text.length()>0){
	    		if((lengthBefore-lengthAfter)<=1){
	    			// With the cursor at the start the index is -1, so charAt throws and the catch
	    			// below absorbs it.
	    			int index = getSelectionStart()-1;
	    			try {
	        			char data=text.charAt(index);
	    				// Removing a bracket leaves the code unfinished, so the spans are kept;
	    				// any other single deletion rebuilds them all.
	    				if(data!=']'&&data!='['){
	            			updateText();
	    				}
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}
	    		}	    		
    		}
    	}
    }

    /**
     * Set the size of emojicon in pixels.
     */
    public void setEmojiconSize(int pixels) {
        mEmojiconSize = pixels;
        updateText();
    }

    private void updateText() {
        if(emojiconHandler==null){        			
        	emojiconHandler=new EmojiconHandler(getContext());
		}
        // With updateUI true, every existing EmojiconSpan is removed and the whole text is scanned
        // again.
        emojiconHandler.addEmojis(getContext(),getText(), mEmojiconSize,mUseSystemDefault,true);
    }

	public void setUseSystemDefault(boolean useSystemDefault) {
		mUseSystemDefault = useSystemDefault;
	}
}
