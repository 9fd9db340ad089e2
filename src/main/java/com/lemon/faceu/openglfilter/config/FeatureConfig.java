package com.lemon.faceu.openglfilter.config;

/**
 * Switches of the filter library that depend on the device or on the editor.
 */
public class FeatureConfig {
    /** Media codecs of some devices want width and height in multiples of 16. */
    public static boolean NEED_ALIGN_16 = false;
    /** Audio timestamps from System.nanoTime() instead of the recorder's own clock. */
    public static boolean USE_NANO_TIME = true;
    public static boolean USE_REFLECTED_GRAPHIC_BUFFER = false;
    /** A group releases its nested groups too, not only their leaf filters. */
    public static boolean releaseChildFilters = false;
    /** A section without a state map keeps running instead of failing. */
    public static boolean allowMissingState = false;
    /** A multi-section group writes its parameters to its cache folder on release. */
    public static boolean dumpParams = false;

    /*
     * Switches from the server's device config (common/device/ServerDeviceInfo).
     */
    /** Recording on Xiaomi devices takes their codec's quirks into account. */
    public static boolean useXiaomiCompat = false;
    /** Composed videos keep the size of their parts. */
    public static boolean composeWithSameSize = false;
    /** The camera's rotation is counted clockwise. */
    public static boolean directionCW = true;
    /** Degrees the camera image is turned by on this device. */
    public static int twelveDegree = 0;

    public static void setUseMultipleOf16(boolean use) {
        NEED_ALIGN_16 = use;
    }

    public static void setUseSystemTime(boolean use) {
        USE_NANO_TIME = use;
    }

    public static void setUseXiaomiCompat(boolean use) {
        useXiaomiCompat = use;
    }

    public static void setComposeWithSameSize(boolean same) {
        composeWithSameSize = same;
    }

    public static void setDirectionCW(boolean cw) {
        directionCW = cw;
    }

    public static void setTwelveDegree(int degree) {
        twelveDegree = degree;
    }

    /** Features are on; the sticker config screen turns them off while it edits. */
    public static boolean enabled = true;
    /** Deform parameters of the sticker config are applied. */
    public static boolean deformEnabled = false;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void setDeformEnabled(boolean on) {
        deformEnabled = on;
    }

    /** The sticker the sticker config screen marks for editing, by name; null for none. */
    public static volatile String editingFilterName = null;

    public static void setEditingFilterName(String name) {
        editingFilterName = name;
    }
}
