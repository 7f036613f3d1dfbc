/*
 * Holds one chat comment for display, with its sender, body, stamp, mail attachment details and
 * send state. It can be filled from a ChatEntity or copied from another bean.
 */
package jp.lanmezo.android.freeml.bean;

import java.util.Date;

import jp.lanmezo.android.freeml.entity.ChatEntity;

public class ChatCommentDataBean {
    /**
     * Values for state. A bean built from a ChatEntity starts at ChatSendStateNone, because state
     * keeps its default of 0.
     */
    public static final int ChatSendStateNone = 0;
    public static final int ChatSendStateSending = 1;
    public static final int ChatSendStateError = 2;
    public static final int ChatSendStateEOF = 3;

    public String userID;
    public String userNickName;
    public String userImagePath;
    public String stampImagePath;
    public String comment;
    public Date createdAt;
    public int type;
    public int ownTopic;
    public int state; //0:none, 1:sending, 2:error, 3:end
    public boolean isFirst;
    public int cellType;
    public String emojiComment;
    public String stampType;
    public String topicID;
    public String mailSeq;
    public String mailTitle;
    public String attLink;
    public int attCount;
    public String localPart;

    public ChatCommentDataBean(){}

    /**
     * Copies the entity's fields under new names; for example, body becomes comment and title
     * becomes mailTitle. state, isFirst, emojiComment and localPart are not set and keep their
     * defaults (0, false, null, null).
     */
    public ChatCommentDataBean(ChatEntity model){
        this.userID = model.user_id;
        this.userNickName = model.user_nickname;
        this.userImagePath = model.user_image_path;
        this.stampImagePath = model.stamp_image_path;
        this.cellType = model.cell_type;
        this.stampType = model.stamp_type;
        this.mailSeq = model.mail_seq;
        this.attCount = model.att_count;
        this.attLink = model.att_link;
        this.mailTitle = model.title;
        this.topicID = model.topic_id;

        this.comment = model.body;
        this.createdAt = model.created_at;
        this.type = model.type;
        this.ownTopic = model.own_topic;
    }

    /**
     * Copies every field one by one. createdAt refers to the same Date object as in model, so
     * changing that Date through one bean shows in the other.
     */
    public ChatCommentDataBean(ChatCommentDataBean model){
        this.userID = model.userID;
        this.userNickName = model.userNickName;
        this.userImagePath = model.userImagePath;
        this.comment = model.comment;
        this.stampImagePath = model.stampImagePath;
        this.createdAt = model.createdAt;
        this.type = model.type;
        this.state = model.state;
        this.isFirst = model.isFirst;
        this.cellType = model.cellType;
        this.emojiComment = model.emojiComment;
        this.stampType = model.stampType;
        this.topicID = model.topicID;
        this.mailSeq = model.mailSeq;
        this.attLink = model.attLink;
        this.mailTitle = model.mailTitle;
        this.attCount = model.attCount;
        this.localPart = model.localPart;
        this.ownTopic = model.ownTopic;
    }
}
