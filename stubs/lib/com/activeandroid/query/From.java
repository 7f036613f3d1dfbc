// Stand-in for ActiveAndroid's From: the where/orderBy part of a select, run with bound arguments.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class From {

    private final Class<? extends Model> type;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<Object>();
    private String orderBy;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    /** Adds a condition (joined with AND to earlier ones); each '?' takes the next argument. */
    public From where(String clause, Object... clauseArgs) {
        if (where.length() > 0) where.append(" AND ");
        where.append('(').append(clause).append(')');
        if (clauseArgs != null) args.addAll(Arrays.asList(clauseArgs));
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        return (List<T>) run(null);
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        List<? extends Model> list = run("1");
        return list.isEmpty() ? null : (T) list.get(0);
    }

    private <T extends Model> List<T> run(String limit) {
        @SuppressWarnings("unchecked")
        Class<T> modelType = (Class<T>) type;
        TableInfo info = TableInfo.of(modelType);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(TableInfo.quote(info.tableName));
        if (where.length() > 0) sql.append(" WHERE ").append(where);
        if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        if (limit != null) sql.append(" LIMIT ").append(limit);

        // Arguments are bound here by their Java type, while ActiveAndroid passes them to the
        // query as strings.
        final Object[] bindArgs = args.toArray();
        SQLiteDatabase.CursorFactory factory = new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                                    SQLiteQuery query) {
                for (int i = 0; i < bindArgs.length; i++) {
                    TableInfo.bind(query, i + 1, bindArgs[i]);
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        };
        List<T> result = new ArrayList<T>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQueryWithFactory(factory, sql.toString(), null, null);
        try {
            while (cursor.moveToNext()) {
                result.add(info.load(modelType, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
