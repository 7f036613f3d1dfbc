/*
 * Holds one shared album as listed: album id, title, photo count, update time, and a file name
 * with its height and width, all kept as Strings.
 */
package jp.lanmezo.android.freeml.vo;

/**
 * A shared photo album.
 */
public class SharePhotoAlbum {

    /**
     * Same field name as in SharePhotoAlbumSimple and SharePhotoDetail, so the three can carry the
     * same album id.
     */
    private String mlc_album_id;
    private String title;
    /**
     * A count held as text; "10" sorts before "9" unless it is parsed first.
     */
    private String photo_count;
    private String update_time;
    private String file_name;
    private String height;
    private String width;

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

    public String getPhoto_count() {
        return photo_count;
    }

    public void setPhoto_count(String photo_count) {
        this.photo_count = photo_count;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
