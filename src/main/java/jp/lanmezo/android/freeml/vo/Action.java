/*
 * Plain holder for the action block of a mail detail: its type, status and two flags, all kept as
 * Strings.
 */
package jp.lanmezo.android.freeml.vo;

/**
 * What the reader may do with a mail (topic.njson action).
 */
public class Action {

    private String type;
    private String status;
    /**
     * A flag held as text, not a boolean; this class gives its values no meaning, and the same
     * goes for closing.
     */
    private String isHtml;
    private String closing;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsHtml() {
        return isHtml;
    }

    public void setIsHtml(String isHtml) {
        this.isHtml = isHtml;
    }

    public String getClosing() {
        return closing;
    }

    public void setClosing(String closing) {
        this.closing = closing;
    }
}
