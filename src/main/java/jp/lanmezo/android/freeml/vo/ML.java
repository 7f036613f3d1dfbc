/*
 * Holds one joined mailing list as the list screen receives it: name, local part, summary, link,
 * Icon, update time, sequence, admin flag and unread count. Every value but the Icon is a String,
 * and none is checked here.
 */
package jp.lanmezo.android.freeml.vo;

/**
 * A mailing list the user has joined.
 */
public class ML {

    private String name;
    private String localPart;
    private String summary;
    private String link;
    private Icon icon;
    private String update;
    private String sequence;
    /**
     * A flag held as text; this class gives its values no meaning.
     */
    private String adminFlg;
    /**
     * Spelled unreadlCount in the field and in both accessors; a rename must change all three and
     * any code calling them.
     */
    private String unreadlCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalPart() {
        return localPart;
    }

    public void setLocalPart(String localPart) {
        this.localPart = localPart;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getAdminFlg() {
        return adminFlg;
    }

    public void setAdminFlg(String adminFlg) {
        this.adminFlg = adminFlg;
    }

    public String getUnreadlCount() {
        return unreadlCount;
    }

    public void setUnreadlCount(String unreadlCount) {
        this.unreadlCount = unreadlCount;
    }
}
