/*
 * Reports connectivity as integer codes from ConnectivityManager. getNetworkState checks the
 * mobile and wifi connected flags with mobile taking priority, and isNetworkAvailable is built on
 * it. getNetworkType starts from the active network, prefers wifi, then classifies mobile by radio
 * subtype into coarse generations.
 */
package com.lemon.faceu.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lemon.faceu.sdk.utils.Logger;

public class NetworkUtils {

    /**
     * 1 if mobile is connected, which wins over wifi; 2 if only wifi is connected; 0 otherwise.
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo networkInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean mobConnected = false;
        boolean wifiConnected = false;
        // A missing NetworkInfo for either type counts as not connected.
        if (networkInfoMobile != null) {
            mobConnected = networkInfoMobile.isConnected();
        }
        if (networkInfoWifi != null) {
            wifiConnected = networkInfoWifi.isConnected();
        }
        Logger.i("NetworkUtils", "mob: %b, wifi: %b", Boolean.valueOf(mobConnected), Boolean.valueOf(wifiConnected));
        if (!mobConnected) {
            return wifiConnected ? 2 : 0;
        } else {
            return 1;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetworkState(context) != 0;
    }

    /**
     * Returns 0 with no usable active network, 1 when wifi is connected or connecting, 2, 3 or 4
     * for the mobile subtype groups below, 5 for other mobile subtypes, and 0 when mobile is
     * neither connected nor connecting. Wifi is tested first, so it wins here, the reverse of
     * getNetworkState.
     */
    public static int getNetworkType(Context mContext) {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService("connectivity");
        if (connMgr == null) {
            return 0;
        }
        NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
        if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
            return 0;
        }
        NetworkInfo wifiNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetInfo != null) {
            NetworkInfo.State wifiState = wifiNetInfo.getState();
            if (wifiState != null && (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING)) {
                return 1;
            }
        }
        NetworkInfo gprsNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (gprsNetInfo != null) {
            NetworkInfo.State gprsState = gprsNetInfo.getState();
            String strSubTypeName = gprsNetInfo.getSubtypeName();
            if (gprsState != null && (gprsState == NetworkInfo.State.CONNECTED || gprsState == NetworkInfo.State.CONNECTING)) {
                // The switch reads the subtype of the active network, while the fallback name
                // comes from the mobile NetworkInfo; GPRS, EDGE, CDMA, 1xRTT and iDEN form the 2G
                // group, the UMTS, EVDO, HSPA and eHRPD family the 3G group, and LTE alone gives
                // 4.
                switch (activeNetInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return 2;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return 3;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return 4;
                    default:
                        // Subtypes the switch does not list still count as 3 when their name is
                        // TD-SCDMA, WCDMA or CDMA2000, compared ignoring case.
                        if (strSubTypeName.equalsIgnoreCase("TD-SCDMA") || strSubTypeName.equalsIgnoreCase("WCDMA") || strSubTypeName.equalsIgnoreCase("CDMA2000")) {
                            return 3;
                        }
                        return 5;
                }
            }
        }
        return 0;
    }
}
