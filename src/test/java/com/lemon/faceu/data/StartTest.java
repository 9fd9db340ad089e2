package com.lemon.faceu.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.common.lifecycle.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the manifest's application runs its onCreate and sets the app core up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationSetsUpTheCore() {
        FuApplication app = (FuApplication) RuntimeEnvironment.getApplication();
        assertSame(app, FuApplication.getInstance());
        assertSame(app, com.lemon.faceu.sdk.f.AppContext.getInstance().getContext());
        AppContext core = AppContext.getInstance();
        assertSame(app, core.getContext());
        // the common database is open with the login table and the app-wide config
        SQLiteDatabase db = core.getDatabaseHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from sqlite_master where type=? and name in (?, ?)",
                new String[]{"table", "t_login", "sysconfig"});
        assertTrue(cursor.moveToFirst());
        assertEquals(2, cursor.getInt(0));
        cursor.close();
        core.getConfigStorage().setInt(1, 1);
        core.getConfigStorage().flush();
        // nobody has logged in on a fresh install
        assertFalse(core.isAccountReady());
        System.out.println("started " + app.getClass().getName() + ", app core context: "
                + core.getContext().getPackageName());
    }
}
