/*
 * Holds one photo row of an album list: photo id, title, comment count, insert time, poster
 * nickname, file name and size. All values are Strings stored as passed to the setters, so counts
 * and sizes must be parsed before any arithmetic.
 */
package jp.lanmezo.android.freeml.vo;

/**
 * A photo in an album list.
 */
public class SharePhoto {

    private String mlc_photo_id;
    private String title;
    /**
     * A count held as text; a value never set stays null rather than 0.
     */
    private String comment_count;
    private String insert_time;
    private String nickname;
    private String file_name;
    /**
     * Height and width arrive as text; this class does not parse or compare them.
     */
    private String height;
    private String width;

    public String getMlc_photo_id() {
        return mlc_photo_id;
    }

    public void setMlc_photo_id(String mlc_photo_id) {
        this.mlc_photo_id = mlc_photo_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComment_count() {
        return comment_count;
    }

    public void setComment_count(String comment_count) {
        this.comment_count = comment_count;
    }

    public String getInsert_time() {
        return insert_time;
    }

    public void setInsert_time(String insert_time) {
        this.insert_time = insert_time;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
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
