package com.lemon.faceu.gridcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.PointF;

import com.lemon.faceu.common.device.ServerDeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The grid camera's preset layouts and the size each cell is recorded at. */
@RunWith(RobolectricTestRunner.class)
public class GridPresetsTest {

    /**
     * The record options are shared state. They are reset after each test so that the
     * multiple-of-16 setting does not leak into the next.
     */
    @After
    public void resetRecordOptions() {
        ServerDeviceInfo.recordInfo.reset();
    }

    @Test
    public void presetSplitsTheFrameAndSizesItsCells() {
        GridTemplate nine = GridPresets.getPreset(7); // 3:4, three by three
        assertEquals(9, nine.getCount());
        assertEquals("取景框3:4", nine.getExtraText());
        // Page 8 is the last cell. Its corner at (1, 1) shows that the points are fractions of the
        // frame.
        PointF lastCorner = nine.getPages().get(8).getPoints().get(2);
        assertEquals(1f, lastCorner.x, 1e-5f);
        assertEquals(1f, lastCorner.y, 1e-5f);
        // 960 px long edge on a high device: 720 x 960 split in three
        assertEquals(new Point(240, 320), GridSizeCalculator.calcSize(nine, 0, true));
        // 600 px long edge on a low device: 450 x 600 split in three gives 150 x 200.
        assertEquals(new Point(150, 200), GridSizeCalculator.calcSize(nine, 0, false));

        // a recorder that wants multiples of 16 gets them, rounded down
        ServerDeviceInfo.recordInfo.useMultipleOf16 = true;
        // 150 becomes 144 (9 x 16) and 200 becomes 192 (12 x 16).
        assertEquals(new Point(144, 192), GridSizeCalculator.calcSize(nine, 0, false));
    }

    @Test
    public void unlockedAndRoundPresets() {
        // an unlocked cell ignores the ratio and is a 3:4 portrait
        assertEquals(new Point(450, 600), GridSizeCalculator.calcSize(GridPresets.getPreset(15), 1, false));
        GridTemplate round = GridPresets.getPreset(4);
        assertTrue(round.isBordered());
        assertEquals("取景框圆形", round.getExtraText());
        // A preset number with no layout yields null.
        assertNull(GridPresets.getPreset(20));
    }
}
