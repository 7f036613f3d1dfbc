package jp.lanmezo.android.freeml.component.wysiwyginputview.inputbar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An attached photo of the input bar: the path of its file in the temp folder and its file name.
 * Parcelable so that the list survives in the saved instance state.
 */
public class Photo implements Parcelable {

    private final String mImageUri;
    private final String mImageName;

    private Photo(String imageUri, String imageName) {
        mImageUri = imageUri;
        mImageName = imageName;
    }

    public static Photo newInstance(String imageUri, String imageName) {
        return new Photo(imageUri, imageName);
    }

    public String getImageUri() {
        return mImageUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mImageUri);
        dest.writeString(mImageName);
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel source) {
            return new Photo(source.readString(), source.readString());
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
