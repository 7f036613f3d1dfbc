/*
 * Serializable holder for a post sender's name, phrase part, address, status and icon; Mail embeds
 * it, so it travels with the mails passed between screens.
 */
package jp.lanmezo.android.freeml.vo;

import java.io.Serializable;

/**
 * The sender of a mail or chat post.
 */
public class Author implements Serializable {

    /**
     * A fixed id keeps serialized Authors readable after compatible field changes, instead of
     * relying on an id computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String phrase_part;
    private String email;
    private String status;
    /**
     * Icon is Serializable too; a field type that was not would make serializing an Author fail.
     */
    private Icon icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhrase_part() {
        return phrase_part;
    }

    public void setPhrase_part(String phrase_part) {
        this.phrase_part = phrase_part;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }
}
