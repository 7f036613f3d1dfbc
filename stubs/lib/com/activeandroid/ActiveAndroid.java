// Stand-in for ActiveAndroid's ActiveAndroid class: opens the database (running the app's migration
// scripts on a new one) and runs transactions.
package com.activeandroid;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ActiveAndroid {

    public static final String DATABASE_NAME = "freeml_aa.db";

    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    /**
     * Opens (creating if needed) the database file in the app's database folder. Tables are made
     * on first use of each model class. A new database first runs the app's migration scripts,
     * assets/migrations/<version>.sql in version order, as ActiveAndroid does. Calling it again
     * closes the previous database first.
     */
    public static synchronized void initialize(Context context) {
        if (database != null && database.isOpen()) {
            database.close();
        }
        TableInfo.forgetCreatedTables();
        database = context.getApplicationContext()
                .openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        if (database.getVersion() == 0) {
            executeMigrations(context.getAssets());
        }
    }

    /** Runs each script's statements (one per ';' at a line end; "--" lines are comments). */
    private static void executeMigrations(AssetManager assets) {
        try {
            String[] files = assets.list("migrations");
            List<Integer> versions = new ArrayList<Integer>();
            for (String file : files == null ? new String[0] : files) {
                if (file.endsWith(".sql")) versions.add(Integer.valueOf(file.substring(0, file.length() - 4)));
            }
            Collections.sort(versions);
            database.beginTransaction();
            try {
                for (Integer version : versions) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            assets.open("migrations/" + version + ".sql"), "UTF-8"));
                    StringBuilder statement = new StringBuilder();
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.trim().startsWith("--")) continue;
                        statement.append(line).append('\n');
                        if (line.trim().endsWith(";")) {
                            database.execSQL(statement.toString());
                            statement.setLength(0);
                        }
                    }
                    in.close();
                    database.setVersion(version);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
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
