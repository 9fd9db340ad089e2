package com.lemon.faceu.stats.music;

import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a tap on the music entry to the FACEU and TOUTIAO channels, with the page it was tapped
 * on and, when known, the music already chosen.
 */
public class MusicEntryReporter {

    private static final String MUSIC_ENTRY_KEY = "click_music_entry";

    public static enum Source {
        ALBUM_PIC_AND_VIDEO("album")
        ;

        final String page;

        Source(String page) {
            this.page = page;
        }
    }

    public static void report(String musicId, Source source) {
        // Sized for the two keys at most: enter_from and music_id.
        Map<String, String> map = new HashMap<>(2);
        // A null source throws here; every report needs a page.
        map.put("enter_from", source.page);
        // When musicId is empty, the event carries no music_id at all rather than an empty value.
        if (!StringUtils.isEmpty(musicId)) {
            map.put("music_id", musicId);
        }
        StatisticsManager.getInstance().reportTo(MUSIC_ENTRY_KEY, map, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
    }
}
