// Stand-in for ActiveAndroid's Model: base class of stored entities, one row per instance.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {

    private Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /** Inserts the row the first time, updates it afterwards. Returns the row id. */
    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ContentValues values = info.toValues(this);
        if (mId == null) {
            long id = db.insertOrThrow(TableInfo.quote(info.tableName), null, values);
            mId = id;
            info.setIdFields(this, id);
        } else {
            db.update(TableInfo.quote(info.tableName), values, TableInfo.ID + " = ?",
                    new String[]{String.valueOf(mId)});
        }
        return mId;
    }
}
