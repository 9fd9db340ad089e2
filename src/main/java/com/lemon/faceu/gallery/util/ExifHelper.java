package com.lemon.faceu.gallery.util;

import android.media.ExifInterface;

import com.lemon.faceu.sdk.utils.Logger;

/**
 * Reads how a picture file is turned from its EXIF data.
 */
public class ExifHelper {

    /**
     * 0, 90, 180 or 270; 0 when the file has no orientation or cannot be read.
     */
    public static int getRotationDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag reads as normal. Mirrored and transposed orientations fall to the
            // default and count as 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            Logger.e("ExifHelper", "read exif failed: " + e.getMessage());
            return 0;
        }
    }
}
