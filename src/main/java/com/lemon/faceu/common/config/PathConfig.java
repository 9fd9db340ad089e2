/*
 * Computes, at class load, a packed integer version from a dotted version string, plus a set of
 * absolute storage paths. The paths hang off two roots: the external storage root from
 * FileUtils.getSDPath() and the app directory from FileUtil.getAppExternalDir(). Static
 * initializers run top to bottom, so each path is built once from values already set above it.
 * Reassigning a non-final path later does not update paths derived from it.
 */
package com.lemon.faceu.common.config;

import android.os.Environment;

import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.FileUtils;

public class PathConfig {
    public static final int versionCode;
    public static final String EXTERNAL_ROOT_DIR = FileUtils.getSDPath();

    static {
        // Splits on a literal dot, which the regex needs escaped. Any part count other than three
        // aborts class loading with the exception below. A non-numeric part makes parseInt throw
        // NumberFormatException.
        String[] splitStr = "2.5.7".split("\\.");
        if (splitStr.length != 3) {
            throw new IllegalArgumentException("versionNameCode length must be 3,please check your root build.gradle");
        }
        // For "2.5.7": 2<<20 is 0x200000 and 5<<12 is 0x5000; adding patch 7 and the marker gives
        // 0x10205007, which is 270553095. The patch field is 12 bits wide and minor and major are
        // 8 bits each, so larger values would spill into the neighbouring field.
        int majorVer = Integer.parseInt(splitStr[0]);
        int minorVer = Integer.parseInt(splitStr[1]);
        // Packs major.minor.patch into one int under the 0x10000000 marker bit
        versionCode = Integer.parseInt(splitStr[2]) | (268435456 | (majorVer << 20) | (minorVer << 12));
    }

    public static interface HomeActivity {
    }

    public static final String faceuLitePath = (EXTERNAL_ROOT_DIR + "/FaceU_Lite");
    public static final String dcimPath = (EXTERNAL_ROOT_DIR + "/" + Environment.DIRECTORY_DCIM);
    /**
     * Not final, so callers may redirect it; nothing else in this class is derived from it.
     */
    public static String cameraDirPath = (EXTERNAL_ROOT_DIR + "/相机");
    public static final String cameraPhotoPath = (dcimPath + "/Camera");

    public static final String appDataPath = FileUtil.getAppExternalDir();
    public static final String tmpPath = (appDataPath + "/faceu_tmp");
    /**
     * Built under faceuLitePath, on the external root, unlike the app-directory paths around it.
     */
    public static final String downloadPath = (faceuLitePath + "/Download");
    public static final String faceuPath = (faceuLitePath + "/FaceU");

    public static final String crashPath = (appDataPath + "/crash");
    /**
     * Mutable, but agoraLogPath below copies its value at class init. Reassigning logsPath later
     * therefore does not move the agora log.
     */
    public static String logsPath = (appDataPath + "/logs");
    public static final String agoraLogPath = (logsPath + "/agorasdk.log");
    public static final String dmpsPath = (appDataPath + "/dmps");

    public static final String downloadTempPath = (appDataPath + "/download_temp");
    public static final String audioPath = (appDataPath + "/audio");
    public static final String effectPath = (appDataPath + "/effect");
    public static final String interEffectPath = (appDataPath + "/intereffect");
    public static final String filterPath = (appDataPath + "/filter");
    public static final String spreadPath = (appDataPath + "/spread");

    public static final String resUnlimitPath = (appDataPath + "/res_unlimit");
    public static final String oneoffLimitPath = (appDataPath + "/oneoff_limit");
    public static final String commonLimitPath = (appDataPath + "/common_limit");
    public static final String thumbPhotoPath = (appDataPath + "/thumb_photo");
    public static final String SAVED_PHOTO_DIR = (appDataPath + "/saved_photo");
    public static final String SHARE_IMAGE_DIR = (appDataPath + "/share_image");
    public static final String volatileCachePath = (appDataPath + "/volatile_cache");
    public static final String volatileCacheDeprecatedPath = (appDataPath + "/volatile_cache_deprecate");
    public static final String gridCachePath = (appDataPath + "/grid_cache");
    public static final String collTempPath = (appDataPath + "/coll_temp");
    public static final String custmTempPath = (appDataPath + "/custmtemp");
    public static final String upgradePath = (appDataPath + "/upgrade");
    public static final String ADVERTISEMENT_DIR = (appDataPath + "/advertisement");
    public static String CHANNEL = "Release";
}
