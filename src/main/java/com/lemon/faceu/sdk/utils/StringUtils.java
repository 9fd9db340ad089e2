/*
 * Static helpers that share no state beyond the log tag. The parsers turn empty or bad text into a
 * default and log a warning instead of throwing. toHex and decodeKey convert between bytes and hex
 * text, and mergePayload xors a repeating key into a buffer so that a second call with the same
 * key restores it. The Android helpers read the given Context's resources and system services, and
 * the media helpers wrap MediaMetadataRetriever and ExifInterface, logging their failures rather
 * than passing them on.
 */
package com.lemon.faceu.sdk.utils;

import android.content.Context;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.TypedValue;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Small helpers for strings, numbers, files and the screen used all over the app.
 */
public class StringUtils {

    static final String TAG = "StringUtils";

    /**
     * Measures the time since it was made.
     */
    public static class Stopwatch {
        /**
         * Captured once at construction from the clock that counts since boot, including deep
         * sleep, so wall-clock changes do not affect elapsed().
         */
        final long startTime = SystemClock.elapsedRealtime();

        public long elapsed() {
            return SystemClock.elapsedRealtime() - startTime;
        }
    }

    public static boolean isEmpty(CharSequence str) {
        return null == str || str.length() == 0;
    }

    public static boolean isEmptyList(Collection<?> list) {
        return null == list || list.isEmpty();
    }

    public static String nullToEmpty(String str) {
        return null == str ? "" : str;
    }

    public static boolean isEqual(String a, String b) {
        return null == a ? null == b : a.equals(b);
    }

    public static int parseInt(String str) {
        return parseInt(str, 0);
    }

    /**
     * The number in str (surrounding blanks ignored), else defValue.
     */
    public static int parseInt(String str, int defValue) {
        // Null and "" return the default without a warning; only text that fails to parse is
        // logged.
        if (isEmpty(str)) {
            return defValue;
        }
        try {
            // Trimming lets " 42 " give 42, while "1.5" or "12a" throw and give defValue.
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            Logger.w(TAG, "parseInt failed: %s", str);
            return defValue;
        }
    }

    public static long parseLong(String str) {
        return parseLong(str, 0L);
    }

    public static long parseLong(String str, long defValue) {
        if (isEmpty(str)) {
            return defValue;
        }
        try {
            return Long.parseLong(str.trim());
        } catch (NumberFormatException e) {
            Logger.w(TAG, "parseLong failed: %s", str);
            return defValue;
        }
    }

    public static float parseFloat(String str) {
        if (isEmpty(str)) {
            return 0f;
        }
        try {
            return Float.parseFloat(str.trim());
        } catch (NumberFormatException e) {
            Logger.w(TAG, "parseFloat failed: %s", str);
            return 0f;
        }
    }

    public static double parseDouble(String str) {
        if (isEmpty(str)) {
            return 0d;
        }
        try {
            return Double.parseDouble(str.trim());
        } catch (NumberFormatException e) {
            Logger.w(TAG, "parseDouble failed: %s", str);
            return 0d;
        }
    }

