/*
 * Carries one chosen image's uri string and file name; InputBarFragment turns each received event
 * into a Photo and also builds one for a camera shot.
 */
package jp.lanmezo.android.freeml.component.wysiwyginputview.event;

import android.support.annotation.NonNull;

public class PhotoSelectEvent {

    private final String mImageUri;
    private final String mImageName;

    /**
     * Private; instances come only from newInstance.
     */
    private PhotoSelectEvent(@NonNull String imageUri, @NonNull String imageName) {
        this.mImageUri = imageUri;
        this.mImageName = imageName;
    }

    public static PhotoSelectEvent newInstance(@NonNull String imageUri, @NonNull String imageName) {
        return new PhotoSelectEvent(imageUri, imageName);
    }

    public String getImageName() {

        return mImageName;
    }

    public String getImageUri() {
        return mImageUri;
    }
}
