package jp.lanmezo.android.freeml.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * UNREAD_SEQUENCEテーブル...未読メールのシーケンス番号を保持する(1行 = 未読1件)
 */
public class UnreadSequenceDAO extends SQLiteEngine {

	private static final String DBNAME = "freeml_unread_sequence.db";
	private static final int VERSION = 1;
	private static final String TABLE_NAME = "unread_sequence";
	private static final String ID = "_id";
	private static final String EMAIL = "email";//ユーザーID
	private static final String LOCAL_PART = "local_part";//リスト名
	private static final String SEQUENCE = "sequence";

	private static UnreadSequenceDAO engine = null;

	private UnreadSequenceDAO(Context context, String dbname, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, dbname, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE " + TABLE_NAME + " (");
		sb.append(ID 				+ " INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append(EMAIL 			+ " TEXT,");
		sb.append(LOCAL_PART 		+ " TEXT,");
		sb.append(SEQUENCE 			+ " TEXT)");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public static UnreadSequenceDAO getInstance(Context context) {
		if (engine == null) {
			engine = new UnreadSequenceDAO(context, DBNAME, null, VERSION);
		}
		return engine;
	}

	/**
	 * 未読シーケンスの追加(1件)
	 */
	public void addUnreadSequence(String email, String localpart, String sequence) {
		try {
			engine.setInsertData(new String[] {EMAIL, LOCAL_PART, SEQUENCE}, new String[] {email, localpart, sequence});
			engine.insert(TABLE_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 未読シーケンスの削除(1件 = 既読にする)
	 */
	public void deleteBySequence(String email, String localpart, String sequence) {
		try {
			engine.getWritableDatabase().delete(TABLE_NAME,
					EMAIL + " = ? AND " + LOCAL_PART + " = ? AND " + SEQUENCE + " = ?",
					new String[] {email, localpart, sequence});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * リストの未読シーケンスをすべて削除
	 */
	public void deleteByLocalpart(String email, String localpart) {
		try {
			engine.getWritableDatabase().delete(TABLE_NAME,
					EMAIL + " = ? AND " + LOCAL_PART + " = ?",
					new String[] {email, localpart});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * リストの未読数
	 */
	public int getUnreadCnt(String email, String localpart) {
		int cnt = 0;
		try {
			String[][] data = engine.select(TABLE_NAME, new String[] {SEQUENCE},
					EMAIL + " = ? AND " + LOCAL_PART + " = ?", new String[] {email, localpart}, null, null, null);
			if (data != null) {
				cnt = data.length;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cnt;
	}

	/**
	 * 未読かどうか(1件)
	 */
	public boolean isUnread(String email, String localpart, String sequence) {
		try {
			return engine.select(TABLE_NAME, new String[] {SEQUENCE},
					EMAIL + " = ? AND " + LOCAL_PART + " = ? AND " + SEQUENCE + " = ?",
					new String[] {email, localpart, sequence}, null, null, null) != null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * アカウントの未読数(全リスト合計)
	 */
	public int getAllUnreadCnt(String email) {
		int cnt = 0;
		try {
			String[][] data = engine.select(TABLE_NAME, new String[] {SEQUENCE}, EMAIL + " = ?",
					new String[] {email}, null, null, null);
			if (data != null) {
				cnt = data.length;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cnt;
	}
}
