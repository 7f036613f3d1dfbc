/*
 * Holds one Glide drawable request and forwards each option call to it. Most option methods return
 * Glide's own builder, so any further chained calls use Glide's API and not this class. The
 * callback form of into wraps the ImageView in a target that calls ImageLoaderCallback after Glide
 * has updated the view.
 */
package jp.lanmezo.android.freeml.common.imageloader;

import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;

import jp.lanmezo.android.freeml.util.Utils;

public class RequestHandler<T> {
    /**
     * The single request this handler configures and starts, given once in the constructor.
     */
    private DrawableTypeRequest<T> requestCreator;

    public RequestHandler(DrawableTypeRequest<T> requestCreator) {
        this.requestCreator = requestCreator;
    }

    /**
     * The builder returned here is Glide's, so the next chained call goes to Glide and not back to
     * RequestHandler.
     */
    public DrawableRequestBuilder<T> setPlaceholderResId(@DrawableRes int resId) {
        return this.requestCreator.placeholder(resId);
    }

    public DrawableRequestBuilder<T> setErrorResId(@DrawableRes int resId) {
        return this.requestCreator.error(resId);
    }

    public DrawableRequestBuilder<T> setPlaceholderDrawable(Drawable drawable) {
        return this.requestCreator.placeholder(drawable);
    }

    public DrawableRequestBuilder<T> setErrorDrawable(Drawable drawable) {
        return this.requestCreator.error(drawable);
    }

    public DrawableRequestBuilder<T> centerCrop() {
        return this.requestCreator.centerCrop();
    }

    /**
     * Alias of fit
     */
    public DrawableRequestBuilder<T> centerInside() {
        // fitCenter scales the image to fit inside the view and keeps its aspect ratio, so
        // centerInside and fit give the same result.
        return this.requestCreator.fitCenter();
    }

    public DrawableRequestBuilder<T> fit() {
        return this.requestCreator.fitCenter();
    }

    public DrawableRequestBuilder<T> resize(int width, int height) {
        // override sets the decoded size in pixels in place of the view's measured size.
        return this.requestCreator.override(width, height);
    }

    public void resizeDimen(int width, int height) {
        // Arguments pass through Utils.dpToPx before override. Nothing is returned, so
        // continue with into() on this handler.
        this.requestCreator.override(Utils.dpToPx(width), Utils.dpToPx(height));
    }

    public DrawableRequestBuilder<T> crossFade() {
        return this.requestCreator.crossFade();
    }

    public BitmapTypeRequest<T> asBitmap() {
        // Switches the request to bitmap decoding; the result is a bitmap request, no longer a
        // drawable builder.
        return this.requestCreator.asBitmap();
    }

    public void noFade() { }

    public void noPlaceholder() { }

    /**
     * Alias of setErrorResId(int resId)
     */
    public DrawableRequestBuilder<T> error(@DrawableRes int resId) {
        return this.setErrorResId(resId);
    }

    /**
     * Alias of setErrorDrawable(Drawable drawable)
     */
    public DrawableRequestBuilder<T> error(Drawable drawable) {
        return this.setErrorDrawable(drawable);
    }

    public void into(ImageView imageView) {
        this.requestCreator.into(imageView);
    }

    public void into(Target target) {
        this.requestCreator.into(target);
    }

    /**
     * A null callback is allowed, and then this behaves like into(ImageView).
     */
    public void into(final ImageView imageView, final ImageLoaderCallback imageLoaderCallback) {
        this.requestCreator.into(new GlideDrawableImageViewTarget(imageView){
            @Override
            public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> animation) {
                // The superclass sets the drawable on the view first, so onSuccess runs with the
                // image already shown.
                super.onResourceReady(drawable, animation);

                if (imageLoaderCallback != null) {
                    imageLoaderCallback.onSuccess();
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // The superclass shows the error drawable, if any, before onError is called.
                super.onLoadFailed(e, errorDrawable);

                if (imageLoaderCallback != null) {
                    imageLoaderCallback.onError();
                }
            }
        });
    }
}
