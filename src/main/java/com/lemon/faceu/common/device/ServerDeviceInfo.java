/*
 * Holds process-wide device settings in four static option objects and fills them from an XML
 * string kept in config storage. loadDeviceInfo resets all four, reads the XML and parses it,
 * marks CameraSettings as loaded, copies selected flags into FeatureConfig and logs every dump.
 * parse turns the XML into a map keyed by the dotted strings at the end of the class. It then runs
 * the camera, reserved, record and voip section parsers in that order. Each parser sets a field
 * only when its key is present, so absent keys keep the defaults from reset.
 */
package com.lemon.faceu.common.device;

import java.util.Map;

import com.lemon.faceu.common.xml.XmlParser;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.openglfilter.config.FeatureConfig;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

public class ServerDeviceInfo {
    /**
     * These instances are never replaced; loading mutates them in place, so any code holding a
     * reference sees each reload.
     */
    public static CameraInfo cameraInfo = new CameraInfo();
    public static DefaultDeviceInfo defaultInfo = new DefaultDeviceInfo();
    public static RecordOptions recordInfo = new RecordOptions();
    public static PboReaderOptions pboReaderInfo = new PboReaderOptions();

    /**
     * Called at startup-independent times too, including from DeviceInfoUpdater.onSuccess after a
     * new server value is stored; the resets make absent keys fall back to defaults instead of
     * keeping the previous load's values.
     */
    public static void loadDeviceInfo() {
        cameraInfo.reset();
        defaultInfo.reset();
        recordInfo.reset();
        pboReaderInfo.reset();

        // Key 1 wins when non-empty; key 2 holds the server value from DeviceInfoUpdater. If both
        // are empty, nothing is parsed and every option keeps its reset default.
        String strInfo = AppContext.getInstance().getConfigStorage().getString(1);
        if (StringUtils.isEmpty(strInfo)) {
            strInfo = AppContext.getInstance().getConfigStorage().getString(2);
        }

        if (!StringUtils.isEmpty(strInfo)) {
            parse(strInfo);
        }
        // load end
        CameraSettings.setDeviceInfoLoaded(true);

        // These copies run whether or not parsing succeeded, so FeatureConfig receives defaults
        // when the XML is missing or broken.
        FeatureConfig.setUseMultipleOf16(recordInfo.useMultipleOf16);
        FeatureConfig.setUseXiaomiCompat(recordInfo.useXiaomiCompat);
        FeatureConfig.setComposeWithSameSize(recordInfo.composeWithSameSize);
        FeatureConfig.setDirectionCW(cameraInfo.directionCW);
        FeatureConfig.setTwelveDegree(cameraInfo.twelveDegree);
        FeatureConfig.setUseSystemTime(recordInfo.useSystemTime);


        Logger.i("SvrDeviceInfo", cameraInfo.describe());
        Logger.i("SvrDeviceInfo", defaultInfo.describe());
        Logger.i("SvrDeviceInfo", recordInfo.describe());
        Logger.i("SvrDeviceInfo", pboReaderInfo.describe());
        Logger.i("SvrDeviceInfo", CameraSettings.instance.describe());
    }

    /**
     * Returns false when XmlParser yields null or any section throws, for example
     * NumberFormatException from Integer.parseInt on text like "abc" or on a null value from a
     * missing key. loadDeviceInfo ignores the result.
     */
    static boolean parse(String str) {
        Logger.i("SvrDeviceInfo", "xml: " + str);

        Map<String, String> resMap = XmlParser.parse(str, "faceu", null);
        if (resMap == null) {
            return false;
        }
        // The order matters on failure: an exception in the camera section stops the record and
        // voip sections from running, so they keep their defaults.
        try {
            parseCameraConfig(resMap);
            parseReserved(resMap);
            parseRecordConfig(resMap);
            parseVoipConfig(resMap);
        } catch (Exception e) {
            Logger.e("SvrDeviceInfo", "parse failed, " + e.getMessage());
            // Only cameraInfo is reset here; recordInfo and pboReaderInfo keep whatever was
            // assigned before the exception.
            cameraInfo.reset();
            return false;
        }

        return true;
    }

    /**
     * Only the value 1 gives true; any other integer, such as 0, gives false and overrides the
     * API-level default from PboReaderOptions.reset.
     */
    static void parseVoipConfig(Map<String, String> resMap) {
        if (resMap.get(VOIP_USE_PBO_READER) != null) {
            pboReaderInfo.usePboReader = Integer.parseInt(resMap.get(VOIP_USE_PBO_READER)) == 1;
        }
    }

