/*
 * Finds emoji codes written as "[...]" in a Spannable and places image spans over them. Each code
 * is looked up through EmojiDAO to get an emoji id, and the id is turned into an asset path
 * through sEmojisMap, a static map of all EmojiEntity ids to paths. Every constructor call fills
 * that map again from the database, and the map is shared by all instances. The short addEmojis
 * overloads all forward to the seven-argument one with defaults for the range and flags.
 */
package jp.lanmezo.android.freeml.customview;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.util.SparseArray;

import com.activeandroid.query.Select;

import java.util.List;

import jp.lanmezo.android.freeml.db.EmojiDAO;
import jp.lanmezo.android.freeml.entity.EmojiEntity;
import jp.lanmezo.android.freeml.util.DebugLog;

/**
 * Helper class that adds emoji spans to text. Has a static map of
 * emoji ids to emoji asset paths.
 */
public class EmojiconHandler {
	private AssetManager mngr;
	BitmapFactory.Options opt;
    private Resources res;
   
    /**
     * Shared across instances; appending an id that is already present replaces its path, so
     * reloading leaves no duplicates.
     */
    public static final SparseArray<String> sEmojisMap = new SparseArray<String>();

    

    public EmojiconHandler(Context context) {
    	init(context);
    	List<EmojiEntity> arrayEmoji = new Select().from(EmojiEntity.class).execute();
    	for (EmojiEntity emojiEntity : arrayEmoji) {
			sEmojisMap.append(emojiEntity.getId().intValue(), emojiEntity.path);
		}
    }
        private void init( Context context) {
    		mngr = context.getAssets();
    		res = context.getResources();
    		  opt = new BitmapFactory.Options();
              opt.inPreferredConfig = Bitmap.Config.RGB_565;
		}

    private String getEmojiPath(int emojiId) {
		DebugLog.i("emojiId: "+emojiId);
        return sEmojisMap.get(emojiId);
    }

    public void addEmojis(Context context, Spannable text, int emojiSize) {
    	addEmojis(context, text, emojiSize, 0, -1, false, false);
    }

    public void addEmojis(Context context, Spannable text, int emojiSize, int index, int length) {
    	addEmojis(context, text, emojiSize, index, length, false, false);
    }

    public void addEmojis(Context context, Spannable text, int emojiSize, boolean useSystem, boolean updateUI) {
    	addEmojis(context, text, emojiSize, 0, -1, useSystem, updateUI);
    }
    public void addEmojis(Context context, Spannable text, int emojiSize, int index, int length, boolean useSystem, boolean updateUI) {

        if (useSystem) {
            return;
        }

        int textLengthToProcessMax = text.length();
        // Clamps the range end to the text: with length 10, index 3 and length 4, 4 < 7 gives an
        // end of 7; a length of -1, or of 7 or more, scans to 10.
        int textLengthToProcess = (length >= 0 && length < (textLengthToProcessMax - index)) ? length
                + index
                : textLengthToProcessMax;

        if (updateUI) {
            // Removes spans over the whole text, not just the scanned range, before the range is
            // scanned again.
            EmojiconSpan[] oldSpans = text.getSpans(0, textLengthToProcessMax, EmojiconSpan.class);
            for (int i = 0; i < oldSpans.length; i++) {
                text.removeSpan(oldSpans[i]);
            }
        }

        for (int i = index; i < textLengthToProcess; ) {

            int spanSize = 1;
            // A code needs at least three characters, so a '[' within two places of the range end
            // is skipped.
            if (i + 2 < textLengthToProcess && text.charAt(i) == '[') {

    	    		// The search for ']' runs to the end of the whole text, so a found code can
    	    		// end past the range being scanned.
    	    		String processContent = text.subSequence(i, text.length()).toString();
    	    		DebugLog.e("processContent: "+processContent);
    	    		    	    	
    	    		// With no ']' after this point, indexOf gives -1 and content is empty, so
    	    		// getEmojiId returns 0 and no span is set.
    	    		String content=processContent.substring(0, processContent.indexOf("]")+1);
    	    		
    	    		DebugLog.e("content: "+content);

        	    	// get emoji position
        	    	int resourceId =  getEmojiId(content);
        	    	if(resourceId >0){
        	            // A known code is skipped as a whole; any other character moves the scan
        	            // forward by one.
        	            spanSize = content.length();
                        text.setSpan(new EmojiconSpan(context, mngr, res,opt, getEmojiPath(resourceId)), i, i + spanSize,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	    	}
            }
            i += spanSize;
        }
    }
    
  //Emojiコードを取得
    private int getEmojiId(String emojiHtml) {
    	int emojiId = 0;
    	// A string not both starting with '[' and ending with ']' is not looked up and gives 0,
    	// which addEmojis reads as not found.
    	if (emojiHtml.startsWith("[") && emojiHtml.endsWith("]")) {
    		EmojiEntity emojiEntity = EmojiDAO.getSelectOne(emojiHtml);
    		if (emojiEntity != null) {
				emojiId = emojiEntity.id;
			}
		}
    	return emojiId;
    }
}
