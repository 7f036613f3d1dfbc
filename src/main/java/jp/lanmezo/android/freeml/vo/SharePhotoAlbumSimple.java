package jp.lanmezo.android.freeml.vo;

/**
 * An album id and title, for choosing an upload album.
 */
public class SharePhotoAlbumSimple {

    private String mlc_album_id;
    private String title;

    public String getMlc_album_id() {
        return mlc_album_id;
    }

    public void setMlc_album_id(String mlc_album_id) {
        this.mlc_album_id = mlc_album_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
