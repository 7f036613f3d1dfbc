/*
 * Reports the outcome of RequestHandler.into: onSuccess once the image is set on the view, onError
 * once the load has failed.
 */
package jp.lanmezo.android.freeml.common.imageloader;

public interface ImageLoaderCallback {
    /**
     * Success
     */
    public void onSuccess();

    /**
     * Failed
     */
    public void onError();
}
