/*
 * Static helpers shared across the app: screen metrics and dp conversion, chat timestamp labels
 * built from epoch seconds, hashing, account and phone string parsing, duration bucketing, color
 * blending, and a few device and media queries. Screen size is read lazily from the default
 * display through AppContext and cached in static fields, with -1 meaning not read yet. The two
 * chat formatters compute the same local-time boundaries (midnight today, midnight yesterday,
 * midnight starting this week's Monday) and then pick a label by comparing the target against
 * them. MILLIS_PER_SECOND drives every seconds-to-milliseconds conversion here. lastEffectId and
 * lastActiveTime are plain static slots with no synchronization.
 */
package com.lemon.faceu.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.c.DeviceUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class CommonUtils {
    static int cachedUnused = -1;
    public static int displayMode = 0;
    public static float screenDensity;
    /**
     * Cached display size in pixels; -1 means not read yet, and initScreenSize fills both fields
     * together.
     */
    static int screenHeight = -1;
    static int screenWidth = -1;
    public static long lastActiveTime;
    /**
     * Stays -1 until setLastEffectId stores a value.
     */
    public static long lastEffectId = -1;
    public static int MILLIS_PER_SECOND = 1000;
    /**
     * Computed once at class initialization, so it is 60000 given the initial MILLIS_PER_SECOND.
     */
    public static int MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60;
    public static int pixelScale;

    /**
     * Two-argument test used by anyMatch, with the collection element first and the fixed argument
     * second.
     */
    public interface BiPredicate<T,M> {
        boolean test(T t, M u);
    }

    /**
     * The first call to either size getter fills both cached fields, and later calls never re-read
     * the display.
     */
    public static int getScreenWidth() {
        if (-1 == screenWidth) {
            initScreenSize();
        }
        return screenWidth;
    }

    public static int getScreenHeight() {
        if (-1 == screenHeight) {
            initScreenSize();
        }
        return screenHeight;
    }

    /**
     * Reads metrics through the context held by AppContext rather than a caller's context.
     */
    static void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) AppContext.getInstance().getContext().getSystemService("window")).getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * Rounds to nearest by adding 0.5 before truncating: density 2.75 and 10 dp give 27.5 + 0.5 =
     * 28 px. dpToPxWithContext does the same with a caller's context.
     */
    public static int dpToPx(float dp) {
        DisplayMetrics displayMetrics = AppContext.getInstance().getContext().getResources().getDisplayMetrics();
        return (int) ((displayMetrics.density * dp) + 0.5f);
    }

    public static int dpToPxWithContext(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Whole seconds since the epoch, truncated and narrowed to int.
     */
    public static int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / ((long) MILLIS_PER_SECOND));
    }

    /**
     * Takes epoch seconds, scales them to milliseconds and formats in the default time zone;
     * Locale.US keeps the digits ASCII.
     */
    public static String formatDateTime(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(((long) MILLIS_PER_SECOND) * seconds));
    }

    /**
     * Labels epoch seconds for a chat list: future times get month and day, times since midnight
     * today get HH:mm, times yesterday get the yesterday prefix plus HH:mm, earlier times this
     * week get a weekday name, and anything at or before this week's start gets month and day. All
     * boundaries use the device's local time.
     */
    public static String formatChatTimeShort(long seconds) {
        long nowTimeMillis = currentTimeMillis();
        Date date = new Date(nowTimeMillis);
        long millisPerGranularity = (long) MILLIS_PER_SECOND;
        // Seconds elapsed since local midnight, scaled to milliseconds below, so subtracting it
        // from now gives today's start.
        long offsetFromTodayStart = (long) (((date.getHours() * 60) * 60) + (date.getMinutes() * 60));
        offsetFromTodayStart += (long) date.getSeconds();
        offsetFromTodayStart *= millisPerGranularity;
        long aHourBeforeNow = nowTimeMillis - (((long) MILLIS_PER_SECOND) * 3600);
        long midnightOfToday = nowTimeMillis - offsetFromTodayStart;
        long midnightOfYesterday = midnightOfToday - (((long) MILLIS_PER_SECOND) * 86400);
        Calendar calendar = Calendar.getInstance();
        // Field 7 is Calendar.DAY_OF_WEEK, where Sunday is 1 and Monday is 2.
        int dayOfWeek = calendar.get(7);
        long midnightOfLastSunday;
        // Both branches give midnight at the start of this week's Monday, whatever the variable
        // name says: on Sunday it steps back 518400 s (6 days), on Thursday (5) it steps back 5 -
        // 2 = 3 days, and on Monday it stays at today.
        if (dayOfWeek == 1) {
            midnightOfLastSunday = midnightOfToday - ((518400) * ((long) MILLIS_PER_SECOND));
        } else {
            midnightOfLastSunday = midnightOfToday - (((long) (((dayOfWeek - 2) * 24) * 60)) * (60 * ((long) MILLIS_PER_SECOND)));
        }
        // Returned unchanged if no branch assigns a label.
        String timeStr = "unknow";
        long targetTime = ((long) MILLIS_PER_SECOND) * seconds;
        if (targetTime > nowTimeMillis) {
            SimpleDateFormat sdfDate = new SimpleDateFormat("MM月dd日");
            timeStr = "" + sdfDate.format(Long.valueOf(targetTime));
        } else if (targetTime > midnightOfToday) {
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
            timeStr = sdfTime.format(Long.valueOf(targetTime));
        } else if (targetTime > midnightOfYesterday && targetTime <= midnightOfToday) {
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
            timeStr = "昨天 " + sdfTime.format(Long.valueOf(targetTime));
        } else if (targetTime <= midnightOfLastSunday || targetTime > midnightOfYesterday) {
            if (targetTime <= midnightOfLastSunday) {
                SimpleDateFormat sdfDate = new SimpleDateFormat("MM月dd日");
                timeStr = "" + sdfDate.format(Long.valueOf(targetTime));
            }
        } else {
            // Whole days since the week's Monday start: with now on Thursday, a Tuesday 10:00
            // target gives 1 and the Tuesday label, while a Wednesday 20:00 target was already
            // caught as yesterday.
            long days = (targetTime - midnightOfLastSunday) / (((long) MILLIS_PER_SECOND) * 86400);
            if (days == 0) {
                timeStr = "星期一";
            } else if (days == 1) {
                timeStr = "星期二";
            } else if (days == 2) {
                timeStr = "星期三";
            } else if (days == 3) {
                timeStr = "星期四";
            } else if (days == 4) {
                timeStr = "星期五";
            } else if (days == 5) {
                timeStr = "星期六";
            } else if (days == 6) {
                timeStr = "星期日";
            }
        }
        return timeStr;
    }

    /**
     * Same boundaries and branch order as formatChatTimeShort, but future and pre-week targets
     * also show HH:mm after month and day, and weekday labels get a space and HH:mm appended.
     */
    public static String formatChatTimeFull(long seconds) {
        long nowTimeMillis = currentTimeMillis();
        Date date = new Date(nowTimeMillis);
        long millisPerGranularity = (long) MILLIS_PER_SECOND;
        long offsetFromTodayStart = (long) (((date.getHours() * 60) * 60) + (date.getMinutes() * 60));
        offsetFromTodayStart += (long) date.getSeconds();
        offsetFromTodayStart *= millisPerGranularity;
        long midnightOfToday = nowTimeMillis - offsetFromTodayStart;
        long midnightOfYesterday = midnightOfToday - (((long) MILLIS_PER_SECOND) * 86400);
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(7);
        long midnightOfLastSunday;
        if (dayOfWeek == 1) {
            midnightOfLastSunday = midnightOfToday - ((518400) * ((long) MILLIS_PER_SECOND));
        } else {
            midnightOfLastSunday = midnightOfToday - (((long) (((dayOfWeek - 2) * 24) * 60)) * (60 * ((long) MILLIS_PER_SECOND)));
        }
        String timeStr = "unknow";
        long targetTime = ((long) MILLIS_PER_SECOND) * seconds;
        if (targetTime > nowTimeMillis) {
            SimpleDateFormat sdfAll = new SimpleDateFormat("MM月dd日 HH:mm");
            timeStr = "" + sdfAll.format(Long.valueOf(targetTime));
        } else if (targetTime > midnightOfToday && targetTime <= nowTimeMillis) {
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
            timeStr = sdfTime.format(Long.valueOf(targetTime));
        } else if (targetTime > midnightOfYesterday && targetTime <= midnightOfToday) {
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
            timeStr = "昨天 " + sdfTime.format(Long.valueOf(targetTime));
        } else if (targetTime <= midnightOfLastSunday || targetTime > midnightOfYesterday) {
            if (targetTime <= midnightOfLastSunday) {
                SimpleDateFormat sdfAll = new SimpleDateFormat("MM月dd日 HH:mm");
                timeStr = "" + sdfAll.format(Long.valueOf(targetTime));
            }
        } else {
            long days = (targetTime - midnightOfLastSunday) / (((long) MILLIS_PER_SECOND) * 86400);
            if (days == 0) {
                timeStr = "星期一";
            } else if (days == 1) {
                timeStr = "星期二";
            } else if (days == 2) {
                timeStr = "星期三";
            } else if (days == 3) {
                timeStr = "星期四";
            } else if (days == 4) {
                timeStr = "星期五";
            } else if (days == 5) {
                timeStr = "星期六";
            } else if (days == 6) {
                timeStr = "星期日";
            }
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
            timeStr += " " + sdfTime.format(Long.valueOf(targetTime));
        }
        return timeStr;
    }

    /**
     * The context is cast to Activity, so any other Context throws ClassCastException; nothing
     * happens when no view in the activity has focus.
     */
    public static void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService("input_method");
        View focusView = ((Activity) context).getCurrentFocus();
        if (focusView != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters. Both checked exceptions
     * are rethrown unchecked because the Java platform requires MD5 and UTF-8 support; a null
     * string throws.
     */
    public static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e2) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e2);
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Integer.toHexString drops leading zeros, so bytes below 16 get a 0 first: byte 0x0a
            // becomes 0a, keeping every byte at two digits.
            if ((b & 255) < 16) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 255));
        }
        return hex.toString();
    }

    /**
     * Returns the installed versionName, or the fixed fallback string when the package lookup
     * fails.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "unknow_appversion";
        }
    }

    public static void vibrate(Activity ac, long milliseconds) {
        ((Vibrator) ac.getSystemService("vibrator")).vibrate(milliseconds);
    }

    /**
     * Counts every character except the ASCII space, so tabs and newlines still count; null or
     * empty text gives 0.
     */
    public static int countNonSpaceChars(String text) {
        int total = 0;
        if (!(text == null || text.length() == 0)) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) != ' ') {
                    total++;
                }
            }
        }
        return total;
    }

    /**
     * Hashes twice: the MD5 hex of a fixed prefix plus the input is itself passed through md5,
     * then lowercased.
     */
    public static String saltedMd5(String inputStr) {
        return md5(md5("SALT_PLACEHOLDER" + inputStr)).toLowerCase();
    }

    /**
     * Removes every '+86', space and dash, then strips any other non-digit, so '+86 123-4567'
     * becomes '1234567'. A null number throws before the try, since replace is called on it.
     */
    public static String normalizePhoneNumber(String phoneNumber) {
        String reuslt = "";
        phoneNumber = phoneNumber.replace("+86", "");
        phoneNumber = phoneNumber.replace(" ", "");
        phoneNumber = phoneNumber.replace("-", "");
        try {
            return Pattern.compile("[^0-9]").matcher(phoneNumber).replaceAll("").trim();
        } catch (Exception e) {
            return reuslt;
        }
    }

    public static String getAtSuffix(String account) {
        int index = account.lastIndexOf(64);
        if (-1 != index) {
            return account.substring(index);
        }
        return "";
    }

    public static int getAccountType(String account) {
        if (!StringUtils.isEmpty(account)) {
            if (getAtSuffix(account).equals("@user")) {
                return 0;
            }
            if (getAtSuffix(account).equals("@mass")) {
                return 1;
            }
        }
        return -1;
    }

    public static void setLastEffectId(long lastEffectId) {
        CommonUtils.lastEffectId = lastEffectId;
    }

    public static long getLastEffectId() {
        return lastEffectId;
    }

    public static void setLastActiveTime(long lastActiveTime) {
        CommonUtils.lastActiveTime = lastActiveTime;
    }

    public static long getLastActiveTime() {
        return lastActiveTime;
    }

    /**
     * Reads the global airplane_mode_on setting, treating a missing value as 0 (off).
     */
    public static boolean isAirplaneModeOn() {
        return 0 != Settings.System.getInt(AppContext.getInstance().getContext().getContentResolver(), "airplane_mode_on", 0);
    }

    /**
     * The |= evaluates the predicate on every element even after a match, so any side effects
     * happen for all of them; an empty collection gives false.
     */
    public static <T, M> boolean anyMatch(Collection<T> list, M m, BiPredicate<T, M> predicate) {
        boolean result = false;
        for (T t : list) {
            result |= predicate.test(t, m);
        }
        return result;
    }

    /**
     * Whole minutes by floor division, bucketed with inclusive upper bounds: 150000 ms is 2 min
     * and gives 1~3min, and exactly 60 min lands in 30~60min because that branch is tested first.
     * Anything under 2 full minutes, negatives included, gives 0~1min.
     */
    public static String formatDurationRange(long millis) {
        long timeCount = millis / ((long) MILLIS_PER_MINUTE);
        String durationStr = "0";
        if (timeCount <= 1) {
            durationStr = "0~1min";
        } else if (timeCount > 1 && timeCount <= 3) {
            durationStr = "1~3min";
        } else if (timeCount > 3 && timeCount <= 5) {
            durationStr = "3~5min";
        } else if (timeCount > 5 && timeCount <= 10) {
            durationStr = "5~10min";
        } else if (timeCount > 10 && timeCount <= 20) {
            durationStr = "10~20min";
        } else if (timeCount > 20 && timeCount <= 30) {
            durationStr = "20~30min";
        } else if (timeCount > 30 && timeCount <= 60) {
            durationStr = "30~60min";
        } else if (timeCount >= 60) {
            durationStr = "1h以上";
        }
        return durationStr;
    }

    /**
     * Under one full minute the bucket comes from whole seconds, otherwise from whole minutes:
     * 12500 ms is 12 s and gives 10s~15s, 59999 ms is 59 s and gives 20s~1min, and 240000 ms is 4
     * min and gives 3~5min. Negative input falls into the lowest seconds bucket.
     */
    public static String formatVideoDurationRange(long millis) {
        long timeCount = millis / ((long) MILLIS_PER_MINUTE);
        String durationStr = "0";
        if (timeCount < 1) {
            long seconds = millis / ((long) MILLIS_PER_SECOND);
            if (seconds <= 5) {
                durationStr = "5s以下";
            } else if (seconds > 5 && seconds <= 10) {
                durationStr = "5s~10s";
            } else if (seconds > 10 && seconds <= 15) {
                durationStr = "10s~15s";
            } else if (seconds > 15 && seconds <= 20) {
                durationStr = "15s~20s";
            } else {
                durationStr = "20s~1min";
            }
        } else if (timeCount >= 1 && timeCount <= 3) {
            durationStr = "1min~3min";
        } else if (timeCount > 3 && timeCount <= 5) {
            durationStr = "3~5min";
        } else if (timeCount > 5 && timeCount <= 10) {
            durationStr = "5~10min";
        } else if (timeCount > 10) {
            durationStr = "10min以上";
        }
        return durationStr;
    }

    /**
     * Interpolates each ARGB channel linearly from color1 at ratio 0 to color2 at ratio 1,
     * rounding by adding 0.5 before truncation: channels 0 and 255 at ratio 0.5 give 127.5 + 0.5 =
     * 128. Ratios outside 0..1 are not clamped here.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        int ar = Color.red(color1);
        int ab = Color.blue(color1);
        int ag = Color.green(color1);
        int aa = Color.alpha(color1);
        int br = Color.red(color2);
        int bb = Color.blue(color2);
        int bg = Color.green(color2);
        int ba = Color.alpha(color2);
        int aRes = (int) (((ba - aa) * ratio) + 0.5d + (float) aa);
        return Color.argb(aRes, (int) (((br - ar) * ratio) + 0.5d + (float) ar), (int) (((bg - ag) * ratio) + 0.5d + (float) ag), (int) (((bb - ab) * ratio) + 0.5d + (float) ab));
    }

    /**
     * Config key 24 caches a positive answer: once it holds 1, later calls return true without
     * asking DeviceUtils. A negative answer is not stored, so DeviceUtils.isHighEnd runs again on
     * every call until it reports true.
     */
    public static boolean checkDeviceFlag(Context context) {
        int flag = AppContext.getInstance().getConfigStorage().getInt(24, -1);
        if (flag == 1) {
            return true;
        }
        boolean isHighEndDevice = DeviceUtils.isHighEnd(context);
        if (!isHighEndDevice) {
            return isHighEndDevice;
        }
        AppContext.getInstance().getConfigStorage().setInt(24, 1);
        return isHighEndDevice;
    }

    /**
     * Key 9 is MediaMetadataRetriever.METADATA_KEY_DURATION, so the result is the duration in
     * milliseconds as a float. An empty path, an unreadable file or a missing value is logged and
     * gives 0.
     */
    public static float getVideoDuration(String videoFile) {
        float duration = 0.0f;
        if (!StringUtils.isEmpty(videoFile)) {
            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(videoFile);
                String duration_string = mediaMetadataRetriever.extractMetadata(9);
                mediaMetadataRetriever.release();
                duration = Float.valueOf(duration_string).floatValue();
            } catch (Exception e) {
                Logger.e("FuUtil", "get video length failed");
            }
        }
        return duration;
    }

    /**
     * Opacity -1 is PixelFormat.OPAQUE and gets the 16-bit RGB_565 config; anything that may be
     * translucent gets ARGB_8888. The drawable's bounds are reset to its intrinsic size before
     * drawing, and a drawable without a positive intrinsic size makes createBitmap throw.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable.getOpacity() != -1) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.RGB_565);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Same interpolation as blendColors but on raw bit fields, truncating toward zero instead of
     * rounding: alpha 0 to 255 at ratio 0.5 gives 127 here and 128 in blendColors. The result is
     * boxed.
     */
    public static Integer blendArgb(float ratio, int start, int end) {
        int startA = (start >> 24) & 255;
        int startR = (start >> 16) & 255;
        int startG = (start >> 8) & 255;
        int startB = start & 255;
        int endA = (end >> 24) & 255;
        int endR = (end >> 16) & 255;
        int endG = (end >> 8) & 255;
        int endB = end & 255;
        return Integer.valueOf((((startA + ((int) (((float) (endA - startA)) * ratio))) << 24) | ((startR + ((int) (((float) (endR - startR)) * ratio))) << 16) | ((startG + ((int) (((float) (endG - startG)) * ratio))) << 8) | (startB + ((int) (((float) (endB - startB)) * ratio)))));
    }
}
