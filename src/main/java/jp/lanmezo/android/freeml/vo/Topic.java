/*
 * Holds one mail as the detail view receives it: subject, sequence, reply count, link, date, body,
 * Author, attachments and the reader's Action. Sequence and reply count are ints, unlike the
 * String seq in Mail, so matching a list row to its detail needs a conversion.
 */
package jp.lanmezo.android.freeml.vo;

import java.util.List;

/**
 * One mail as shown in the mail detail (topic.njson).
 */
public class Topic {

    private String subject;
    /**
     * Defaults to 0 until setSequence is called.
     */
    private int sequence;
    private int res_count;
    private String link;
    private String date;
    private String body;
    private Author author;
    /**
     * Stored and returned as the same List object; it stays null until set, so an unset list is
     * not the same as an empty one.
     */
    private List<Attachment> attachmentList;
    private Action action;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setRes_count(int res_count) {
        this.res_count = res_count;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public List<Attachment> getAttachmentList() {
        return attachmentList;
    }

    public void setAttachmentList(List<Attachment> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }
}
