/*
 * Sends the device's build identity (manufacturer, model, OS release, incremental and display
 * strings), together with the account uid and token, to the device-info endpoint at most about
 * once an hour. checkUpdate throttles requests using the time stored under config key 3 and the
 * static updating flag, then starts an UploadCallback, which both sends the request and receives
 * the result. On success the returned data.value string is stored under key 2 and
 * ServerDeviceInfo.loadDeviceInfo re-applies the settings. On failure the stored time is backdated
 * so that a retry becomes possible later.
 */
package com.lemon.faceu.common.device;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;

public class DeviceInfoUpdater {
    /**
     * True from the moment a request starts until one of the callbacks runs, which stops
     * checkUpdate from starting a second request in the meantime.
     */
    static boolean updating = false;

    public static void checkUpdate() {
        if (!updating) {
            // Key 3 holds epoch milliseconds; the default 0 makes the very first check pass. The
            // log lines divide by 1000 to give formatDateTime seconds.
            long lastUpdate = AppContext.getInstance().getConfigStorage().getLong(3, 0L);
            Logger.d("UpdateDeviceInfoManager", "lastUpdate: " + CommonUtils.formatDateTime(lastUpdate / 1000));
            Logger.d("UpdateDeviceInfoManager", "current: " + CommonUtils.formatDateTime(System.currentTimeMillis() / 1000));
            // 3600000 ms is one hour: with lastUpdate = 1000 the next request may start once
            // currentTimeMillis reaches 3601000.
            if (System.currentTimeMillis() - lastUpdate >= 3600000L) {
                updating = true;
                new DeviceInfoUpdater.UploadCallback().start();
            }
        }
    }

    static class UploadCallback implements HttpRequest.HttpCallback {
        public void start() {
            Map<String, Object> params = new HashMap<>();
            params.put("uid", AppContext.getInstance().getAccount().getUid());
            params.put("token", AppContext.getInstance().getAccount().getToken());
            params.put("manufacture", Build.MANUFACTURER);
            params.put("model", Build.MODEL);
            params.put("version_release", Build.VERSION.RELEASE);
            params.put("version_incremental", Build.VERSION.INCREMENTAL);
            params.put("display", Build.DISPLAY);

            // The request is sent with this object as the callback, so the same instance that
            // built the parameters also handles the reply.
            HttpRequest httpRequest = new HttpRequest(ApiUrls.updateDeviceInfoUrl, params, null);

            AppContext.getInstance().getHttpManager().send(httpRequest, this);

            Logger.i("UpdateDeviceInfoManager", "start update device info");
        }

        @Override
        public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
            String value;
            // The flag is cleared first; the malformed-reply path below goes through onFailure,
            // which clears it again and also schedules the retry.
            updating = false;

            // A missing "data" object or "value" string throws here; nothing is stored and the
            // request is treated as a failure.
            try {
                JSONObject data = jsonObject.getJSONObject("data");
                value = data.getString("value");
            } catch (Exception e) {
                Logger.e("UpdateDeviceInfoManager", "get data failed, " + e.getMessage());
                onFailure(httpRequest, jsonObject);
                return;
            }

            Logger.i("UpdateDeviceInfoManager", "update success, time: " + System.currentTimeMillis() + " value: " + value);

            // Both values are written before loadDeviceInfo because that method reads the XML back
            // from storage. It prefers key 1, so a non-empty key 1 still overrides the value
            // stored here.
            AppContext.getInstance().getConfigStorage().setLong(3, System.currentTimeMillis());
            AppContext.getInstance().getConfigStorage().setString(2, value);

            ServerDeviceInfo.loadDeviceInfo();
        }

        /**
         * checkUpdate needs now - lastUpdate >= 3600000; storing now - 3600000 + 60000 makes that
         * gap reach exactly 3600000 after 60000 ms.
         */
        @Override
        public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
            updating = false;
            Logger.i("UpdateDeviceInfoManager", "update failed, time: " + System.currentTimeMillis());
            // allows the next attempt one minute from now
            AppContext.getInstance().getConfigStorage().setLong(3, System.currentTimeMillis() - 3600000L + 60000L);
        }
    }
}
