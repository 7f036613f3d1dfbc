/*
 * Plain holder for one stored account: login values, access key, display name, icon, unread count
 * and user id, each kept as a String with no checks or conversion.
 */
package jp.lanmezo.android.freeml.vo;

/**
 * A stored account: login, key and the values shown in the account list.
 */
public class Account {

    private String key;
    private String email;
    private String name;
    /**
     * Stored and returned exactly as set; this class does no encryption.
     */
    private String password;
    private String icon;
    /**
     * Held as text, not a number; this class neither parses it nor treats null differently from an
     * empty string.
     */
    private String unreadCount;
    private String userId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(String unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
