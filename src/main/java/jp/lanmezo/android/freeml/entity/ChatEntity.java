/*
 * Maps one chat comment to a row of the ChatEntity table through ActiveAndroid, whose Model base
 * class supplies the row id and persistence. Instances are filled either field by field or from a
 * ChatCommentDataBean. Two static queries read rows back: one by topic_id, and one that lists
 * every row of a room, keyed by local_part, oldest first. Each column name is set by its
 * annotation, so renaming a field keeps its old column as long as the annotation stays unchanged.
 */
package jp.lanmezo.android.freeml.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

import jp.lanmezo.android.freeml.bean.ChatCommentDataBean;

@Table(name = "ChatEntity")
public class ChatEntity extends Model {

    @Column(name = "topic_id")
    public String topic_id;

    @Column(name = "created_at")
    public Date created_at;

    @Column(name = "title")
    public String title;

    @Column(name = "body")
    public String body;

    @Column(name = "user_id")
    public String user_id;

    @Column(name = "user_nickname")
    public String user_nickname;

    @Column(name = "user_image_path")
    public String user_image_path;

    @Column(name = "stamp_image_path")
    public String stamp_image_path;

    @Column(name = "type")
    public int type;

    @Column(name = "cell_type")
    public int cell_type;

    @Column(name = "stamp_type")
    public String stamp_type;

    @Column(name = "mail_seq")
    public String mail_seq;

    @Column(name = "att_link")
    public String att_link;

    @Column(name = "att_count")
    public int att_count;

    @Column(name = "local_part")
    public String local_part;

    @Column(name = "own_topic")
    public int own_topic;

    /**
     * ActiveAndroid builds instances through this constructor when it loads query rows, so it must
     * stay public and take no arguments.
     */
    public ChatEntity() {
        super();
    }

    /**
     * Copies each bean value into the matching column field; nothing reaches the database until
     * save() is called on the new object.
     */
    public ChatEntity(ChatCommentDataBean entity) {
        super();
        topic_id = entity.topicID;
        created_at = entity.createdAt;
        title = entity.mailTitle;
        body = entity.comment;
        user_id = entity.userID;
        user_nickname = entity.userNickName;
        user_image_path = entity.userImagePath;
        stamp_image_path = entity.stampImagePath;
        type = entity.type;
        cell_type = entity.cellType;
        stamp_type = entity.stampType;
        mail_seq = entity.mailSeq;
        att_link = entity.attLink;
        att_count = entity.attCount;
        local_part = entity.localPart;
        own_topic = entity.ownTopic;
    }

    /**
     * Matches rows on topic_id and returns only the first match, or null when no row has that id.
     */
    public static ChatEntity getItemByID(String topicId) {
        return new Select()
                .from(ChatEntity.class)
                .where(" topic_id = ? ", topicId)
                .executeSingle();
    }

    /**
     * Lists all comments whose local_part equals the given value, sorted by created_at ascending
     * so the oldest comes first; a value that matches nothing gives an empty list.
     */
    public static List<ChatEntity> getAllItemByRoomID(String localPart) {
        return new Select()
                .from(ChatEntity.class)
                .where(" local_part = ? ", localPart)
                .orderBy("created_at ASC")
                .execute();
    }

    @Override
    public String toString() {
        return "ChatEntity{" +
                "topic_id='" + topic_id + '\'' +
                ", created_at=" + created_at +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", user_id='" + user_id + '\'' +
                ", user_nickname='" + user_nickname + '\'' +
                ", user_image_path='" + user_image_path + '\'' +
                ", stamp_image_path='" + stamp_image_path + '\'' +
                ", type=" + type +
                ", cell_type=" + cell_type +
                ", stamp_type='" + stamp_type + '\'' +
                ", mail_seq='" + mail_seq + '\'' +
                ", att_link='" + att_link + '\'' +
                ", att_count=" + att_count +
                ", local_part='" + local_part + '\'' +
                '}';
    }
}
