/*
 * Static ActiveAndroid queries and writes for chat rooms, chat topics, emoji and emoticons. Each
 * lookup that returns a single row answers null when nothing matches or the key is null. The list
 * loader always returns a list, empty when nothing matches, never null. The writers build a
 * ChatEntity from each ChatCommentDataBean and save it, and a list of beans is saved inside one
 * transaction.
 */
package jp.lanmezo.android.freeml.util;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.lanmezo.android.freeml.bean.ChatCommentDataBean;
import jp.lanmezo.android.freeml.entity.ChatEntity;
import jp.lanmezo.android.freeml.entity.ChatRoomEntity;
import jp.lanmezo.android.freeml.entity.EmojiEntity;
import jp.lanmezo.android.freeml.entity.EmoticonEntity;

public class DBManager {
    //---------------------------------------------------------
    //Room関連
    //---------------------------------------------------------
    public static ChatRoomEntity fetchChatRoomWithID(long tmhRoomID) {
        // executeSingle returns the first matching row, or null when no room has this room_id.
        return new Select()
                        .from(ChatRoomEntity.class)
                        .where("  room_id = ? ", tmhRoomID)
                        .executeSingle();
    }
    //---------------------------------------------------------
    //Chat関連
    //---------------------------------------------------------
    //要素を保存せずに空のトランザクションのみ実行する
    static public void addChatDataArray(ArrayList<ChatCommentDataBean> array, ChatRoomEntity thisRoom) {

        int Elementcount = array.size(); //要素数

        ActiveAndroid.beginTransaction();

        for (int i = 0; i < Elementcount; i++) {
        }

        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }
    //最新の絵文字日時を取得
    static public Date getLastEmojiEntity() {
        // Sorting by updated_at descending and taking one row gives the newest entry; an empty
        // table yields null.
        EmojiEntity emoji = new Select().from(EmojiEntity.class)
                                                      .orderBy("updated_at DESC").executeSingle();
        Date lastDate = null;
        if (emoji != null) {
            lastDate = emoji.updated_at;
        }
        return lastDate;
    }

    //最新のエモ絵文字日時を取得
    static public Date getLastEmoticonEntity() {
        EmoticonEntity emoticon = new Select().from(EmoticonEntity.class).orderBy("updated_at DESC").executeSingle();

        Date lastDate = null;
        if (emoticon != null) {
            lastDate = emoticon.updated_at;
        }
        return lastDate;
    }

    static public ChatEntity getChatEntityByTopicID(String topicID) {

        // A null topic ID returns null at once, without running a query.
        if (topicID == null) {
            return null;
        }
        return new Select()
                                    .from(ChatEntity.class)
                                    .where("topic_id = ?", topicID)
                                    .executeSingle();
    }


    /**
     * Returns every topic of one local_part, oldest first, each wrapped in a ChatCommentDataBean,
     * ready to add in order.
     */
    static public ArrayList<ChatCommentDataBean> loadTopicByLocalPart(String localPart) {

        // Created before the checks so that every early return hands back a usable empty list.
        ArrayList<ChatCommentDataBean> addList = new ArrayList<ChatCommentDataBean>();

        if (localPart == null) {
            return addList;
        }

        //ここで全てのトピックを取得
        List<ChatEntity> list = new Select()
                .from(ChatEntity.class)
                .where("local_part = ?", localPart)
                .orderBy("created_at ASC")
                .execute();

        if (list == null || list.size() == 0) {
            return addList;
        }

        int listLength  = list.size();

        for (int i = 0; i < listLength; i++) {

            ChatEntity obejct = list.get(i);
            ChatCommentDataBean bean = new ChatCommentDataBean(obejct);
            addList.add(bean);
        }

        return addList;

    }

    /**
     * Orders by created_at descending, so the topic created most recently wins; no match or a null
     * argument gives null.
     */
    static public String getLastTopicIDByLocalPart(String localPart) {

        if (localPart == null) {
            return null;
        }

        ChatEntity chatEntity = new Select()
                .from(ChatEntity.class)
                .where("local_part = ?", localPart)
                .orderBy("created_at DESC")
                .executeSingle();

        if (chatEntity == null) {
            return null;
        }

        return chatEntity.topic_id;

    }

    /**
     * Saves a single row outside any explicit transaction; each call is its own write.
     */
    static public void addChatDataItem(ChatCommentDataBean chatCommentDataBean) {
        ChatEntity clmn = new ChatEntity(chatCommentDataBean);
        clmn.save();
    }

    //チャットデータをDBへ一括保存--------------------------------------------------
    static public void addChatDataArray(ArrayList<ChatCommentDataBean> array) {

        // A null or empty list returns before any transaction is opened.
        if (array == null || array.size() == 0) {
            return;
        }

        int Elementcount = array.size(); //要素数

        // All rows saved in the loop are committed together when endTransaction runs after the
        // success mark.
        ActiveAndroid.beginTransaction();

        for (int i = 0; i < Elementcount; i++) {

            ChatCommentDataBean obj = array.get(i);
            ChatEntity clmn = new ChatEntity(obj);
            clmn.save();
        }

        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }


}
