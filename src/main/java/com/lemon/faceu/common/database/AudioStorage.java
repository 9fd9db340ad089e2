/*
 * Data access for the audio table, built on a LongKeyCache keyed by audio id. Reads load rows into
 * AudioInfo objects and put them into the cache. Writes and deletes evict that id and then notify
 * the registered listeners with an event code. Each call opens the database through the helper and
 * closes its own cursors.
 */
package com.lemon.faceu.common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.common.storage.LongKeyCache;
import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AudioStorage extends LongKeyCache {
    AudioDbHelper dbHelper;

    /**
     * The cache hands entries back through this hook, so every cached entry must be an AudioInfo
     * or the cast throws.
     */
    @Override
    protected Object copyEntry(Object o) {
        return copyItem((AudioInfo) o);
    }

    public AudioStorage(AudioDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public void registerListener(int event, LongEventListener listener) {
        super.addListener(event, listener);
    }

    public void unregisterListener(int event, LongEventListener listener) {
        super.removeListener(event, listener);
    }

    public AudioInfo getAudio(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Locale.ENGLISH keeps %d as ASCII digits in the SQL. id is the primary key, so at most
        // one row matches.
        Cursor cursor = db.rawQuery(String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=%d", "audio", "id", id), null);
        AudioInfo audioInfo = null;
        if (cursor.moveToFirst()) {
            audioInfo = new AudioInfo();
            try {
                audioInfo.loadFromCursor(cursor);
                // The object is cached only after a full load.
                putEntry(audioInfo.getId(), audioInfo);
            } catch (ConvertException e) {
                Logger.e("AudioStorage", "convert audioInfo failed, " + e.getMessage());
                // On a conversion error the caller gets null, the same as for a missing row.
                audioInfo = null;
            }
        }
        cursor.close();

        return audioInfo;
    }

    public boolean save(AudioInfo audioInfo) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // This existence check decides between update and insert. It runs as a separate query from
        // the write that follows.
        Cursor cursor = db.rawQuery(String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s=%d", "id", "audio", "id",
                audioInfo.getId()), null);
        boolean hasObject = cursor.moveToFirst();
        cursor.close();
        boolean ret = false;

        if (hasObject) {
            // Only fields set through setters are written, so an update changes just those
            // columns.
            ContentValues value = audioInfo.toContentValues();
            String filter = "id=?";
            String[] whereValue = {String.valueOf(audioInfo.getId())};
            // update returns the number of rows changed; zero means failure here.
            ret = 0 != db.update("audio", value, filter, whereValue);
        } else {
            ContentValues value = audioInfo.toContentValues();
            // insert returns -1 on error, otherwise the new rowid.
            ret = -1 != db.insert("audio", null, value);
        }

        // The entry is evicted even when the write failed. Listeners get event 2 after an update
        // path and 0 after an insert path.
        evictEntry(audioInfo.getId());
        if (hasObject) {
            notifyListeners(2, audioInfo.getId(), -1);
        } else {
            notifyListeners(0, audioInfo.getId(), -1);
        }
        return ret;
    }

    public boolean deleteAudio(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String filter = "id=?";
        String[] whereArgs = {String.valueOf(id)};

        // delete returns the number of removed rows. Eviction and event 1 below happen even when
        // that number is 0.
        int ret = db.delete("audio", filter, whereArgs);
        Logger.i("AudioStorage", "delete audio from db, audio: %s, ret: %d", id, ret);
        evictEntry(id);
        notifyListeners(1, id, -1);
        return ret != 0;
    }

    public List<AudioInfo> getAllAudios() {
        // Rows come back sorted by name. The same order is kept in the returned list.
        String sql = "select * from audio order by name ASC";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{});
        List<AudioInfo> ret = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                AudioInfo audioInfo = new AudioInfo();
                try {
                    audioInfo.loadFromCursor(cursor);
                    putEntry(audioInfo.getId(), audioInfo);
                    ret.add(audioInfo);
                } catch (ConvertException e) {
                    Logger.e("AudioStorage", "get all audio failed, CursorConvertException: " + e.toString());
                    // The first bad row stops the scan. Rows before it stay in the list and in the
                    // cache.
                    break;
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
        return ret;
    }

    /**
     * Snapshot copy without dirty bits; see the AudioInfo copy constructor.
     */
    protected AudioInfo copyItem(AudioInfo item) {
        return new AudioInfo(item);
    }
}
