/*
 * Looks up stored stamp and stamp group rows through ActiveAndroid queries, each returning the
 * first matching row or null. Every filter uses SQL LIKE with a bound parameter, so a '%' or '_'
 * in an id or key acts as a wildcard.
 */
package jp.lanmezo.android.freeml.util;

import com.activeandroid.query.Select;

import jp.lanmezo.android.freeml.entity.StampEntity;
import jp.lanmezo.android.freeml.entity.StampGroupEntity;

public class StampManager {
    public static StampGroupEntity fetchStampGroupById(String stampGroupId) {
        return new Select()
                .from(StampGroupEntity.class)
                .where("stamp_group_id LIKE ?", stampGroupId)
                .executeSingle();
    }

    public static StampGroupEntity fetchStampGroupByPictureKey(String pictureKey) {
        return new Select()
                .from(StampGroupEntity.class)
                .where("picture_key LIKE ?", pictureKey)
                .executeSingle();
    }

    /**
     * @param pictureKey group_id+stamp_id
     */
    public static StampEntity fetchStampByImage(String pictureKey) {
        return new Select()
                .from(StampEntity.class)
                .where("picture_key LIKE ?", pictureKey)
                .executeSingle();
    }

    // ONGEN スタンプ
    public static StampEntity fetchStampSpecial(String stampGroupId) {
        // The special stamp's key is the group id plus "_0", so group "12" gives "12_0"; the row
        // must also carry that group id.
        String pictureKey = stampGroupId + "_0";
        /*
         * ONGEN picture_key の最後「0」で取得している
         * */
        return new Select()
                .from(StampEntity.class)
                .where("stamp_group_id LIKE ? AND picture_key LIKE ?", stampGroupId, pictureKey)
                .executeSingle();
    }

    /**
     * True when at least one StampEntity row carries this group id; the group table is not
     * queried.
     */
    public static boolean hasStampGroupWithID(String stampGroupId) {

        StampEntity stampEntity = new Select()
                .from(StampEntity.class)
                .where("stamp_group_id LIKE ?", stampGroupId)
                .executeSingle();

        return (stampEntity != null);
    }
}
