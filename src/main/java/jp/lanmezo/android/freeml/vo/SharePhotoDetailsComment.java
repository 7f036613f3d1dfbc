/*
 * Holds one comment on a photo: the commenter's nickname, insert time, body text and a profile
 * file name, each a String set and read as given.
 */
package jp.lanmezo.android.freeml.vo;

/**
 * A comment on a photo.
 */
public class SharePhotoDetailsComment {

    private String comment_nickname;
    /**
     * Insert time kept as text in whatever form it arrives; sorting comments by it needs parsing
     * unless that format sorts as text.
     */
    private String insert_time;
    private String comment_body;
    private String prof_file_name;

    public String getComment_nickname() {
        return comment_nickname;
    }

    public void setComment_nickname(String comment_nickname) {
        this.comment_nickname = comment_nickname;
    }

    public String getInsert_time() {
        return insert_time;
    }

    public void setInsert_time(String insert_time) {
        this.insert_time = insert_time;
    }

    public String getComment_body() {
        return comment_body;
    }

    public void setComment_body(String comment_body) {
        this.comment_body = comment_body;
    }

    public String getProf_file_name() {
        return prof_file_name;
    }

    public void setProf_file_name(String prof_file_name) {
        this.prof_file_name = prof_file_name;
    }
}
