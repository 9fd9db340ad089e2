/*
 * Static helpers that build string-keyed parameter maps from filter, grid and camera state and
 * send them as analytics events through StatisticsManager. Callers pass type 1 for a photo and 0
 * for a video; the methods that branch on type send nothing for any other value. buildPhotoParams
 * is shared by reportTakePhoto and reportTakeVideo, and isFrontCamera supplies the camera field to
 * both it and reportSaveVideoInfo. Each method reads global filter, grid and account state at the
 * moment it is called, so it must run while that state still matches the saved media.
 */
package com.lemon.faceu.decorate;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.effect.EffectDataManager;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.filter.FilterManager;
import com.lemon.faceu.gridcamera.GridCameraManager;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecorateStats {
    /**
     * Sends only when neither a special camera nor a named filter was used. It then sends two
     * events: one with all filter group names and one with the group-name map for group 3, under
     * the photo or video event names chosen by type.
     */
    static void reportWithoutEffects(int type, boolean specialCamera, String filterName) {
        if (specialCamera || !StringUtils.isEmpty(filterName)) {
            return;
        }
        HashMap<String, String> params = FilterManager.fillAllGroupNames(new HashMap<String, String>());
        HashMap<String, String> decorateParams = FilterManager.getGroupNameMap(3);
        if (type == 1) {
            StatisticsManager.peekInstance().reportTo("photoWithoutEffectsEventV2", params, 1);
            StatisticsManager.peekInstance().reportTo("photoWithoutEffectsDecorateParams", decorateParams, 1);
        } else if (type == 0) {
            StatisticsManager.peekInstance().reportTo("videoWithoutEffectsEventV2", params, 1);
            StatisticsManager.peekInstance().reportTo("videoWithoutEffectsDecorateParams", decorateParams, 1);
        }
    }

    /**
     * 无特效时，按给定的两个事件名上报当前滤镜的两个百分比
     */
    static void reportEffectRatio(String filterName, String effectLabelRatio, String sameVideoLabelRatio) {
        // Acts only when no filterName was passed, and looks up the filter active at the last
        // active time instead; empty names and "原图" are skipped. Example: an active filter "X"
        // with percentValue 80 and secondPercent 40 sends {X: "80%"} under effectLabelRatio and
        // {X: "40%"} under sameVideoLabelRatio.
        if (StringUtils.isEmpty(filterName)) {
            String currentFilterName = FilterManager.getFilterName(CommonUtils.getLastActiveTime());
            if (!StringUtils.isEmpty(currentFilterName) && !currentFilterName.equals("原图")) {
                EffectDataManager.EffectDataItem dataItem = EffectDataManager.getEffectData(CommonUtils.getLastActiveTime());
                HashMap<String, String> ratioParams = new HashMap<>();
                ratioParams.put(currentFilterName, dataItem.percentValue + "%");
                StatisticsManager.peekInstance().reportTo(effectLabelRatio, ratioParams);
                HashMap<String, String> secondParams = new HashMap<>();
                secondParams.put(currentFilterName, dataItem.secondPercent + "%");
                StatisticsManager.peekInstance().reportTo(sameVideoLabelRatio, secondParams);
            }
        }
    }

    static void reportSaveGrid(int type) {
        // The grid's type name is the only parameter, and the event goes to both the TOUTIAO and
        // FACEU report types.
        String gridName = GridCameraManager.getInstance()
                .getGridStruct().getTypeName();
        Map<String, String> params = new HashMap<>();
        params.put("grid_name", gridName);
        if (type == 1) {
            StatisticsManager.peekInstance().reportTo("save_picture_grid", params, ReportType.TOUTIAO, ReportType.FACEU);
        } else if (type == 0) {
            StatisticsManager.peekInstance().reportTo("save_video_grid", params, ReportType.TOUTIAO, ReportType.FACEU);
        }
    }

    /**
     * Builds the capture parameters shared by photo and video: effect name (literal "null" when
     * empty), every filter group name, orientation, ratio and camera.
     */
    static HashMap<String, String> buildPhotoParams(String filterName, int currentSelection, boolean enableGrid) {
        HashMap<String, String> effectParams = new HashMap<>();
        effectParams.put("特效", StringUtils.isEmpty(filterName) ? "null" : filterName);
        HashMap<String, String> params = FilterManager.fillAllGroupNames(effectParams);
        // Selections 1 and 3 are labelled "竖屏"; every other selection, including 0 and 2, is
        // labelled "横屏".
        int arg = (currentSelection == 1 || currentSelection == 3) ? 1 : 0;
        params.put("横屏/竖屏", arg == 1 ? "竖屏" : "横屏");
        // Without a grid the ratio is always the fixed label "取景框9:16".
        params.put("比例", enableGrid ? GridCameraManager.getInstance().getGridStruct().getTypeName() : "取景框9:16");
        params.put("摄像头", isFrontCamera() ? "前置" : "后置");
        return params;
    }

    private static boolean isFrontCamera() {
        // Reads account setting 1 with a default of 1. Because a value of 1 means front camera, an
        // unset setting is reported as front.
        return AppContext.getInstance().getAccount().getSettings().getInt(1, 1) == 1;
    }


    /**
     * 保存图片结果参与的网格内容
     */
    static void reportSaveGridImages(boolean successSaved) {
        // A failed save or an empty grid text list sends nothing. Otherwise one event is sent per
        // text, each keyed by the grid type name, so three texts give three "saveGridImage"
        // events.
        if (successSaved) {
            List<String> texts = GridCameraManager.getInstance().getTexts();
            if (texts.size() == 0) {
                return;
            }
            String gridKey = GridCameraManager.getInstance().getGridStruct().getTypeName();
            for (String text : texts) {
                Map<String, String> params = new HashMap<>();
                params.put(gridKey, text);
                StatisticsManager.peekInstance().reportTo("saveGridImage", params, 1);
            }
        }
    }


    /**
     * 保存视频结果参与的网格内容
     */
    static void reportSaveGridVideos(boolean successSaved) {
        // Same as the image variant, but each text is sent as a "saveGridVideo" event.
        if (successSaved) {
            List<String> texts = GridCameraManager.getInstance().getTexts();
            if (texts.size() == 0) {
                return;
            }
            String gridKey = GridCameraManager.getInstance().getGridStruct().getTypeName();

            for (String text : texts) {
                Map<String, String> params = new HashMap<>();
                params.put(gridKey, text);
                StatisticsManager.peekInstance().reportTo("saveGridVideo", params, 1);
            }
        }
    }

    static void reportTakePhoto(boolean toFinish, String filterName, int currentSelection, boolean enableGrid) {
        // Reports only when toFinish is false.
        if (!toFinish) {
            HashMap<String, String> params = buildPhotoParams(filterName, currentSelection, enableGrid);
            StatisticsManager.peekInstance().reportTo("takePhotoWithEffectsEventV2", params, 1);
        }
    }

    static void reportTakeVideo(boolean toFinish, String filterName, int currentSelection, boolean enableGrid, String videoPath) {
        if (!toFinish) {
            HashMap<String, String> params = buildPhotoParams(filterName, currentSelection, enableGrid);
            float duration = CommonUtils.getVideoDuration(videoPath);
            // Converts the duration from milliseconds to whole seconds by rounding. Example: 2600
            // ms gives 3, reported as "3s".
            int sec = Math.round(duration / 1000.0F);
            params.put("视频时长", sec + "s");
            StatisticsManager.peekInstance().reportTo("takeVideoWithEffectsEventV2", params, 1);
        }
    }

    static void reportSaveVideoInfo(boolean hasMusic, String musicName) {
        // Starts from the group-name map for group 2. Music is "无" when hasMusic is false;
        // otherwise musicName is stored exactly as passed.
        HashMap<String, String> params = FilterManager.getGroupNameMap(2);
        params.put("摄像头", isFrontCamera() ? "前置" : "后置");
        if (!hasMusic) {
            params.put("音乐", "无");
        } else {
            params.put("音乐", musicName);
        }
        StatisticsManager.peekInstance().reportTo("decorate_save_video_infoV3", params);
    }
}
