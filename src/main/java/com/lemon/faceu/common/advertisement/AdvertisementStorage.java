/*
 * Stores Advertisement records in the "advertisements" table through a database helper, and
 * extends a long-keyed cache whose copy hook hands out fresh Advertisement objects. Inserts and
 * deletes each run inside one transaction, so a batch is applied whole or not at all. insertAll
 * logs any exception and lets the transaction roll back, while deleteAll lets exceptions propagate
 * after ending the transaction. After close() clears the helper, both write methods return without
 * touching the database.
 */
package com.lemon.faceu.common.advertisement;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.common.advertisement.model.Advertisement;
import com.lemon.faceu.common.storage.FaceuDbOpenHelper;
import com.lemon.faceu.common.storage.LongKeyCache;
import com.lemon.faceu.common.util.CollectionUtil;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.Collection;

@NBSInstrumented
public class AdvertisementStorage extends LongKeyCache<Advertisement> {

    FaceuDbOpenHelper dbHelper;

    public AdvertisementStorage( FaceuDbOpenHelper dbHelper ) {
        this.dbHelper = dbHelper;
    }

    /**
     * Returns the row id from the last insert in the loop, or -1 when the collection is empty or
     * the helper has been cleared.
     */
    public long insertAll(Collection<Advertisement> advertisements) {
        long ret = -1;

        if ( CollectionUtil.isEmpty( advertisements ) || dbHelper == null ) {
            return ret;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();

        try {
            for (Advertisement advertisement : advertisements) {
                ContentValues values = advertisement.toContentValues();
                ret = NBSSQLiteInstrumentation.insert(db, "advertisements", null, values );
            }
            // Without this mark, endTransaction in the finally block rolls back every row in the
            // batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e("AdvertisementStorage", "insert failed" ,e );
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    public void deleteAll(Collection<Advertisement> advertisements) {
        if ( dbHelper == null )
            return;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();

        try {
            for (Advertisement advertisement : advertisements) {
                // Rows are matched by name only, the same field Advertisement uses for equality.
                NBSSQLiteInstrumentation.delete(db, "advertisements", "name = ?", new String[]{ advertisement.name } );
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    protected Advertisement copyEntry( Advertisement entry ) {
        return copyAdvertisement( entry );
    }

    protected Advertisement copyAdvertisement( Advertisement src ) {
        return new Advertisement( src );
    }

    public void close() {
        // Only drops the helper reference; the helper and its database are not closed here.
        this.dbHelper = null;
    }
}
