/*
 * Empty marker event; InputBarFragment reopens the gallery picker when it receives one.
 */
package jp.lanmezo.android.freeml.component.wysiwyginputview.event;

public class RetryPickImageEvent {

    public RetryPickImageEvent() {
    }
}
