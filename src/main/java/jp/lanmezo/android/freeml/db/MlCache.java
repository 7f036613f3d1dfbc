/*
 * Names the database file, version, table and columns of the mailing-list cache; MlCacheDAO builds
 * its table from these names, with oprdate declared TIME and every other value column TEXT.
 */
package jp.lanmezo.android.freeml.db;

/**
 * ML_CACHEテーブル
 */
public class MlCache {

	public static final String DBNAME = "freeml_ml_cache.db";
	public static final int VERSION = 1;
	public static final String TABLE_NAME = "ml_cache";

	public static final String ML_CACHE_ID = "_id";
	public static final String NAME = "name";
	public static final String EMAIL = "email";
	public static final String LOCAL_PART = "local_part";
	public static final String SUMMARY = "summary";
	public static final String LINK = "link";
	public static final String ICON_L = "icon_l";
	public static final String ICON_S = "icon_s";
	public static final String ICON_SS = "icon_ss";
	public static final String OPRDATE = "oprdate";
	public static final String SEQUENCE = "sequence";
	public static final String UNREAD_COUNT = "unread_count";
	public static final String ADMIN_FLG = "admin_flg";
}
