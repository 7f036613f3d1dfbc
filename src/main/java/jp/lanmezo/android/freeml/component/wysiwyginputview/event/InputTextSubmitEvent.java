/*
 * Immutable carrier for a submitted chat post: title text, body with its spans, and attached
 * photos. InputBarFragment builds one through newInstance when the user submits and posts it on
 * the default EventBus.
 */
package jp.lanmezo.android.freeml.component.wysiwyginputview.event;

import android.support.annotation.NonNull;
import android.text.Spannable;

import java.util.List;

import jp.lanmezo.android.freeml.component.wysiwyginputview.inputbar.Photo;

public class InputTextSubmitEvent {

    private final String mTitle;
    private final Spannable mBody;
    private final List<Photo> mPhotoList;

    /**
     * Private, so newInstance is the only way to create one; the references are stored as given,
     * so body and list are shared with the caller rather than copied.
     */
    private InputTextSubmitEvent(@NonNull String title, @NonNull Spannable body, @NonNull List<Photo> photoList) {
        mTitle = title;
        mBody = body;
        mPhotoList = photoList;
    }

    /**
     * InputTextSubmitEventのインスタンスを作成します
     *
     * @param title     チャットのタイトル
     * @param body      チャットの本文
     * @param photoList 添付画像
     * @return インスタンス
     */
    public static InputTextSubmitEvent newInstance(@NonNull String title, @NonNull Spannable body, @NonNull List<Photo> photoList) {

        return new InputTextSubmitEvent(title, body, photoList);
    }

    public String getTitle() {
        return mTitle;
    }

    public Spannable getBody() {
        return mBody;
    }

    public List<Photo> getPhotoList() {
        return mPhotoList;
    }
}
