/*
 * Holds one attachment's title with either a server path or local bytes and a Uri.
 */
package jp.lanmezo.android.freeml.vo;

import android.net.Uri;

/**
 * A mail attachment: a server path, or local data when composing.
 */
public class Attachment {

    private String title;
    private String path;
    /**
     * The setter stores the caller's array and the getter returns that same array, so changes made
     * by either side are shared.
     */
    private byte[] data;
    private Uri uri;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Uri getUri() {
        return uri;
    }
}
