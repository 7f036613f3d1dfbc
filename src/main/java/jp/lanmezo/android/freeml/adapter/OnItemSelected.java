/*
 * Callback for a tap or a long press on an item of type T.
 */
package jp.lanmezo.android.freeml.adapter;

public interface OnItemSelected<T> {
    void onItemSelected(T item);
    void onItemLongClicked(T item);
}
