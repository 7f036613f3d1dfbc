/*
 * Draws one emoji as an image span by loading its picture from the app's assets when the text
 * layout first asks for it. The path constructor, used by EmojiconHandler, supplies the asset name
 * and shared decode options; the drawable is then built once, scaled to a fixed square size, and
 * reused on later calls.
 */
package jp.lanmezo.android.freeml.customview;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import java.io.IOException;
import java.io.InputStream;

import jp.lanmezo.android.freeml.util.DebugLog;
import jp.lanmezo.android.freeml.util.Utils;

/**
 * =====================================
 * Span to draw emoticons
 * =====================================
 */
public class EmojiconSpan extends DynamicDrawableSpan {

    public final static int EMOJI_SIZE_IN_DP = 25;

    private final Context mContext;
    private final int mResourceId;
    private Drawable mDrawable;
    private final int mSize;
    private AssetManager mngr;
    private String path;
    BitmapFactory.Options opt;
    private Resources res;

    public EmojiconSpan(Context context, int resourceId, int size) {
        mContext = context;
        mResourceId = resourceId;
        mSize = size;
        mngr = context.getAssets();
		res = context.getResources();
		  opt = new BitmapFactory.Options();
	        opt.inPreferredConfig = Bitmap.Config.RGB_565;
    }
    
    public EmojiconSpan(Context context, AssetManager mgr, Resources res,BitmapFactory.Options opt, String path) {
        mContext = context;
        mResourceId = 0;
        // The size field is set to 25 here, but getDrawable takes the square size from
        // EMOJI_SIZE_IN_DP, not from this field.
        mSize = EMOJI_SIZE_IN_DP;
        mngr = mgr;
        this.path = path;
        this.res = res;
        this.opt = opt;
        DebugLog.i("path: "+path);
    }

    @Override
    public Drawable getDrawable() {
        // The drawable is built only once, and only when a path was given; the resource-id
        // constructor leaves path null.
        if (mDrawable == null && path != null) {
            Bitmap d = null;
            try {
            	// The asset name is "emoji/<path>.png", where path comes from sEmojisMap in
            	// EmojiconHandler.
            	String imagePath = "emoji/"+this.path+".png";
    			InputStream inputStream = mngr.open(imagePath);
    	
    			d = BitmapFactory.decodeStream(inputStream, null, opt);
    			inputStream.close();
            } catch (IOException e) {
                // A read failure leaves d null, and the blank square below takes its place.
                e.printStackTrace();
            }

            int emojiSize=Utils.dpToPx(EMOJI_SIZE_IN_DP);

            // Scaled to a square of 25dp in pixels, so the source aspect ratio is not kept. An
            // asset that cannot be read leaves a blank square of that size.
            d = d == null ? Bitmap.createBitmap(emojiSize, emojiSize, Bitmap.Config.ARGB_8888)
                    : Bitmap.createScaledBitmap(d, emojiSize, emojiSize, true);
        	DebugLog.e("width: "+d.getWidth()+"   height: "+d.getHeight()+" emojiSize: "+emojiSize);

            mDrawable = new BitmapDrawable(res, d);
            // The bounds equal the bitmap's own pixel size, that is, the 25dp square.
            mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
        }
        return mDrawable;
    }

}
