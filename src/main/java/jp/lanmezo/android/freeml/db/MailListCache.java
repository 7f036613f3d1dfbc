/*
 * Holds the database file name, schema version, table name and column names that MailListCacheDAO
 * uses to build and query the mail list cache. The author fields and icon URLs are stored beside
 * each message, so a cached row can be shown without a second lookup.
 */
package jp.lanmezo.android.freeml.db;

/**
 * MAIL_LIST_CACHEテーブル
 */
public class MailListCache {

	public static final String DBNAME = "freeml_mail_list_cache.db";
	public static final int VERSION = 1;
	public static final String TABLE_NAME = "mail_list_cache";

	public static final String MAIL_LIST_CACHE_ID = "_id";
	public static final String EMAIL = "email";
	public static final String LOCAL_PART = "local_part";
	public static final String SEQUENCE = "sequence";
	public static final String SUBJECT = "subject";
	public static final String CRTDATE = "crtdate";
	public static final String ATT_COUNT = "att_count";

	//fromはコア3部分をアカウントローカルで保存
	public static final String AUTHOR_NAME = "author_name";
	public static final String AUTHOR_PHRASE_PART = "author_phrase_part";
	public static final String AUTHOR_EMAIL = "author_email";

	//author_email分のURL
	public static final String AUTHOR_ICON_L = "author_icon_l";
	public static final String AUTHOR_ICON_S = "author_icon_s";
	public static final String AUTHOR_ICON_SS = "author_icon_ss";
	public static final String AUTHOR_STATUS = "author_status";

	//既読/未読フラグ
	public static final String UNREAD_FLG = "unread_flg";

}
