/*
 * Keeps video message rows in the video_msginfo table, with a LongKeyCache keyed by videoId on
 * top. Ids are handed out here: the constructor reads the highest stored videoId and nextLocalId
 * counts up from it. Each write goes to the database, calls evictEntry for that id, then notifies
 * listeners. getVideoMsg tries the cache first and fills it from the table on a miss.
 */
package com.lemon.faceu.common.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.Locale;

@NBSInstrumented
public class VideoInfoStorage extends LongKeyCache<VideoMsgInfo> {
    FaceuDbOpenHelper dbHelper;
    long maxLocalId = 0;

    @Override
    protected VideoMsgInfo copyEntry(VideoMsgInfo videoMsgInfo) {
        return copyInfo(videoMsgInfo);
    }

    /**
     * Reads max(videoId) once, so with rows up to 41 stored, the first insert gets 42.
     */
    public VideoInfoStorage(FaceuDbOpenHelper openHelper) {
        dbHelper = openHelper;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String getMaxLocalId = String.format(Locale.ENGLISH, "select max(%s) from %s",
                "videoId", "video_msginfo");

        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, getMaxLocalId, null);
        if (cursor.moveToFirst()) {
            maxLocalId = cursor.getLong(0);
        }
        cursor.close();
        Logger.i("VideoInfoStorage", "init video storage, max local id: " + maxLocalId);
    }

    /**
     * Calls that reach the database must not follow close, since dbHelper is then null.
     */
    public void close() {
        dbHelper = null;
    }

    public long insert(VideoMsgInfo info) {
        // The id is taken before the write and is not given back to the counter if the insert
        // fails.
        info.setVideoId(nextLocalId());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long ret = NBSSQLiteInstrumentation.insert(db, "video_msginfo", null, info.toContentValues());
        // evictEntry is called here instead of putEntry, so only getVideoMsg fills the cache for
        // an id.
        evictEntry(info.getVideoId());

        notifyListeners(0, info.getVideoId(), 4095);
        // Returns the new id on success, or -1 when the insert returns -1.
        return -1 == ret ? -1 : info.getVideoId();
    }

    /**
     * Writes only the columns whose setters ran on info, plus videoId, which is set here. Returns
     * true when at least one row matched.
     */
    public boolean update(long localId, VideoMsgInfo info) {
        info.setVideoId(localId);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int ret = NBSSQLiteInstrumentation.update(db, "video_msginfo", info.toContentValues(),
                "videoId=?", new String[]{String.valueOf(localId)});
        evictEntry(localId);

        // Listeners get info's modified mask, so they can tell which fields changed.
        notifyListeners(2, localId, info.getModifiedMask());
        return 0 != ret;
    }

    /**
     * A blank info with just videoId and coverPath set makes the update write only those two
     * columns and leave the rest of the row as it was.
     */
    public boolean updateCoverPath(long videoId, String coverPath) {
        VideoMsgInfo info = new VideoMsgInfo();
        info.setVideoId(videoId);
        info.setCoverPath(coverPath);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int ret = NBSSQLiteInstrumentation.update(db, "video_msginfo", info.toContentValues(),
                "videoId=?", new String[]{String.valueOf(videoId)});
        evictEntry(videoId);

        notifyListeners(2, videoId, info.getModifiedMask());
        return 0 != ret;
    }

    public boolean updateVideoPath(long videoId, String videoPath) {
        VideoMsgInfo info = new VideoMsgInfo();
        info.setVideoId(videoId);
        info.setVideoPath(videoPath);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int ret = NBSSQLiteInstrumentation.update(db, "video_msginfo", info.toContentValues(),
                "videoId=?", new String[]{String.valueOf(videoId)});
        evictEntry(videoId);

        notifyListeners(2, videoId, info.getModifiedMask());
        return 0 != ret;
    }

    /**
     * Returns the cached object on a hit. On a miss the row is loaded and cached, and null comes
     * back when no row exists or conversion fails.
     */
    public VideoMsgInfo getVideoMsg(long localId) {
        VideoMsgInfo info = getEntry(localId);
        if (null != info) {
            return info;
        }

        String sql = String.format(Locale.ENGLISH, "select * from %s where %s=%d",
                "video_msginfo", "videoId", localId);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        if (cursor.moveToFirst()) {
            info = new VideoMsgInfo();
            try {
                info.fromCursor(cursor);
                // Cached only after a full conversion, so a row that fails to convert is never put
                // in the cache.
                putEntry(localId, info);
            } catch (ConvertException e) {
                Logger.e("VideoInfoStorage", "getVideoInfo failed, " + e.getMessage());
                info = null;
            }
        }

        cursor.close();
        return info;
    }

    /**
     * Synchronized, so concurrent inserts each get a distinct id.
     */
    synchronized long nextLocalId() {
        ++maxLocalId;
        return maxLocalId;
    }

    protected VideoMsgInfo copyInfo(VideoMsgInfo src) {
        return new VideoMsgInfo(src);
    }
}
