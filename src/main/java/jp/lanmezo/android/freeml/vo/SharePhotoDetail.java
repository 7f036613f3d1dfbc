/*
 * Holds one photo's full detail: album and photo ids, a small icon, name, description, comment
 * count, tags, insert time and poster, the ids and page counts of the previous and next photos,
 * the displayed file with its size, and the original image with its own size. Every value is a
 * String set one field at a time; nothing is parsed, checked or derived, so a neighbour or size
 * that was never set simply stays null.
 */
package jp.lanmezo.android.freeml.vo;

/**
 * One photo with its details and the ids of its neighbours.
 */
public class SharePhotoDetail {

    /**
     * Album id under the same field name as in SharePhotoAlbum and SharePhotoAlbumSimple.
     */
    private String mlc_album_id;
    private String mlc_photo_id;
    private String mlc_icon_s;
    private String mlc_photo_name;
    private String description;
    /**
     * A count held as text, like comment_count in SharePhoto.
     */
    private String comment_count;
    /**
     * Tags held as one String; this class does not split them.
     */
    private String tags;
    private String insert_time;
    /**
     * Poster fields: user id, nickname and the user icon reference, each as given.
     */
    private String user_id;
    private String nickname;
    private String usericon;
    /**
     * Neighbour photo ids; only the ids are held, not the neighbouring photos themselves.
     */
    private String prev_mlc_photo_id;
    private String next_mlc_photo_id;
    /**
     * Page counts for the neighbours, set alongside their ids; this class does not relate them to
     * any page size.
     */
    private String prev_pageCount;
    private String next_pageCount;
    /**
     * The displayed image: file name, height, width and size, all text, so computing an aspect
     * ratio means parsing height and width first.
     */
    private String file_name;
    private String height;
    private String width;
    private String size;
    /**
     * The original image with its own height, width and size, held apart from the displayed
     * image's values; nothing here requires the two sets to match.
     */
    private String original_image;
    private String original_image_height;
    private String original_image_width;
    private String original_image_size;

    public String getMlc_album_id() {
        return mlc_album_id;
    }

    public void setMlc_album_id(String mlc_album_id) {
        this.mlc_album_id = mlc_album_id;
    }

    public void setMlc_photo_id(String mlc_photo_id) {
        this.mlc_photo_id = mlc_photo_id;
    }

    public void setMlc_icon_s(String mlc_icon_s) {
        this.mlc_icon_s = mlc_icon_s;
    }

    public String getMlc_photo_name() {
        return mlc_photo_name;
    }

    public void setMlc_photo_name(String mlc_photo_name) {
        this.mlc_photo_name = mlc_photo_name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getComment_count() {
        return comment_count;
    }

    public void setComment_count(String comment_count) {
        this.comment_count = comment_count;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getInsert_time() {
        return insert_time;
    }

    public void setInsert_time(String insert_time) {
        this.insert_time = insert_time;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUsericon() {
        return usericon;
    }

    public void setUsericon(String usericon) {
        this.usericon = usericon;
    }

    public String getPrev_mlc_photo_id() {
        return prev_mlc_photo_id;
    }

    public void setPrev_mlc_photo_id(String prev_mlc_photo_id) {
        this.prev_mlc_photo_id = prev_mlc_photo_id;
    }

    public String getNext_mlc_photo_id() {
        return next_mlc_photo_id;
    }

    public void setNext_mlc_photo_id(String next_mlc_photo_id) {
        this.next_mlc_photo_id = next_mlc_photo_id;
    }

    public void setPrev_pageCount(String prev_pageCount) {
        this.prev_pageCount = prev_pageCount;
    }

    public void setNext_pageCount(String next_pageCount) {
        this.next_pageCount = next_pageCount;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getOriginal_image() {
        return original_image;
    }

    public void setOriginal_image(String original_image) {
        this.original_image = original_image;
    }

    public String getOriginal_image_height() {
        return original_image_height;
    }

    public void setOriginal_image_height(String original_image_height) {
        this.original_image_height = original_image_height;
    }

    public String getOriginal_image_width() {
        return original_image_width;
    }

    public void setOriginal_image_width(String original_image_width) {
        this.original_image_width = original_image_width;
    }

    public String getOriginal_image_size() {
        return original_image_size;
    }

    public void setOriginal_image_size(String original_image_size) {
        this.original_image_size = original_image_size;
    }
}
