package jp.lanmezo.android.freeml.util;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.common.imageloader.ImageLoader;

public class ImageLoaderUtil {
    public static void loadImage(final Uri imageLink, final ImageView target,
                                 final ProgressBar progressBar) {
        // imageLink must not be null, because toString() would throw before any load starts.
        Log.i("loadImage", "imageLink: " + imageLink.toString());
        ImageLoader
                .with(ApplicationUtil.getInstance())
                .load(imageLink)
                .crossFade()
                .error(R.drawable.photo_loading)
                .into(new GlideDrawableImageViewTarget(target) {
                    // The super call runs first so the drawable is shown before the progress bar
                    // is hidden.
                    @Override
                    public void onResourceReady(GlideDrawable drawable,
                            GlideAnimation<? super GlideDrawable> animation) {
                        super.onResourceReady(drawable, animation);

                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // super shows the error drawable first; the bar is hidden on failure too
                        // so it never spins forever.
                        super.onLoadFailed(e, errorDrawable);

                        // Remove progress view
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onLoadStarted(Drawable placeholderDrawable) {
                        super.onLoadStarted(placeholderDrawable);

                        // Show progress view
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private static Uri convertOldAssetsFormat(String imagePath) {
        // handle asset here
        if (imagePath.contains("assets://")) {
            imagePath = "file:///android_asset/"
                    + imagePath.replace("assets://", "");
            return Uri.parse(imagePath);
        }
        return Uri.parse(imagePath);
    }
    public static void loadImage(String imagePath, final ImageView target,
                                 final ProgressBar progressBar) {
        // A null path is only logged here, then throws NullPointerException inside
        // convertOldAssetsFormat.
        Log.i("loadImage", "imageLink: " + imagePath);
        loadImage(convertOldAssetsFormat(imagePath), target, progressBar);
    }
}
