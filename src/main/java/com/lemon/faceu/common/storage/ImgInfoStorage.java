/*
 * Stores image message records in the img_msginfo table under locally assigned ids, with a
 * long-keyed cache in front of single-record reads. The constructor seeds an id counter from the
 * largest stored imgId, and insert takes the next value from it, so ids keep rising across
 * restarts as long as the rows are kept. Every change goes through insert or update. Both write
 * only the record's dirty columns, drop the cache entry and notify listeners, with event 0 for an
 * insert and 2 for an update. The targeted update helpers build a fresh record holding only the
 * fields to change.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@NBSInstrumented
public class ImgInfoStorage extends LongKeyCache<ImgMsgInfo>{

    FaceuDbOpenHelper dbHelper;
    /**
     * The highest imgId handed out so far; it is read from the table at construction and advanced
     * only by nextLocalId.
     */
    long maxLocalId = 0;

    public ImgInfoStorage(FaceuDbOpenHelper helper){
        dbHelper = helper;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Reading max(imgId) at startup makes new ids continue after the existing rows: with a
        // stored maximum of 41, the next insert gets 42.
        String sql = String.format(Locale.ENGLISH,"select max(%s) from %s", "imgId", "img_msginfo");
        Cursor c = (!(db instanceof SQLiteDatabase)?db.rawQuery(sql, null):NBSSQLiteInstrumentation.rawQuery(db,sql,null));
        if(c.moveToFirst()){
            maxLocalId = c.getLong(0);
        }
        c.close();
        Logger.i("ImgInfoStorage", "init image storage, max local id: " + maxLocalId);
    }

    public void close(){
        dbHelper = null;
    }

    public long insert(ImgMsgInfo info){
        Logger.d("ImgInfoStorage", "insert");
        // The id is set before toContentValues so that the imgId column is among the dirty fields
        // written; the counter advances even if the insert then fails.
        info.setImgId(nextLocalId());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = info.toContentValues();
        long ret = (!(db instanceof SQLiteDatabase)?db.insert("img_msginfo", null, values):NBSSQLiteInstrumentation.insert(db, "img_msginfo", null, values));
        evictEntry(info.getImgId());
        notifyListeners(0, info.getImgId(), -1);
        // Returns the new local id rather than the SQLite row id, or -1 when the insert failed.
        return -1 == ret ? -1 : info.getImgId();
    }

    /**
     * Like the other update helpers, this builds a record with only imgId and the changed field
     * marked dirty, so update rewrites just those columns and leaves the rest of the row alone.
     */
    public boolean updateImagePath(long imgLocalId, String fp){
        Logger.d("ImgInfoStorage", "updateImgFilePath imgLocalId = %d,filePath = %s", imgLocalId, fp);
        ImgMsgInfo info = new ImgMsgInfo();
        info.setImgId(imgLocalId);
        info.setImagePath(fp);
        return update(imgLocalId, info);
    }

    public boolean updateCipherStr(long imgLocalId, String cipherStr){
        ImgMsgInfo info = new ImgMsgInfo();
        info.setImgId(imgLocalId);
        info.setCipherStr(cipherStr);
        return update(imgLocalId, info);
    }

    public boolean updateImageUrl(long imgLocalId, String key, String thumbUrl){
        Logger.d("ImgInfoStorage", "updateImgUrl imgLocalId = %d,key =%s ,filePath = %s", imgLocalId, key, thumbUrl);
        ImgMsgInfo info = new ImgMsgInfo();
        info.setImgId(imgLocalId);
        // key is stored in imageUrl and thumbUrl in fileUrl.
        info.setImageUrl(key);
        info.setFileUrl(thumbUrl);
        return update(imgLocalId, info);
    }

    /**
     * Writes the dirty columns to the row with this imgId and returns whether any row changed; the
     * cache entry is evicted and event 2 is sent even when no row matched.
     */
    public boolean update(long imgLocalId, ImgMsgInfo imgInfo) {
        Logger.d("ImgInfoStorage", "update imgLocalId = %d,imgInfo = " + imgInfo, imgLocalId);
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        ContentValues values=imgInfo.toContentValues();
        String whereClause="imgId"+"=?";
        String[] whereArgs={String.valueOf(imgLocalId)};
        int ret = (!(db instanceof SQLiteDatabase)?db.update("img_msginfo",values,whereClause,whereArgs):NBSSQLiteInstrumentation.update(db,"img_msginfo",values,whereClause,whereArgs));
        evictEntry(imgLocalId);
        notifyListeners(2, imgLocalId, imgInfo.getDirtyFlags());
        return ret != 0;
    }

    /**
     * Checks the cache first. On a miss it reads by imgId, caches the parsed record under
     * imgLocalId and returns it, or returns null if there is no row or conversion fails.
     */
    public ImgMsgInfo getImageInfo(long imgLocalId){
        Logger.d("ImgInfoStorage", "getImgInfo imgLocalId = %d", imgLocalId);
        ImgMsgInfo ret = getEntry(imgLocalId);
        if(ret == null){
            String sql=String.format(Locale.ENGLISH,"select * from %s where %s=%d", "img_msginfo","imgId",imgLocalId);
            SQLiteDatabase db=dbHelper.getReadableDatabase();
            Cursor c = (!(db instanceof SQLiteDatabase)?db.rawQuery(sql, null):NBSSQLiteInstrumentation.rawQuery(db,sql,null));
            if(c.moveToFirst()){
                ret = new ImgMsgInfo();
                try {
                    ret.fromCursor(c);
                    putEntry(imgLocalId, ret);
                } catch (ConvertException e) {
                    Logger.e("ImgInfoStorage", "getImgInfo failed, " + e.getMessage());
                    ret = null;
                }

            }
            c.close();
        }
        return ret;
    }

    /**
     * Selects rows whose cipherStr is null but whose imagePath is set. Unreadable rows are logged
     * and skipped, and the results are not cached.
     */
    public List<ImgMsgInfo> queryForDelete(){
        Logger.d("ImgInfoStorage", "getImgMsgInfoListForDel");
        String sql=String.format(Locale.ENGLISH,"select * from %s where %s is null and %s is not null", "img_msginfo","cipherStr", "imagePath");
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        Cursor c= (!(db instanceof SQLiteDatabase)?db.rawQuery(sql, null):NBSSQLiteInstrumentation.rawQuery(db,sql,null));
        List<ImgMsgInfo> ret = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                ImgMsgInfo info = new ImgMsgInfo();
                try {
                    info.fromCursor(c);
                } catch (ConvertException e) {
                    Logger.e("ImgInfoStorage", "CursorConvertException failed, " + e.getMessage());
                    info = null;
                }
                if (info != null) {
                    ret.add(info);
                }
            } while(c.moveToNext());
        }
        c.close();

        return ret;
    }

    /**
     * Does not remove the row: it sets imagePath to NULL through update, which also takes the row
     * out of the queryForDelete results.
     */
    public boolean deleteByLocalId(long imgLocalId){
        Logger.d("ImgInfoStorage", "deleteImgMsgByImgLocalId imglocalId = %d", imgLocalId);
        ImgMsgInfo info = new ImgMsgInfo();
        info.setImgId(imgLocalId);
        info.setImagePath(null);
        return update(imgLocalId, info);
    }

    /**
     * new image id generator
     */
    synchronized long nextLocalId(){
        // The method is synchronized on this storage, so concurrent inserts each get a distinct
        // id.
        ++maxLocalId;
        return maxLocalId;
    }

    @Override
    protected ImgMsgInfo copyEntry(ImgMsgInfo entry){
        return copy(entry);
    }
    protected ImgMsgInfo copy(ImgMsgInfo info){
        return new ImgMsgInfo(info);
    }
}
