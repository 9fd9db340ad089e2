package com.lemon.faceu.strangervoip;

import com.lemon.faceu.common.lifecycle.AppContext;

import java.util.Calendar;

/**
 * The daily window in which strangers can be matched: settings 130 and 131 hold its start and end
 * in minutes since local midnight (the window may cross midnight; equal values mean all day).
 */
public class MatchTimeUtils {

    /**
     * Returns -1 when the time is outside the window, else the minutes left until it closes.
     */
    public static long getMatchTimeStatus(long timeMillis) {
        int start = AppContext.getInstance().getAccount().getSettings().getInt(130, 0);
        int end = AppContext.getInstance().getAccount().getSettings().getInt(131, 0);
        // Calendar.getInstance uses the device's default time zone, so the window follows local
        // time; seconds are dropped, so the answer changes only per minute.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        int day = 24 * 60;
        // The double modulo keeps the length in 0..1439 even when the window crosses midnight.
        // Example: start 1320 (22:00), end 120 (02:00): (120 - 1320) % 1440 = -1200, + 1440 = 240
        // minutes.
        int length = ((end - start) % day + day) % day;
        if (length == 0) {
            length = day;
        }
        // Same wrap for the time since the start. Example with that window at 01:00 (now 60): (60
        // - 1320) % 1440 = -1260, + 1440 = 180 passed, so 240 - 180 = 60 minutes are left. At
        // exactly the start, the full length is returned.
        int passed = ((now - start) % day + day) % day;
        return passed < length ? length - passed : -1;
    }
}
