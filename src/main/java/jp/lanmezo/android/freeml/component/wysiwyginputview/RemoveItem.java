/*
 * Value pair read by InputBarFragment: photo index to remove, and a size checked against 0.
 */
package jp.lanmezo.android.freeml.component.wysiwyginputview;

public class RemoveItem {

    public int position;

    public int size;

    public RemoveItem(int position, int size) {
        this.position = position;
        this.size = size;
    }
}
