/*
 * Scales bitmaps to fit a long-side and short-side limit, keeping the aspect ratio. It also
 * decodes large image files at a reduced sample size. getScaleLength writes its result into the
 * instance fields: the target size, the two scale factors and smallFlg. resize then reads those
 * fields, so one instance holds the state of the last image it measured.
 */
package jp.lanmezo.android.freeml.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Bitmapのリサイズを管理するロジック
 */
public class BitmapResizeManager {

    private int longLength;
    private int shortLength;
    private float resizeWidth;
    private float resizeHeight;
    private float resizeScaleWidth;
    private float resizeScaleHeight;
    /**
     * Set by getScaleLength to true when the image already fits and resize should return it
     * unchanged.
     */
    public Boolean smallFlg = false;

    public BitmapResizeManager(int longLength, int shortLength){
        this.longLength = longLength;
        this.shortLength = shortLength;
    }

    public Bitmap resize(Bitmap bitmap) throws Exception {
        // This call must come first, because the scale factors used below exist only as fields
        // that it fills.
        getScaleLength(bitmap);
        if(!smallFlg){
            Matrix matrix = new Matrix();
            matrix.postScale(resizeScaleWidth,resizeScaleHeight);
            return Bitmap.createBitmap(
                    bitmap ,0 , 0 ,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }else{
            return bitmap;
        }
    }

    public void getScaleLength(Bitmap image){
        smallFlg = false;
        float targetWidth;
        float targetHeight;
        float width = image.getWidth();
        float height = image.getHeight();
        // A square image takes the portrait branch, because only a strictly wider image counts as
        // landscape.
        if(width > height){
            if(width <= longLength && height <= shortLength ){
                smallFlg = true;
            }else{
                float aspectRate = height / width;
                if(aspectRate == shortLength/longLength){
                    targetWidth = longLength;
                    targetHeight = shortLength;
                }else{
                    targetWidth = longLength;
                    // The long side is set to longLength and the short side follows the aspect
                    // ratio without a cap; e.g. limits 1280 and 720 with a 1300x1000 image give
                    // 1280x984.6.
                    targetHeight = targetWidth * aspectRate;
                }
                resizeWidth = targetWidth;
                resizeHeight = targetHeight;
            }
        }else{
            // Portrait example with the same limits: a 1000x3000 image gives aspect 0.333, a
            // target of 426.7x1280 and a scale of 0.4267 on both axes.
            if(width <= shortLength && height <= longLength ){
                smallFlg = true;
            }else{
                float aspectRate = width / height;
                if(aspectRate == shortLength/longLength){
                    targetWidth = shortLength;
                    targetHeight = longLength;
                }else{
                    targetHeight = longLength;
                    targetWidth = targetHeight * aspectRate;
                }
                resizeWidth = targetWidth;
                resizeHeight = targetHeight;
            }
        }
        // These are computed even when smallFlg is true, but resize ignores them in that case.
        resizeScaleWidth = resizeWidth/ width;
        resizeScaleHeight = resizeHeight/ height;
    }

    public static Bitmap decodeLargeFile(String pathName){

        BitmapFactory.Options options = new  BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile (pathName, options);

        int width = options.outWidth;
        int height = options.outHeight;

        int requestWidth = 380;
        int requestHeight = 420;

        // Integer division plus one gives a factor of at least 1; e.g. 4000x3000 gives max(10+1,
        // 7+1) = 11.
        int scaleFactor = Math.max(width / requestWidth + 1, height / requestHeight + 1 );

        options.inJustDecodeBounds = false;

        // BitmapFactory treats inSampleSize as a power of two in practice, so 11 decodes at
        // roughly 1/8 of each side.
        options.inSampleSize = scaleFactor;
        return BitmapFactory.decodeFile (pathName, options);

    }

}
