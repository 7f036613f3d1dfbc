/*
 * Wraps a mail detail with the mailing list it came from: title, link, update time, list name,
 * local part and Icon, plus the Topic itself. Only the Topic can be read back through this class.
 */
package jp.lanmezo.android.freeml.vo;

/**
 * The topic.njson result: the list it belongs to and the mail itself.
 */
public class TopicInfo {

    private String title;
    private String link;
    private String updated;
    private String ml_name;
    private String local_part;
    private Icon icon;
    /**
     * Null until setTopic is called; callers reach the mail through getTopic().
     */
    private Topic topic;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void setMl_name(String ml_name) {
        this.ml_name = ml_name;
    }

    public void setLocal_part(String local_part) {
        this.local_part = local_part;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }
}
