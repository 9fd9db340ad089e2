package com.lemon.faceu.common.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.common.storage.ConfigStorage;
import com.lemon.faceu.common.util.NetworkUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * What the app tells servers and reports about the device.
 */
public class DeviceInfo {

    private static GpuInfo gpuInfo;
    private static String deviceId;

    /**
     * The device's id as servers know it: Android's id of the device for this app, or, where
     * there is none (or the one many old devices share), a random id kept in the app's
     * preferences, so it stays the same across starts.
     */
    public static synchronized String getDeviceId() {
        // Cached for the process until refresh(), so the Settings lookup and the preferences read
        // happen once.
        if (deviceId != null) {
            return deviceId;
        }
        Context context = AppContext.getInstance().getContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id) || "9774d56d682e549c".equals(id)) {
            SharedPreferences prefs = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
            id = prefs.getString("device_id", null);
            if (TextUtils.isEmpty(id)) {
                // The fallback is 32 hex characters (a UUID without dashes), kept under
                // "device_id" in "device_info".
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("device_id", id).apply();
            }
        }
        deviceId = id;
        return deviceId;
    }

    /** What a sign-in tells the server of the device: a JSON object of the device's facts. */
    public static String collect() {
        org.json.JSONObject info = new org.json.JSONObject();
        try {
            info.put("device_id", getDeviceId());
            info.put("os", getOS());
            info.put("os_version", getOsVersion());
            info.put("manufacturer", getManufacturer());
            info.put("brand", getBrand());
            info.put("model", getModel());
            info.put("resolution", getResolution());
            info.put("language", getLanguage());
            // The time zone goes in as a whole-hour number, not a string.
            info.put("timezone", getTimezone());
        } catch (org.json.JSONException e) {
            // the keys are fixed strings and the values plain ones: put does not fail on them
        }
        return info.toString();
    }

    /** Drops the id kept in memory, so the next read (after a sign-in) takes it anew. */
    public static synchronized void refresh() {
        // Only the cached value is dropped. A fallback id in preferences stays, so the next read
        // gives it again while Android's id is still missing or the shared one.
        deviceId = null;
    }

    /**
     * The GPU is read once (it takes a GL context) and kept for the process.
     */
    public static synchronized GpuInfo getGpuInfo(Context context) {
        // Later calls ignore the context they pass and return the first GpuInfo.
        if (gpuInfo == null) {
            gpuInfo = new GpuInfo(context);
        }
        return gpuInfo;
    }

    /** Language of the device's locale, e.g. "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** Region of the device's locale, e.g. "US". */
    public static String getLocale() {
        return Locale.getDefault().getCountry();
    }

    /** Whether the device's region is outside mainland China. */
    public static boolean isOverseas() {
        // An empty region also counts as overseas.
        return !"CN".equalsIgnoreCase(getLocale());
    }

    // What the usage reports' headers say of the device, the app and the account.

    private static Context context() {
        return AppContext.getInstance().getContext();
    }

    /** NetworkUtils' type: 0 none, 1 wifi, 2/3/4 mobile generations, 5 other mobile. */
    public static int getNetworkType() {
        return NetworkUtils.getNetworkType(context());
    }

    /** NetworkUtils' state: 0 none, 1 mobile, 2 wifi only. */
    public static int getNetworkState() {
        return NetworkUtils.getNetworkState(context());
    }

    /** The reports name the device by the same id as the servers do. */
    public static String getUdid() {
        return getDeviceId();
    }

    public static String getPackage() {
        return context().getPackageName();
    }

    public static String getChannel() {
        return PathConfig.CHANNEL;
    }

    /** The app's label. */
    public static String getDisplayName() {
        return String.valueOf(context().getApplicationInfo().loadLabel(context().getPackageManager()));
    }

    private static PackageInfo packageInfo(int flags) {
        try {
            return context().getPackageManager().getPackageInfo(context().getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The app's version code, "" when the package cannot be read. */
    public static String getVersionCode() {
        PackageInfo info = packageInfo(0);
        return null == info ? "" : String.valueOf(info.versionCode);
    }

    /** Offset of the device's time zone from UTC, in whole hours. */
    public static int getTimezone() {
        // getRawOffset leaves out daylight saving, and the division truncates toward zero:
        // UTC+5:30 gives 5 and UTC-3:30 gives -3.
        return TimeZone.getDefault().getRawOffset() / (3600 * 1000);
    }

    /** The network the app is on: "wifi", "2g", "3g", "4g", "mobile", or "" when offline. */
    public static String getAccess() {
        // 0, and any code not listed here, gives "".
        switch (getNetworkType()) {
            case 1:
                return "wifi";
            case 2:
                return "2g";
            case 3:
                return "3g";
            case 4:
                return "4g";
            case 5:
                return "mobile";
            default:
                return "";
        }
    }

    public static String getOS() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getOsApi() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /** Screen size in pixels, height first: "1920*1080". */
    public static String getResolution() {
        DisplayMetrics dm = context().getResources().getDisplayMetrics();
        // The larger side goes first, so portrait and landscape give the same string: 1080x1920
        // reads "1920*1080" either way.
        return Math.max(dm.heightPixels, dm.widthPixels) + "*" + Math.min(dm.heightPixels, dm.widthPixels);
    }

    /** A narrow screen: under 360dp on its shorter side. */
    public static boolean isCompactMode() {
        return context().getResources().getConfiguration().smallestScreenWidthDp < 360;
    }

    /** The density bucket of the screen: "ldpi" to "xxxhdpi". */
    public static String getDisplayDensity(Context context) {
        // Each bucket takes every dpi up to and including its constant. 400 dpi is above 320
        // (xhigh) and at most 480 (xxhigh), so it gives "xxhdpi".
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    public static String getDensityDpi() {
        return String.valueOf(context().getResources().getDisplayMetrics().densityDpi);
    }

    /** The wifi MAC address as the system gives it, "" without wifi. */
    public static String getMc() {
        try {
            WifiManager wifi = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = null == wifi ? null : wifi.getConnectionInfo();
            // No WifiManager, no connection info, a null address or a refused permission all give
            // "".
            return null == info || null == info.getMacAddress() ? "" : info.getMacAddress();
        } catch (SecurityException e) {
            return "";
        }
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** MCC and MNC of the SIM's operator, "" without a SIM. */
    public static String getMccMnc() {
        TelephonyManager tm = telephony();
        return null == tm || null == tm.getSimOperator() ? "" : tm.getSimOperator();
    }

    /** The name of the mobile operator, "" without one. */
    public static String getCarrier() {
        TelephonyManager tm = telephony();
        return null == tm || null == tm.getNetworkOperatorName() ? "" : tm.getNetworkOperatorName();
    }

    /** A random id made on the first report and kept in the app's preferences. */
    public static synchronized String getClientUdid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        String id = prefs.getString("client_udid", null);
        if (TextUtils.isEmpty(id)) {
            // This id is kept under its own key and keeps its dashes (36 characters), apart from
            // getDeviceId's fallback.
            id = UUID.randomUUID().toString();
            prefs.edit().putString("client_udid", id).apply();
        }
        return id;
    }

    /** Android's id of the device for this app, "" when it has none. */
    public static String getOpenUdid() {
        String id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        // There is no fallback here: Android's value is returned whatever it is.
        return null == id ? "" : id;
    }

    /** MD5 of the app's first signature, in hex; "" when it cannot be read. */
    public static String getSigHash() {
        PackageInfo info = packageInfo(PackageManager.GET_SIGNATURES);
        if (null == info || null == info.signatures || info.signatures.length == 0) {
            return "";
        }
        try {
            // MD5 gives 16 bytes, so the result is 32 hex digits.
            byte[] digest = MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask brings a negative byte to 0..255 so each byte gives exactly two digits.
                // Locale.ENGLISH keeps the digits ASCII.
                sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getRom() {
        return Build.DISPLAY;
    }

    public static String getCpuAbi() {
        // The ABI the device prefers; "" only when the list is empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String getBuildSerial() {
        return Build.SERIAL;
    }

    /** The device's first IPv4 address that is not a loopback, "" when offline. */
    public static String getClientIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // A 4-byte address is IPv4, so IPv6 addresses (16 bytes) are skipped. The
                    // first match in the system's interface order wins.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces to read
        }
        return "";
    }

    private static AccountStorage account() {
        return AppContext.getInstance().getAccount();
    }

    /** The account's sex (0 unknown), 0 while nobody is logged in. */
    public static int getGender() {
        return null == account() ? 0 : account().getSex();
    }

    /** The account's uid, "" while nobody is logged in. */
    public static String getUserId() {
        String uid = null == account() ? null : account().getUid();
        return null == uid ? "" : uid;
    }

    public static int getAuthType() {
        return AppContext.getInstance().getLoginType();
    }

    public static boolean isMobileBinded() {
        return null != account() && !TextUtils.isEmpty(account().getPhone());
    }

    /** Config 52: 1 when the phone's contacts could be read for the upload. */
    public static int getContactsUploaded() {
        ConfigStorage config = AppContext.getInstance().getConfigStorage();
        // 0 without a config storage as well as when the key is unset.
        return null == config ? 0 : config.getInt(52, 0);
    }

    /** True when the app was updated over an earlier install. */
    public static boolean isOldUser() {
        PackageInfo info = packageInfo(0);
        // A fresh install has both times equal, so it reads false. It is false too when the
        // package cannot be read.
        return null != info && info.lastUpdateTime > info.firstInstallTime;
    }

    /** The server's abtest string (account setting 157), "" before the config came. */
    public static String getAbTest() {
        ConfigStorage settings = null == account() ? null : account().getSettings();
        // "" while logged out, without settings, or when the key is unset.
        return null == settings ? "" : settings.getString(157, "");
    }
}
