/*
 * Reads and writes ChatGroupInfo rows in the mass table and caches them by mass id through
 * StringKeyCache. A write evicts the cached entry and notifies listeners, with code 0 after an
 * insert and 1 after a delete, so a later getChatGroup reads the row again. getChatGroup tries the
 * cache first and caches any row it loads. close only drops the helper, after which every method
 * that touches the database fails.
 */
package com.lemon.faceu.common.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;

/**
 * 群信息存储
 */
public class MassInfoStorage extends StringKeyCache {
    FaceuDbOpenHelper database;

    /**
     * The cache copies entries through this method, so every cached object must be a
     * ChatGroupInfo.
     */
    @Override
    protected Object copyEntry(Object obj) {
        return copyMassInfo((ChatGroupInfo) obj);
    }

    public MassInfoStorage(FaceuDbOpenHelper dbHelper) {
        this.database = dbHelper;
    }

    public void close() {
        this.database = null;
    }

    public String generateMassId() {
        return CommonUtils.currentTimeMillis() + "@mass";
    }

    public boolean insert(ChatGroupInfo info) {
        SQLiteDatabase db = database.getWritableDatabase();
        // SQLite insert returns -1 on failure, which makes the result false; the eviction and the
        // notice happen either way.
        long insertRet = db.insert("mass", null, info.toContentValues());

        evictEntry(info.getMassId());
        notifyListeners(0, info.getMassId(), -1);
        return insertRet != -1;
    }

    public boolean delete(String massid) {
        SQLiteDatabase db = database.getWritableDatabase();
        int ret = db.delete("mass", "massid=?", new String[]{massid});
        Logger.i("MassInfoStorage", "delete mass from db, massid: %s, ret: %d", massid, ret);
        evictEntry(massid);
        notifyListeners(1, massid, -1);
        // True when at least one row was removed.
        return ret != 0;
    }

    public ChatGroupInfo getChatGroup(String massid) {
        ChatGroupInfo info = (ChatGroupInfo) getEntry(massid);
        if (null != info) {
            return info;
        }

        SQLiteDatabase db = database.getWritableDatabase();
        Cursor c = db.rawQuery("select * from mass where massid =? ", new String[]{massid});
        // No matching row gives null; a row that fails to convert is logged, left out of the
        // cache, and also gives null.
        if (c.moveToFirst()) {
            info = new ChatGroupInfo();
            try {
                info.readCursor(c);
                putEntry(massid, info);
            } catch (ConvertException e) {
                Logger.e("MassInfoStorage", "getMassInfo, CursorConvertException:" + e.toString());
                info = null;
            }
        }

        c.close();
        return info;
    }

    protected ChatGroupInfo copyMassInfo(ChatGroupInfo src) {
        return new ChatGroupInfo(src);
    }
}
