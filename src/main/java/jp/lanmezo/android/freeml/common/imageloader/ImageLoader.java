/*
 * Wraps Glide so a caller can start an image load from a URL string, a Uri, a File or a drawable
 * resource id. Each load returns a RequestHandler that exposes placeholder, error, scaling and
 * target options, while quickLoad puts the image straight into an ImageView. One shared instance
 * lives in a static field; the first call to either with overload creates it, and later calls
 * return that same instance whatever context they pass. Every request is built against the context
 * stored at that first call.
 */
package jp.lanmezo.android.freeml.common.imageloader;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 *
 * 画像読み込みに Glide を使用
 * このクラスではラッパー(簡易版以外)を使用して使いやすくしています
 */
public class ImageLoader {
    /**
     * Null until the first with call, then reused by every later call.
     */
    private static volatile ImageLoader imageLoader;
    private Context applicationContext;

    /**
     * Creates the instance only when none exists, so a later call with a different context still
     * gets the instance holding the first context.
     */
    public static ImageLoader with(Context context) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(context);
        }
        return imageLoader;
    }

    /**
     * Stores the application context of the fragment's activity, so getActivity must not be null
     * on the first call.
     */
    public static ImageLoader with(Fragment fragment) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(fragment.getActivity().getApplicationContext());
        }
        return imageLoader;
    }

    public ImageLoader(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Each load builds a new Glide request and wraps it; the image is only sent to a view when
     * into is called on the handler.
     */
    public RequestHandler load(String url) {
        return new RequestHandler<>(Glide
                .with(applicationContext)
                .load(url));
    }

    public RequestHandler load(Uri uri) {
        return new RequestHandler<>(Glide
                .with(applicationContext)
                .load(uri));
    }

    public RequestHandler load(File file) {
        return new RequestHandler<>(Glide
                .with(applicationContext)
                .load(file));
    }

    public RequestHandler load(@DrawableRes int resId) {
        return new RequestHandler<>(Glide
                .with(applicationContext)
                .load(resId));
    }

    public void quickLoad(String url, ImageView imageView){
        // A null view or a null or empty URL returns without starting any request.
        if (imageView == null || url == null || url.isEmpty()) {
            return;
        }

        Glide
                .with(applicationContext)
                .load(url)
                .into(imageView);
    }

    public void quickLoad(Uri uri, ImageView imageView){
        if (imageView == null || uri == null) {
            return;
        }

        Glide
                .with(applicationContext)
                .load(uri)
                .into(imageView);
    }

    public void quickLoad(File file, ImageView imageView){
        if (imageView == null || file == null) {
            return;
        }

        Glide
                .with(applicationContext)
                .load(file)
                .into(imageView);
    }

    public void quickLoad(@DrawableRes int resId, ImageView imageView){
        // A resource id of 0 counts as absent and is skipped.
        if (imageView == null || resId == 0) {
            return;
        }

        Glide
                .with(applicationContext)
                .load(resId)
                .into(imageView);
    }
}
