/*
 * Converts between arrays or lists and comma-joined strings: each ...ToString method joins
 * elements with "," and no spaces, and each stringTo... method splits on "," to rebuild them.
 * Empty input is where they differ: a null input encodes as "", and of the decoders only
 * stringToIntArray turns "" into an empty result. It also declares callback interfaces that each
 * hand over an old and a new value of the same type, or nothing.
 */
package com.lemon.faceu.editor.config;

import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FilterItem;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ArrayStringCodec {

    public interface CompletionCallback {
        void onComplete();
    }

    public interface GpuEffectPairCallback {
        void onFilterUpdated(FilterItem oldFilter, FilterItem newFilter);
    }

    public interface GpuFilterSettingsPairCallback {
        void replaceFilter(FilterGroup.StickerInfo oldSticker, FilterGroup.StickerInfo newSticker);
    }

    public interface GpuFilterPairCallback {
        void replaceSection(FilterGroup.SectionInfo oldSection, FilterGroup.SectionInfo newSection);
    }

    public interface ParamPairCallback {
        void replaceState(MultiSectionFragment.StateEntry oldEntry, MultiSectionFragment.StateEntry newEntry);
    }

    /**
     * Uses Float's default text form, so {1.5f, 2f} becomes "1.5,2.0". An empty array gives "",
     * the same as null.
     */
    static String floatArrayToString(float[] data) {
        if (data == null) {
            return "";
        }

        StringBuilder appender = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            appender.append(data[i]);
            if (i != data.length - 1) {
                appender.append(",");
            }
        }
        return appender.toString();
    }

    /**
     * formatString must be non-null because split is called on it directly. Every piece, including
     * the single empty piece that "" produces, is passed to StringUtils.parseDouble and narrowed
     * to float.
     */
    static float[] stringToFloatArray(String formatString) {
        String[] subStrings = formatString.split(",");
        float[] result = new float[subStrings.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (float) StringUtils.parseDouble(subStrings[i]);
        }
        return result;
    }

    static String listToString(List<String> list) {
        if (list == null) {
            return "";
        }
        StringBuilder appender = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            appender.append(list.get(i));
            if (i != list.size() - 1) {
                appender.append(",");
            }
        }
        return appender.toString();
    }

    /**
     * Pieces are trimmed, so "a, b" yields [a, b]. String.split drops trailing empty pieces, so
     * "a,b," also yields two items, while "" yields one empty item.
     */
    static List<String> stringToList(String formatString) {
        String[] subStrings = formatString.split(",");
        List<String> items = new ArrayList<>();
        for (int i = 0; i < subStrings.length; i++) {
            items.add(subStrings[i].trim());
        }
        return items;
    }

    static String intArrayToString(int[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder appender = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            appender.append(data[i]);
            if (i != data.length - 1) {
                appender.append(",");
            }
        }
        return appender.toString();
    }

    static int[] stringToIntArray(String formatString) {
        String[] subStrings = formatString.split(",");

        int[] result;
        // Splitting "" yields one empty piece, which is read as no values, so intArrayToString(new
        // int[0]) round-trips. Trailing commas are already dropped by split, so "1,2," gives {1,
        // 2}.
        if (subStrings.length == 1 && StringUtils.isEmpty(subStrings[0])) {
            result = new int[0];
        } else {
            result = new int[subStrings.length];
            for (int i = 0; i < result.length; i++) {
                // Inner empty or non-numeric pieces are parsed with 0 as the second argument. For
                // "1,,3", index 1 receives "".
                result[i] = StringUtils.parseInt(subStrings[i], 0);
            }
        }
        return result;
    }
}
