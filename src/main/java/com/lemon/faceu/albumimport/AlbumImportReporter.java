package com.lemon.faceu.albumimport;

import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage events of the album import, each with the action the user took, as the gallery's own
 * import events carry it.
 */
public class AlbumImportReporter {

    /**
     * One event with a single parameter, action. A null action goes into the map as it is.
     */
    public static void report(String eventId, String action) {
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        StatisticsManager.peekInstance().reportTo(eventId, params, new ReportType[0]);
    }
}
