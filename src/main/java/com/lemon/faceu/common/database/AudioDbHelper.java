/*
 * Opens a SQLite database with the given name at schema version 1 and creates the single audio
 * table the first time it is opened. The upgrade hook is empty, so existing tables are left as
 * they are.
 */
package com.lemon.faceu.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AudioDbHelper extends SQLiteOpenHelper {
    public AudioDbHelper(Context context, String dbName) {
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("CREATE TABLE if not exists audio (");
        // An INTEGER PRIMARY KEY column is SQLite's rowid, so an insert that omits id gets a
        // generated key.
        strBuilder.append("id integer PRIMARY KEY,");
        strBuilder.append("name text,");
        strBuilder.append("type_name text,");
        strBuilder.append("url text,");
        strBuilder.append("used integer,");
        strBuilder.append("path text");
        strBuilder.append(")");
        // The column names here must match the strings AudioInfo reads and writes.
        db.execSQL(strBuilder.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
