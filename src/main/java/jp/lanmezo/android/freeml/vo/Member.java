/*
 * Holds one member of a mailing list: nickname, profile link, address, Icon and user status, each
 * set and read as given.
 */
package jp.lanmezo.android.freeml.vo;

/**
 * A member of a mailing list.
 */
public class Member {

    private String nickname;
    private String link;
    private String email;
    private Icon icon;
    /**
     * A status held as text; this class gives its values no meaning and does not check them.
     */
    private String userStatus;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }
}
