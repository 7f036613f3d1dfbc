/*
 * Serializable holder for the three icon URL strings; Author and Mail are Serializable and reach
 * it through Author.icon, so it must stay serializable for them.
 */
package jp.lanmezo.android.freeml.vo;

import java.io.Serializable;

/**
 * Icon URLs in the sizes l, s and ss.
 */
public class Icon implements Serializable {

    private static final long serialVersionUID = 1L;

    private String l;
    private String s;
    private String ss;

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public String getS() {
        return s;
    }

    public void setS(String s) {
        this.s = s;
    }

    public String getSs() {
        return ss;
    }

    public void setSs(String ss) {
        this.ss = ss;
    }
}
