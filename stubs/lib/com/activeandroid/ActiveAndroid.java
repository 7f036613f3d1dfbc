// Stand-in for ActiveAndroid's ActiveAndroid class: opens the database and runs transactions.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {

    public static final String DATABASE_NAME = "freeml_aa.db";

    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    /**
     * Opens (creating if needed) the database file in the app's database folder. Tables are made
     * on first use of each model class. Calling it again closes the previous database first.
     */
    public static synchronized void initialize(Context context) {
        if (database != null && database.isOpen()) {
            database.close();
        }
        TableInfo.forgetCreatedTables();
        database = context.getApplicationContext()
                .openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return database;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
