package com.lemon.faceu.common.timemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;

/** Start-up intervals are reported once, after the first camera frame, as offsets from the start. */
public class TimeMonitorTest {

    @Test
    public void reportsIntervalsOnceAfterTheFirstFrame() {
        // Static fields hold absolute milliseconds, and the report gives offsets from startTime,
        // for example 1200 - 1000 = 200.
        TimeMonitor.startTime = 1000;
        TimeMonitor.activityCreateTime = 1200;
        TimeMonitor.cameraInitTime = 1500;
        // Until the first camera frame is set, nothing is reported.
        assertNull(TimeMonitor.collectTimes());

        TimeMonitor.firstCameraFrameTime = 1800;
        HashMap<String, Object> times = TimeMonitor.collectTimes();
        assertEquals(200L, times.get("activity-create"));
        assertEquals(800L, times.get("first-camera-frame"));
        // a stage never reached shows as minus the start time
        assertEquals(-1000L, times.get("first-draw-frame"));

        // The report is given once; later calls answer null.
        assertNull(TimeMonitor.collectTimes());
    }
}
