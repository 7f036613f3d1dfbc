/*
 * Checked exception that only passes its detail message to Exception.
 */
package jp.lanmezo.android.freeml.common;

public class Http403Exception extends Exception {
    public Http403Exception(String detailMessage) {
        super(detailMessage);
    }
}