    /**
     * Every boolean flag here is true only for exactly 1, so "2" yields false. ffmpegPreset takes
     * the raw integer and stays 1 when its key is absent.
     */
    static void parseRecordConfig(Map<String, String> resMap) {
        if (resMap.get(RECORD_USE_MULTIPLEOF16) != null) {
            recordInfo.useMultipleOf16 = Integer.parseInt(resMap.get(RECORD_USE_MULTIPLEOF16)) == 1;
        }

        if (resMap.get(RECORD_USE_XIAOMI_COMPAT) != null) {
            recordInfo.useXiaomiCompat = Integer.parseInt(resMap.get(RECORD_USE_XIAOMI_COMPAT)) == 1;
        }

        if (resMap.get(RECORD_USE_FFMPEG) != null) {
            recordInfo.useFFmpeg = Integer.parseInt(resMap.get(RECORD_USE_FFMPEG)) == 1;
        }

        if (resMap.get(RECORD_USE_PBOREADER) != null) {
            recordInfo.usePboReader = Integer.parseInt(resMap.get(RECORD_USE_PBOREADER)) == 1;
        }

        if (resMap.get(RECORD_USE_FFMPEGCOMPOSER) != null) {
            recordInfo.useFFmpegComposer = Integer.parseInt(resMap.get(RECORD_USE_FFMPEGCOMPOSER)) == 1;
        }

        if (resMap.get(RECORD_FFMPEG_PRESET) != null) {
            recordInfo.ffmpegPreset = Integer.parseInt(resMap.get(RECORD_FFMPEG_PRESET));
        }

        if (resMap.get(RECORD_COMPOSE_SAMESIZE) != null) {
            recordInfo.composeWithSameSize = Integer.parseInt(resMap.get(RECORD_COMPOSE_SAMESIZE)) == 1;
        }

        if (resMap.get(RECORD_USE_SYSTEM_TIME) != null) {
            recordInfo.useSystemTime = Integer.parseInt(resMap.get(RECORD_USE_SYSTEM_TIME)) == 1;
        }
    }

    static void parseReserved(Map<String, String> resMap) {
    }

    /**
     * Within each facing, the enable key gates the group: once it is present, the fps, preheight,
     * prewidth and prerotate keys must also be present and numeric, or Integer.parseInt throws and
     * parse resets cameraInfo. Enable uses > 0, so "2" enables a camera, while forceportrait and
     * directioncw need exactly 1.
     */
    static void parseCameraConfig(Map<String, String> resMap) {
        if (resMap.get(CAMERA_NUM) != null) {
            cameraInfo.hasCameraNum = true;
            cameraInfo.cameraNum = Integer.parseInt(resMap.get(CAMERA_NUM));
        }

        if (resMap.get(CAMERA_FRONT_ENABLE) != null) {
            cameraInfo.hasFrontCamera = true;
            cameraInfo.frontCameraInfo.enable = Integer.parseInt(resMap.get(CAMERA_FRONT_ENABLE)) > 0;
            cameraInfo.frontCameraInfo.fps = Integer.parseInt(resMap.get(CAMERA_FRONT_FPS));
            cameraInfo.frontCameraInfo.preHeight = Integer.parseInt(resMap.get(CAMERA_FRONT_PREHEIGHT));
            cameraInfo.frontCameraInfo.preWidth = Integer.parseInt(resMap.get(CAMERA_FRONT_PREWIDTH));
            cameraInfo.frontCameraInfo.preRotate = Integer.parseInt(resMap.get(CAMERA_FRONT_PREROTATE));
        }

        if (resMap.get(CAMERA_BACK_ENABLE) != null) {
            cameraInfo.hasBackCamera = true;
            cameraInfo.backCameraInfo.enable = Integer.parseInt(resMap.get(CAMERA_BACK_ENABLE)) > 0;
            cameraInfo.backCameraInfo.fps = Integer.parseInt(resMap.get(CAMERA_BACK_FPS));
            cameraInfo.backCameraInfo.preHeight = Integer.parseInt(resMap.get(CAMERA_BACK_PREHEIGHT));
            cameraInfo.backCameraInfo.preWidth = Integer.parseInt(resMap.get(CAMERA_BACK_PREWIDTH));
            cameraInfo.backCameraInfo.preRotate = Integer.parseInt(resMap.get(CAMERA_BACK_PREROTATE));
        }

        if (resMap.get(CAMERA_FORCEPORTRAIT) != null) {
            cameraInfo.forcePortrait = Integer.parseInt(resMap.get(CAMERA_FORCEPORTRAIT)) == 1;
        }

        if (resMap.get(CAMERA_TWELVEDEGREE) != null) {
            cameraInfo.twelveDegree = Integer.parseInt(resMap.get(CAMERA_TWELVEDEGREE));
        }

        if (resMap.get(CAMERA_DIRECTIONCW) != null) {
            cameraInfo.directionCW = Integer.parseInt(resMap.get(CAMERA_DIRECTIONCW)) == 1;
        }

        if (resMap.get(CAMERA_ALLOW_FRONT_CAMERA_FOCUS) != null) {
            // These three flags go through StringUtils.parseInt rather than Integer.parseInt; how
            // they treat non-numeric text therefore depends on that helper.
            cameraInfo.allowFrontCameraFocus = StringUtils.parseInt(resMap.get(CAMERA_ALLOW_FRONT_CAMERA_FOCUS)) == 1;
        }

        if (resMap.get(CAMERA_UNUSE_SYS_FACE_DETECTOR) != null) {
            cameraInfo.unuseSysFaceDetector = StringUtils.parseInt(resMap.get(CAMERA_UNUSE_SYS_FACE_DETECTOR)) == 1;
        }

        if (resMap.get(CAMERA_SHOULD_UPDATE_IMAGE_BEFORE_TAKE_PICTURE) != null) {
            cameraInfo.shouldUpdateImageBeforeTakePicture = (StringUtils.parseInt(resMap.get(CAMERA_SHOULD_UPDATE_IMAGE_BEFORE_TAKE_PICTURE)) == 1);
        }
    }