    public static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * The bytes written by toHex; null when hex is empty or not hex.
     */
    public static byte[] decodeKey(String hex) {
        // Odd lengths are refused up front because every byte takes exactly two hex digits.
        if (isEmpty(hex) || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit returns -1 for a non-hex character and accepts both letter cases, so
            // "0A" and "0a" both decode to the byte 10.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            // Example: "ff" gives (15 << 4) | 15 = 255, which the byte cast stores as -1.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Mixes the payload (a key) into data in place, byte by byte (xor, the payload repeated); the
     * same call with the same key gives data back, which decodeBytes does.
     */
    public static void mergePayload(byte[] data, byte[] payload) {
        // Null data, a null key or an empty key leave data unchanged, and the empty check also
        // keeps the modulo below from dividing by zero.
        if (null == data || null == payload || payload.length == 0) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            // The index wraps around the key: with 5 data bytes and a 2-byte key, the key bytes
            // used are 0, 1, 0, 1, 0.
            data[i] ^= payload[i % payload.length];
        }
    }

    /**
     * Undoes mergePayload in place; a null or empty key leaves data as it is.
     */
    public static void decodeBytes(byte[] data, byte[] key) {
        mergePayload(data, key);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask drops the sign bits that the shift copies in: for the byte -1, b >> 4 is
            // still -1, and & 0xf makes it 15, written 'f'. Output is lowercase.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * "m:ss" for a duration in seconds.
     */
    public static String formatDuration(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Negative input was clamped to zero above. 125 seconds gives "2:05", and minutes are not
        // capped, so 3600 gives "60:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel: 3 dp at
        // density 1.5 is 4.5 px, which becomes 5.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, and the height is then
        // reported as 0.
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return null != info && info.isConnected();
    }

    /**
     * Whether the time in milliseconds falls on today's date, local time.
     */
    public static boolean isToday(long timeMs) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMs);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Distance in meters between two points given in degrees (great circle on the earth's mean
     * radius).
     */
    public static long calcDistance(double lat1, double lng1, double lat2, double lng2) {
        final double earthRadius = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        // Haversine term. Example: two points one degree of latitude apart on one meridian give
        // dLat 0.017453 rad, a of about 7.615e-5, a central angle of 0.017453 rad and a distance
        // of about 111195 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // atan2 of sqrt(a) and sqrt(1 - a) gives half the central angle; doubling it and scaling
        // by the radius yields meters, rounded to a whole number.
        return Math.round(earthRadius * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    public static void closeQuietly(Closeable closeable) {
        if (null == closeable) {
            return;
        }
        try {
            // Only IOException is caught and logged; runtime exceptions from close still reach the
            // caller.
            closeable.close();
        } catch (IOException e) {
            Logger.w(TAG, "close failed: %s", e.getMessage());
        }
    }

    /**
     * Makes the directory and its parents; true when it exists afterwards.
     */
    public static boolean makeDirs(String dir) {
        if (isEmpty(dir)) {
            return false;
        }
        File file = new File(dir);
        // The second isDirectory covers mkdirs returning false because the directory came into
        // being meanwhile. The result is false when the path is a plain file.
        return file.isDirectory() || file.mkdirs() || file.isDirectory();
    }

    /**
     * The name of an uploaded file as a request names it (URL-encoded), or "" for none.
     */
    public static String encodeFile(String name) {
        try {
            // URLEncoder encodes in form style, so "a b.jpg" becomes "a+b.jpg". Its checked
            // encoding exception is an IOException subclass, so the catch below handles it.
            return isEmpty(name) ? "" : java.net.URLEncoder.encode(name, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The rotation in degrees that the video file declares, 0 when unknown.
     */
    public static int getVideoRotation(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (RuntimeException e) {
            Logger.e(TAG, "getVideoRotation failed: %s", e.getMessage());
            return 0;
        } finally {
            // Release runs on success and on failure, and has its own catch, so a failing release
            // cannot replace the result already chosen.
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.w(TAG, "release retriever failed: %s", e.getMessage());
            }
        }
    }

    /**
     * Writes the EXIF orientation tag of the jpeg for a rotation of 0, 90, 180 or 270 degrees.
     */
    public static void setExifOrientation(String path, int degrees) {
        int orientation;
        // Brings any int into 0..359 first: -90 becomes 270 and 450 becomes 90. Any angle that is
        // not a quarter turn falls to ORIENTATION_NORMAL.
        switch ((degrees % 360 + 360) % 360) {
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                orientation = ExifInterface.ORIENTATION_NORMAL;
                break;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            // Nothing changes on disk until saveAttributes; an IOException from opening or saving
            // is logged, not thrown.
            exif.saveAttributes();
        } catch (IOException e) {
            Logger.e(TAG, "setExifOrientation failed: %s", e.getMessage());
        }
    }
}
