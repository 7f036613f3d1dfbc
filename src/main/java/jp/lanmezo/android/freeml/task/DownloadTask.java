/*
 * Background task that fetches one image through ImageManager, stores it, puts it in ImageCache
 * and then shows it in the given ImageView. The first parameter is the key used for all three
 * calls, and any further parameters are passed along as one link array. With one parameter, the
 * link argument is null instead.
 */
package jp.lanmezo.android.freeml.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import jp.lanmezo.android.freeml.util.ImageCache;
import jp.lanmezo.android.freeml.util.ImageManager;

/**
 * 画像をダウンロードしてImageViewに表示するタスク
 */
public class DownloadTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Held from construction until onPostExecute, which sets the result on the UI thread.
     */
    private ImageView imageView = null;

    /**
     * 単純なダウンロードタスク
     *
     * @param imageView
     */
    public DownloadTask(ImageView imageView, int bufferSize) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(final String... params) {
        // Example: ("a", "b", "c") becomes key "a" with link {"b", "c"}, and ("a") becomes key "a"
        // with link null.
        if (params.length > 1) {
            String link[] = new String[params.length - 1];
            for (int i = 0; i < params.length - 1; i++) {
                link[i] = params[i + 1];
            }
            // The order matters: the file must be saved before getFile reads it back, and the
            // cache is filled with that same bitmap.
            ImageManager.saveFile(params[0], link);
            Bitmap bm = ImageManager.getFile(params[0], link);
            ImageCache.setImage(params[0], link, bm);
            return bm;
        } else {
            ImageManager.saveFile(params[0], null);
            Bitmap bm = ImageManager.getFile(params[0], null);
            ImageCache.setImage(params[0], null, bm);
            return bm;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bm) {
        // onPostExecute runs on the UI thread, so the view can be touched here; a null bitmap
        // clears the image.
        imageView.setImageBitmap(bm);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
