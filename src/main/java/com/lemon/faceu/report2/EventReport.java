/*
 * Builds analytics events for camera, sticker and app-launch actions and hands each one to the
 * shared StatisticsManager from peekInstance(). Every method is static and keeps no state. Each
 * one fills a fresh map of parameter names to values and reports it under a fixed event name, or
 * under a caller-supplied name in reportSticker. Most events go to the FACEU and TOUTIAO channels.
 * The launch event also goes to UM and is sent as a Google Analytics event through the application
 * tracker, and a show_tips report of the current red-point type follows it.
 */
package com.lemon.faceu.report2;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.lemon.faceu.data.FuApplication;
import com.lemon.faceu.keepalive.KeepAliveManager;
import com.lemon.faceu.plugin.camera.misc.FilterParams;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventReport {
    public static final String TAG = EventReport.class.getSimpleName();

    /**
     * 点击主页前后摄像头切换的参数
     *
     * @param status 前 or 后
     * @param mode   隐藏 or 展开
     */
    public static void reportFrontRearTransfer(String status, String mode) {
        // Map keys are the parameter names the statistics channels receive; status and mode are
        // stored exactly as given, including null.
        HashMap<String, Object> eventValue = new HashMap<>();
        eventValue.put("operate_mode", mode);
        eventValue.put("status", status);
        StatisticsManager statistics = StatisticsManager.peekInstance();
        statistics.reportObjectTo("click_front_rear_transfer", eventValue, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
    }

    /**
     * 记录特效选项使用情况
     */
    public static void reportSpecialEffect(FilterParams filterParams) {
        // A null parameter set sends no event at all.
        if (filterParams == null) {
            return;
        }
        StatisticsManager statistics = StatisticsManager.peekInstance();
        HashMap<String, Object> eventValue = new HashMap<>();
        // Both type and value must be at least 1, and only types 1 to 3 match a case, so a value
        // of 0 or a type of 4 sends nothing. For example, type 2 with value 30 reports
        // click_special_effect_beauty with {beauty: 30}.
        if (filterParams.type >= 1 && filterParams.value >= 1) {
            // type: 1 滤镜, 2 美颜, 3 美型
            switch (filterParams.type) {
                case 1:
                    eventValue.put("filter", filterParams.value);
                    statistics.reportObjectTo("click_special_effect_filter", eventValue, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
                    break;
                case 2:
                    eventValue.put("beauty", filterParams.value);
                    statistics.reportObjectTo("click_special_effect_beauty", eventValue, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
                    break;
                case 3:
                    eventValue.put("shape", filterParams.value);
                    statistics.reportObjectTo("click_special_effect_shape", eventValue, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
                    break;
            }
        }
    }

    /**
     * 进入删除贴纸页面
     */
    public static void reportEnterDeleteStickerPage() {
        StatisticsManager statistics = StatisticsManager.peekInstance();
        // This event has no parameters, so the plain reportTo call is used and no value map is
        // built.
        statistics.reportTo("enter_delete_sticker_page", ReportType.TOUTIAO, ReportType.FACEU);
    }

    /**
     * 记录删除贴纸
     */
    public static void reportDeleteSticker(ArrayList<String> stickerId) {
        StatisticsManager statistics = StatisticsManager.peekInstance();
        HashMap<String, Object> eventValue = new HashMap<>();
        // The whole ID list is stored under one key, so one event covers every deleted sticker; an
        // empty list still sends the event.
        eventValue.put("sticker", stickerId);
        statistics.reportObjectTo("delete_sticker", eventValue, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
    }

    /**
     * 点击贴纸包
     */
    public static void reportClickStickerBag(boolean hasHint, String bagId, int id) {
        StatisticsManager statistics = StatisticsManager.peekInstance();
        HashMap<String, Object> eventValue = new HashMap<>();
        // Hint presence becomes the strings "yes" or "no"; the bag id and its position identify
        // which bag was tapped.
        eventValue.put("tips", hasHint ? "yes" : "no");
        eventValue.put("sticker_bag", bagId);
        eventValue.put("sticker_bag_position", id);
        statistics.reportObjectTo("click_sticker_bag", eventValue, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
    }

    /**
     * 下载贴纸包
     */
    public static void reportDownloadStickerBag(boolean hasHint, String bagId, int id) {
        StatisticsManager statistics = StatisticsManager.peekInstance();
        HashMap<String, Object> eventValue = new HashMap<>();
        // Same payload as the click event, reported under download_sticker_bag instead.
        eventValue.put("tips", hasHint ? "yes" : "no");
        eventValue.put("sticker_bag", bagId);
        eventValue.put("sticker_bag_position", id);
        statistics.reportObjectTo("download_sticker_bag", eventValue, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
    }

    /**
     * 使用贴纸
     */
    public static void reportSticker(boolean hasHint, String sticker, int stickerPosition, String bagId, int bagPosition, int stickerId, String eventName) {
        StatisticsManager statistics = StatisticsManager.peekInstance();
        HashMap<String, Object> eventValue = new HashMap<>();
        eventValue.put("tips", hasHint ? "yes" : "no");
        eventValue.put("sticker", sticker);
        eventValue.put("sticker_position", stickerPosition);
        eventValue.put("sticker_bag", bagId);
        eventValue.put("sticker_bag_position", bagPosition);
        // eventName chooses the reported event; stickerId is only added when that name is
        // "click_sticker", so for any other name the argument is ignored.
        if ("click_sticker".equals(eventName)) {
            eventValue.put("sticker_id", stickerId);
        }
        statistics.reportObjectTo(eventName, eventValue, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
    }

    /**
     * 点击相机页设置
     */
    public static void reportClickSettingCameraPage() {
        StatisticsManager statistics = StatisticsManager.peekInstance();
        statistics.reportTo("click_setting_camera_page", ReportType.FACEU, ReportType.TOUTIAO);
    }

    /**
     * @param sEnterFrom 打开app的方式
     */
    public static void reportAppLaunch(String sEnterFrom, Context context) {
        // Delegates with empty deep-link fields, so plain launches send launch_app with the same
        // keys as deep-link launches.
        reportAppLaunchDetail(sEnterFrom, context, "", "");
    }

    /**
     * 记录打开app，deepLink
     */
    public static void reportAppLaunchDetail(String sEnterFrom,
                                             Context context,
                                             String deepLink,
                                             String deepLinkPath) {

        Map<String, String> eventValue = new HashMap<>();
        eventValue.put("enter_from", sEnterFrom);
        // The red-point count is converted to a string because this map holds only String values.
        eventValue.put("tips", String.valueOf(KeepAliveManager.getRedPointCount(context)));
        eventValue.put("deeplink", deepLink);
        eventValue.put("deeplink_path", deepLinkPath);
        StatisticsManager statistics = StatisticsManager.peekInstance();
        // The raw HashMap cast lets the String-valued map reach reportObjectTo, which other calls
        // feed with HashMap<String, Object>; only the launch event adds UM as a third channel.
        statistics.reportObjectTo("launch_app", (HashMap) eventValue, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO, ReportType.UM});

        // Records a launch event with the application's Google Analytics tracker as well, separate
        // from the StatisticsManager channels.
        FuApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("launch")
                .setAction("launch")
                .build());

        // After the launch is logged, reports which red-point type is currently set, if any.
        showTips(KeepAliveManager.getRedPointType(context));
    }

    /**
     * 上报用户正在看到某类型的红点通知
     */
    public static void showTips(final String type) {
        // An empty type sends no show_tips event.
        if (StringUtils.isEmpty(type)) {
            return;
        }

        HashMap<String, String> eventValue = new HashMap<>();
        eventValue.put("type", type);
        StatisticsManager statistics = StatisticsManager.peekInstance();
        statistics.reportObjectTo("show_tips", (HashMap) eventValue, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
    }

}
