/*
 * Reads an integer or long entry from a MediaFormat, returning the given default when the lookup
 * throws.
 */
package com.lemon.faceu.common.media;

import android.annotation.TargetApi;
import android.media.MediaFormat;

public class MediaFormatUtil {

    @TargetApi(16)
    public static int getIntOrDefault(MediaFormat format, String name, int defaultValue) {
        int ret = defaultValue;
        try {
            // MediaFormat throws when the key is absent or holds another type; the catch accepts
            // every Exception, so all such failures give defaultValue.
            ret = format.getInteger(name);
        } catch (Exception e) {
            // missing key: keep the default value
        }
        return ret;
    }

    @TargetApi(16)
    public static long getLongOrDefault(MediaFormat format, String name, long defaultValue) {
        long ret = defaultValue;
        try {
            ret = format.getLong(name);
        } catch (Exception e) {
            // missing key: keep the default value
        }
        return ret;
    }
}
