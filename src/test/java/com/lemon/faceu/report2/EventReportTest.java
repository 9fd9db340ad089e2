/*
 * Reports an app launch with "icon" as its origin and reads the statistics database directly to
 * check what was stored. The single row must be a launch_app event whose params carry the origin
 * and tips "0".
 */
package com.lemon.faceu.report2;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lemon.faceu.common.storage.StatisticsDbHelper;
import com.lemon.faceu.common.storage.StatisticsEvent;
import com.lemon.faceu.common.storage.StatisticsStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The app launch report: one launch_app event, and no tip event while no red point shows. */
@RunWith(RobolectricTestRunner.class)
public class EventReportTest {

    @Test
    public void appLaunchIsStoredWithWhereItCameFrom_andNoTipEventWithoutARedPoint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A separate storage object on the same database sees the rows written by the report's own
        // thread.
        StatisticsStorage store = new StatisticsStorage(new StatisticsDbHelper(app));

        EventReport.reportAppLaunch("icon", app);

        // events are written in order on the statistics thread
        for (int i = 0; i < 400 && store.countEvents() == 0; i++) {
            // Polls up to 400 times 50 ms, 20 seconds, until the first row lands.
            Thread.sleep(50);
        }
        // The extra 200 ms leaves room for a second event to arrive, so the size check of 1 can
        // tell that no tip event was written.
        Thread.sleep(200);
        List<StatisticsEvent> rows = store.queryEvents(10);
        assertEquals(1, rows.size());
        JSONObject event = new JSONObject(rows.get(0).getEventValue());
        assertEquals("launch_app", event.getString("event"));
        assertEquals("icon", event.getJSONObject("params").getString("enter_from"));
        assertEquals("0", event.getJSONObject("params").getString("tips"));
    }
}
