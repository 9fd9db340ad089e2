/*
 * Checks how two storage models turn a cursor row into an object. A row lacking the columns a
 * converter reads must raise ConvertException, and a row that has them fills the object's getters.
 * MatrixCursor supplies in-memory rows with chosen column names, and each cursor is moved to its
 * first row before it is read.
 */
package com.lemon.faceu.sdk.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.MatrixCursor;

import com.lemon.faceu.common.storage.ChatGroupInfo;
import com.lemon.faceu.common.storage.FailedScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A row the converter cannot read comes back as a ConvertException, a good row as the object. */
@RunWith(RobolectricTestRunner.class)
public class ConvertExceptionTest {

    @Test
    public void rowWithoutTheColumnsFailsWithConvertException() {
        // Only a "failed_id" column is given, so both converters lack columns they read. The same
        // cursor is reused for ChatGroupInfo, whose exception must carry a cause.
        MatrixCursor cursor = new MatrixCursor(new String[]{"failed_id"});
        cursor.addRow(new Object[]{7L});
        cursor.moveToFirst();
        try {
            new FailedScene().readFromCursor(cursor);
            fail("missing columns must not convert");
        } catch (ConvertException e) {
            assertTrue(e.getMessage().startsWith("FailedSceneInfo convert failed"));
        }

        // Converters that keep the cause hand it on.
        try {
            new ChatGroupInfo().readCursor(cursor);
            fail("missing columns must not convert");
        } catch (ConvertException e) {
            assertNotNull(e.getCause());
        }
    }

    @Test
    public void completeRowConverts() throws ConvertException {
        MatrixCursor cursor = new MatrixCursor(new String[]{"massid", "massname"});
        cursor.addRow(new Object[]{"m1", "friends"});
        cursor.moveToFirst();
        ChatGroupInfo info = new ChatGroupInfo();
        info.readCursor(cursor);
        assertEquals("m1", info.getMassId());
        assertEquals("friends", info.getMassName());
    }
}
