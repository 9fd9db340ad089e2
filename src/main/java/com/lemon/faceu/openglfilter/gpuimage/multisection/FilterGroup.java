package com.lemon.faceu.openglfilter.gpuimage.multisection;

import com.lemon.faceu.openglfilter.gpuimage.base.SceneRequest;

import java.util.List;
import java.util.Map;

public class FilterGroup extends SceneRequest {
    public String configKey;
    public String defaultSection;
    /**
     * Empty by default, which makes hasValidSection false.
     */
    public String selectedSection = "";
    public boolean autoAdvance = true;
    /** Whether the camera may switch the effect off and on (by a tap) while it runs. */
    public boolean effectToggleable = true;
    public Map<String, StickerInfo> stickerInfos;
    /**
     * Maps section name to trigger key to next state; durationMs is used only for key 4.
     */
    public Map<String, Map<Integer, SectionState>> sectionStates;
    public Map<String, SectionInfo> sectionInfos;

    public static class StickerInfo {
        public String resourceKey;
        public String filePath;
        public Object payload;
        public boolean needsPostProcess;
    }

    /** A filter of an effect folder: the sub-folder it lies in and the filter read from it. */
    public static class FilterItem {
        public String folder;
        public Object filter;
    }

    public static class SectionInfo {
        public String sectionLabel;
        public String sectionTag;
        public int maxIndex;
        /**
         * These names set the chain order; names without a stickerInfos entry are skipped.
         */
        public List<String> filterNames;
    }

    public static class SectionState {
        public String sectionName;
        public long durationMs;
    }

    public String getTag() {
        return "";
    }

    public int getLayerOrder() {
        return 5;
    }
}
