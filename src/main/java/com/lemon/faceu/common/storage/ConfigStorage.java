/*
 * Provides an int-keyed string configuration store over one key/value table, with typed get and
 * set helpers that all go through getString and setString. Reads check an AsyncCache first and
 * fall back to loadFromDb on a miss, caching what was found. Writes only enter the cache; the
 * queued operations reach the table through cacheWriter, which opens a transaction in canWrite,
 * applies each operation in write, and commits in onFlushDone. flush and close force pending
 * operations out. Subclasses supply the open helper and a table name, and that table must have
 * integer key and text value columns.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.Locale;

/**
 * 读取走内存缓存，写的时候异步化
 *
 */
@NBSInstrumented
public abstract class ConfigStorage {

    SQLiteOpenHelper dbHelper;
    String tableName;
    AsyncCache<Integer, String> cache;

    /**
     * Bridge from the cache to the table. write uses the database that canWrite opened, and
     * onFlushDone commits it, so a batch only works after canWrite has returned true.
     */
    AsyncCache.CacheWriter<Integer, String> cacheWriter = new AsyncCache.CacheWriter<Integer, String>()
    {

        // Non-null only while a transaction is open; it also serves as the flag that stops
        // canWrite from beginning a second transaction.
        SQLiteDatabase database;

        @Override
        public boolean canWrite() {
            Logger.d("ConfigStorageBase","preWrite");
            // While database is set, a transaction is already open, so no new one is begun and
            // false is returned.
            if(null != database) {
                return false;
            }
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            return true;
        }

        @Override
        public void write(AsyncCache<Integer, String> cache, AsyncCache.CacheOperation<Integer, String> operation) {

            // 1: 插入或更新, 2: 删除
            if(1 == operation.opType) {
                // Upsert done by hand: look up the key, then update the row if it exists or insert
                // a new one. Locale.ENGLISH keeps the %d digits ASCII inside the SQL.
                String querySql = String.format(Locale.ENGLISH, "select * from %s where %s=%d", tableName, "key", operation.key);

                Cursor c;
                if(database instanceof SQLiteDatabase){
                    c = NBSSQLiteInstrumentation.rawQuery(database,querySql, null);
                }else{
                    c = database.rawQuery(querySql, null);
                }

                // The cursor only shows whether a row exists, so it is closed before the write.
                boolean foundRecord = c.moveToFirst();
                c.close();
                ContentValues values = new ContentValues();
                values.put("key", operation.key);
                values.put("value", operation.values);
                if(foundRecord){
                    if(database instanceof SQLiteDatabase){
                        NBSSQLiteInstrumentation.update(database,tableName, values, "key=?", new String[]{"" + String.valueOf(operation.key)});
                    }else{
                        database.update(tableName, values, "key=?", new String[]{"" + String.valueOf(operation.key)});
                    }
                }else{
                    if(database instanceof SQLiteDatabase){
                        NBSSQLiteInstrumentation.insert(database,tableName, null, values);
                    }else{
                        database.insert(tableName, null, values);
                    }
                }

            } else if(2 == operation.opType) {
                // opType 2 removes the row; any other opType besides 1 and 2 does nothing.
                if(database instanceof SQLiteDatabase){
                    NBSSQLiteInstrumentation.delete(database,tableName, "key=?", new String[]{"" + String.valueOf(operation.key)});
                }else{
                    database.delete(tableName, "key=?", new String[]{"" + String.valueOf(operation.key)});
                }
            }
        }

        @Override
        public void onFlushDone() {
            Logger.d("ConfigStorageBase","postWrite");
            // The null check keeps a flush that began no transaction from touching a null
            // database. Clearing the field lets the next canWrite start a fresh batch.
            if(null != database) {
                database.setTransactionSuccessful();
                database.endTransaction();
                database = null;
            }

        }
    };

    public ConfigStorage(SQLiteOpenHelper dbHelper, String tableName){
        this.dbHelper = dbHelper;
        this.tableName = tableName;
        // The cache gets cacheWriter and the work handler's looper, so queued operations reach the
        // table only through that writer.
        cache = new AsyncCache<>(cacheWriter, AppContext.getInstance().getWorkHandler().getLooper(), 40);
    }

    public void close() {
        // Pending writes are flushed before dbHelper is dropped. Afterwards, any cache miss or
        // flush that reaches dbHelper would dereference null, so the storage must not be used
        // after close.
        cache.flush(true);
        dbHelper = null;
    }

    public void setLong(int key, long value) {
        setString(key, String.valueOf(value));
    }

    /**
     * Returns the given value unchanged when the key is missing, empty or unparseable. For
     * example, a stored "12x" logs a parse error and yields the default.
     */
    public long getLong(int key, long value) {
        String intVal = getString(key);
        if(!StringUtils.isEmpty(intVal)) {
            try {
                value = Long.parseLong(intVal);
            } catch (Exception e) {
                Logger.e("ConfigStorageBase", "parse long failed: " + e.getMessage());
            }
        }
        return value;
    }

    public void setInt(int key, int value) {
        setString(key, String.valueOf(value));
    }

    public int getInt(int key, int value) {
        String intVal = getString(key);
        if(!StringUtils.isEmpty(intVal)) {
            try {
                value = Integer.parseInt(intVal);
            } catch (Exception e) {
                Logger.e("ConfigStorageBase", "parse int failed: " + e);
            }
        }
        return value;
    }

    public void setString(int key, String val) {
        cache.putValue(key, val);
    }

    /**
     * An empty stored string counts as absent, so a stored "" returns defValue.
     */
    public String getString(int key, String defValue) {
        String val = this.getString(key);
        return StringUtils.isEmpty(val) ? defValue : val;
    }

    /**
     * Checks the cache first. On a miss, the row is read from the table and, if found, put into
     * the cache through the same putValue that setString uses. A missing key returns null and is
     * not cached, so each later lookup queries the table again.
     */
    public String getString(int key) {
        String val = cache.get(key);
        if(null == val) {
            val = loadFromDb(key);
            if (null != val) {
                cache.putValue(key, val);
            }
        }
        return val;
    }

    public void flush() {
        cache.flush(true);
    }

    /**
     * Reads the value column of the first row matching key through a readable database, and
     * returns null when no row matches.
     */
    String loadFromDb(int key) {
        String val = null;
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String querySql = String.format(Locale.ENGLISH, "select * from %s where %s=%d", tableName, "key", key);
        Cursor c;
        if(database instanceof SQLiteDatabase){
            c = NBSSQLiteInstrumentation.rawQuery(database,querySql, null);
        }else{
            c = database.rawQuery(querySql, null);
        }

        boolean foundRecord = c.moveToFirst();
        if(foundRecord){
            val =  c.getString(c.getColumnIndex("value"));
        }
        c.close();

        return val;
    }

}
