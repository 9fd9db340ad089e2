/*
 * Static helpers that send GIF analytics events through StatisticsManager. Recording start, save
 * and share all build on buildEffectParams, which holds every filter group name plus the effect
 * name. Save and share then add the speed, and share also adds the platform.
 */
package com.lemon.faceu.decorate;

import com.lemon.faceu.filter.FilterManager;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;

import java.util.HashMap;

public class GifReporter {
    private static HashMap<String, String> buildEffectParams(String effectName) {
        HashMap<String, String> params = FilterManager.fillAllGroupNames(new HashMap<String, String>());
        // An empty or null effect name is reported as the literal "null".
        params.put("特效", StringUtils.isEmpty(effectName) ? "null" : effectName);
        return params;
    }

    public static void reportGifClick(boolean click) {
        HashMap<String, String> params = new HashMap<>();
        // true is reported as "打开", false as "关闭".
        params.put("状态", click ? "打开" : "关闭");
        StatisticsManager.peekInstance().reportTo("gif_click_entry", params);
    }

    public static void reportGifStartRecord(String filterName) {
        StatisticsManager.peekInstance().reportTo("gif_start_record_paramsV2", buildEffectParams(filterName));
    }

    public static void reportGifSave(String filterName, String gifDuration) {
        HashMap<String, String> params = buildEffectParams(filterName);
        params.put("速度", gifDuration);
        StatisticsManager.peekInstance().reportTo("gif_save_paramsV2", params);
    }

    public static void reportGifShare(String filterName, String shareType, String gifDuration) {
        HashMap<String, String> params = buildEffectParams(filterName);
        params.put("平台", shareType);
        params.put("速度", gifDuration);
        StatisticsManager.peekInstance().reportTo("gif_share_paramsV2", params);
    }

    public static void reportGifEmojiEdit(String clickType) {
        HashMap<String, String> params = new HashMap<>();
        params.put("click", clickType);
        // Unlike the other GIF events, this one names its report types explicitly: FACEU and
        // TOUTIAO.
        StatisticsManager.peekInstance().reportTo("click_gif_emoji_edit_page_option", params, ReportType.FACEU, ReportType.TOUTIAO);
    }
}
