/*
 * Each setter writes the same value into both the video and the photo singleton, so whichever
 * capture is reported later carries it. toJsonParams and toStatsMap choose one singleton by type
 * (2 video, 1 photo) and add that kind's own keys. They then add the shared BaseParams keys and
 * store the type for getCurrent. resetAll discards both singletons, and the next setter or
 * serializer call recreates them through getInstance.
 */
package com.lemon.faceu.editstate;

import android.text.TextUtils;

import com.lemon.faceu.common.effect.EffectDataManager;
import com.lemon.faceu.sdk.utils.Logger;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportParamFactory {
    /**
     * Stays -1 until a serializer runs. getCurrent treats every value other than 2, including -1,
     * as photo.
     */
    public static int type = -1;
    public static VideoParams getVideoParams() {
        return VideoParams.getInstance();
    }
    public static PhotoParams getPhotoParams() {
        return PhotoParams.getInstance();
    }

    /** The params of the last type read by toJsonParams or toStatsMap: 2 video, else photo. */
    public static BaseParams getCurrent() {
        return type == 2 ? VideoParams.getInstance() : PhotoParams.getInstance();
    }

    /**
     * Settings made before this call are lost. The next getInstance call builds new objects with
     * constructor defaults.
     */
    public static void resetAll() {
        VideoParams.reset();
        PhotoParams.reset();
    }

    /**
     * true gives "on" and false gives "off". The same string goes to both singletons.
     */
    public static void setFlash(boolean isOpen) {
        String flash = !isOpen ? "off" : "on";
        VideoParams.getInstance().flash = flash;
        PhotoParams.getInstance().flash = flash;
    }
    public static void setTouchingScreen(boolean isOpen) {
        String flag = !isOpen ? "off" : "on";
        VideoParams.getInstance().touchingScreen = flag;
        PhotoParams.getInstance().touchingScreen = flag;
    }
    /**
     * A null or empty position is ignored, so the previous value stays (initially "").
     */
    public static void setCamera(String postion) {
        if (TextUtils.isEmpty(postion)) {
            return;
        }

        VideoParams.getInstance().camera = postion;
        PhotoParams.getInstance().camera = postion;
    }
    /**
     * A null or empty category is ignored, like in setCamera.
     */
    public static void setStickerCategory(String category){
        if (TextUtils.isEmpty(category)) {
            return;
        }
        VideoParams.getInstance().stickerCategory = category;
        PhotoParams.getInstance().stickerCategory = category;
    }
    /**
     * No empty check here, so null is stored as is. Android's JSONObject.put with a null value
     * removes the key, so the sticker key is then left out of the JSON.
     */
    public static void setSticker(String sticker) {
        VideoParams.getInstance().sticker = sticker;
        PhotoParams.getInstance().sticker = sticker;
    }
    public static void setStickerId(long sticker) {
        VideoParams.getInstance().stickerId = sticker;
        PhotoParams.getInstance().stickerId = sticker;
    }
    /**
     * A null or empty filter is replaced by the fixed placeholder label, so the report never
     * carries a blank filter.
     */
    public static void setFilter(String filter) {
        if (TextUtils.isEmpty(filter)) {
            filter = "原图";
        }
        VideoParams.getInstance().filter = filter;
        PhotoParams.getInstance().filter = filter;
    }
    /**
     * A null or empty value becomes "", not the placeholder that setFilter and setReshape use.
     */
    public static void setSmooth(String smooth) {
        String item  = TextUtils.isEmpty(smooth) ? "" : smooth;
        VideoParams.getInstance().smooth = item;
        PhotoParams.getInstance().smooth = item;
    }
    /**
     * Uses the same placeholder as setFilter for a null or empty value.
     */
    public static void setReshape(String reshape) {
        if (TextUtils.isEmpty(reshape)) {
            reshape = "原图";
        }
        VideoParams.getInstance().reshape = reshape;
        PhotoParams.getInstance().reshape = reshape;
    }
    /**
     * Codes other than 0–3 keep the "portrait" default. For example, 2 gives "landscape_right", 1
     * and 7 both give "portrait".
     */
    public static void setOrientation(int orientation) {
        String field = "portrait";
        switch (orientation) {
            case 1: {
                field = "portrait";
                break;
            }
            case 0: {
                field = "landscape_left";
                break;
            }
            case 2: {
                field = "landscape_right";
                break;
            }
            case 3: {
                field = "upside_down";
                break;
            }
        }

        VideoParams.getInstance().orientation = field;
        PhotoParams.getInstance().orientation = field;
    }
    public static void setText(String text) {
        VideoParams.getInstance().text = text;
        PhotoParams.getInstance().text = text;
    }
    /**
     * emojis must not be null. An empty list is ignored, so a list set earlier can only be cleared
     * by resetAll. Both singletons hold a reference to the same list object.
     */
    public static void setEmojis(List<String> emojis) {
        if (!emojis.isEmpty()) {
            VideoParams.getInstance().emojis = emojis;
            PhotoParams.getInstance().emojis = emojis;
        }
    }
    public static void setPainting(String isPainting) {
        VideoParams.getInstance().isPainting = isPainting;
        PhotoParams.getInstance().isPainting = isPainting;
    }
    /**
     * A null or empty watermark keeps the previous value.
     */
    public static void setWatermark(String watermark) {
        if (TextUtils.isEmpty(watermark)) {
            return;
        }

        VideoParams.getInstance().watermark = watermark;
        PhotoParams.getInstance().watermark = watermark;
    }
    public static void setDecorateType(String decorateType) {
        VideoParams.getInstance().decorateType = decorateType;
        PhotoParams.getInstance().decorateType = decorateType;
    }
    public static void setFilterName(String filterName) {
        VideoParams.getInstance().filterName = filterName;
        PhotoParams.getInstance().filterName = filterName;
    }
    public static void setFilterFlag(String filterFlag) {
        VideoParams.getInstance().filterFlag = filterFlag;
        PhotoParams.getInstance().filterFlag = filterFlag;
    }
    public static void setFaceModeInfo(String faceModeInfo) {
        VideoParams.getInstance().faceModeInfo = faceModeInfo;
        PhotoParams.getInstance().faceModeInfo = faceModeInfo;
    }
    /**
     * With null, toJsonParams leaves out chosen_uids; otherwise it converts the list to a JSON
     * array.
     */
    public static void setChosenUids(List<String> chosenUids) {
        VideoParams.getInstance().chosenUids = chosenUids;
        PhotoParams.getInstance().chosenUids = chosenUids;
    }
    /***********美颜参数***************************/
    public static void setFilterId(String filterId) {
        // The beauty ids and versions are stored without checks. A null value drops the key from
        // the JSON and puts a null value into the stats map.
        VideoParams.getInstance().filterId = filterId;
        PhotoParams.getInstance().filterId = filterId;
    }

    public static void setFilterVer(String filterVer) {
        VideoParams.getInstance().filterVer = filterVer;
        PhotoParams.getInstance().filterVer = filterVer;
    }

    public static void setSmoothId(String smoothId) {
        VideoParams.getInstance().smoothId = smoothId;
        PhotoParams.getInstance().smoothId = smoothId;
    }

    public static void setSmoothVer(String smoothVer) {
        VideoParams.getInstance().smoothVer = smoothVer;
        PhotoParams.getInstance().smoothVer = smoothVer;
    }

    public static void setReshapeId(String reshapeId) {
        VideoParams.getInstance().reshapeId = reshapeId;
        PhotoParams.getInstance().reshapeId = reshapeId;
    }

    public static void setReshapeVer(String reshapeVer) {
        VideoParams.getInstance().reshapeVer = reshapeVer;
        PhotoParams.getInstance().reshapeVer = reshapeVer;
    }

    public static void setPhotoId(String photoId) {
        VideoParams.getInstance().photoId = photoId;
        PhotoParams.getInstance().photoId = photoId;
    }

    public static void setGrid(String grid) {
        VideoParams.getInstance().grid = grid;
        PhotoParams.getInstance().grid = grid;
    }

    public static void setReshapeParams(EffectDataManager.EffectDataItem reshapeDetails) {
        // Only the reference is stored, so its level fields are read when a serializer runs, not
        // when this is called.
        VideoParams.getInstance().reshapeParams = reshapeDetails;
        PhotoParams.getInstance().reshapeParams = reshapeDetails;
    }
        /***********美颜参数***************************/

    public static JSONObject toJsonParams(int type) {
        // The capture-specific keys come first, then the shared keys, all read from the singleton
        // chosen by type.
        JSONObject obj = new JSONObject();
        // Set before the switch, so even an unknown type changes what getCurrent returns.
        ReportParamFactory.type = type;

        BaseParams param = null;
        try {
            // Any type other than 1 or 2 leaves param null, and the method returns an empty
            // object.
            switch (type) {
                case 2: {
                    param = VideoParams.getInstance();
                    obj.put("video_scale", VideoParams.getInstance().videoScale);
                    // Concatenating "" sends the long as a string, e.g. 15 becomes "15".
                    obj.put("duration", VideoParams.getInstance().duration + "");
                    obj.put("bgm", VideoParams.getInstance().bgm);
                    obj.put("is_original_sound", VideoParams.getInstance().isOriginalSound);
                    String gifEmoji = VideoParams.getInstance().gifEmoji;
                    // An empty or null gifEmoji is reported as "0"; any other value is sent
                    // unchanged.
                    obj.put("is_gif_emoji", TextUtils.isEmpty(gifEmoji) ? "0" : gifEmoji);
                    // The boolean is sent as "1" or "0".
                    obj.put("is_long_video", VideoParams.getInstance().isLongVideo ? "1" : "0");
                    break;
                }

                case 1: {
                    param = PhotoParams.getInstance();
                    obj.put("delay_take", PhotoParams.getInstance().delayTake);
                    obj.put("picture_scale", PhotoParams.getInstance().pictureScale);
                    obj.put("picture_mode", PhotoParams.getInstance().pictureMode);
                    obj.put("destroy", PhotoParams.getInstance().destroy);
                    obj.put("HD_take_mode", PhotoParams.getInstance().hdTakeMode);
                    obj.put("glass_reduce", PhotoParams.getInstance().glassReduce);
                    // removeAcne is a BaseParams field but is written only for photos; video JSON
                    // has no remove_acne key.
                    obj.put("remove_acne", PhotoParams.getInstance().removeAcne);
                    break;
                }
            }

            if (param != null) {
                obj.put("capture_way", param.captureWay);
                obj.put("touching_screen", param.touchingScreen);
                obj.put("flash", param.flash);
                obj.put("camera", param.camera);
                obj.put("sticker_category", param.stickerCategory);
                obj.put("sticker", param.sticker);
                // An id above zero is sent as a number; 0 or below is sent as "".
                obj.put("sticker_id", param.stickerId > 0 ? param.stickerId : "");
                obj.put("filter", param.filter);
                obj.put("smooth", param.smooth);
                obj.put("reshape", param.reshape);
                obj.put("orientation", param.orientation);
                obj.put("text", param.text);
                obj.put("filter_id", param.filterId);
                obj.put("filter_ver", param.filterVer);
                obj.put("smooth_id", param.smoothId);
                obj.put("smooth_ver", param.smoothVer);
                obj.put("reshape_id", param.reshapeId);
                obj.put("reshape_ver", param.reshapeVer);
                obj.put("id", param.photoId);
                obj.put("gird", param.grid);
                if (param.reshapeParams != null) {
                    // Each level is divided by 100 and formatted to one decimal, e.g. a level of
                    // 50 gives "0.5" and 73 gives "0.7".
                    DecimalFormat df = new DecimalFormat("0.0");
                    obj.put("reshape_eye_rate", df.format(param.reshapeParams.eyeLevel / 100f));
                    obj.put("reshape_nose_rate", df.format(param.reshapeParams.noseLevel / 100f));
                    obj.put("reshape_face_rate", df.format(param.reshapeParams.faceLevel / 100f));
                    obj.put("reshape_jaw_rate", df.format(param.reshapeParams.jawLevel / 100f));
                    obj.put("reshape_forehead_rate", df.format(param.reshapeParams.foreheadLevel / 100f));
                    obj.put("reshape_canthus_rate", df.format(param.reshapeParams.canthusLevel / 100f));
                    obj.put("reshape_cutface_rate", df.format(param.reshapeParams.cutFaceLevel / 100f));
                }
                // An empty list is sent as "" rather than an empty array.
                if (param.emojis.isEmpty()) {
                    obj.put("emoji", "");
                } else {
                    JSONArray array = new JSONArray(param.emojis);
                    obj.put("emoji", array);
                }
                obj.put("decorate_type", param.decorateType);
                obj.put("filter_name", param.filterName);
                obj.put("filter_flag", param.filterFlag);
                obj.put("face_mode", param.faceModeInfo);
                if (param.chosenUids != null) {
                    obj.put("chosen_uids", new JSONArray(param.chosenUids));
                }
                obj.put("is_painting", param.isPainting);
                obj.put("watermark", param.watermark);
            }
        } catch (JSONException ex) {
            // A JSONException stops the filling. The object built up to that point is still
            // returned.
            Logger.w("ContentValues", ex.toString());
            ex.printStackTrace();
        }
        return obj;
    }

    /**
     * Builds a smaller key set than toJsonParams: sticker and beauty values, plus duration and
     * is_gif_emoji for video. It also stores type for getCurrent.
     */
    public static HashMap<String, String> toStatsMap(int type) {
        HashMap<String, String> map = new HashMap<>();
        BaseParams param = null;
        ReportParamFactory.type = type;
        // Any type other than 1 or 2 returns an empty map.
        switch (type) {
            case 2: {
                param = VideoParams.getInstance();
                map.put("duration", VideoParams.getInstance().duration + "");
                String gifEmoji = VideoParams.getInstance().gifEmoji;
                // Same "0" fallback for an empty gifEmoji as in toJsonParams.
                map.put("is_gif_emoji", TextUtils.isEmpty(gifEmoji) ? "0" : gifEmoji);
                break;
            }
            case 1: {
                param = PhotoParams.getInstance();
                break;
            }
        }

        if (param != null) {
            map.put("sticker_category", param.stickerCategory);
            map.put("sticker", param.sticker);
            map.put("filter", param.filter);
            map.put("smooth", param.smooth);
            map.put("reshape", param.reshape);

            //美颜id
            map.put("filter_id", param.filterId);
            map.put("smooth_id", param.smoothId);
            map.put("reshape_id", param.reshapeId);
        }

        return map;
    }

}
