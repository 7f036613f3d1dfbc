// Stand-in for ActiveAndroid's table mapping: reads @Table/@Column of a Model class and moves values
// between fields, ContentValues, cursors and bind arguments.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteProgram;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TableInfo {

    public static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> INFOS = new ConcurrentHashMap<Class<?>, TableInfo>();
    private static final Set<Class<?>> CREATED = Collections.synchronizedSet(new HashSet<Class<?>>());

    public final String tableName;
    final List<Field> fields = new ArrayList<Field>();
    final List<String> columns = new ArrayList<String>();

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        tableName = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Column column = f.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                fields.add(f);
                columns.add(column.name().isEmpty() ? f.getName() : column.name());
            }
        }
    }

    /**
     * Unlike ActiveAndroid, which creates the tables of all model classes when the database is
     * first created, this stub creates each table here, on the first lookup of its class after
     * each initialize.
     */
    public static TableInfo of(Class<? extends Model> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            INFOS.put(type, info);
        }
        if (!CREATED.contains(type)) {
            ActiveAndroid.getDatabase().execSQL(info.createSql());
            CREATED.add(type);
        }
        return info;
    }

    static void forgetCreatedTables() {
        CREATED.clear();
    }

    /** A field whose column is named "Id" is the row id itself, not a second column. */
    static boolean isIdColumn(String column) {
        return ID.equalsIgnoreCase(column);
    }

    private String createSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(tableName))
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < fields.size(); i++) {
            if (isIdColumn(columns.get(i))) continue;
            sb.append(", ").append(quote(columns.get(i))).append(' ').append(sqlType(fields.get(i).getType()));
        }
        return sb.append(')').toString();
    }

    public static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class || t == char.class || t == Character.class) return "TEXT";
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        if (t == byte[].class) return "BLOB";
        return "INTEGER";
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < fields.size(); i++) {
                String column = columns.get(i);
                Object v = fields.get(i).get(model);
                if (isIdColumn(column)) {
                    // An explicit row id is used only when inserting and only when it is set.
                    if (model.getId() == null && v instanceof Number && ((Number) v).longValue() != 0) {
                        values.put(ID, ((Number) v).longValue());
                    }
                    continue;
                }
                if (v == null) values.putNull(column);
                else if (v instanceof String) values.put(column, (String) v);
                else if (v instanceof Date) values.put(column, ((Date) v).getTime());
                else if (v instanceof Boolean) values.put(column, (Boolean) v ? 1 : 0);
                else if (v instanceof Double || v instanceof Float) values.put(column, ((Number) v).doubleValue());
                else if (v instanceof Number) values.put(column, ((Number) v).longValue());
                else if (v instanceof Character) values.put(column, v.toString());
                else if (v instanceof byte[]) values.put(column, (byte[]) v);
                else if (v instanceof Model) values.put(column, ((Model) v).getId());
                else values.put(column, v.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    void setIdFields(Model model, long id) {
        try {
            for (int i = 0; i < fields.size(); i++) {
                if (isIdColumn(columns.get(i))) setNumber(fields.get(i), model, id);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            java.lang.reflect.Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            T model = ctor.newInstance();
            int idIndex = cursor.getColumnIndex(ID);
            if (idIndex >= 0 && !cursor.isNull(idIndex)) model.setId(cursor.getLong(idIndex));
            for (int i = 0; i < fields.size(); i++) {
                int index = cursor.getColumnIndex(columns.get(i));
                if (index < 0) continue;
                Field f = fields.get(i);
                Class<?> t = f.getType();
                if (cursor.isNull(index)) {
                    if (!t.isPrimitive()) f.set(model, null);
                } else if (t == String.class) f.set(model, cursor.getString(index));
                else if (t == Date.class) f.set(model, new Date(cursor.getLong(index)));
                else if (t == boolean.class || t == Boolean.class) f.set(model, cursor.getInt(index) != 0);
                else if (t == double.class || t == Double.class) f.set(model, cursor.getDouble(index));
                else if (t == float.class || t == Float.class) f.set(model, cursor.getFloat(index));
                else if (t == byte[].class) f.set(model, cursor.getBlob(index));
                else if (t == char.class || t == Character.class) {
                    String s = cursor.getString(index);
                    if (!s.isEmpty()) f.set(model, s.charAt(0));
                } else setNumber(f, model, cursor.getLong(index));
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void setNumber(Field f, Object target, long v) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (t == int.class || t == Integer.class) f.set(target, (int) v);
        else if (t == long.class || t == Long.class) f.set(target, v);
        else if (t == short.class || t == Short.class) f.set(target, (short) v);
        else if (t == byte.class || t == Byte.class) f.set(target, (byte) v);
    }

    /** Binds one argument by its Java type (index from 1). */
    public static void bind(SQLiteProgram program, int index, Object v) {
        if (v == null) program.bindNull(index);
        else if (v instanceof String) program.bindString(index, (String) v);
        else if (v instanceof Date) program.bindLong(index, ((Date) v).getTime());
        else if (v instanceof Boolean) program.bindLong(index, (Boolean) v ? 1 : 0);
        else if (v instanceof Double || v instanceof Float) program.bindDouble(index, ((Number) v).doubleValue());
        else if (v instanceof Number) program.bindLong(index, ((Number) v).longValue());
        else if (v instanceof byte[]) program.bindBlob(index, (byte[]) v);
        else if (v instanceof Model && ((Model) v).getId() != null) program.bindLong(index, ((Model) v).getId());
        else program.bindString(index, v.toString());
    }
}