    /**
     * Map lookups match these strings exactly, so mixed-case names such as useFFmpeg or
     * shouldUpdateImageBeforeTakePicture must keep their case to match the XML.
     */
    private static final String CAMERA_NUM = ".faceu.camera.num";
    private static final String CAMERA_FRONT_ENABLE = ".faceu.camera.front.enable";
    private static final String CAMERA_FRONT_FPS = ".faceu.camera.front.fps";
    private static final String CAMERA_FRONT_PREHEIGHT = ".faceu.camera.front.preheight";
    private static final String CAMERA_FRONT_PREWIDTH = ".faceu.camera.front.prewidth";
    private static final String CAMERA_FRONT_PREROTATE = ".faceu.camera.front.prerotate";
    private static final String CAMERA_BACK_ENABLE = ".faceu.camera.back.enable";
    private static final String CAMERA_BACK_FPS = ".faceu.camera.back.fps";
    private static final String CAMERA_BACK_PREHEIGHT = ".faceu.camera.back.preheight";
    private static final String CAMERA_BACK_PREWIDTH = ".faceu.camera.back.prewidth";
    private static final String CAMERA_BACK_PREROTATE = ".faceu.camera.back.prerotate";
    private static final String CAMERA_FORCEPORTRAIT = ".faceu.camera.forceportrait";
    private static final String CAMERA_TWELVEDEGREE = ".faceu.camera.twelvedegree";
    private static final String CAMERA_DIRECTIONCW = ".faceu.camera.directioncw";
    private static final String CAMERA_SHOULD_UPDATE_IMAGE_BEFORE_TAKE_PICTURE = ".faceu.camera.shouldUpdateImageBeforeTakePicture";

    private static final String CAMERA_UNUSE_SYS_FACE_DETECTOR = ".faceu.camera.unuseSysFaceDetector";
    private static final String CAMERA_ALLOW_FRONT_CAMERA_FOCUS = ".faceu.camera.allowfrontcamerafocus";

    private static final String RECORD_USE_MULTIPLEOF16 = ".faceu.record.usemultipleof16";
    private static final String RECORD_USE_XIAOMI_COMPAT = ".faceu.record.usexiaomicompat";
    private static final String RECORD_USE_FFMPEG = ".faceu.record.useFFmpeg";
    private static final String RECORD_USE_PBOREADER = ".faceu.record.usepboreader";
    private static final String RECORD_USE_FFMPEGCOMPOSER = ".faceu.record.useFFmpegComposer";
    private static final String RECORD_FFMPEG_PRESET = ".faceu.record.ffmpegPreset";
    private static final String RECORD_COMPOSE_SAMESIZE = ".faceu.record.composewithsamesize";
    private static final String RECORD_USE_SYSTEM_TIME = ".faceu.record.usesystemtime";

    /**
     * Sets PboReaderOptions.usePboReader, not the record flag of the same name set by
     * .faceu.record.usepboreader.
     */
    private static final String VOIP_USE_PBO_READER = ".faceu.voip.usepboreader";
}
