package jp.lanmezo.android.freeml.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class MlCacheDAO extends SQLiteEngine {

	private static MlCacheDAO engine = null;

	private MlCacheDAO(Context context, String dbname, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, dbname, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE " + MlCache.TABLE_NAME + " (");
		sb.append(MlCache.ML_CACHE_ID 	+ " INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append(MlCache.NAME			+ " TEXT,");
		sb.append(MlCache.EMAIL			+ " TEXT,");
		sb.append(MlCache.LOCAL_PART	+ " TEXT,");
		sb.append(MlCache.SUMMARY		+ " TEXT,");
		sb.append(MlCache.LINK			+ " TEXT,");
		sb.append(MlCache.ICON_L		+ " TEXT,");
		sb.append(MlCache.ICON_S		+ " TEXT,");
		sb.append(MlCache.ICON_SS		+ " TEXT,");
		sb.append(MlCache.OPRDATE		+ " TIME,");
		sb.append(MlCache.SEQUENCE		+ " TEXT,");
		sb.append(MlCache.UNREAD_COUNT	+ " TEXT,");
		sb.append(MlCache.ADMIN_FLG		+ " TEXT)");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + MlCache.TABLE_NAME);
		onCreate(db);
	}

	/**
	 * 唯一のインスタンス生成<br>
	 * 
	 * @param context	this
	 * @return 			MlCacheDAOインスタンス
	 */
	public static MlCacheDAO getInstance(Context context) {
		if (engine == null) {
			engine = new MlCacheDAO(context,
					MlCache.DBNAME, null, MlCache.VERSION);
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
	 * ML一覧キャッシュの追加
	 * 
	 * @param insdata 	[0]name		1			1<br>
	 * 				  	[1]email 	1			1<br>
	 * 				   	[2]localpart 1			1<br>
	 * 				   	[3]summary 	1			1<br>
	 * 				   	[4]link 	1			1<br>
	 * 				   	[5]icon_l 	1			1<br>
	 * 				   	[6]icon_s 	1			1<br>
	 * 				   	[7]icon_ss 	1			1<br>
	 * 				   	[8]oprdate 	1			1<br>
	 * 				   	[9]sequence 1			1<br>
	 * 				   	[10]unread_count	1		1<br>
	 * 				   	[11]admin_flg		1		1<br>
	 */
	public void addMlCache(String[] insdata) {
		try {
			String[] colums = new String[] {
										MlCache.NAME,
										MlCache.EMAIL,
										MlCache.LOCAL_PART,
										MlCache.SUMMARY,
										MlCache.LINK,
										MlCache.ICON_L,
										MlCache.ICON_S,
										MlCache.ICON_SS,
										MlCache.OPRDATE,
										MlCache.SEQUENCE,
										MlCache.UNREAD_COUNT,
										MlCache.ADMIN_FLG
									};
			engine.setInsertData(colums, insdata);
			
			engine.insert(MlCache.TABLE_NAME);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ML一覧キャッシュの追加(複数レコード)
	 * 
	 * @param insdata 	[i][0]name		1			1<br>
	 * 				  	[i][1]email 	1			1<br>
	 * 				   	[i][2]localpart 1			1<br>
	 * 				   	[i][3]summary 	1			1<br>
	 * 				   	[i][4]link 		1			1<br>
	 * 				   	[i][5]icon_l 	1			1<br>
	 * 				   	[i][6]icon_s 	1			1<br>
	 * 				   	[i][7]icon_ss 	1			1<br>
	 * 				   	[i][8]oprdate 	1			1<br>
	 * 				   	[i][9]sequence 	1			1<br>
	 * 				   	[i][10]unread_count	1		1<br>
	 * 				   	[i][11]admin_flg	1		1<br>
	 */
	public void addMlCache(String[][] insdata) {
		try {
			String[] colums = new String[] {
										MlCache.NAME,
										MlCache.EMAIL,
										MlCache.LOCAL_PART,
										MlCache.SUMMARY,
										MlCache.LINK,
										MlCache.ICON_L,
										MlCache.ICON_S,
										MlCache.ICON_SS,
										MlCache.OPRDATE,
										MlCache.SEQUENCE,
										MlCache.UNREAD_COUNT,
										MlCache.ADMIN_FLG
									};
			engine.setInsertDataArray(colums, insdata);
			
			engine.insertArray(MlCache.TABLE_NAME);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ML一覧キャッシュ一覧の取得<br>
	 * 
	 * @return selarray  	1				1<br>
	 * 			[i][0]name	1				1<br>
	 * 			[i][1]email	1				1<br>
	 * 			[i][2]localpart	1				1<br>
	 *			[i][3]summary	1				1<br>
	 *			[i][4]link		1				1<br>
	 *			[i][5]icon_l	1				1<br>
	 *			[i][6]icon_s	1				1<br>
	 *			[i][7]icon_ss	1				1<br>
	 *			[i][8]oprdate	1				1<br>
	 *			[i][9]sequence	1				1<br>
	 * 			[i][10]unread_count	1			1<br>
	 * 			[i][11]admin_flg	1			1<br>
	 */
	public String[][] getMlCache() {
		String[][] selarray = null;
		try {
			String[] tagetcolum = new String[] {
										MlCache.NAME,
										MlCache.EMAIL,
										MlCache.LOCAL_PART,
										MlCache.SUMMARY,
										MlCache.LINK,
										MlCache.ICON_L,
										MlCache.ICON_S,
										MlCache.ICON_SS,
										MlCache.OPRDATE,
										MlCache.SEQUENCE,
										MlCache.UNREAD_COUNT,
										MlCache.ADMIN_FLG
									};
		
			selarray = engine.select(MlCache.TABLE_NAME, tagetcolum, null, null, null, null, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return selarray;
	}

	/**
	 * ML一覧キャッシュの取得<br>
	 * 
	 * @param reqemail  	ユーザe-mailアドレス<br>
	 * @return selarray  	1				1<br>
	 * 			[i][0]name	1				1<br>
	 * 			[i][1]email	1				1<br>
	 * 			[i][2]localpart	1				1<br>
	 *			[i][3]summary	1				1<br>
	 *			[i][4]link		1				1<br>
	 *			[i][5]icon_l	1				1<br>
	 *			[i][6]icon_s	1				1<br>
	 *			[i][7]icon_ss	1				1<br>
	 *			[i][8]oprdate	1				1<br>
	 *			[i][9]sequence	1				1<br>
	 * 			[i][10]unread_count	1			1<br>
	 * 			[i][11]admin_flg	1			1<br>
	 */
	public String[][] getMlCache(String reqemail) {
		String[][] selarray = null;
		try {
			String[] tagetcolum = new String[] {
										MlCache.NAME,
										MlCache.EMAIL,
										MlCache.LOCAL_PART,
										MlCache.SUMMARY,
										MlCache.LINK,
										MlCache.ICON_L,
										MlCache.ICON_S,
										MlCache.ICON_SS,
										MlCache.OPRDATE,
										MlCache.SEQUENCE,
										MlCache.UNREAD_COUNT,
										MlCache.ADMIN_FLG
									};
			
			String whereclause = MlCache.EMAIL  + " = '" + escape(reqemail) + "'";
			
			selarray = engine.select(MlCache.TABLE_NAME, tagetcolum, whereclause, null, null, null, MlCache.OPRDATE + " DESC");
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return selarray;
	}

	/**
	 * ML一覧キャッシュの取得<br>
	 * 
	 * @param reqemail  	ユーザe-mailアドレス<br>
	 * @param localpart  	ユーザe-mailローカルパート<br>
	 * @return selarray  	1				1<br>
	 * 			[i][0]name	1				1<br>
	 * 			[i][1]email	1				1<br>
	 * 			[i][2]localpart	1				1<br>
	 *			[i][3]summary	1				1<br>
	 *			[i][4]link		1				1<br>
	 *			[i][5]icon_l	1				1<br>
	 *			[i][6]icon_s	1				1<br>
	 *			[i][7]icon_ss	1				1<br>
	 *			[i][8]oprdate	1				1<br>
	 *			[i][9]sequence	1				1<br>
	 * 			[i][10]unread_count	1			1<br>
	 * 			[i][11]admin_flg	1			1<br>
	 */
	public String[][] getMlCache(String reqemail, String localpart) {
		String[][] selarray = null;
		try {
			String[] tagetcolum = new String[] {
										MlCache.NAME,
										MlCache.EMAIL,
										MlCache.LOCAL_PART,
										MlCache.SUMMARY,
										MlCache.LINK,
										MlCache.ICON_L,
										MlCache.ICON_S,
										MlCache.ICON_SS,
										MlCache.OPRDATE,
										MlCache.SEQUENCE,
										MlCache.UNREAD_COUNT,
										MlCache.ADMIN_FLG
									};
			
			String whereclause = MlCache.EMAIL  + " = '" + escape(reqemail) + "'";
			whereclause += " AND ";
			whereclause += MlCache.LOCAL_PART  + " = '" + escape(localpart) + "'";
			
			selarray = engine.select(MlCache.TABLE_NAME, tagetcolum, whereclause, null, null, null, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return selarray;
	}

	public int getLocalPartCnt() {
		int seqcnt = 0;
		try {
			String[] tagetcolum = new String[] {
										MlCache.EMAIL,
										MlCache.LOCAL_PART
									};
			
			String[][] data = engine.select(MlCache.TABLE_NAME, tagetcolum, null, null, null, null, null);
			
			seqcnt = data.length;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return seqcnt;
	}

	
	public int getLocalPartCnt(String reqemail) {
		int seqcnt = 0;
		try {
			String[] tagetcolum = new String[] {
										MlCache.EMAIL,
										MlCache.LOCAL_PART
									};
			
			String whereclause = MlCache.EMAIL + " = '" + escape(reqemail) + "'";
			
			String[][] data = engine.select(MlCache.TABLE_NAME, tagetcolum, whereclause, null, null, null, null);
			
			seqcnt = data.length;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return seqcnt;
	}

	
	public int getLocalPartCnt(String reqemail, String localpart) {
		int seqcnt = 0;
		try {
			String[] tagetcolum = new String[] {
										MlCache.EMAIL,
										MlCache.LOCAL_PART
									};
			
			String whereclause = MlCache.EMAIL + " = '" + escape(reqemail) + "' AND " + MlCache.LOCAL_PART + " = '" + escape(localpart) + "'";
			
			String[][] data = engine.select(MlCache.TABLE_NAME, tagetcolum, whereclause, null, null, null, null);
			
			seqcnt = data.length;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return seqcnt;
	}

	
	/**
	 * ML一覧キャッシュ 更新<br>
	 * 
	 * @param updatadata  	[0]name		1			1<br>
	 * 				  		[1]email 	1			1<br>
	 * 				   		[2]localpart 1			1<br>
	 * 				   		[3]summary 	1			1<br>
	 * 				   		[4]link 	1			1<br>
	 * 				   		[5]icon_l 	1			1<br>
	 * 				   		[6]icon_s 	1			1<br>
	 * 				   		[7]icon_ss 	1			1<br>
	 * 				   		[8]oprdate 	1			1<br>
	 * 				   		[9]sequence 1			1<br>
	 * 				   		[10]unread_count	1		1<br>
	 * 				   		[11]admin_flg		1		1<br>
	 * 
	 * @param reqemail  	ユーザe-mailアドレス<br>
	 * @param localpart  	ユーザe-mailローカルパート<br>
	 */
	public void updateMlCache(String[] updatadata, String reqemail, String localpart) {
		try {
			//検索条件
			String whereclause = MlCache.EMAIL + " = '" + escape(reqemail) + "' AND " + MlCache.LOCAL_PART + " = '" + escape(localpart) + "'";

			String[] colum = new String[] {
					MlCache.NAME,
					MlCache.EMAIL,
					MlCache.LOCAL_PART,
					MlCache.SUMMARY,
					MlCache.LINK,
					MlCache.ICON_L,
					MlCache.ICON_S,
					MlCache.ICON_SS,
					MlCache.OPRDATE,
					MlCache.SEQUENCE,
					MlCache.UNREAD_COUNT,
					MlCache.ADMIN_FLG
				};

			engine.setInsertData(colum, updatadata);
			engine.update(MlCache.TABLE_NAME, whereclause);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ML一覧キャッシュ 更新(複数レコード)<br>
	 * 
	 * @param updatadata  	[i][0]name		1			1<br>
	 * 				  		[i][1]email 	1			1<br>
	 * 				   		[i][2]localpart 1			1<br>
	 * 				   		[i][3]summary 	1			1<br>
	 * 				   		[i][4]link 	1			1<br>
	 * 				   		[i][5]icon_l 	1			1<br>
	 * 				   		[i][6]icon_s 	1			1<br>
	 * 				   		[i][7]icon_ss 	1			1<br>
	 * 				   		[i][8]oprdate 	1			1<br>
	 * 				   		[i][9]sequence 1			1<br>
	 * 				   		[i][10]unread_count	1		1<br>
	 * 				   		[i][11]admin_flg		1		1<br>
	 * 
	 * @param reqemail  	ユーザe-mailアドレス<br>
	 */
	public void updateMlCache(String[][] updatadata, String reqemail) {
		try {
			//検索条件
			String whereclause = MlCache.EMAIL + " = '" + escape(reqemail) + "'";

			String[] colum = new String[] {
					MlCache.NAME,
					MlCache.EMAIL,
					MlCache.LOCAL_PART,
					MlCache.SUMMARY,
					MlCache.LINK,
					MlCache.ICON_L,
					MlCache.ICON_S,
					MlCache.ICON_SS,
					MlCache.OPRDATE,
					MlCache.SEQUENCE,
					MlCache.UNREAD_COUNT,
					MlCache.ADMIN_FLG
				};

			engine.setInsertDataArray(colum, updatadata);
			engine.updateArray(MlCache.TABLE_NAME, whereclause);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 未読数の更新<br>
	 * 
	 * @param updatadata  	未読数<br>
	 * @param reqemail  	ユーザe-mailアドレス<br>
	 * @param localpart  	ユーザe-mailローカルパート<br>
	 */
	public void updateUnreadCount(String[] updatadata, String reqemail, String localpart) {
		try {
			//検索条件
			String whereclause = MlCache.EMAIL + " = '" + escape(reqemail) + "' AND " + MlCache.LOCAL_PART + " = '" + escape(localpart) + "'";

			String[] colum = new String[] {
					MlCache.UNREAD_COUNT
				};

			engine.setInsertData(colum, updatadata);
			engine.update(MlCache.TABLE_NAME, whereclause);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 管理者フラグの更新<br>
	 * 
	 * @param updatadata  	管理者フラグ<br>
	 * @param reqemail  	ユーザe-mailアドレス<br>
	 * @param localpart  	ユーザe-mailローカルパート<br>
	 */
	public void updateAdminFlg(String[] updatadata, String reqemail, String localpart) {
		try {
			//検索条件
			String whereclause = MlCache.EMAIL + " = '" + escape(reqemail) + "' AND " + MlCache.LOCAL_PART + " = '" + escape(localpart) + "'";

			String[] colum = new String[] {
					MlCache.ADMIN_FLG
				};

			engine.setInsertData(colum, updatadata);
			engine.update(MlCache.TABLE_NAME, whereclause);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ML一覧キャッシュ 削除<br>
	 *
	 * @param reqemail	ユーザe-mailアドレス<br>
	 */
	public void deleteMlCacheByEmail(String reqemail) {
		try {
			//検索条件
			String whereclause = MlCache.EMAIL + " = '" + escape(reqemail) + "'";

			engine.delete(MlCache.TABLE_NAME, whereclause);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * ML一覧キャッシュ 削除<br>
	 *
	 * @param reqemail			ユーザe-mailアドレス
	 * @param localpart			ユーザーのローカルパート<br>
	 */
	public void deleteMlCache(String reqemail, String localpart) {
		try {
			//検索条件
			String whereclause = MlCache.EMAIL + " = '" + escape(reqemail) + "' AND " + MlCache.LOCAL_PART + " = '" + escape(localpart) + "'";

			engine.delete(MlCache.TABLE_NAME, whereclause);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ML一覧キャッシュ 全件削除<br>
	 *
	 */
	public void deleteMlCache() {
		try {
			engine.delete(MlCache.TABLE_NAME, MlCache.ML_CACHE_ID + " > -1");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
