/*
 * One row of a mail list: sequence, subject, date, attachment count, Author and unread flag. Every
 * field type is Serializable, which the whole object needs in order to travel as an extra.
 */
package jp.lanmezo.android.freeml.vo;

import java.io.Serializable;

/**
 * One row of a mail list. Serializable: the search list is passed between screens as an extra.
 */
public class Mail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String seq;
    private String subject;
    private String date;
    /**
     * Spelled attachementsCount here and in its accessors, and held as text.
     */
    private String attachementsCount;
    private Author author;
    /**
     * A primitive, so a Mail starts as not unread (false) until setUnreadFlg(true); the getter is
     * named getUnreadFlg, not isUnreadFlg.
     */
    private boolean unreadFlg;

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAttachementsCount() {
        return attachementsCount;
    }

    public void setAttachementsCount(String attachementsCount) {
        this.attachementsCount = attachementsCount;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public boolean getUnreadFlg() {
        return unreadFlg;
    }

    public void setUnreadFlg(boolean unreadFlg) {
        this.unreadFlg = unreadFlg;
    }
}
