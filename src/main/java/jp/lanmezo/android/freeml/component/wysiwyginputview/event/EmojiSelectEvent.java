/*
 * Empty marker event posted on EventBus when the emoji button is tapped.
 */
package jp.lanmezo.android.freeml.component.wysiwyginputview.event;

public class EmojiSelectEvent {
}
