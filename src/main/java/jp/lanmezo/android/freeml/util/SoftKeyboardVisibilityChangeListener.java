/*
 * Callback for soft keyboard show, with visible height, and hide events.
 */
package jp.lanmezo.android.freeml.util;

public interface SoftKeyboardVisibilityChangeListener {
    void onSoftKeyboardShow(int visibleHeight);
    void onSoftKeyboardHide();
}
