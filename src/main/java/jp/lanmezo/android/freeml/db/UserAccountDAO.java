package jp.lanmezo.android.freeml.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * USER_ACCOUNTテーブル...登録したアカウントを保持する<br>
 * A row, as read by getAccount and vo.util.AccountUtils:<br>
 * [0]key [1]email [2]name [3]oprdate(最終ログイン日時) [4]password(暗号化) [5]icon [6]unread_count [7]user_id
 */
public class UserAccountDAO extends SQLiteEngine {

	private static final String DBNAME = "freeml_user_account.db";
	private static final int VERSION = 1;
	private static final String TABLE_NAME = "user_account";
	private static final String ID = "account_id";
	private static final String KEY = "account_key";
	private static final String EMAIL = "email";
	private static final String NAME = "name";
	private static final String OPRDATE = "oprdate";
	private static final String PASSWORD = "password";
	private static final String ICON = "icon";
	private static final String UNREAD_COUNT = "unread_count";
	private static final String USER_ID = "user_id";

	/**
	 * addAccount / updateAccountで渡す値の順
	 */
	private static final String[] WRITE_COLUMNS = new String[] {
			KEY, EMAIL, NAME, OPRDATE, PASSWORD, ICON, USER_ID
		};

	private static UserAccountDAO engine = null;

	private UserAccountDAO(Context context, String dbname, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, dbname, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE " + TABLE_NAME + " (");
		sb.append(ID 				+ " INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append(KEY 				+ " TEXT,");
		sb.append(EMAIL 			+ " TEXT,");
		sb.append(NAME 				+ " TEXT,");
		sb.append(OPRDATE 			+ " TEXT,");
		sb.append(PASSWORD 			+ " TEXT,");
		sb.append(ICON 				+ " TEXT,");
		sb.append(UNREAD_COUNT 		+ " TEXT,");
		sb.append(USER_ID 			+ " TEXT)");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public static UserAccountDAO getInstance(Context context) {
		if (engine == null) {
			engine = new UserAccountDAO(context, DBNAME, null, VERSION);
		}
		return engine;
	}

	/**
	 * アカウントの追加<br>
	 *
	 * @param insdata	[0]key [1]email [2]name [3]oprdate [4]password [5]icon [6]user_id
	 */
	public void addAccount(String[] insdata) {
		try {
			engine.setInsertData(WRITE_COLUMNS, insdata);
			engine.insert(TABLE_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * アカウントの更新<br>
	 *
	 * @param updatadata	[0]key [1]email [2]name [3]oprdate [4]password [5]icon [6]user_id
	 * @param email			更新するアカウントのe-mailアドレス
	 */
	public void updateAccount(String[] updatadata, String email) {
		try {
			ContentValues values = new ContentValues();
			for (int i = 0; i < WRITE_COLUMNS.length; i++) {
				values.put(WRITE_COLUMNS[i], updatadata[i]);
			}
			engine.getWritableDatabase().update(TABLE_NAME, values, EMAIL + " = ?", new String[] {email});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 未読数の更新<br>
	 *
	 * @param updatadata	[0]unread_count
	 * @param email			ユーザe-mailアドレス
	 */
	public void updateUnreadCount(String[] updatadata, String email) {
		try {
			ContentValues values = new ContentValues();
			values.put(UNREAD_COUNT, updatadata[0]);
			engine.getWritableDatabase().update(TABLE_NAME, values, EMAIL + " = ?", new String[] {email});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * アカウントの削除<br>
	 *
	 * @param email			削除するアカウントのe-mailアドレス
	 */
	public void deleteAccount(String email) {
		try {
			engine.getWritableDatabase().delete(TABLE_NAME, EMAIL + " = ?", new String[] {email});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 全アカウントの取得(登録順)<br>
	 *
	 * @return	[i][0]key [i][1]email [i][2]name [i][3]oprdate [i][4]password [i][5]icon
	 * 			[i][6]unread_count [i][7]user_id。0件の場合はnull
	 */
	public String[][] getAccount() {
		String[][] selarray = null;
		try {
			String[] tagetcolum = new String[] {
					KEY, EMAIL, NAME, OPRDATE, PASSWORD, ICON, UNREAD_COUNT, USER_ID
				};
			selarray = engine.select(TABLE_NAME, tagetcolum, null, null, null, null, ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return selarray;
	}

	/**
	 * @return	登録済みならそのe-mailアドレス、未登録ならnull
	 */
	public String getEmail(String email) {
		return selectEmail(EMAIL, email);
	}

	/**
	 * ユーザーIDからe-mailアドレスを取得<br>
	 *
	 * @return	e-mailアドレス。該当なしの場合はnull
	 */
	public String getEmailByUserId(String userId) {
		return selectEmail(USER_ID, userId);
	}

	private String selectEmail(String column, String value) {
		try {
			String[][] data = engine.select(TABLE_NAME, new String[] {EMAIL}, column + " = ?",
					new String[] {value}, null, null, null);
			if (data != null) {
				return data[0][0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
