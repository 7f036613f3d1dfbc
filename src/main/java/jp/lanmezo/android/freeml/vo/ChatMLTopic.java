/*
 * Holds one chat post with its ids, text, date, image link, attachment count, own-topic value and
 * Author. Only attachmentsCount and ownTopic are ints; the other values, sequenceID included, stay
 * as Strings and nothing here is validated or derived.
 */
package jp.lanmezo.android.freeml.vo;

/**
 * One post of the chat view (chatmltopics.jsonp).
 */
public class ChatMLTopic {

    private String topicID;
    private String subject;
    private String body;
    private String date;
    private String postType;
    private String imageLink;
    /**
     * Kept as text, so ordering posts by it needs parsing first; a string compare would put "10"
     * before "9".
     */
    private String sequenceID;
    private int attachmentsCount;
    /**
     * An int rather than a boolean; this class gives its values no meaning, and it is 0 until set.
     */
    private int ownTopic;
    /**
     * Uses the same Serializable Author type as Mail, though this class is not Serializable
     * itself.
     */
    private Author author;

    public String getTopicID() {
        return topicID;
    }

    public void setTopicID(String topicID) {
        this.topicID = topicID;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setPostType(String postType) {
        this.postType = postType;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getSequenceID() {
        return sequenceID;
    }

    public void setSequenceID(String sequenceID) {
        this.sequenceID = sequenceID;
    }

    public int getAttachmentsCount() {
        return attachmentsCount;
    }

    public void setAttachmentsCount(int attachmentsCount) {
        this.attachmentsCount = attachmentsCount;
    }

    public int getOwnTopic() {
        return ownTopic;
    }

    public void setOwnTopic(int ownTopic) {
        this.ownTopic = ownTopic;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }
}
