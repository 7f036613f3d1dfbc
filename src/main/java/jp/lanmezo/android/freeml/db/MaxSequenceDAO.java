/*
 * Keeps the highest fetched sequence for each account and list in a separate SQLite file, behind a
 * lazily created single instance. insert, update and deleteByEmail stage values or build an
 * escaped WHERE string and hand it to the engine; getMaxSeq reads the value back as one-column
 * rows. Every method catches any exception and prints it, so a failed read returns null.
 */
package jp.lanmezo.android.freeml.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class MaxSequenceDAO extends SQLiteEngine {

	private static MaxSequenceDAO engine = null;

	private MaxSequenceDAO(Context context, String dbname, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, dbname, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE " + MaxSequence.TABLE_NAME + " (");
		// max_sequence is TEXT, so callers get the number back as a string.
		sb.append(MaxSequence.ID 				+ " INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append(MaxSequence.EMAIL 				+ " TEXT,");
		sb.append(MaxSequence.LOCALPART 			+ " TEXT,");
		sb.append(MaxSequence.MAX_SEQUENCE 			+ " TEXT)");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards every stored maximum and recreates the table empty.
		db.execSQL("DROP TABLE IF EXISTS " + MaxSequence.TABLE_NAME);
		onCreate(db);
	}

	public static MaxSequenceDAO getInstance(Context context) {
		if (engine == null) {
			engine = new MaxSequenceDAO(context,
					MaxSequence.DBNAME, null, MaxSequence.VERSION);
		}
		return engine;
	}

	/**
	 * SQL文字列リテラル用にシングルクォートをエスケープする
	 */
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 最大シーケンス番号の追加<br>
	 *
	 * @param insdata  [0]email	 			1			1<br>
	 * 				   [1]localpart 		1			1<br>
	 * 				   [2]max_sequence 		1			1<br>
	 *
	 */
	public void insert(String[] insdata) {
		// insert does not look for an existing row, so calling it twice for the same email and
		// localpart leaves two rows, which getMaxSeq then returns together.
		try {
			String[] colums = new String[] {
					MaxSequence.EMAIL,
					MaxSequence.LOCALPART,
					MaxSequence.MAX_SEQUENCE
				};
			engine.setInsertData(colums, insdata);

			engine.insert(MaxSequence.TABLE_NAME);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 最大シーケンス番号の取得<br>
	 *
	 * @return selarray	1				1<br>
	 *			[0]max_sequence			1			1<br>
	 */
	public String[][] getMaxSeq(String email, String localpart) {
		String[][] selarray = null;
		try {
			String[] tagetcolum = new String[] {
					MaxSequence.MAX_SEQUENCE
				};

			// Each result row holds only max_sequence at index 0; an account and list never
			// inserted gives an empty or null array.
			String whereclause = MaxSequence.EMAIL + " = '" + escape(email) + "' AND " + MaxSequence.LOCALPART + " = '" + escape(localpart) + "'";

			selarray = engine.select(MaxSequence.TABLE_NAME, tagetcolum, whereclause, null, null, null, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return selarray;
	}



	/**
	 * 最大シーケンス番号の更新<br>
	 *
	 * @param data			最大シーケンス番号<br>
	 * 						[0]max_sequence			1			1<br>
	 * @param email			ユーザe-mailアドレス<br>
	 * @param localpart		ローカルパート<br>
	 */
	public void update(String[] data,String email, String localpart) {
		try {
			//検索条件
			String whereclause = MaxSequence.EMAIL + " = '" + escape(email) + "' AND " + MaxSequence.LOCALPART + " = '" + escape(localpart) + "'";

			String[] colum = new String[] {
					MaxSequence.MAX_SEQUENCE
				};

			engine.setInsertData(colum, data);

			// Only max_sequence changes, on every row matching the email and localpart; with no
			// matching row, nothing is written.
			engine.update(MaxSequence.TABLE_NAME, whereclause);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 最大シーケンス番号の削除(e-mail)<br>
	 *
	 * @param email	ユーザe-mailアドレス
	 */
	public void deleteByEmail(String email) {
		try {
			//検索条件
			String whereclause = MaxSequence.EMAIL + " = '" + escape(email) + "'";

			engine.delete(MaxSequence.TABLE_NAME, whereclause);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
