/*
 * Holds the result of a key request: an Android id, the access key, user id, display name and
 * Icon, all set field by field with no checks.
 */
package jp.lanmezo.android.freeml.vo;

/**
 * The result of keygen.njson: the access key and user of an account.
 */
public class Keygen {

    private String androidId;
    private String key;
    /**
     * Held as text, like the user id in Account, so the two compare with equals and need no
     * conversion.
     */
    private String userId;
    private String name;
    private Icon icon;

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }
}
