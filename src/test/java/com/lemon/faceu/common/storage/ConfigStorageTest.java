/*
 * Checks ConfigStorage against the sysconfig table. Values written and flushed are read back
 * through a separate SysConfig on the same database. Getters return the caller's default for
 * values that are absent, empty or unparsable.
 */
package com.lemon.faceu.common.storage;

import static org.junit.Assert.assertEquals;

import com.lemon.faceu.common.lifecycle.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Config storage over the sysconfig table: writes reach the database, reads fall back to defaults. */
@RunWith(RobolectricTestRunner.class)
public class ConfigStorageTest {

    @Test
    public void valuesRoundTripThroughTheDatabase() {
        ConfigStorage config = AppContext.getInstance().getConfigStorage();
        config.setString(7, "seven");
        config.setInt(8, 42);
        // 3000000000 is outside the int range, so this checks that longs are stored whole.
        config.setLong(9, 3000000000L);
        config.flush();

        SysConfig reopened = new SysConfig(AppContext.getInstance().getDatabaseHelper());
        assertEquals("seven", reopened.getString(7));
        assertEquals(42, reopened.getInt(8, 0));
        assertEquals(3000000000L, reopened.getLong(9, 0L));
    }

    @Test
    public void unreadableOrMissingValuesGiveTheDefault() {
        ConfigStorage config = AppContext.getInstance().getConfigStorage();
        config.setString(10, "3000000000");
        config.setString(11, "not a number");
        config.setString(12, "");
        // 3000000000 does not fit an int, so getInt falls back to the default 5.
        assertEquals(5, config.getInt(10, 5));
        assertEquals(-1L, config.getLong(11, -1L));
        assertEquals("def", config.getString(12, "def"));
        // Key 13 is never written, so the default comes back.
        assertEquals(-1, config.getInt(13, -1));
    }
}
