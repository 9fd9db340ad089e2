/*
 * Sends album-import analytics events through the shared StatisticsManager instance. Each public
 * method builds a string-to-string parameter map and passes it with an event name to reportTo. The
 * save reports first seed the map with filter group names through FilterManager, then add one
 * entry per editing option, where each boolean becomes one of two fixed labels (the first for
 * true). Face or music values that StringUtils.isEmpty accepts are sent as the literal text
 * "null". The methods are static and keep no state, so they can be called in any order.
 */
package com.lemon.faceu.albumimport;

import com.lemon.faceu.filter.FilterManager;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;

import java.util.HashMap;
import java.util.Map;

public class AlbumImportManager {
    /**
     * Sends one "action" parameter under the caller's event name, with an empty ReportType array.
     */
    public static void reportAction(String event, String action) {
        HashMap<String, String> param = new HashMap<>();
        param.put("action", action);
        StatisticsManager.peekInstance().reportTo(event, param, new ReportType[0]);
    }

    /**
     * Passes the caller's map through unchanged, so its keys and values are whatever the caller
     * built.
     */
    public static void reportEvent(String event, Map<String, String> params) {
        StatisticsManager.peekInstance().reportTo(event, params);
    }

    /**
     * Gives each save report a fresh map that FilterManager.fillGroupNamesFrom fills from the
     * filter name; callers add their option entries to the map it returns, next to the group
     * names.
     */
    private static HashMap<String, String> createParamMap(String filterName) {
        final HashMap<String, String> param = new HashMap<>();
        return FilterManager.fillGroupNamesFrom(param, filterName);
    }

    public static void reportSavePhotoWithEffect(final String face, final String filter, final boolean emoji, final boolean doodle, final boolean word) {
        final HashMap<String, String> param = createParamMap(filter);
        param.put("emoji", emoji ? "开启" : "关闭");
        param.put("文字", word ? "开启" : "关闭");
        param.put("画笔", doodle ? "开启" : "关闭");
        // An empty face is sent as the text "null", so the key is always present and its value is
        // never empty.
        param.put("特效", StringUtils.isEmpty(face) ? "null" : face);
        StatisticsManager.peekInstance().reportTo("1209_album_import_save_photo_with_effect_params", param, new ReportType[0]);
    }

    public static void reportSavePhotoWithoutEffect(final String filter, final boolean emoji, final boolean doodle, final boolean word) {
        final HashMap<String, String> param = createParamMap(filter);
        param.put("emoji", emoji ? "开启" : "关闭");
        param.put("文字", word ? "开启" : "关闭");
        param.put("画笔", doodle ? "开启" : "关闭");
        StatisticsManager.peekInstance().reportTo("1208_album_import_save_photo_without_effect_params", param, new ReportType[0]);
    }

    /**
     * Reports the same options as the photo reports plus the music name and the original-sound
     * (volume) flag; an empty music value is also sent as "null".
     */
    public static void reportSaveVideo(final String face, final String filter, final boolean emoji, final boolean doodle, final boolean word, final boolean volume, final String music) {
        final HashMap<String, String> param = createParamMap(filter);
        param.put("特效", StringUtils.isEmpty(face) ? "null" : face);
        param.put("emoji", emoji ? "开启" : "关闭");
        param.put("文字", word ? "开启" : "关闭");
        param.put("音乐", StringUtils.isEmpty(music) ? "null" : music);
        param.put("画笔", doodle ? "开启" : "关闭");
        param.put("原音", volume ? "开启" : "关闭");
        StatisticsManager.peekInstance().reportTo("1210_album_import_save_video_params", param, new ReportType[0]);
    }

    public static void reportPhotoShare(final String platform) {
        final HashMap<String, String> param = new HashMap<>();
        // The platform string goes in unchanged; HashMap accepts a null value, so nothing here
        // rejects a missing platform.
        param.put("平台", platform);
        StatisticsManager.peekInstance().reportTo("1211_album_import_photo_share", param, new ReportType[0]);
    }

    public static void reportVideoShare(final String platform) {
        final HashMap<String, String> param = new HashMap<>();
        param.put("平台", platform);
        StatisticsManager.peekInstance().reportTo("1212_album_import_video_share", param, new ReportType[0]);
    }
}
