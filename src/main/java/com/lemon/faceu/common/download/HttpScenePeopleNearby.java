/*
 * Queries the people-nearby endpoint for given coordinates and reports the parsed list to a
 * callback. start builds the parameters and sends the request through the app HTTP manager with
 * this object as its callback. The reply comes back through onSuccess or onFailure, and each of
 * them reports to the callback if one is set.
 */
package com.lemon.faceu.common.download;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.PeopleNearbyInfo;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

@NBSInstrumented
public class HttpScenePeopleNearby implements HttpRequest.HttpCallback {
    public interface PeopleNearbyCallback {
        void onResult (boolean bRet, List<PeopleNearbyInfo> nearbyInfos);
    }

    PeopleNearbyCallback callback;

    float lat;
    float lng;

    /**
     * Private so an instance can't be built without coordinates and a callback.
     */
    private HttpScenePeopleNearby() {
    }

    public HttpScenePeopleNearby(float lat, float lng, PeopleNearbyCallback callback) {
        this.lat = lat;
        this.lng = lng;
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
        // Unlike the string values above, the coordinates are put as float values.
        params.put("lat", lat);
        params.put("lng", lng);

        HttpRequest httpRequest = new HttpRequest(ApiUrls.neighborUrl, params, null);
        AppContext.getInstance().getHttpManager().send(httpRequest, this);
    }

    @Override
    public void onSuccess(HttpRequest request, JSONObject jsonObject) {
        try {
            // getString throws when "data" is missing; the catch below turns that into a failed
            // result.
            String dataStr = jsonObject.getString("data");

            List<PeopleNearbyInfo> nearbyInfos = null;
            // An empty data string still counts as success, but the list passed on is null rather
            // than empty.
            if (!StringUtils.isEmpty(dataStr)) {
                nearbyInfos = new ArrayList<>();
                JSONArray nearbyInfoArray = NBSJSONArrayInstrumentation.init(dataStr);

                // A bad element anywhere aborts the whole parse: the partial list is dropped and
                // the callback gets false.
                for (int i = 0; i < nearbyInfoArray.length(); ++i) {
                    JSONObject object = nearbyInfoArray.getJSONObject(i);
                    PeopleNearbyInfo info = new PeopleNearbyInfo(object);
                    nearbyInfos.add(info);
                }
            }

            if (null != callback) {
                callback.onResult(true, nearbyInfos);
            }

        } catch (Exception exp) {
            Logger.e("HttpScenePeopleNearby", "HttpSceneGetPeopleNearby failed: " + exp.toString());
            if (null != callback) {
                callback.onResult(false, null);
            }
        }
    }

    @Override
    public void onFailure(HttpRequest request, JSONObject jsonObject) {
        if (null != callback) {
            callback.onResult(false, null);
        }
    }
}
