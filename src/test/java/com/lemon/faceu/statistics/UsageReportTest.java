/*
 * Checks the statistics pipeline from two ends. The first test calls a report method and expects
 * exactly one new row in the statistics database; it counts rows before and after, polls until the
 * background writer adds one, then parses the newest row's JSON. The second test toggles account
 * setting 151 and reads the manager's channels after each change.
 */
package com.lemon.faceu.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.StatisticsDbHelper;
import com.lemon.faceu.common.storage.StatisticsEvent;
import com.lemon.faceu.common.storage.StatisticsStorage;
import com.lemon.faceu.report.EditPageReporter;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A usage report's event goes through the FACEU channel into the statistics database. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)  // the reports keep the process's first start's database
public class UsageReportTest {

    @Test
    public void editPageClickIsStoredAsAnEventWithItsParams() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A storage the test opens itself, used only to count and read the rows the reporter
        // writes.
        StatisticsStorage store = new StatisticsStorage(new StatisticsDbHelper(app));
        // Taking the count first keeps the test independent of rows left by earlier reports.
        long before = store.countEvents();

        EditPageReporter.reportEditPageClick("crop", EditPageReporter.EditPageType.PIC);
        // an empty click sends nothing
        EditPageReporter.reportEditPageClick("", EditPageReporter.EditPageType.VIDEO);

        // events are written in order on the statistics thread
        for (int i = 0; i < 400 && store.countEvents() == before; i++) {
            // Polls at most 400 times at 50 ms each, about 20 seconds, and stops as soon as the
            // count moves.
            Thread.sleep(50);
        }
        // The extra pause gives a second row time to be written before the exact count is
        // asserted, so a stored empty click would be caught.
        Thread.sleep(200);
        // Exactly one row: the crop click was stored and the empty click was not.
        assertEquals(before + 1, store.countEvents());
        List<StatisticsEvent> rows = store.queryEvents(1000);
        // The last row in the returned list is read as the event just stored.
        JSONObject event = new JSONObject(rows.get(rows.size() - 1).getEventValue());
        assertEquals("click_picture_edit_page_option", event.getString("event"));
        assertEquals("crop", event.getJSONObject("params").getString("click"));
        // The event's session id must match the running FaceuStatistics session.
        assertEquals(FaceuStatistics.getInstance().getSessionId(), event.getString("session_id"));
        assertNotNull(event.opt("nt"));
    }

    @Test
    public void serverSwitchClosesTheFaceuAndToutiaoChannelsOnly() {
        AppContext.getInstance().saveAccountInfo("u51", "13800000051", "carol", "13800000051", 1, "tok51",
                "carol", null, null, null, null, false, 0, 0);
        StatisticsManager manager = StatisticsManager.getInstance();
        // With 1 stored under key 151, reporting is off: FACEU and TOUTIAO give no channel while
        // UM still has one.
        AppContext.getInstance().getAccount().getSettings().setInt(151, 1);
        assertFalse(manager.isStatisticsEnabled(true));
        assertNull(manager.channelFor(ReportType.FACEU));
        assertNull(manager.channelFor(ReportType.TOUTIAO));
        assertNotNull(manager.channelFor(ReportType.UM));

        // Putting back 0 re-enables reporting on the same manager instance, so the manager follows
        // the setting without being rebuilt.
        AppContext.getInstance().getAccount().getSettings().setInt(151, 0);
        assertTrue(manager.isStatisticsEnabled(true));
        assertNotNull(manager.channelFor(ReportType.FACEU));
        // The device's user id follows the account saved at the start of this test.
        assertEquals("u51", DeviceInfo.getUserId());
    }
}
