/*
 * Names the database file, schema version, table and columns that MaxSequenceDAO uses to record
 * one highest sequence value for each account email and list local part.
 */
package jp.lanmezo.android.freeml.db;

/**
 * MAX_SEQUNCEテーブル...取得したシーケンス番号の最大値を保持する
 */
public class MaxSequence {

	public static final String DBNAME = "freeml_max_sequence.db";
	public static final int VERSION = 1;
	public static final String TABLE_NAME = "max_sequence";
	public static final String ID = "account_id";
	public static final String EMAIL = "email";//ユーザーID
	public static final String LOCALPART = "localpart";//リスト名
	public static final String MAX_SEQUENCE = "max_sequence";//最大のsequence番号

}
