/*
 * Looks up one EmojiEntity row through ActiveAndroid by matching its text column; executeSingle
 * returns at most one entity.
 */
package jp.lanmezo.android.freeml.db;

import com.activeandroid.query.Select;

import jp.lanmezo.android.freeml.entity.EmojiEntity;

/**
 * EMOJIテーブルDAO
 */
public final class EmojiDAO {

	public EmojiDAO() {

	}

	public static EmojiEntity getSelectOne(String text) {
		return new Select()
				.from(EmojiEntity.class)
				.where("text = ?", text)
				.executeSingle();
	}
}
