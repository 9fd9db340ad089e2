/*
 * Stores mass membership rows, each a mass id with a talker id, in the masstalkers table, and
 * caches them by mass id through StringKeyCache. insert adds one member and delete removes every
 * member of a mass. Both evict that mass id's cache entry and notify listeners with code 0 or 1.
 * getMembers always queries the database and returns the members of one mass.
 */
package com.lemon.faceu.common.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 群成员存储
 */
public class MassTalkersInfoStorage extends StringKeyCache {

    FaceuDbOpenHelper database;

    /**
     * Copies go through the ChatGroupMember copy constructor, so cached objects must be
     * ChatGroupMember.
     */
    @Override
    protected Object copyEntry(Object obj) {
        return copyMassTalkers((ChatGroupMember) obj);
    }

    public MassTalkersInfoStorage(FaceuDbOpenHelper dbHelper) {
        this.database = dbHelper;
    }

    public void close() {
        this.database = null;
    }


    public boolean insert(ChatGroupMember info) {
        SQLiteDatabase db = database.getWritableDatabase();
        long insertRet = db.insert("masstalkers", null, info.toContentValues());

        evictEntry(info.getMassId());
        notifyListeners(0, info.getMassId(), -1);
        return insertRet != -1;
    }

    /**
     * Removes all rows for the mass and returns true when at least one was deleted.
     */
    public boolean delete(String massid) {
        SQLiteDatabase db = database.getWritableDatabase();
        int ret = db.delete("masstalkers", "massid=?", new String[]{massid});
        Logger.i("MassTalkersInfoStorage", "delete masstalkers from db, groupid: %s, ret: %d", massid, ret);

        evictEntry(massid);
        notifyListeners(1, massid, -1);

        return ret != 0;
    }

    public List<ChatGroupMember> getMembers(String massId) {

        SQLiteDatabase db = database.getWritableDatabase();
        // Builds "select * from masstalkers where massid=?"; the English locale keeps the
        // formatting independent of the device language.
        String sql = String.format(Locale.ENGLISH, "select * from %s where %s=?",
                "masstalkers", "massid");
        // String.valueOf turns a null massId into the text "null", and the query then looks for
        // that text.
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(massId)});

        List<ChatGroupMember> list = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                ChatGroupMember info = new ChatGroupMember();
                try {
                    info.readCursor(c);
                    // Each row goes into the cache under its mass id, so later rows replace
                    // earlier ones and the entry ends up holding the last member read.
                    putEntry(info.getMassId(), info);
                    Logger.i("MassTalkersInfoStorage", "getMassTalkersInfo, massid:%s, talkerid:%s",
                            info.getMassId(), info.getTalkerId());
                } catch (ConvertException e) {
                    Logger.e("MassTalkersInfoStorage", "get mass talkers info failed, CursorConvertException: " + e.toString());
                    // One bad row discards the whole list and the method returns null, while a
                    // mass with no members returns an empty list.
                    list = null;
                    break;
                }
                list.add(info);
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    protected ChatGroupMember copyMassTalkers(ChatGroupMember src) {
        return new ChatGroupMember(src);
    }

}
