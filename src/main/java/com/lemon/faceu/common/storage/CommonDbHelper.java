/*
 * Creates and migrates a SQLite schema with a t_login table of login and profile columns and a
 * sysconfig key/value table. The open-helper framework calls onCreate for a fresh database and
 * onUpgrade when the stored version is below the version passed to the constructor. onCreate
 * writes the complete current schema in one statement per table, while onUpgrade adds the later
 * columns step by step, so both must be edited together whenever a column is added. Each statement
 * goes through an instrumentation wrapper when the database is a SQLiteDatabase and through
 * execSQL otherwise.
 */
package com.lemon.faceu.common.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

@NBSInstrumented
public class CommonDbHelper extends SQLiteOpenHelper {
    static String TAG = "CommonDBHelper";

    public CommonDbHelper(Context context, String name) {
        // Version 5 is the schema level that onCreate builds. Raising it makes the framework call
        // onUpgrade with the old number, so a new column needs a matching oldVersion < 6 block as
        // well as a change to the onCreate statement.
        super(context, name, null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.i(TAG, "onCreate");
        // t_login is created with every column the upgrade steps add, so a new install never needs
        // onUpgrade.
        if(db instanceof SQLiteDatabase){
            NBSSQLiteInstrumentation.execSQL(db,"CREATE TABLE if not exists t_login(id integer PRIMARY KEY AUTOINCREMENT, logintype integer, faceuid text, phone text, councode text, uid text, token text, nickname text, figureurl text, logintime integer,intropic text,introvideo text,sex integer,blockfriend integer,introStatus integer,likeCount integer,maleLikeCount integer,femaleLikeCount integer,email text)");
        }else{
            db.execSQL("CREATE TABLE if not exists t_login(id integer PRIMARY KEY AUTOINCREMENT, logintype integer, faceuid text, phone text, councode text, uid text, token text, nickname text, figureurl text, logintime integer,intropic text,introvideo text,sex integer,blockfriend integer,introStatus integer,likeCount integer,maleLikeCount integer,femaleLikeCount integer,email text)");
        }

        if(db instanceof SQLiteDatabase){
            // sysconfig has an integer key as primary key and a text value, the same key and value
            // column names that ConfigStorage queries and writes.
            NBSSQLiteInstrumentation.execSQL(db,"CREATE TABLE if not exists sysconfig ( key integer PRIMARY KEY,value text)");
        }else{
            db.execSQL("CREATE TABLE if not exists sysconfig ( key integer PRIMARY KEY,value text)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.i(TAG, "onUpgrade");
        // The blocks are cumulative, not else-if. For example, a database at version 2 skips this
        // block but runs the <3, <4 and <5 blocks, adding likeCount, maleLikeCount,
        // femaleLikeCount and email in that order.
        if (oldVersion < 2) {
            if(db instanceof SQLiteDatabase){
                NBSSQLiteInstrumentation.execSQL(db,"ALTER TABLE t_login ADD COLUMN intropic text");
            }else{
                db.execSQL("ALTER TABLE t_login ADD COLUMN intropic text");
            }

            if(db instanceof SQLiteDatabase){
                NBSSQLiteInstrumentation.execSQL(db,"ALTER TABLE t_login ADD COLUMN introvideo text");
            }else{
                db.execSQL("ALTER TABLE t_login ADD COLUMN introvideo text");
            }

            if(db instanceof SQLiteDatabase){
                NBSSQLiteInstrumentation.execSQL(db,"ALTER TABLE t_login ADD COLUMN sex integer");
            }else{
                db.execSQL("ALTER TABLE t_login ADD COLUMN sex integer");
            }

            if(db instanceof SQLiteDatabase){
                NBSSQLiteInstrumentation.execSQL(db,"ALTER TABLE t_login ADD COLUMN blockfriend integer");
            }else{
                db.execSQL("ALTER TABLE t_login ADD COLUMN blockfriend integer");
            }

            if(db instanceof SQLiteDatabase){
                NBSSQLiteInstrumentation.execSQL(db,"ALTER TABLE t_login ADD COLUMN introStatus integer");
            }else{
                db.execSQL("ALTER TABLE t_login ADD COLUMN introStatus integer");
            }
        }

        if (oldVersion < 3) {
            if(db instanceof SQLiteDatabase){
                NBSSQLiteInstrumentation.execSQL(db,"ALTER TABLE t_login ADD COLUMN likeCount integer");
            }else{
                db.execSQL("ALTER TABLE t_login ADD COLUMN likeCount integer");
            }
        }

        if (oldVersion < 4) {
            if(db instanceof SQLiteDatabase){
                NBSSQLiteInstrumentation.execSQL(db,"ALTER TABLE t_login ADD COLUMN maleLikeCount integer");
            }else{
                db.execSQL("ALTER TABLE t_login ADD COLUMN maleLikeCount integer");
            }

            if(db instanceof SQLiteDatabase){
                NBSSQLiteInstrumentation.execSQL(db,"ALTER TABLE t_login ADD COLUMN femaleLikeCount integer");
            }else{
                db.execSQL("ALTER TABLE t_login ADD COLUMN femaleLikeCount integer");
            }
        }

        // SQLite rejects ADD COLUMN for a column that already exists, so each column may be added
        // in only one block.
        if (oldVersion < 5) {
            if(db instanceof SQLiteDatabase){
                NBSSQLiteInstrumentation.execSQL(db,"ALTER TABLE t_login ADD COLUMN email text");
            }else{
                db.execSQL("ALTER TABLE t_login ADD COLUMN email text");
            }
        }
    }
}
