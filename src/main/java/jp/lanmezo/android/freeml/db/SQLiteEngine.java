package jp.lanmezo.android.freeml.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DAOの共通処理<br>
 * Values to write are staged with setInsertData / setInsertDataArray (column names and their
 * values in the same order) and written by the next insert / update / insertArray / updateArray.
 * Table names, where clauses and order clauses are used as given.
 */
public abstract class SQLiteEngine extends SQLiteOpenHelper {

	private String[] columns;
	private String[] data;
	private String[][] dataArray;

	public SQLiteEngine(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * 書き込むデータの設定(1レコード)
	 *
	 * @param columns	カラム名
	 * @param data		columnsと同じ順の値
	 */
	public void setInsertData(String[] columns, String[] data) {
		this.columns = columns;
		this.data = data;
	}

	/**
	 * 書き込むデータの設定(複数レコード)
	 *
	 * @param columns	カラム名
	 * @param dataArray	[i]にcolumnsと同じ順の値
	 */
	public void setInsertDataArray(String[] columns, String[][] dataArray) {
		this.columns = columns;
		this.dataArray = dataArray;
	}

	private ContentValues toValues(String[] row) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columns.length; i++) {
			values.put(columns[i], row[i]);
		}
		return values;
	}

	/**
	 * setInsertDataのデータを追加
	 */
	public void insert(String table) {
		getWritableDatabase().insert(table, null, toValues(data));
	}

	/**
	 * setInsertDataArrayのデータをすべて追加(1トランザクション)
	 */
	public void insertArray(String table) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (String[] row : dataArray) {
				db.insert(table, null, toValues(row));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 検索<br>
	 * The arguments follow SQLiteDatabase.query.
	 *
	 * @return	[i][j] = 行i・columns[j]の値。0件の場合はnull
	 */
	public String[][] select(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		Cursor cursor = getReadableDatabase().query(table, columns, selection, selectionArgs,
				groupBy, having, orderBy);
		try {
			if (cursor.getCount() == 0) {
				return null;
			}
			String[][] result = new String[cursor.getCount()][cursor.getColumnCount()];
			int i = 0;
			while (cursor.moveToNext()) {
				for (int j = 0; j < cursor.getColumnCount(); j++) {
					result[i][j] = cursor.getString(j);
				}
				i++;
			}
			return result;
		} finally {
			cursor.close();
		}
	}

	/**
	 * whereclauseに合うレコードをsetInsertDataのデータで更新
	 */
	public void update(String table, String whereclause) {
		getWritableDatabase().update(table, toValues(data), whereclause, null);
	}

	/**
	 * setInsertDataArrayの各データで順にwhereclauseに合うレコードを更新(1トランザクション)
	 */
	public void updateArray(String table, String whereclause) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (String[] row : dataArray) {
				db.update(table, toValues(row), whereclause, null);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * whereclauseに合うレコードを削除
	 */
	public void delete(String table, String whereclause) {
		getWritableDatabase().delete(table, whereclause, null);
	}
}
