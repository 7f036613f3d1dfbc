/*
 * Stores cached mail-list messages in their own SQLite database file, and reads, counts, updates
 * and prunes them by account email, list local part and sequence. The only instance comes from
 * getInstance and extends SQLiteEngine. Every public method works through the static engine field:
 * it builds a column-name array in schema order and a hand-written WHERE string, with each value
 * quoted after escape. Writes stage columns and values with setInsertData and then call insert or
 * update. Each method catches any exception and only prints it, so a failure shows up as a null
 * array, a count of 0, or a write that silently did not happen.
 */
package jp.lanmezo.android.freeml.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class MailListCacheDAO extends SQLiteEngine {

	/**
	 * The single shared instance. The constructor is private and only getInstance assigns this
	 * field, so any instance whose methods run has already set it.
	 */
	private static MailListCacheDAO engine = null;

	private MailListCacheDAO (Context context, String dbname, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, dbname, factory, version);
	}

	/**
	 * Every value column is TEXT, including sequence and unread_flg, which is why the queries
	 * below wrap sequence in abs() before sorting. The column order here matches the index order
	 * of every array this class passes in or returns.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE " + MailListCache.TABLE_NAME + " (");
		sb.append(MailListCache.MAIL_LIST_CACHE_ID 	+ " INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append(MailListCache.EMAIL 				+ " TEXT,");
		sb.append(MailListCache.LOCAL_PART 			+ " TEXT,");
		sb.append(MailListCache.SEQUENCE 			+ " TEXT,");
		sb.append(MailListCache.SUBJECT 			+ " TEXT,");
		sb.append(MailListCache.CRTDATE 			+ " TEXT,");
		sb.append(MailListCache.ATT_COUNT 			+ " TEXT,");
		sb.append(MailListCache.AUTHOR_NAME 		+ " TEXT,");
		sb.append(MailListCache.AUTHOR_PHRASE_PART 	+ " TEXT,");
		sb.append(MailListCache.AUTHOR_EMAIL 		+ " TEXT,");
		sb.append(MailListCache.AUTHOR_ICON_L 		+ " TEXT,");
		sb.append(MailListCache.AUTHOR_ICON_S 		+ " TEXT,");
		sb.append(MailListCache.AUTHOR_ICON_SS 		+ " TEXT,");
		sb.append(MailListCache.AUTHOR_STATUS 		+ " TEXT,");
		sb.append(MailListCache.UNREAD_FLG 			+ " TEXT)");
		db.execSQL(sb.toString());
	}

	/**
	 * A version change drops the table and rebuilds it empty, so every cached message is discarded
	 * rather than migrated.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + MailListCache.TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Lazily creates the instance on the first call and keeps that call's Context; later calls
	 * return the same object and ignore their context argument.
	 */
	public static MailListCacheDAO getInstance(Context context) {
		if (engine == null) {
			engine = new MailListCacheDAO(context,
					MailListCache.DBNAME, null, MailListCache.VERSION);
		}
		return engine;
	}

	/**
	 * SQL文字列リテラル用にシングルクォートをエスケープする
	 */
	private static String escape(String value) {
		// Doubles each single quote so the value stays inside the quoted SQL literal; for example,
		// O'Neil becomes O''Neil. A null value stays null, and the concatenation then writes the
		// text 'null' into the clause.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * メールキャッシュの追加
	 *
	 * @param insdata  [0]email	 			1			1<br>
	 * 				   [1]local_part 		1			1<br>
	 * 				   [2]sequence 			1			1<br>
	 * 				   [3]subject 			1			1<br>
	 * 				   [4]crtdate 			1			1<br>
	 * 				   [5]att_count 		1			1<br>
	 * 				   [6]author_name		1			1<br>
	 * 				   [7]author_phrase_part	1			1<br>
	 * 				   [8]author_email		1			1<br>
	 * 				   [9]author_icon_l		1			1<br>
	 * 				   [10]author_icon_s	1			1<br>
	 * 				   [11]author_icon_ss	1			1<br>
	 * 				   [12]author_status	1			1<br>
	 * 				   [13]unread_flg		1			1<br>
	 */
	public void addMailListCache(String[] insdata) {
		try {
			// The position of each name must match the position of its value in insdata: 14
			// entries, from email at [0] to unread_flg at [13].
			String[] colums = new String[] {
					MailListCache.EMAIL,
					MailListCache.LOCAL_PART,
					MailListCache.SEQUENCE,
					MailListCache.SUBJECT,
					MailListCache.CRTDATE,
					MailListCache.ATT_COUNT,
					MailListCache.AUTHOR_NAME,
					MailListCache.AUTHOR_PHRASE_PART,
					MailListCache.AUTHOR_EMAIL,
					MailListCache.AUTHOR_ICON_L,
					MailListCache.AUTHOR_ICON_S,
					MailListCache.AUTHOR_ICON_SS,
					MailListCache.AUTHOR_STATUS,
					MailListCache.UNREAD_FLG
				};
			// Values are staged on the engine first; the insert that follows writes the staged
			// pairs as one new row, and _id is assigned automatically.
			engine.setInsertData(colums, insdata);

			engine.insert(MailListCache.TABLE_NAME);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * メールキャッシュ一覧の取得<br>
	 *
	 * @return selarray	1				1<br>
	 * 			[0]email	 			1			1<br>
	 * 			[1]local_part 			1			1<br>
	 * 			[2]sequence 			1			1<br>
	 * 			[3]subject 				1			1<br>
	 * 			[4]crtdate 				1			1<br>
	 * 			[5]att_count 			1			1<br>
	 * 			[6]author_name			1			1<br>
	 * 			[7]author_phrase_part	1			1<br>
	 * 			[8]author_email			1			1<br>
	 * 			[9]author_icon_l		1			1<br>
	 * 			[10]author_icon_s		1			1<br>
	 * 			[11]author_icon_ss		1			1<br>
	 * 			[12]author_status		1			1<br>
	 * 			[13]unread_flg			1			1<br>
	 */
	public String[][] getMailListCache() {
		// Stays null if the select throws, so callers must handle a null result as well as an
		// empty one.
		String[][] selarray = null;
		try {
			String[] tagetcolum = new String[] {
					MailListCache.EMAIL,
					MailListCache.LOCAL_PART,
					MailListCache.SEQUENCE,
					MailListCache.SUBJECT,
					MailListCache.CRTDATE,
					MailListCache.ATT_COUNT,
					MailListCache.AUTHOR_NAME,
					MailListCache.AUTHOR_PHRASE_PART,
					MailListCache.AUTHOR_EMAIL,
					MailListCache.AUTHOR_ICON_L,
					MailListCache.AUTHOR_ICON_S,
					MailListCache.AUTHOR_ICON_SS,
					MailListCache.AUTHOR_STATUS,
					MailListCache.UNREAD_FLG
				};
			// With no WHERE clause and no ordering, every cached row for every account comes back
			// in whatever order SQLite returns.
			selarray = engine.select(MailListCache.TABLE_NAME, tagetcolum, null, null, null, null, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return selarray;
	}

	/**
	 * メールキャッシュ一覧の取得<br>
	 *
	 * @param reqemail	ユーザメールアドレス<br>
	 * @return selarray	1				1<br>
	 * 			[0]email	 			1			1<br>
	 * 			[1]local_part 			1			1<br>
	 * 			[2]sequence 			1			1<br>
	 * 			[3]subject 				1			1<br>
	 * 			[4]crtdate 				1			1<br>
	 * 			[5]att_count 			1			1<br>
	 * 			[6]author_name			1			1<br>
	 * 			[7]author_phrase_part	1			1<br>
	 * 			[8]author_email			1			1<br>
	 * 			[9]author_icon_l		1			1<br>
	 * 			[10]author_icon_s		1			1<br>
	 * 			[11]author_icon_ss		1			1<br>
	 * 			[12]author_status		1			1<br>
	 * 			[13]unread_flg			1			1<br>
	 */
	public String[][] getMailListCache(String reqemail) {
		String[][] selarray = null;

		try {
			String[] tagetcolum = new String[] {
					MailListCache.EMAIL,
					MailListCache.LOCAL_PART,
					MailListCache.SEQUENCE,
					MailListCache.SUBJECT,
					MailListCache.CRTDATE,
					MailListCache.ATT_COUNT,
					MailListCache.AUTHOR_NAME,
					MailListCache.AUTHOR_PHRASE_PART,
					MailListCache.AUTHOR_EMAIL,
					MailListCache.AUTHOR_ICON_L,
					MailListCache.AUTHOR_ICON_S,
					MailListCache.AUTHOR_ICON_SS,
					MailListCache.AUTHOR_STATUS,
					MailListCache.UNREAD_FLG
				};
			// Only the account email filters this query, so the result spans all of that account's
			// lists.
			String whereclause = MailListCache.EMAIL + " = '" + escape(reqemail) + "'";

			// Sorts rows by local part ascending, then by numeric sequence from newest to oldest.
			// Because sequence is TEXT, abs() forces a numeric comparison: "10" then sorts before
			// "9", whereas text order would put "9" first.
			selarray = engine.select(MailListCache.TABLE_NAME, tagetcolum, whereclause, null, null, null, MailListCache.LOCAL_PART + ", abs(" + MailListCache.SEQUENCE + ") DESC");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return selarray;
	}


	/**
	 * メールキャッシュ一覧の取得<br>
	 *
	 * @param reqemail		ユーザメールアドレス<br>
	 * @param localpart		ローカルパート<br>
	 * @return selarray	1				1<br>
	 * 			[0]email	 			1			1<br>
	 * 			[1]local_part 			1			1<br>
	 * 			[2]sequence 			1			1<br>
	 * 			[3]subject 				1			1<br>
	 * 			[4]crtdate 				1			1<br>
	 * 			[5]att_count 			1			1<br>
	 * 			[6]author_name			1			1<br>
	 * 			[7]author_phrase_part	1			1<br>
	 * 			[8]author_email			1			1<br>
	 * 			[9]author_icon_l		1			1<br>
	 * 			[10]author_icon_s		1			1<br>
	 * 			[11]author_icon_ss		1			1<br>
	 * 			[12]author_status		1			1<br>
	 * 			[13]unread_flg			1			1<br>
	 */
	public String[][] getMailListCache(String reqemail, String localpart) {
		String[][] selarray = null;

		try {
			String[] tagetcolum = new String[] {
					MailListCache.EMAIL,
					MailListCache.LOCAL_PART,
					MailListCache.SEQUENCE,
					MailListCache.SUBJECT,
					MailListCache.CRTDATE,
					MailListCache.ATT_COUNT,
					MailListCache.AUTHOR_NAME,
					MailListCache.AUTHOR_PHRASE_PART,
					MailListCache.AUTHOR_EMAIL,
					MailListCache.AUTHOR_ICON_L,
					MailListCache.AUTHOR_ICON_S,
					MailListCache.AUTHOR_ICON_SS,
					MailListCache.AUTHOR_STATUS,
					MailListCache.UNREAD_FLG
				};

			// Narrows the result to one list of one account.
			String whereclause = MailListCache.EMAIL + " = '" + escape(reqemail) + "' AND " + MailListCache.LOCAL_PART + " = '" + escape(localpart) + "'";

			// Newest sequence comes first, compared as numbers for the same TEXT reason as the
			// email-only query.
			selarray = engine.select(MailListCache.TABLE_NAME, tagetcolum, whereclause, null, null, null, "abs(" + MailListCache.SEQUENCE + ") DESC");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return selarray;
	}


	/**
	 * メールキャッシュ一覧の取得<br>
	 *
	 * @param reqemail		ユーザメールアドレス<br>
	 * @param localpart		ローカルパート<br>
	 * @param sequence		シーケンス<br>
	 * @return selarray	1				1<br>
	 * 			[0]email	 			1			1<br>
	 * 			[1]local_part 			1			1<br>
	 * 			[2]sequence 			1			1<br>
	 * 			[3]subject 				1			1<br>
	 * 			[4]crtdate 				1			1<br>
	 * 			[5]att_count 			1			1<br>
	 * 			[6]author_name			1			1<br>
	 * 			[7]author_phrase_part	1			1<br>
	 * 			[8]author_email			1			1<br>
	 * 			[9]author_icon_l		1			1<br>
	 * 			[10]author_icon_s		1			1<br>
	 * 			[11]author_icon_ss		1			1<br>
	 * 			[12]author_status		1			1<br>
	 * 			[13]unread_flg			1			1<br>
	 */
	public String[][] getMailListCache(String reqemail, String localpart, String sequence) {
		String[][] selarray = null;

		try {
			String[] tagetcolum = new String[] {
					MailListCache.EMAIL,
					MailListCache.LOCAL_PART,
					MailListCache.SEQUENCE,
					MailListCache.SUBJECT,
					MailListCache.CRTDATE,
					MailListCache.ATT_COUNT,
					MailListCache.AUTHOR_NAME,
					MailListCache.AUTHOR_PHRASE_PART,
					MailListCache.AUTHOR_EMAIL,
					MailListCache.AUTHOR_ICON_L,
					MailListCache.AUTHOR_ICON_S,
					MailListCache.AUTHOR_ICON_SS,
					MailListCache.AUTHOR_STATUS,
					MailListCache.UNREAD_FLG
				};

			// Email, local part and sequence together pick out one message; duplicate inserts with
			// the same three values would all be returned.
			String whereclause = MailListCache.EMAIL + " = '" + escape(reqemail) + "' AND " + MailListCache.LOCAL_PART + " = '" + escape(localpart) + "' AND " + MailListCache.SEQUENCE + " = '" + escape(sequence) + "'";

			selarray = engine.select(MailListCache.TABLE_NAME, tagetcolum, whereclause, null, null, null, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return selarray;
	}


	/**
	 * Counts every cached row by selecting three short columns and taking the array length; an
	 * exception leaves the result at 0.
	 */
	public int getSequenceCnt() {
		int seqcnt = 0;
		try {
			String[] tagetcolum = new String[] {
					MailListCache.EMAIL,
					MailListCache.LOCAL_PART,
					MailListCache.SEQUENCE
				};
			String[][] data = engine.select(MailListCache.TABLE_NAME, tagetcolum, null, null, null, null, null);
			seqcnt = data.length;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return seqcnt;
	}


	public int getSequenceCnt(String reqemail) {
		int seqcnt = 0;
		try {
			String[] tagetcolum = new String[] {
					MailListCache.EMAIL,
					MailListCache.LOCAL_PART,
					MailListCache.SEQUENCE
				};
			// Counts only the rows of one account.
			String whereclause = MailListCache.EMAIL + " = '" + escape(reqemail) + "'";

			String[][] data = engine.select(MailListCache.TABLE_NAME, tagetcolum, whereclause, null, null, null, null);
			seqcnt = data.length;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return seqcnt;
	}


	public int getSequenceCnt(String reqemail, String localpart) {
		int seqcnt = 0;
		try {
			String[] tagetcolum = new String[] {
					MailListCache.EMAIL,
					MailListCache.LOCAL_PART,
					MailListCache.SEQUENCE
				};
			// Counts the cached messages of one list of one account.
			String whereclause = MailListCache.EMAIL + " = '" + escape(reqemail) + "' AND " + MailListCache.LOCAL_PART + " = '" + escape(localpart) + "'";

			String[][] data = engine.select(MailListCache.TABLE_NAME, tagetcolum, whereclause, null, null, null, null);
			seqcnt = data.length;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return seqcnt;
	}


	public int getSequenceCnt(String reqemail, String localpart, String sequence) {
		int seqcnt = 0;
		try {
			String[] tagetcolum = new String[] {
					MailListCache.EMAIL,
					MailListCache.LOCAL_PART,
					MailListCache.SEQUENCE
				};

			// A result above 1 means the same message key was inserted more than once.
			String whereclause = MailListCache.EMAIL + " = '" + escape(reqemail) + "' AND " + MailListCache.LOCAL_PART + " = '" + escape(localpart) + "' AND " + MailListCache.SEQUENCE + " = '" + escape(sequence) + "'";

			String[][] data = engine.select(MailListCache.TABLE_NAME, tagetcolum, whereclause, null, null, null, null);
			seqcnt = data.length;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return seqcnt;
	}


	/**
	 * メールキャッシュの更新<br>
	 *
	 * @param updatadata	[0]email	 			1			1<br>
	 * 						[1]local_part 			1			1<br>
	 * 						[2]sequence 			1			1<br>
	 * 						[3]subject 				1			1<br>
	 * 						[4]crtdate 				1			1<br>
	 * 						[5]att_count 			1			1<br>
	 * 						[6]author_name			1			1<br>
	 * 						[7]author_phrase_part	1			1<br>
	 * 						[8]author_email			1			1<br>
	 * 						[9]author_icon_l		1			1<br>
	 * 						[10]author_icon_s		1			1<br>
	 * 						[11]author_icon_ss		1			1<br>
	 * 						[12]author_status		1			1<br>
	 * 						[13]unread_flg			1			1<br>
	 * @param reqemail			ユーザe-mailアドレス<br>
	 * @param localpart			ユーザローカルパート<br>
	 * @param sequence			シーケンス<br>
	 */
	public void updateMailListCache(String[] updatadata, String reqemail, String localpart, String sequence) {
		// Every row that matches all three keys is overwritten with the same 14 values, including
		// the key columns themselves if updatadata changes them.
		try {
			//検索条件
			String whereclause = MailListCache.EMAIL + " = '" + escape(reqemail) + "' AND " + MailListCache.LOCAL_PART + " = '" + escape(localpart) + "' AND " + MailListCache.SEQUENCE + " = '" + escape(sequence) + "'";
			String[] colum = new String[] {
					MailListCache.EMAIL,
					MailListCache.LOCAL_PART,
					MailListCache.SEQUENCE,
					MailListCache.SUBJECT,
					MailListCache.CRTDATE,
					MailListCache.ATT_COUNT,
					MailListCache.AUTHOR_NAME,
					MailListCache.AUTHOR_PHRASE_PART,
					MailListCache.AUTHOR_EMAIL,
					MailListCache.AUTHOR_ICON_L,
					MailListCache.AUTHOR_ICON_S,
					MailListCache.AUTHOR_ICON_SS,
					MailListCache.AUTHOR_STATUS,
					MailListCache.UNREAD_FLG
				};

			// updatadata must follow the same 14-element order as the column array, just as in
			// addMailListCache.
			engine.setInsertData(colum, updatadata);


			engine.update(MailListCache.TABLE_NAME, whereclause);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 未読/既読の更新<br>
	 *
	 * @param reqemail			ユーザe-mailアドレス<br>
	 * @param localpart			ユーザローカルパート<br>
	 * @param sequence			シーケンス<br>
	 * @param unread			未読/既読フラグ(true => "0", false => "1")<br>
	 */
	public void updateUnreadFlg(String reqemail, String localpart, String sequence, boolean unread) {
		try {
			// The flag is stored as text, and the mapping is inverted: passing true stores "0" and
			// passing false stores "1".
			String[] updatadata = new String[] {((unread) ? "0" : "1")};

			//検索条件
			String whereclause = MailListCache.EMAIL + " = '" + escape(reqemail) + "' AND " + MailListCache.LOCAL_PART + " = '" + escape(localpart) + "' AND " + MailListCache.SEQUENCE + " = '" + escape(sequence) + "'";
			String[] colum = new String[] {
					MailListCache.UNREAD_FLG
				};

			// Only unread_flg is staged, so the update leaves the other columns of the matched row
			// as they are.
			engine.setInsertData(colum, updatadata);

			engine.update(MailListCache.TABLE_NAME, whereclause);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * メールの削除(e-mail)<br>
	 *
	 * @param reqemail	ユーザe-mailアドレス
	 */
	public void deleteMailListCacheByEmail(String reqemail) {
		try {
			//検索条件
			String whereclause = MailListCache.EMAIL + " = '" + escape(reqemail) + "'";

			// Removes every cached message of the account across all its lists.
			engine.delete(MailListCache.TABLE_NAME, whereclause);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * メールの削除(e-mailとローカルパート)<br>
	 *
	 * @param reqemail			ユーザe-mailアドレス
	 * @param localpart			ユーザメールローカルパート<br>
	 */
	public void deleteMailListCache(String reqemail, String localpart) {
		try {
			//検索条件
			String whereclause = MailListCache.EMAIL + " = '" + escape(reqemail) + "' AND " + MailListCache.LOCAL_PART + " = '" + escape(localpart) + "'";

			// Removes every message of one list of one account, whatever its sequence.
			engine.delete(MailListCache.TABLE_NAME, whereclause);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * メールの削除(e-mailローカルパートとシーケンス)
	 *
	 * @param reqemail			ユーザe-mailアドレス<br>
	 * @param localpart			ユーザメールローカルパート<br>
	 * @param sequence			シーケンス<br>
	 */
	public void deleteMailListCache(String reqemail, String localpart, String sequence) {
		try {
			//検索条件
			String whereclause = MailListCache.EMAIL + " = '" + escape(reqemail) + "' AND " + MailListCache.LOCAL_PART + " = '" + escape(localpart) + "' AND " + MailListCache.SEQUENCE + " = '" + escape(sequence) + "'";

			// Deletes a single message key; any duplicate rows with the same key go too.
			engine.delete(MailListCache.TABLE_NAME, whereclause);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 古いメールの削除(シーケンスの大きい順にmaxseq件を残し、それ以降を削除)
	 *
	 * @param reqemail			ユーザe-mailアドレス<br>
	 * @param localpart			ユーザメールローカルパート<br>
	 * @param maxseq			残す件数<br>
	 */
	public void deleteMailListCacheOld(String reqemail, String localpart, int maxseq) {
		try {
			//検索条件
			String[] tagetcolum = new String[] {
					MailListCache.EMAIL,
					MailListCache.LOCAL_PART,
					MailListCache.SEQUENCE
				};
			String whereclause = MailListCache.EMAIL + " = '" + escape(reqemail) + "' AND " + MailListCache.LOCAL_PART + " = '" + escape(localpart) + "'";
			// Orders rows newest first by numeric sequence, so the rows to keep sit at the front
			// of the array.
			String ordercause = "abs(" + MailListCache.SEQUENCE + ") DESC ";

			// Only sequence is read back, at index 2 of each row, to target the deletes.
			String[][] data = engine.select(MailListCache.TABLE_NAME, tagetcolum, whereclause, null, null, null, ordercause);

			int len = data.length;
			// No rows are removed when the list already holds maxseq rows or fewer.
			if (len <= maxseq) 
				return;

			String seq = null;
			// Deletes positions maxseq through len-1. For example, with 25 rows and maxseq 20,
			// indices 20 to 24 are deleted: the five oldest. maxseq 0 deletes every row of the
			// list. A negative maxseq fails at the first array access, and the exception is caught
			// with nothing deleted.
			for (int i = maxseq; i < len; i++) {
				seq = data[i][2];
				whereclause = MailListCache.EMAIL + " = '" + escape(reqemail) + "' AND " + MailListCache.LOCAL_PART + " = '" + escape(localpart) + "' AND " + MailListCache.SEQUENCE + " = '" + escape(seq) + "'";
				// Each delete matches by sequence value, so one call removes every row carrying
				// that sequence, including a same-sequence row that sits in the kept part of the
				// array.
				engine.delete(MailListCache.TABLE_NAME, whereclause);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
