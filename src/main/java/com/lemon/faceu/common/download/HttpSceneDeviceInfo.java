/*
 * Sends the device's language, platform, app version and system version, with the account's uid
 * and token, to ApiUrls.deleteBsUrl, and reports a boolean through DeviceInfoCallback. The request
 * has no callback looper, so HttpRequest calls onSuccess and onFailure directly on the thread
 * OkHttp delivers on.
 */
package com.lemon.faceu.common.download;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.device.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpSceneDeviceInfo implements HttpRequest.HttpCallback {
    public interface DeviceInfoCallback {
        public void onDeviceInfoResult(boolean result);
    }

    DeviceInfoCallback callback;

    public HttpSceneDeviceInfo(DeviceInfoCallback callback) {
        this.callback = callback;
    }

    public void start() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("lan", DeviceInfo.getLanguage());
        params.put("pf", String.valueOf(AppContext.getInstance().getPlatform()));
        params.put("vr", AppContext.getInstance().getAppVersion());
        params.put("sysvr", AppContext.getInstance().getSystemVersion());
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        // Because the looper is null, a DeviceInfoCallback that touches views has to switch to the
        // main thread itself.
        HttpRequest scene = new HttpRequest(ApiUrls.deleteBsUrl, params, null);
        AppContext.getInstance().getHttpManager()
                .send(scene, this);
    }

    @Override
    public void onSuccess(HttpRequest scene, JSONObject response) {
        if (callback != null) {
            callback.onDeviceInfoResult(true);
        }
    }

    @Override
    public void onFailure(HttpRequest scene, JSONObject response) {
        if (callback != null) {
            callback.onDeviceInfoResult(false);
        }
    }
}
