/*
 * Sends one click event for an edit-page option. The event name comes from the page type, the
 * clicked option goes under key "click", and the event is sent to the FACEU and TOUTIAO targets.
 */
package com.lemon.faceu.report;

import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class EditPageReporter {

    private static final String PAGE_CLICK_PIC_KEY = "click_picture_edit_page_option";
    private static final String PAGE_CLICK_VIDEO_KEY = "click_video_edit_page_option";
    private static final String PAGE_CLICK_ALBUM = "click_album_edit_page_option";

    private static final String CLICK_KEY = "click";

    public static enum EditPageType {
        PIC,
        VIDEO,
        ALBUM_PIC_AND_VIDEO
    }

    /**
     * A null or empty click returns without reporting. A null type matches no branch, so lab stays
     * null and nothing is sent.
     */
    public static void reportEditPageClick(String click, EditPageType type) {
        if (StringUtils.isEmpty(click)) {
            return;
        }

        String lab = null;
        if (type == EditPageType.PIC) {
            lab = PAGE_CLICK_PIC_KEY;
        } else if (type == EditPageType.VIDEO) {
            lab = PAGE_CLICK_VIDEO_KEY;
        } else if (type == EditPageType.ALBUM_PIC_AND_VIDEO) {
            lab = PAGE_CLICK_ALBUM;
        }

        // Each of the three enum values sets lab, so only a null type reaches this point with lab
        // still null.
        if (lab != null) {
            Map<String, String> map = new HashMap<>(1);
            map.put(CLICK_KEY, click);
            StatisticsManager.peekInstance().reportTo(lab, map, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
        }
    }
}
